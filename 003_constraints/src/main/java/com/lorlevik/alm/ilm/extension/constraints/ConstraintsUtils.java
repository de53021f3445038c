/*
 * Holds the string constants used by the constraint classes: data shape names, field names read
 * from constraint rows, and dotted identifiers for each kind of constraint.
 */
package com.lorlevik.alm.ilm.extension.constraints;

/**
 * This class holds the internal constraints definitions names for the reference.
 */
public class ConstraintsUtils {
    public static final String CONSTRAINTS_PROPERTY_SHAPE_NAME = "PTC.ALM.ILM.EXT.Constraints.PropertyConstraint";

    /**
     * Name of the data shape for value ranges, whose bounds use the minimum and maximum value
     * fields below.
     */
    public static final String VALUE_RANGE_SHAPE_NAME = "PTC.ALM.ILM.EXT.Constraints.ValueRange";
    public static final String ATTRIBUTE_NAME_FIELD = "AttributeName";
    public static final String VALUE_BASE_TYPE_FIELD = "ValueBaseType";
    /**
     * Cardinality bounds are read from the MinCount and MaxCount fields.
     */
    public static final String MINIMUM_CARDINALITY_FIELD = "MinCount";
    public static final String MAXIMUM_CARDINALITY_FIELD = "MaxCount";
    public static final String FILTER_SHAPES_FIELD = "FilterShape";
    public static final String ALLOWED_VALUES_FIELD = "AllowedValues";
    public static final String READ_ONLY_FIELD = "ReadOnly";
    public static final String HAS_VALUE_FIELD = "HasValue";
    public static final String VALUE_RANGES_FIELD = "ValueRanges";
    public static final String MINIMUM_VALUE_FIELD = "MinimumValue";
    public static final String MAXIMUM_VALUE_FIELD = "MaximumValue";
    public static final String TOTAL_DIGITS_FIELD = "TotalDigits";
    public static final String FRACTION_DIGITS_FIELD = "FractionDigits";
    public static final String PATTERN_FIELD = "Pattern";

    public static final String VALUE_KIND_FIELD = "ValueKind";
    public static final String VALUE_SHAPE_FIELD = "ValueShape";
    public static final String VALUE_PROVIDER_FIELD = "ValueProvider";
    public static final String VALUE_CAPABILITY_FIELD = "ValueCapability";
    public static final String VALUE_PROVIDER_TEMPLATE_FIELD = "ValueProviderTemplate";
    /**
     * ExpressionConstraint builds its InfoTable representation from this data shape and adds the
     * incoming row to it.
     */
    public static final String EXPRESSION_SHAPE_NAME = "PTC.ALM.ILM.EXT.Constraints.ExpressionConstraint";
    /**
     * ExpressionConstraint accepts only "And", "Or", "Xor", "Not" and "ClosedShape" from this
     * field and throws IllegalArgumentException for any other value.
     */
    public static final String OPERATOR_TYPE_FIELD = "OperatorType";
    /**
     * The constant's name differs from its value, and the field holds an InfoTable of nested
     * shapes that ExpressionConstraint turns into its operands.
     */
    public static final String CONSTRAINED_SHAPES_FIELD = "OperandShapes";
    /**
     * Data shape and the two attribute-name fields used by constraints that involve a pair of
     * attributes.
     */
    public static final String PAIR_SHAPE_NAME = "PTC.ALM.ILM.EXT.Constraints.PairConstraint";
    public static final String ATTRIBUTE_NAME1 = "AttributeName1";
    public static final String ATTRIBUTE_NAME2 = "AttributeName2";

    /**
     * There is one identifier for each kind of constraint: shape, property, six pair comparisons,
     * four logical operators and closed shape.
     */
    public static final String CONSTRAINTS_SHAPE = "constraints.Shape";
    public static final String CONSTRAINTS_PROPERTY = "constraints.Property";
    public static final String CONSTRAINTS_PAIR_EQUALS = "constraints.EqualConstraint";
    public static final String CONSTRAINTS_PAIR_NOT = "constraints.NotEqualConstraint";
    public static final String CONSTRAINTS_PAIR_GREATERTHAN = "constraints.GreaterThanConstraint";
    public static final String CONSTRAINTS_PAIR_GREATERTHAN_OR_EQUALS = "constraints.GreaterThanOrEqualConstraint";
    public static final String CONSTRAINTS_PAIR_LESSTHAN = "constraints.LessThanConstraint";
    public static final String CONSTRAINTS_PAIR_LESSTHAN_OR_EQUALS = "constraints.LessThanOrEqualConstraint";
    public static final String CONSTRAINTS_CORE_NOT = "constraints.NotConstraint";
    public static final String CONSTRAINTS_CORE_AND = "constraints.AndConstraint";
    public static final String CONSTRAINTS_CORE_OR = "constraints.OrConstraint";
    public static final String CONSTRAINTS_CORE_XOR = "constraints.XorConstraint";
    public static final String CONSTRAINTS_CORE_CLOSED_SHAPE = "constraints.ClosedShape";
}
