/*
 * Builds a validation rule set from one shape row. The row supplies a label, a comment, constraint
 * objects made from each row of the property, expression and pair tables, and optional filter
 * shapes built recursively from a nested table. validate runs the filter shapes first. If any
 * filter reports a violation, the object is skipped with an empty result; otherwise every
 * constraint runs and their results are gathered into one collection. The original row is kept so
 * that toInfoTable can emit it again under the shape data shape.
 */
package com.lorlevik.alm.ilm.extension.constraints;

import com.thingworx.data.util.InfoTableInstanceFactory;
import com.thingworx.logging.LogUtilities;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;

import org.slf4j.Logger;

public class Shape implements Validatable, RepresentableAsInfoTable {

    private static final String LABEL_FIELD = "Label";
    private static final String COMMENT_FIELD = "Comment";
    private static final String PROPERTY_CONSTRAINTS_FIELD = "PropertyConstraints";
    private static final String EXPRESSION_CONSTRAINTS_FIELD = "ExpressionConstraints";  
    private static final String PAIR_CONSTRAINTS_FIELD = "PairConstraints";
    private static final String FILTER_SHAPE_FIELD = "FilterShape";
    
    private static final String CONSTRAINTS_SHAPE_NAME = "PTC.ALM.ILM.EXT.Constraints.Shape";

    private static Logger logger = LogUtilities.getInstance().getApplicationLogger(Shape.class);

    /**
     * A HashSet, so the order in which validate runs the constraints is not fixed.
     */
    private Collection<Constraint> constraints = new HashSet<>();
    private String label;
    private String comment;
    /**
     * Stays null when the row has no filter table; validate tests for both null and empty.
     */
    private Collection<Shape> filterShapes;
    private ValueCollection originalShape;

    public Shape(ValueCollection shape) throws Exception {

        Objects.requireNonNull(shape, "Can't build shape from 'null' input!");
        
        logger.debug("Shape Constructor started");
        setLabel(shape.getStringValue(LABEL_FIELD));
        setComment(shape.getStringValue(COMMENT_FIELD));
        // Constraints are built before filter shapes, so a bad constraint table throws before any
        // nested shape is parsed.
        fillConstraints(shape);

        fillFilterShapes(shape);

        this.originalShape = shape;

        logger.debug("Shape Constructor finished");
    }

    private void fillFilterShapes(ValueCollection shape) throws Exception {
        logger.debug("Shape : fillFilterShapes - started");
        Object probablyInfoTable = shape.getValue(FILTER_SHAPE_FIELD);
        // A filter value that is not an infotable is ignored without error, unlike the constraint
        // fields, where a wrong type throws.
        if(probablyInfoTable == null || !(probablyInfoTable instanceof InfoTable)) {
            return;
        }
        this.filterShapes = fromInfoTable((InfoTable)probablyInfoTable);
        logger.debug("Shape : fillFilterShapes - finished");
    }

    /**
     * Adds to the existing set rather than replacing it, so a second call on a built shape adds
     * more constraints. Every constraint in the set then gets this shape as its containing shape,
     * which PairConstraint puts into its violation results.
     */
    public void fillConstraints(ValueCollection shape) throws Exception {
        Collection<Constraint> constraints = fillPropertyConstraints(shape);
        if (constraints != null) {
            this.constraints.addAll(constraints);
        }
        
        constraints = fillExpressionConstraints(shape);
        if (constraints != null) {
            this.constraints.addAll(constraints);
        }

        constraints = fillPairConstraints(shape);
        if (constraints != null) {
            this.constraints.addAll(constraints);
        }

        this.constraints.forEach(constraint -> {
            constraint.setContainingShape(this);
        });
    }

    private Collection<Constraint> fillPairConstraints(ValueCollection shape) throws Exception {
        return getConstraintsInfoTable(shape, PAIR_CONSTRAINTS_FIELD);  
    }

    private static Collection<Constraint> fillExpressionConstraints(ValueCollection shape) throws Exception {
        return getConstraintsInfoTable(shape, EXPRESSION_CONSTRAINTS_FIELD);
    }

    private static Collection<Constraint> fillPropertyConstraints(ValueCollection shape) throws Exception {
        return getConstraintsInfoTable(shape, PROPERTY_CONSTRAINTS_FIELD);
    }

