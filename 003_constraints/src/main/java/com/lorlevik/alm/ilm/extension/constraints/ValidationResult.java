package com.lorlevik.alm.ilm.extension.constraints;

import com.thingworx.data.util.InfoTableInstanceFactory;
import com.thingworx.metadata.DataShapeDefinition;
import com.thingworx.system.managers.DataShapeManager;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;
import com.thingworx.types.primitives.IPrimitiveType;
import com.thingworx.types.primitives.InfoTablePrimitive;
import com.thingworx.types.primitives.StringPrimitive;

import java.util.Collection;

/**
 * represents the result of validation. Can hold a violation, possibly nesting
 * further result, via the quasi-homomorphic collection of
 * {@link ValidationResultCollection}
 */
public class ValidationResult implements RepresentableAsInfoTable {

	// property names
	/** Field for the type of violation as String. */
	public static final String VIOLATION_TYPE_FIELD = "ViolationType";
	/** Field for the root object of the violation. */
	public static final String VIOLATION_ROOT_FIELD = "Root";
	/** Field for the name of the attribute with the violation. */
	public static final String VIOLATING_ATTRIBUTE_FIELD = "ViolatingAttribute";
	/** Field for the value of the attribute with the violation. */
	public static final String VIOLATING_VALUE_FIELD = "ViolatingValue";
	/** Field for the constraint violation. */
	public static final String VIOLATING_CONSTRAINT_FIELD = "ViolatingConstraint";
	/** Field for the detail InfoTable of nested ValidationResult instances. */
	public static final String VIOLATING_DETAILS_FIELD = "Details";
	/** Field for a message that explains the violation. */
	public static final String VIOLATING_MESSAGE_FIELD = "Message";
	/** Field for the shape that was violated. */
	public static final String VIOLATING_SHAPE_FIELD = "ViolatingShape";
	/** DataShape for a ValidationResult instance. */
	public static final String VIOLATION_SHAPE_NAME = "PTC.ALM.ILM.EXT.Constraints.Violation";

	/**
	 * Kept alongside the ViolationType field so severity can be compared as an enum.
	 * ValidationResultCollection ranks severities by ordinal.
	 */
	protected Severity severity;

	/**
	 * Describes Severity of this data point
	 * 
	 */
	public enum Severity {
		/**
		 * Declaration order is the ranking INFO < WARNING < VIOLATION, because
		 * ValidationResultCollection compares ordinals. Reordering these constants changes which
		 * severity a collection reports.
		 */
		INFO("Info"), WARNING("Warning"), VIOLATION("Violation");

		private String severity;

		Severity(String severity) {
			// The string is what gets written to the ViolationType field of the InfoTable row.
			this.severity = severity;
		}

		public String errorLevel() {
			return severity;
		}
	}

	/**
	 * Leaves every field of currentViolation unset except none. Only subclasses such as
	 * ValidationResultCollection use this, and they fill fields through the setters.
	 */
	protected ValidationResult() {
		this.severity = Severity.INFO;
	}

	/**
	 * Generic constructor which constructs a {@code ValidationResult} instance
	 * from input.
	 *
	 * @param severity
	 *            severity of the ValidationResult to construct
	 * @param violatedConstraint
	 *            constraint which is violated
	 * @param nested
	 *            further nested {@code ValidationResult}, may be {@code null}
	 * @param message
	 *            message about the violation
	 * @param object
	 *            object violating the constraint
	 * @param violatingAttribute
	 *            name of object's attribute that violates and was evaluated by
	 *            the shape
	 * @param violatingValue
	 *            value of violated attribute
	 * @param violatingShape
	 *            shape that was violated
	 * @throws Exception
	 */
	public ValidationResult(Severity severity, Constraint violatedConstraint, ValidationResult nested, String message,
			ValueCollection object, String violatingAttribute, IPrimitiveType<?, ?> violatingValue,
			Shape violatingShape) throws Exception {
		// currentViolation is declared further down, but field initializers run before this
		// constructor body, so every setter here writes into an already created ValueCollection.
		this.setConstraint(violatedConstraint);
		// When nested is a ValidationResultCollection, its toInfoTable keeps only VIOLATION
		// members. Lower severity nested results therefore never reach the Details table.
		this.setNested(nested);

		this.setObject(object);
		this.setMessage(message);
		this.setViolatingAttribute(violatingAttribute);
		this.setViolatingValue(violatingValue);
		this.setSeverity(severity);
		this.setShape(violatingShape);
	}

