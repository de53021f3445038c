/*
 * Checks one relation between two named attributes of an object row. The constructor reads the
 * operator and both attribute names from a constraint row. validate looks up both primitives and
 * dispatches on the operator to a verify method. On success a verify method leaves the fresh
 * result as it is; on failure it replaces it through buildValidationResult with a violation
 * listing both operand values. Two infotable operands get their own ordering and equality rules,
 * and all other types use the primitives' compareTo.
 */
package com.lorlevik.alm.ilm.extension.constraints;

import com.thingworx.data.util.InfoTableInstanceFactory;
import com.thingworx.logging.LogUtilities;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;
import com.thingworx.types.primitives.IPrimitiveType;
import com.thingworx.types.primitives.InfoTablePrimitive;

import java.util.Objects;

import org.slf4j.Logger;

public class PairConstraint extends Constraint {

    private static Logger logger = LogUtilities.getInstance().getApplicationLogger(PairConstraint.class);

    /**
     * Each constant holds an operator symbol; fillOperatorType parses the same four symbols, so a
     * new operator needs a case there and a branch in comparePrimitives.
     */
    public enum OperatorType {
        EQUAL_OPERATOR("=="), 
        NOT_EQUAL_OPERATOR("!="),
        LESS_THEN_OPERATOR("<"),
        LESS_THEN_OR_EQUAL_OPERATOR("<=");

        private String operator;
        public String getOperator() {
            return operator;
        }

        OperatorType(String operator) {
            this.operator = operator;
        }
    }

    private OperatorType operatorType;
    private String attributeNameLeft;
    private String attributeNameRight;

    /**
     * Stores the given row as a one-row table built from the pair data shape, then parses the
     * operator. A null or unknown operator throws, so no instance exists without one. The
     * attribute names are taken as given and are not checked.
     */
    public PairConstraint(ValueCollection constraint) throws Exception {
        super();
        Objects.requireNonNull(constraint, "Can't build a constraint from 'null'!");
        this.constraint = InfoTableInstanceFactory.createInfoTableFromDataShape(returnRepresentingDataShape());
        this.constraint.addRow(constraint);

        fillOperatorType(constraint.getStringValue(ConstraintsUtils.OPERATOR_TYPE_FIELD));

        attributeNameLeft = constraint.getStringValue(ConstraintsUtils.ATTRIBUTE_NAME1);
        attributeNameRight = constraint.getStringValue(ConstraintsUtils.ATTRIBUTE_NAME2);
    }

    private void fillOperatorType(String stringValue) throws Exception {
        Objects.requireNonNull(stringValue, "Operator should be provided!");
        switch (stringValue) {
            case "==":
                this.operatorType = OperatorType.EQUAL_OPERATOR;
                break;
            case "!=":
                this.operatorType = OperatorType.NOT_EQUAL_OPERATOR;
                break;
            case "<":
                this.operatorType = OperatorType.LESS_THEN_OPERATOR;
                break;
            case "<=":
                this.operatorType = OperatorType.LESS_THEN_OR_EQUAL_OPERATOR;
                break;            
            default:
                throw new IllegalArgumentException("Unknown operator!");
        }
    
    }

    /**
     * Returns a fresh result for each object, replaced by a violation when the comparison fails.
     */
    @Override
    public ValidationResult validate(ValueCollection object) throws Exception {
        validationResult = new ValidationResult();

        IPrimitiveType<?, ?> leftOperand = object.getPrimitive(attributeNameLeft);
        IPrimitiveType<?, ?> rightOperand = object.getPrimitive(attributeNameRight);
        comparePrimitives(leftOperand, rightOperand);
        
        return validationResult;
    }

    private void comparePrimitives(IPrimitiveType<?, ?> leftOperand, IPrimitiveType<?, ?> rightOperand) throws Exception {
        // Null operand values throw here, before any operator runs, except for not equal, which
        // handles them itself.
        if (operatorType != OperatorType.NOT_EQUAL_OPERATOR) {
            Objects.requireNonNull(leftOperand.getValue(), "leftOperand is 'null'.");
            Objects.requireNonNull(rightOperand.getValue(), "rightOperand is 'null'.");
        }
        // The null checks above sit outside the verify methods' try blocks, so a null value leaves
        // validate as a NullPointerException rather than being reported as a violation.
        switch (operatorType) {
            case EQUAL_OPERATOR:
                verifyPrimitivesEqual(leftOperand, rightOperand);
                break;
            case LESS_THEN_OPERATOR:
                verifyPrimitivesLessThen(leftOperand, rightOperand);
                break;
            case LESS_THEN_OR_EQUAL_OPERATOR:
                verifyPrimitivesLessThenOrEqual(leftOperand, rightOperand);
                break;
            case NOT_EQUAL_OPERATOR:
                verifyPrimitivesNotEqual(leftOperand, rightOperand);
                break;
            default:
                throw new IllegalArgumentException("Unsupported operation.");
        }
    }

