package com.lorlevik.alm.ilm.extension.constraints;

import com.thingworx.data.util.InfoTableInstanceFactory;
import com.thingworx.logging.LogUtilities;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;
import com.thingworx.types.primitives.StringPrimitive;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * A subclass of a constraint that is composite. It can have different shape it can be constructed of.
 */
public class ExpressionConstraint extends Constraint {
    /**
     * Composite constraint: it combines the results of its operand shapes with one logical
     * operator.
     */
    private static Logger logger = LogUtilities.getInstance().getApplicationLogger(ExpressionConstraint.class);
    private OperatorType operatorType;
    /**
     * Held in a HashSet, so the order of evaluation is not the row order. Duplicates collapse only
     * if Shape defines equality.
     */
    private Collection<Shape> operandShapes = new HashSet<>();

    /**
     * The operator of this sub-constraint of the shape.
     */
    public enum OperatorType {
        NOT_OPERATOR,
        AND_OPERATOR,
        OR_OPERATOR,
        XOR_OPERATOR,
        CLOSED_SHAPE
    }

    /**
     * This method takes a String from the {@link ValueCollection} and assigns an operator type
     * for the current sub-constraint.
     *
     * @param operator
     * @throws NullPointerException
     * @throws IllegalArgumentException in case an unexpected operator is passed.
     */
    private void setOperatorType(String operator) throws NullPointerException, IllegalArgumentException {
        Objects.requireNonNull(operator, "Empty logical operator string.");

        // Matching is exact and case-sensitive. For example, "and" throws
        // IllegalArgumentException.
        switch (operator) {
            case "And":
                operatorType = OperatorType.AND_OPERATOR;
                break;
            case "Or":
                operatorType = OperatorType.OR_OPERATOR;
                break;
            case "Xor":
                operatorType = OperatorType.XOR_OPERATOR;
                break;
            case "Not":
                operatorType = OperatorType.NOT_OPERATOR;
                break;
            case "ClosedShape":
                operatorType = OperatorType.CLOSED_SHAPE;
                break;
            default:
                throw new IllegalArgumentException("Invalid operator in ExpressionConstraint");
        }

    }