	/**
	 * Constructs a {@code ValidationResult} instance of {@code Severity} level
	 * {@code VIOLATION} from input.
	 *
	 * @param violatedConstraint
	 *            constraint which is violated
	 * @param nested
	 *            further nested {@code ValidationResult}, may be {@code null}
	 * @param message
	 *            message about the violation
	 * @param object
	 *            object violating the constraint
	 * @param violatingAttribute
	 *            name of object's attribute that violates and was evaluated by
	 *            the shape
	 * @param violatingValue
	 *            value of violated attribute
	 * @param violatingShape
	 *            shape that was violated
	 * @throws Exception
	 */
	public ValidationResult(Constraint violatedConstraint, ValidationResultCollection nested, String message,
			ValueCollection object, String violatingAttribute, IPrimitiveType<?, ?> violatingValue,
			Shape violatingShape) throws Exception {
		// The collection is passed as a plain ValidationResult nested value; see setNested.
		this(Severity.VIOLATION, violatedConstraint, nested, message, object, violatingAttribute, violatingValue,
				violatingShape);
	}

	/**
	 * Constructs a {@code ValidationResult} instance of {@code Severity} level
	 * {@code VIOLATION} from input.
	 *
	 * Does not embed further nested {@code ValidationResult} instances.
	 *
	 * @param violatedConstraint
	 *            constraint which is violated
	 * @param message
	 *            message about the violation
	 * @param object
	 *            object violating the constraint
	 * @param violatingAttribute
	 *            name of object's attribute that violates and was evaluated by
	 *            the shape
	 * @param violatingValue
	 *            value of violated attribute
	 * @param violatingShape
	 *            shape that was violated
	 * @throws Exception
	 */
	public ValidationResult(Constraint violatedConstraint, String message, ValueCollection object,
			String violatingAttribute, IPrimitiveType<?, ?> violatingValue, Shape violatingShape) throws Exception {
		this(Severity.VIOLATION, violatedConstraint, null, message, object, violatingAttribute, violatingValue,
				violatingShape);
	}

	/**
	 * Constructs a {@code ValidationResult} instance of {@code Severity} level
	 * {@code VIOLATION} from input.
	 *
	 * Does not embed value of violating attribute
	 *
	 * @param violatedConstraint
	 *            constraint which is violated
	 * @param message
	 *            message about the violation
	 * @param object
	 *            object violating the constraint
	 * @param nested
	 *            further nested {@code ValidationResult}, may be {@code null}
	 * @param violatingShape
	 *            shape that was violated
	 * @throws Exception
	 */
	public ValidationResult(Constraint violatedConstraint, String message, ValueCollection object,
			ValidationResult nested, Shape violatingShape) throws Exception {
		// With a null attribute and value, the attribute becomes an empty string and the value
		// becomes an empty InfoTable.
		this(Severity.VIOLATION, violatedConstraint, nested, message, object, null, null, violatingShape);
	}

	/**
	 * Gets the details of the nested {@link ValidationResult} instances in an
	 * {@link InfoTable} structure.
	 *
	 * @return {@link InfoTable} structure with potentially nested
	 *         {@link ValidationResult}
	 */
	public InfoTable getNested() {
		// The cast holds because setNested always stores an InfoTablePrimitive, even for null
		// input.
		return (InfoTable) currentViolation.getValue(VIOLATING_DETAILS_FIELD);
	}