	/**
	 * Passes when exactly one value is null, as with left 5 and right null. Reports a violation
	 * when both are null. Otherwise it reports only when compareTo returns 0, and a
	 * ClassCastException counts as not equal.
	 */
	private void verifyPrimitivesNotEqual(IPrimitiveType<?, ?> leftOperand, IPrimitiveType<?, ?> rightOperand) throws Exception {
        if ((leftOperand.getValue() != null) ^ (rightOperand.getValue() != null)) {
            return;
        } else if (leftOperand.getValue() == null && rightOperand.getValue() == null) {
            buildValidationResult(leftOperand, rightOperand, "Both operands are 'null'.", null);
            return;
        } else {
            try {
                if (comparePrimitivesEqual(leftOperand, rightOperand)) {
                    buildValidationResult(leftOperand, rightOperand, "Left operand is equal to right operand.", null);
                }
                return;
            } catch (ClassCastException e) {
                // do nothing here, because it's NOT EQUAL and cant' be compared one with
                // another...
            }
        }
    }

    /**
     * Left 5 against right 5 fails the less check, but comparePrimitivesEqual is true, so nothing
     * is reported; left 6 gives a violation. Any Throwable from either comparison becomes a
     * violation carrying its message instead of propagating.
     */
    private void verifyPrimitivesLessThenOrEqual(IPrimitiveType<?, ?> leftOperand, IPrimitiveType<?, ?> rightOperand) throws Exception {
        try {
            if (!(isLeftPrimitiveLess(leftOperand, rightOperand) ||
                    comparePrimitivesEqual(leftOperand, rightOperand))) {
                buildValidationResult(leftOperand, rightOperand, "Left operand is not less then or equal to right operand.", null);
            }
        } catch (Throwable e) {
            buildValidationResult(leftOperand, rightOperand, "Error encountered when comparing operands: " + e.getMessage(), null);
        }
    }

    /**
     * Left 5 against right 5 is a violation here, because compareTo returns 0 rather than a
     * negative number.
     */
    private void verifyPrimitivesLessThen(IPrimitiveType<?, ?> leftOperand, IPrimitiveType<?, ?> rightOperand) throws Exception {
        try {
            if (!isLeftPrimitiveLess(leftOperand, rightOperand)) {
                buildValidationResult(leftOperand, rightOperand, "Left operand is not less then right operand.", null);
            }
        } catch (Throwable e) {
            buildValidationResult(leftOperand, rightOperand, "Error encountered when comparing operands: " + e.getMessage(), null);
        }
    }

    /**
     * Only two infotables go to isTwoInfoTablesEqual; any other pair, including one infotable and
     * one other type, uses compareTo. Only ClassCastException becomes a violation, and other
     * exceptions leave validate.
     */
    private void verifyPrimitivesEqual(IPrimitiveType<?, ?> leftOperand, IPrimitiveType<?, ?> rightOperand) throws Exception {
        try {
            boolean operandsAreEqual = true;
            if ((leftOperand.getBaseType() == BaseTypes.INFOTABLE) && (rightOperand.getBaseType() == BaseTypes.INFOTABLE)) {
                operandsAreEqual = isTwoInfoTablesEqual((InfoTable) leftOperand.getValue(),
                        (InfoTable) rightOperand.getValue());
            } else {
                operandsAreEqual = comparePrimitivesEqual(leftOperand, rightOperand);
            }
            if (!operandsAreEqual) {
                buildValidationResult(leftOperand, rightOperand, "Left operand is not equal to right operand.", null);
            }
        } catch (ClassCastException e) {
            buildValidationResult(leftOperand, rightOperand, "Class cast exception occured, left operand is not equal to right operand." + e.getMessage(), null);
        }
    }

