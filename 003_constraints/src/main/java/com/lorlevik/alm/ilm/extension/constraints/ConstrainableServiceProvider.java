/*
 * Exposes two ThingWorx services for constraint work. ValidateShapes turns each row of the shapes
 * table into a Shape, checks the whole objects table against it and gathers the non-null results
 * into one violation table. GetResourceConstraints packs its non-null arguments into a parameter
 * collection and forwards them to a GetItemConstraintsImpl service on the thing the call runs on,
 * when that thing defines one. The two services share only the logger, and neither needs the other
 * to be called first.
 */
package com.lorlevik.alm.ilm.extension.constraints;

import com.thingworx.logging.LogUtilities;
import com.thingworx.metadata.annotations.ThingworxServiceDefinition;
import com.thingworx.metadata.annotations.ThingworxServiceParameter;
import com.thingworx.metadata.annotations.ThingworxServiceResult;
import com.thingworx.things.Thing;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;
import com.thingworx.types.primitives.InfoTablePrimitive;
import com.thingworx.types.primitives.JSONPrimitive;
import com.thingworx.webservices.context.ThreadLocalContext;

import java.util.Objects;

import org.json.JSONObject;
import org.slf4j.Logger;

public class ConstrainableServiceProvider {
    private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(ConstrainableServiceProvider.class);

    /**
     * This method is used to validate the incoming objects.
     *
     * @param objects Object to be validated
     * @param shapes  List of shapes
     * @return list of failures and its corresponding information
     * @throws Exception
     */
    @ThingworxServiceDefinition(
            name = "ValidateShapes",
            category = "PTC",
            description = "Verifies input objects according to input constraints")
    @ThingworxServiceResult(
            name = "result",
            baseType = "INFOTABLE",
            description = "List of failures.",
            aspects = {"dataShape:PTC.ALM.ILM.EXT.Constraints.Violation", "isMultiRow:true"})
    public InfoTable ValidateShapes(
            @ThingworxServiceParameter(
                    name = "objects",
                    description = "Objects for validation",
                    baseType = "INFOTABLE",
                    aspects = {"isRequired:true"}) InfoTable objects,
            @ThingworxServiceParameter(
                    name = "shapes",
                    description = "Constraint Shapes",
                    baseType = "INFOTABLE",
                    aspects = {"isRequired:true", "dataShape:PTC.ALM.ILM.EXT.Constraints.Shape"}) InfoTable shapes) throws Exception {
        // The prefix is joined directly to each log message, with no separator.
        final String methodName = "ConstrainableServiceProvider : ValidateShapes";
        logger.debug(methodName + "Service Started");

        // Only the objects table is checked here, so a null objects table fails with "Input is
        // NULL." before any shape is built.
        Objects.requireNonNull(objects, "Input is NULL.");

        ValidationResultCollection validation = new ValidationResultCollection();

        //The logic for validating an entity
        for (ValueCollection shapesRow : shapes.getRows()) {
            // Each row is expected to follow the Constraint Shape data shape declared on the
            // parameter, and a malformed row makes the Shape constructor throw, which ends the
            // whole service.
            Shape shape = new Shape(shapesRow);
            // Each shape validates the entire objects table, so three shape rows mean three
            // validate calls over the same objects.
            ValidationResult result = shape.validate(objects);
            // A null result adds nothing, so shapes that return null leave no row in the output.
            if (result != null) {
                validation.add(result);
            }
        }

        logger.debug(methodName + "Service Finished");

        // When no shape produced a result, the collection is converted as it stands with nothing
        // added.
        return validation.toInfoTable();
    }

    /**
     * This method is used to get constraints for a particular Resource at an instance level.
     * for the input resources attributes.
     *
     * @param objects     {@link com.thingworx.types.InfoTable} containing list of Resources
     * @param query       this is a Query object for specifying the filter paramaters
     * @param extraParams Optional parameters used by overriding methods
     * @return {@link com.thingworx.types.InfoTable}} of constraints for each of the
     * provided attributes.
     * @throws Exception
     */
    @ThingworxServiceDefinition(
            name = "GetResourceConstraints",
            category = "PTC",
            description = "Gets an InfoTable of constraints for attributes of resources specified inside optional objects table or with filter as a Query object and other optional parameters (such as $top and $skip to provide resource paging).",
            isAllowOverride = true)
    @ThingworxServiceResult(
            name = "result",
            baseType = "INFOTABLE",
            description = "an InfoTable of Resource(s) constraints")
    public InfoTable GetResourceConstraints(
            @ThingworxServiceParameter(
                    name = "objects",
                    baseType = "INFOTABLE",
                    description = "Resources for which to get the constraints.") InfoTable objects,
            @ThingworxServiceParameter(
                    name = "query",
                    baseType = "QUERY",
                    description = "A query/filter object; filter fields must be present either in the mapping configuration or the provided data shape.") JSONObject query,
            @ThingworxServiceParameter(
                    name = "extraParams",
                    baseType = "JSON",
                    description = "Optional parameters used by overriding methods, including OData parameters.") JSONObject extraParams)
            throws Exception {
        // Only arguments that were supplied are put into the parameter collection, so the
        // implementing service sees a missing key rather than a null value.
        ValueCollection params = new ValueCollection();

        if (objects != null) {
            params.put("objects", InfoTablePrimitive.convertFromObject(objects));
        }
        if (query != null) {
            params.put("query", JSONPrimitive.convertFromObject(query));
        }
        if (extraParams != null) {
            params.put("extraParams", JSONPrimitive.convertFromObject(extraParams));
        }

        // The "me" context is the entity the service was invoked on, and this cast requires it to
        // be a Thing.
        Thing resourceProvider = (Thing) ThreadLocalContext.getMeContext();

        // This empty table is what callers get when the thing has no implementing service.
        InfoTable result = new InfoTable();

        // Because the service allows overrides, the real lookup lives in GetItemConstraintsImpl,
        // and the check keeps the call from failing on things that lack it.
        if (resourceProvider.hasServiceDefinition("GetItemConstraintsImpl")) {
            result = resourceProvider.processAPIServiceRequest("GetItemConstraintsImpl", params);
        }

        return result;
    }
}
