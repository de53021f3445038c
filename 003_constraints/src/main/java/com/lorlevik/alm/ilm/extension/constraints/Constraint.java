package com.lorlevik.alm.ilm.extension.constraints;

import com.lorlevik.resource.ResourceManager;
import com.thingworx.system.managers.ThingManager;
import com.thingworx.things.Thing;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;

import java.util.Collection;
import java.util.HashSet;

/**
 * Constraint represents a constraint for an item. It provides a validation for an object and
 * can also be represented as an {@code InfoTable}.
 */
public abstract class Constraint implements Validatable, RepresentableAsInfoTable {

    /**
     * Constants shared by subclasses: parameter names for resource-extension services and the name
     * of the resource manager entity.
     */
    protected static final char URN_SEPARATOR_CHAR = ':';       //The delimeter of the PTC Resource URN.
    //The name of the type of  services of some of the resource extensions.
    protected static final String DATA_SHAPE_NAME_PARAM = "dataShapeName";
    protected static final String DATA_SHAPE_PARAM = "dataShape";
    protected static final String EXTRA_PARAMS_PARAM = "extraParams";
    protected static final String QUERY_PARAM = "query";
    protected static final String OBJECTS_PARAM = "objects";
    protected static final String SKIP_REFRESH_PARAM = "skipRefresh";
    protected static final String INFO_TABLE_PARAM = "infoTable";
    protected static final String DIRECTION_PARAM = "direction";
    protected static final String DATA_PARAM = "data";
    protected static final String ID_PARAM = "id";
    //The name of the default PTC Resource Manager.
    protected static final String RESOURCE_MANAGER_NAME = "PTC.Resource.ResourceManager";    //default PTC Resource Manager is used.
    protected static final String GET_COMMAND = "Get";
    /**
     * {@code Constraint} must have an global validation result. It should contain all the intermediary
     * results of all the sub-constraint validations stored inside of it.
     * <p>
     * This result stores the global state of the {@code Constraint} (whether the object had violated it or not).
     */
    protected ValidationResult validationResult = new ValidationResult();
    /**
     * Back-reference used when building ValidationResults so that messages can name the owning
     * shape. It stays null until setContainingShape is called.
     */
    private Shape containingShape;
    /**
     * This InfoTable representation of the constraint.
     * <p>
     * Each constraint must have its own representation stored inside of this field as well as all the nested representations
     * of its sub-constraints.
     */
    protected InfoTable constraint;

    @Override
    public abstract String returnRepresentingDataShape();

    /**
     * {@inheritDoc}
     */
    @Override
    public InfoTable toInfoTable() {
        // A clone is returned so that callers cannot change the stored representation. Null means
        // no representation was built.
        if (constraint != null) {
            return constraint.clone();
        }
        return null;
    }

    /**
     * Checks whether the table consists of a single field.
     *
     * @param table
     * @return {@code true} only if the table has one field and all of its rows have only one field (have only one named value).
     * <p>
     * Named values in this case are name-value pairs and if violated, it means that the InfoTable has been constructed
     * incorrectly.
     */
    protected boolean hasSingleField(InfoTable table) {
        // Every row must also hold exactly one key. A table whose header has one field can still
        // carry extra named values in a row, and that counts as malformed. A table with no rows
        // passes.
        if (table != null && table.getFieldCount() == 1) {
            for (ValueCollection row : table.getRows()) {
                if (row.keySet().size() == 1) {
                    continue;
                } else {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public Shape getContainingShape() {
        return containingShape;
    }

    /**
     * This method is used to link the constraint to the shape object that contains it.
     * This is used in the ValidationResult, in order to be able to get the information about
     * the name of the shape (to compose the messages correctly).
     *
     * @param constraintShape
     */
    public void setContainingShape(Shape constraintShape) {
        containingShape = constraintShape;
    }

    /**
     * @param lineToParse
     * @return  {@code true} only if a line received can be parsed as a {@code URN}.
     */
    protected static boolean isUrn(String lineToParse) {
        if (lineToParse == null) {
            return false;
        }

        // Text counts as a URN only when both a provider and an id can be pulled out of it. Either
        // part being null gives false.
        String provider = ResourceManager.getProviderFromUrn(lineToParse);
        String id = ResourceManager.getIdFromUrn(lineToParse);

        if (id != null && provider != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return a {@link ResourceManager} instance in a {@link ThingManager}.
     * @throws IllegalAccessException is thrown if no default {@link ResourceManager} can be located.
     */
    protected static ResourceManager getResourceManager() throws IllegalAccessException {
        // Looked up on every call and never cached, so a manager that was replaced or removed is
        // seen at once.
        ResourceManager resourceManager = (ResourceManager) ThingManager.getInstance().getEntity(RESOURCE_MANAGER_NAME);
        if (resourceManager == null) {
            throw new IllegalAccessException("No ResourceManager has been located!");
        }
        return resourceManager;
    }

    /**
     * This method returns the data received from a resource, represented by a string.
     * <p>
     * The string passed is the URN of the resource, resolved through the default {@link ResourceManager}.
     *
     * @param urn is a string containing the link to the third party data source URN
     * @return after directing the call to a third party data source, returns an InfoTable with
     * read data
     * @throws Exception
     */
    protected InfoTable getDataFromExternalResourceByUrn(String urn) throws Exception {
        Thing resourceManager = getResourceManager();

        ValueCollection params = new ValueCollection();
        params.SetStringValue(ID_PARAM, urn);

        // The URN is passed whole as the id. The manager works out the provider and returns that
        // provider's InfoTable.
        return resourceManager.processServiceRequest("GetById", params);
    }

    /**
     * @return  all the attribute names in this constraint.
     * <p>
     * This default implementation will return an empty list.
     */
    public Collection<? extends String> collectAttributeNames() {
        // A new mutable set is made each time, so callers may add to the result without changing
        // shared state.
        return new HashSet<>();
    }
}