    /**
     * Equal means compareTo of the left primitive against the right operand's raw value returns 0;
     * callers handle the declared ClassCastException.
     */
    private boolean comparePrimitivesEqual(IPrimitiveType<?, ?> leftOperand, IPrimitiveType<?, ?> rightOperand) throws NullPointerException, ClassCastException {
        if (leftOperand.compareTo(rightOperand.getValue()) == 0) {
            return true;
        }
        return false;
    }

    private boolean isLeftPrimitiveLess(IPrimitiveType<?, ?> leftOperand, IPrimitiveType<?, ?> rightOperand) throws NullPointerException, ClassCastException {
        if ((leftOperand.getBaseType() == BaseTypes.INFOTABLE) && (rightOperand.getBaseType() == BaseTypes.INFOTABLE)) {
            return isLeftInfoTableLess((InfoTable) leftOperand.getValue(), (InfoTable) rightOperand.getValue());
        }
        if (leftOperand.compareTo(rightOperand.getValue()) < 0) {
            return true;
        }
        return false;
    }

    @Override
    public String returnRepresentingDataShape() {
        return ConstraintsUtils.PAIR_SHAPE_NAME;
    }

    /**
     * Builds a one-row table holding both operand primitives under the two attribute name fields.
     * It stores the new violation in validationResult, tagged with the left attribute name and the
     * containing shape. A failure while building is logged and rethrown wrapped in Exception.
     */
    private void buildValidationResult(IPrimitiveType<?, ?> leftOperand, IPrimitiveType<?, ?> rightOperand,
            String message, ValueCollection object) throws Exception {
        try {
            ValueCollection failedValuesRow = new ValueCollection();
            failedValuesRow.put(ConstraintsUtils.ATTRIBUTE_NAME1, leftOperand);
            failedValuesRow.put(ConstraintsUtils.ATTRIBUTE_NAME2, rightOperand);
            InfoTable failedValues = new InfoTable();
            failedValues.addRow(failedValuesRow);
            this.validationResult = new ValidationResult(this,
                    message,
                    object, 
                    this.attributeNameLeft,
                    new InfoTablePrimitive(failedValues),
                    getContainingShape());
        } catch (Throwable e){
            logger.debug("Can't build the violaiton InfoTable row: " + e.getMessage());
            throw new Exception(e);
        }
    }

    /**
     * Left is less only if every cell of every left row is less than every cell of every right
     * row. For example, left cells 1 and 2 against right cell 3 give true, but a right cell of 2
     * makes 2 >= 2 return false. An empty table on either side gives true with no comparison.
     */
    private boolean isLeftInfoTableLess(InfoTable leftInfoTable, InfoTable rightInfoTable) {
        for (ValueCollection leftRow : leftInfoTable.getRows()) {
            for (String leftFieldName : leftRow.keySet()) {
                for (ValueCollection rightRow : rightInfoTable.getRows()) {
                    for (String rightFieldName : rightRow.keySet()) {
                        int resultOfCompare = leftRow.getPrimitive(leftFieldName).compareTo(rightRow.getValue(rightFieldName));
                        if (resultOfCompare >= 0) {
                            return false;
                        }
                    }
                }

            }
        }
        return true;
    }

    /**
     * Both checks must pass: a zero compareTo from the InfoTablePrimitive wrapper, then the
     * row-by-row match, which runs only after the first succeeds.
     */
    private boolean isTwoInfoTablesEqual(InfoTable leftInfoTable, InfoTable rightInfoTable) {
        InfoTablePrimitive leftInfoTablePrimitive = new InfoTablePrimitive(leftInfoTable);
        if(leftInfoTablePrimitive.compareTo(rightInfoTable) != 0) {
            return false;
        }
        return isTwoInfoTablesEqualLow(leftInfoTable, rightInfoTable);
    }

    /**
     * Each left row must be found in rightCopy and is then deleted from it. A left row with no
     * match, or any row left in rightCopy afterwards, means the tables differ; deletions are made
     * on rightCopy, not on rightInfoTable.
     */
    private boolean isTwoInfoTablesEqualLow(InfoTable leftInfoTable, InfoTable rightInfoTable) {
        InfoTable rightCopy = rightInfoTable.clone();
        for (ValueCollection leftRow : leftInfoTable.getRows()) {
            if (rightCopy.find(leftRow) != null) {
                rightCopy.delete(leftRow);
            } else {
                return false;
            }
        }
        if (rightCopy.getRowCount() != 0) {
            return false;
        } else {
            return true;
        }
    }
}