	/**
	 * Sets the details of the nested {@link ValidationResult} instances in an
	 * {@link InfoTable} structure.
	 *
	 * @param nested
	 *            nested {@link ValidationResult}, may be {@code null} for an
	 *            empty detail table
	 * @throws Exception
	 */
	public void setNested(ValidationResult nested) throws Exception {
		if (nested == null) {
			// The empty detail table still carries the Violation data shape, so consumers see the
			// same columns as a populated one. The lookup requires that data shape to exist in
			// DataShapeManager.
			currentViolation.put(VIOLATING_DETAILS_FIELD, new InfoTablePrimitive(new InfoTable(getDataShapeDefinition())));
		} else {
			// Stores a snapshot. Changes made to nested afterwards are not reflected here.
			currentViolation.put(VIOLATING_DETAILS_FIELD, new InfoTablePrimitive(nested.toInfoTable()));
		}
	}

	/**
	 * @return message about the violation
	 */
	public String getMessage() {
		return currentViolation.getStringValue(VIOLATING_MESSAGE_FIELD);
	}

	/**
	 * @param message
	 *            message about the violation
	 */
	public void setMessage(String message) {
		if (message != null) {
			currentViolation.put(VIOLATING_MESSAGE_FIELD, new StringPrimitive(message));
		} else {
			// Null is stored as an empty StringPrimitive rather than leaving the field unset, so
			// every row has a Message entry.
			currentViolation.put(VIOLATING_MESSAGE_FIELD, new StringPrimitive());
		}
	}

	/**
	 * @return shape that was violated
	 */
	public InfoTable getShape() {
		return (InfoTable) currentViolation.getValue(VIOLATING_SHAPE_FIELD);
	}

	/**
	 * @param shape
	 *            shape that was violated
	 */
	public void setShape(Shape shape) throws Exception {
		// Stores the shape's InfoTable form. getShapeCollection converts it back through
		// Shape.fromInfoTable.
		currentViolation.put(VIOLATING_SHAPE_FIELD, new InfoTablePrimitive(shape.toInfoTable()));
	}

	public void setShape(ValueCollection shape) {
		// Unlike the Shape overload, this table has no data shape and holds exactly the one row
		// passed in.
		InfoTable toSet = new InfoTable();
		toSet.addRow(shape);
		currentViolation.put(VIOLATING_SHAPE_FIELD, new InfoTablePrimitive(toSet));
	}

	/**
	 * Gets an {@link InfoTable} containing the root instance violating a
	 * constraint as one row in the structure.
	 *
	 * @return {@link InfoTable} containing the root object
	 */
	public InfoTable getObject() {
		return (InfoTable) currentViolation.getValue(VIOLATION_ROOT_FIELD);
	}

	/**
	 * Sets the root instance which violates a constraint.
	 *
	 * A {@code null} object results in an empty {@code InfoTable}.
	 *
	 * @param objectIn
	 *            root object violating a constraint
	 */
	public void setObject(ValueCollection objectIn) {
		// The Root field is always an InfoTable with zero rows (null input) or one row, never
		// absent.
		InfoTable object = new InfoTable();
		if (objectIn != null) {
			object.addRow(objectIn);
		}
		currentViolation.put(VIOLATION_ROOT_FIELD, new InfoTablePrimitive(object));
	}


	/**
	 * Gets the breached constraint for this instance which is violated.
	 *
	 * @return constraint which is violated
	 */
	public InfoTable getConstraint() {
		return (InfoTable) currentViolation.getValue(VIOLATING_CONSTRAINT_FIELD);
	}

	/**
	 * Sets the constraint that is breached.
	 *
	 * @param constraint
	 *            the constraint that is breached, may be {@code null}
	 */
	public void setConstraint(Constraint constraint) {
		if (constraint != null) {
			currentViolation.put(VIOLATING_CONSTRAINT_FIELD, new InfoTablePrimitive(constraint.toInfoTable()));
		} else {
			// A null constraint yields an InfoTablePrimitive with no table, whereas the other
			// setters store an empty table for null.
			currentViolation.put(VIOLATING_CONSTRAINT_FIELD, new InfoTablePrimitive());
		}
	}


	/**
	 * Gets the breached {@link Shape}
	 *
	 * @return {@link Collection} of {@link Shape} instances which are violated
	 */
	public Collection<Shape> getShapeCollection() throws Exception {
		// Relies on the Shape field holding an InfoTable in the form Shape.toInfoTable produces.
		// Setting it through setShape(ValueCollection) instead gives a table that may not
		// round-trip.
		return Shape
				.fromInfoTable((InfoTable) currentViolation.getValue(VIOLATING_SHAPE_FIELD));
	}