    /**
     * Constructor.
     * Creates a constraint representation of the {@code ExpressionConstraint} and a object from it.
     *
     * @param constraint
     * @throws Exception throws an exception in case the {@code ExpressionConstraint} is semantically incorrect.
     */
    public ExpressionConstraint(ValueCollection constraint) throws Exception {
        Objects.requireNonNull(constraint, "Can't build a constraint from 'null'!");

        // The raw row is stored as its own representation before it is parsed. If parsing later
        // throws, the object is still not built.
        this.constraint = InfoTableInstanceFactory.createInfoTableFromDataShape(returnRepresentingDataShape());

        this.constraint.addRow(constraint);

        // The cast fails if the field is not a String. A missing value gives a
        // NullPointerException from setOperatorType.
        setOperatorType((String) constraint.getValue(ConstraintsUtils.OPERATOR_TYPE_FIELD));

        /*
         According to the schema the list of constraint shapes is defined as an "InfoTable".
          */
        InfoTable containedConstraints = (InfoTable) constraint.getValue(ConstraintsUtils.CONSTRAINED_SHAPES_FIELD);

        operandShapes.addAll(Shape.fromInfoTable(containedConstraints));

        // An empty operand table is rejected, so every operator has at least one shape to
        // evaluate.
        if (operandShapes.size() == 0) {
            throw new IllegalArgumentException("Expression constraint is empty!");
        }

        // Not and ClosedShape take exactly one operand. For example, Not with 2 shapes throws with
        // "currently has 2".
        if ((operandShapes.size() > 1) &&
                (operatorType.equals(OperatorType.NOT_OPERATOR) ||
                        operatorType.equals(OperatorType.CLOSED_SHAPE))) {
            throw new IllegalArgumentException("This expression constraint can't have more then one included shape, currently has " + operandShapes.size() + "!");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String returnRepresentingDataShape() {
        return ConstraintsUtils.EXPRESSION_SHAPE_NAME;
    }

    /**
     * This method validates the object used as an argument according to the properties of the constraint that is being validated.
     * <p>
     * Validation method (absolute determination of the existence or nonexistence of the property of an object).
     * <p>
     * The validation is delegated to the treatment of the operator of this constraint.
     * <p>
     * The framework is based on the true/false validation: we proclaim that the constraint has been violated, if any of the object properties invalidates the constraint.
     *
     * @param object is the object/literal which is being used for the validation
     * @return a {@link ValidationResult} object, structured as follows:
     * + violation consists of a simple {@code String} with explanation.
     * + inner violations will consist of the validation results of the operand shapes.
     * @throws Exception might occur in case of some problems during validation.
     */
    @Override
    public ValidationResult validate(ValueCollection object) throws Exception {

        // operatorType is always set by the constructor, so the default branch is not reached.
        switch (operatorType) {
            case NOT_OPERATOR:
                return notOperatorTreatment(object);
            case AND_OPERATOR:
                return andOperatorTreatment(object);
            case OR_OPERATOR:
                return orOperatorTreatment(object);
            case XOR_OPERATOR:
                return xorOperatorTreatment(object);
            case CLOSED_SHAPE:
                return closedShapeOperatorTreatment(object);
            default:
                logger.debug("Unsupported operator!");
                return null;
        }
    }

    /**
     * This method implements the logic for validating an object against the "ClosedShape" constraint.
     *
     * @param object is the object that is being validated for the "ClosedShape" (validation method).
     * @return a validation result that represents if there is a property in the object that does not conform with the constraint.
     * @throws Exception
     */
    private ValidationResult closedShapeOperatorTreatment(ValueCollection object) throws Exception {
        //The list of attribute names that is "allowed" to be in the constrained object.
        Collection<String> attributeNames = collectAttributeNamesForClosedShape();
        //The attribute names references that are actually present in the object being validated.
        Collection<String> namesInObject = new HashSet<>(object.keySet());
        //Write the remaining properties of the object that are not conforming the closed shape into this list.
        namesInObject.removeAll(attributeNames);
        //This is a result that is returned by this method.
        ValidationResult result = null;

        // Only one name that is not allowed gets reported. Which one is chosen depends on HashSet
        // order, and that order is not stable. Example: object keys {A,B,C} with allowed {A}
        // leaves {B,C}, and either one may be reported.
        if (!namesInObject.isEmpty()) {
            String nameNotInConstraint = (String) namesInObject.toArray()[0];
            result = new ValidationResult(this,
                    null,
                    "'Closed Shape' constraint violated",
                    object,
                    nameNotInConstraint,
                    new StringPrimitive(nameNotInConstraint),
                    getContainingShape());
        } else {
            result = new ValidationResult();
        }

        return result;
    }

    /**
     * This method is used to collect all the attribute names that are "allowed" in the constrained object.
     *
     * @return the list of strings that contains names of the attributes that are present in this constraint.
     */
    public Collection<String> collectAttributeNamesForClosedShape() {
        // The allowed names are the union of the names from every operand shape.
        Collection<String> result = new HashSet<>();

        for (Shape shape : operandShapes) {
            result.addAll(shape.collectAttributeNames());
        }

        return result;
    }

    /**
     * This method implements the logic for validating an object against the "XOR" constraint.
     *
     * @param object is the object that is being validated for the "XOR" (validation method).
     * @return a validation result that represents if there is a property in the object that does not conform with the constraint.
     * @throws Exception
     */
    private ValidationResult xorOperatorTreatment(ValueCollection object) throws Exception {
        ValidationResultCollection nested = new ValidationResultCollection();
        boolean violationFound = false;
        boolean nonViolationFound = false;

        // Every shape is evaluated and nothing stops early, because Xor needs to see both
        // outcomes. Each result is kept for the violation report.
        for (Shape shape : operandShapes) {
            ValidationResult inCheck = shape.validate(object);
            if (inCheck.getSeverity().equals(ValidationResult.Severity.VIOLATION)) {
                violationFound = true;
            } else {
                nonViolationFound = true;
            }
            nested.add(inCheck);
        }

        // This passes when at least one shape is violated and at least one is not. With 3 shapes,
        // violated/ok/ok passes and all-ok fails. With 2 shapes it behaves as true exclusive-or.
        if (violationFound && nonViolationFound) {
            return new ValidationResult();
        } else {
            //We are obliged to construct a proper validation result, because we will list all the nested shape results.
            return new ValidationResult(
                    this,
                    "'Xor' constraint violated",
                    object,
                    nested,
                    getContainingShape());
        }
    }

    /**
     * This method implements the logic for validating an object against the "OR" constraint.
     * There is no need to validate further than the first {@code true} evaluation.
     *
     * @param object is the object that is being validated for the "OR" (validation method).
     * @return a validation result that represents if there is a property in the object that does not conform with the constraint.
     * @throws Exception
     */
    private ValidationResult orOperatorTreatment(ValueCollection object) throws Exception {
        ValidationResultCollection nested = new ValidationResultCollection();

        // The first shape that is not violated short-circuits to success. Only violated results
        // are collected.
        for (Shape shape : operandShapes) {
            ValidationResult inCheck = shape.validate(object);
            if (!inCheck.getSeverity().equals(ValidationResult.Severity.VIOLATION)) {
                return new ValidationResult();
            } else {
                nested.add(inCheck);
            }
        }

        //We are obliged to construct a proper validation result, because we will list all the nested shape results.
        return new ValidationResult(
                this,
                "'Or' constraint violated",
                object,
                nested,
                getContainingShape());
    }

    /**
     * This method implements the logic for validating an object against the "NOT" constraint.
     *
     * @param object is the object that is being validated for the "NOT" (validation method).
     * @return a validation result that represents if there is a property in the object that does not conform with the constraint.
     * @throws Exception
     */
    private ValidationResult notOperatorTreatment(ValueCollection object) throws Exception {
        //We are sure that there is only 1 shape included in the "NOT"
        for (Shape shape : operandShapes) {
            // A success of the inner shape means Not is violated. The violating attribute and
            // value are taken from the inner result, which may be empty on success. The nested
            // collection is built but not attached.
            ValidationResult inCheck = shape.validate(object);
            if (!inCheck.getSeverity().equals(ValidationResult.Severity.VIOLATION)) {
                ValidationResultCollection nested = new ValidationResultCollection();
                nested.add(inCheck);
                return new ValidationResult(
                        this,
                        "'Not' constraint violated",
                        object,
                        inCheck.getViolatingAttribute(),
                        inCheck.getViolatingValue(),
                        getContainingShape());
            }
        }
        // The inner shape was violated, so Not holds.
        return new ValidationResult();
    }

    /**
     * This method implements the logic for validating an object against the "AND" constraint.
     * There is no need to validate further than the first {@code false} constraint.
     *
     * @param object is the object that is being validated for the "AND" (validation method).
     * @return a validation result that represents if there is a property in the object that does not conform with the constraint.
     * @throws Exception
     */
    private ValidationResult andOperatorTreatment(ValueCollection object) throws Exception {
        //Stops at the first violated shape.
        for (Shape shape : operandShapes) {
            // The first violated shape ends the loop. Its attribute and value are reported, and
            // the other shapes are not checked.
            ValidationResult inCheck = shape.validate(object);
            if (inCheck.getSeverity().equals(ValidationResult.Severity.VIOLATION)) {
                return new ValidationResult
                        (this,
                                "'And' constraint violated",
                                object,
                                inCheck.getViolatingAttribute(),
                                inCheck.getViolatingValue(),
                                getContainingShape());
            }
        }
        return new ValidationResult();
    }


}