    /**
     * Returns null for a null row or an absent or null field, and rethrows ClassCastException when
     * the field holds something other than an infotable. Otherwise it builds one constraint per
     * row. Because the switch sits inside the loop, the default branch throws only when the table
     * has rows.
     */
    private static Collection<Constraint> getConstraintsInfoTable(ValueCollection shape, String constraintType) 
        throws ClassCastException, IllegalArgumentException, Exception  {

        if(shape == null) {
            logger.debug("Empty constraints row");
            return null;
        }

        InfoTable constraints = null;

        try {
            constraints = (InfoTable)shape.getValue(constraintType);
        } catch (ClassCastException e) {
            logger.debug("Could not get InfoTable for constraints of type " + constraintType + ", " + e.getMessage());
            throw e;
        }

        if (constraints == null) {
            return null;
        }
        Collection<Constraint> result = new HashSet<>();
        for (ValueCollection constraint : constraints.getRows()) {  
            switch (constraintType) {
                case PROPERTY_CONSTRAINTS_FIELD:
                    result.add(new PropertyConstraint(constraint));
                    break;
                case EXPRESSION_CONSTRAINTS_FIELD:
                    result.add(new ExpressionConstraint(constraint));
                    break;
                case PAIR_CONSTRAINTS_FIELD:
                    result.add(new PairConstraint(constraint));
                    break;
            
                default:
                    logger.debug("Given constraint type " + constraintType + " is nut supported");
                    throw new IllegalArgumentException();
            }
        }
        return result;
    }

    /**
     * Builds one Shape per row, and a row that fails to build aborts the whole call.
     */
    public static Collection<Shape> fromInfoTable(InfoTable shapeTable) throws Exception {
        HashSet<Shape> result = new HashSet<>();
        for (ValueCollection shapeRow : shapeTable.getRows()) {
            result.add(new Shape(shapeRow));
        }
        return result;
    }

    /**
     * Validates each row separately and collects one result per row into a
     * ValidationResultCollection.
     */
    public ValidationResult validate(InfoTable objects) throws Exception {
        ValidationResultCollection result = new ValidationResultCollection();
        for (ValueCollection object : objects.getRows()) {
            result.add(validate(object));
        }
        return result;
    }

    @Override
    public ValidationResult validate(ValueCollection object) throws Exception {

        // Filter shapes select the objects this shape applies to: an object that violates any
        // filter gets a fresh ValidationResult, and no constraint runs for it.
        if(filterShapes != null && filterShapes.size() != 0) {
            ValidationResult filterResult = validateFilterShapes(object);
            if(filterResult.getSeverity().equals(ValidationResult.Severity.VIOLATION)) {
                return new ValidationResult();
            }
        }

        ValidationResultCollection result = new ValidationResultCollection();
        for (Constraint constraint : constraints) {
            result.add(constraint.validate(object));
        }
        return result;
    }

    private ValidationResult validateFilterShapes(ValueCollection object) throws Exception {
        logger.debug("Shape : validateFilterShapes - started");
        ValidationResult currentFilter;
        ValidationResult result = new ValidationResult();
        // Stops at the first violating filter; the result wraps that filter's own result and the
        // filter shape, and validate checks only its severity.
        for (Shape filterShape : filterShapes) {
            currentFilter = filterShape.validate(object);
            if(currentFilter.getSeverity().equals(ValidationResult.Severity.VIOLATION)) {
                result = new ValidationResult(
                    null, 
                    "Object has violated the filter constraint", 
                    object, 
                    currentFilter, 
                    filterShape);
                break;
            }
        }
        logger.debug("Shape : validateFilterShapes - finished");
        return result;
    }

    @Override
    public InfoTable toInfoTable() throws Exception {
        // Uses the static name, which is the same one returnRepresentingDataShape returns.
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape(returnRepresentingDataShapeStatic());
        result.addRow(originalShape);
        return result;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public String returnRepresentingDataShape() {
        return CONSTRAINTS_SHAPE_NAME;
    }

    static public String returnRepresentingDataShapeStatic() {
        return CONSTRAINTS_SHAPE_NAME;
    }

    /**
     * Union of the attribute names used by all constraints, with duplicates merged by the HashSet.
     */
    public Collection<String> collectAttributeNames() {
    	Collection<String> result = new HashSet<>();
    	for (Constraint constraint : constraints) {
			result.addAll(constraint.collectAttributeNames());
		}
    	return result;
    }
}