	/**
	 * @return the value that was violated
	 */
	public IPrimitiveType<?, ?> getViolatingValue() {
		// Always an InfoTablePrimitive after setViolatingValue has run, because scalar values are
		// wrapped into a table.
		return currentViolation.getPrimitive(VIOLATING_VALUE_FIELD);
	}

	/**
	 * @param violatingValue
	 *            value that was violated as {@link IPrimitiveType}
	 */
	public void setViolatingValue(IPrimitiveType<?, ?> violatingValue) {
		if (violatingValue == null) {
			// Null becomes an empty InfoTable, so the ViolatingValue field is always table-typed.
			currentViolation.put(VIOLATING_VALUE_FIELD, new InfoTablePrimitive(new InfoTable()));
		} else if (violatingValue.getBaseType().equals(BaseTypes.INFOTABLE)) {
			// An InfoTable value is stored as is, without the one-column wrapping applied to
			// scalars.
			currentViolation.put(VIOLATING_VALUE_FIELD, violatingValue);
		} else {
			ValueCollection row = new ValueCollection();
			// A scalar value becomes a one-row table whose single column is also named
			// ViolatingValue. For example, a number 5 turns into a table with one row where
			// ViolatingValue = 5.
			row.put(VIOLATING_VALUE_FIELD, violatingValue);

			InfoTable violatingInfoTable = new InfoTable();
			violatingInfoTable.addRow(row);

			currentViolation.put(VIOLATING_VALUE_FIELD, new InfoTablePrimitive(violatingInfoTable));
		}
	}

	/**
	 * @return the name is the violated attribute
	 */
	public String getViolatingAttribute() {
		return currentViolation.getStringValue(VIOLATING_ATTRIBUTE_FIELD);
	}

	/**
	 * @param violatingAttribute
	 *            name of the violated attribute
	 */
	public void setViolatingAttribute(String violatingAttribute) {
		if (violatingAttribute == null) {
			// Null is stored as an empty string, so the attribute field is always present.
			currentViolation.put(VIOLATING_ATTRIBUTE_FIELD, new StringPrimitive());
		} else {
			currentViolation.put(VIOLATING_ATTRIBUTE_FIELD, new StringPrimitive(violatingAttribute));
		}
	}

	/**
	 * @return Severity of the DataPoint
	 */
	public Severity getSeverity() {
		return severity;
	}

	/**
	 * @param severity
	 *            {@link Severity} level to set for a {@link ValidationResult}
	 *            instance.
	 */
	public void setSeverity(Severity severity) {
		// A null severity fails here, on errorLevel, after the field has already been assigned.
		// The enum field and the ViolationType string are always updated together.
		this.severity = severity;
		currentViolation.put(VIOLATION_TYPE_FIELD, new StringPrimitive(this.severity.errorLevel()));
	}

	/**
	 * Gets the data shape definition.
	 *
	 * @return current data shape definition
	 */
	public DataShapeDefinition getDataShapeDefinition() {
		// Resolved through DataShapeManager on every call, so the named data shape must be
		// registered at runtime.
		return DataShapeManager.getInstance().getEntity(returnRepresentingDataShape()).getDataShape();
	}

	/** Current violation as a ValueCollection */
	private ValueCollection currentViolation = new ValueCollection();

	/**
	 * Gets the name of the data shape definition of this object when represented
	 * as an info table.
	 *
	 * @return String - Name of the data shape definition representing this item as
	 *         an info table
	 */
	@Override
	public String returnRepresentingDataShape() {
		return VIOLATION_SHAPE_NAME;
	}

	/**
	 * Creates a new {@link InfoTable} which represents this {@link ValidationResult}.
	 *
	 * @return InfoTable - a new InfoTable object
	 */
	@Override
	public InfoTable toInfoTable() throws Exception {
		// Produces exactly one row built from currentViolation, typed by the Violation data shape.
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape(returnRepresentingDataShape());
		result.addRow(currentViolation);
		return result;
	}

}
