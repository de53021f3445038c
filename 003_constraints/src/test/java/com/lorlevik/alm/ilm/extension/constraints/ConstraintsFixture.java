package com.lorlevik.alm.ilm.extension.constraints;

import com.thingworx.entities.collections.EntityReferenceCollection;
import com.thingworx.metadata.DataShapeDefinition;
import com.thingworx.metadata.FieldDefinition;
import com.thingworx.resources.entities.EntityServices;
import com.thingworx.system.ThingWorxServer;
import com.thingworx.system.managers.DataShapeManager;
import com.thingworx.system.managers.ThingManager;
import com.thingworx.system.managers.ThingShapeManager;
import com.thingworx.things.Thing;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Test setup: a started platform with the Thing "Validator" implementing the constraints shape,
 * shapes and constraints typed as the metadata's data shapes say, and ValidateShapes called by name.
 */
final class ConstraintsFixture {
	/**
	 * Names passed to row and table leave out this prefix; it is added to find the data shape.
	 */
	static final String PREFIX = "PTC.ALM.ILM.EXT.Constraints.";

	static void start() throws Exception {
		ThingWorxServer.getInstance().start();
		// Called from each test's @BeforeEach, so Validator is created for every test.
		constrainable("Validator", "GenericThing");
	}

	/** A Thing of the template implementing the constraints shape. */
	static Thing constrainable(String name, String template) throws Exception {
		EntityServices entityServices = new EntityServices();
		entityServices.CreateThing(name, name, null, template);
		Thing thing = ThingManager.getInstance().getEntity(name);
		EntityReferenceCollection shapes = new EntityReferenceCollection();
		// Adds the ConstrainableServiceProvider shape to the Thing. initializeEntity is then
		// called after the shape is set.
		shapes.addMember(ThingShapeManager.getInstance().getEntity(PREFIX + "ConstrainableServiceProvider"));
		thing.setImplementedThingShapes(shapes);
		entityServices.initializeEntity();
		return thing;
	}

	/** A row of the data shape (named without the prefix), each value typed as its field. */
	static ValueCollection row(String dataShape, Object... pairs) {
		DataShapeDefinition definition = DataShapeManager.getInstance().getDataShapeDefinition(PREFIX + dataShape);
		ValueCollection row = new ValueCollection();
		for (int i = 0; i < pairs.length; i += 2) {
			// pairs alternate name and value, typed by the field of that name. An odd count throws
			// ArrayIndexOutOfBoundsException.
			row.SetValue((String) pairs[i], pairs[i + 1], definition.getFieldDefinition((String) pairs[i]).getBaseType());
		}
		return row;
	}

	static InfoTable table(String dataShape, ValueCollection... rows) {
		InfoTable table = new InfoTable(DataShapeManager.getInstance().getDataShapeDefinition(PREFIX + dataShape).clone());
		for (ValueCollection row : rows) {
			table.addRow(row);
		}
		return table;
	}

	static ValueCollection shape(Object... pairs) {
		return row("Shape", pairs);
	}

	static InfoTable shapes(ValueCollection... shapes) {
		return table("Shape", shapes);
	}

	static ValueCollection prop(Object... pairs) {
		return row("PropertyConstraint", pairs);
	}

	static InfoTable props(ValueCollection... constraints) {
		return table("PropertyConstraint", constraints);
	}

	/** Value ranges from pairs of bounds, null for an open one. */
	static InfoTable ranges(Double... bounds) {
		// Bounds come in min/max pairs. ranges(1.0, 3.0, 10.0, null) gives 1 to 3 and 10 upward.
		InfoTable ranges = table("ValueRange");
		for (int i = 0; i < bounds.length; i += 2) {
			ranges.addRow(row("ValueRange", "MinimumValue", bounds[i], "MaximumValue", bounds[i + 1]));
		}
		return ranges;
	}

	/** An object, each value typed by its class. */
	static ValueCollection obj(Object... pairs) {
		ValueCollection row = new ValueCollection();
		for (int i = 0; i < pairs.length; i += 2) {
			Object value = pairs[i + 1];
			// A null value fails every instanceof test and is stored as STRING.
			row.SetValue((String) pairs[i], value, value instanceof Integer ? BaseTypes.INTEGER : value instanceof Double ? BaseTypes.NUMBER
					: value instanceof Boolean ? BaseTypes.BOOLEAN : value instanceof InfoTable ? BaseTypes.INFOTABLE : BaseTypes.STRING);
		}
		return row;
	}

	/** A table with the fields of the first row. */
	static InfoTable tableOf(ValueCollection... rows) {
		// Fields come from rows[0] only, so no rows at all throws ArrayIndexOutOfBoundsException.
		// Later rows should share those fields.
		InfoTable table = new InfoTable();
		rows[0].forEach((name, value) -> table.addField(new FieldDefinition(name, value.getBaseType())));
		for (ValueCollection row : rows) {
			table.addRow(row);
		}
		return table;
	}

	/** A one-field table of the values. */
	static InfoTable list(BaseTypes type, Object... values) {
		InfoTable list = new InfoTable();
		list.addField(new FieldDefinition("value", type));
		for (Object value : values) {
			ValueCollection row = new ValueCollection();
			row.SetValue("value", value, type);
			list.addRow(row);
		}
		return list;
	}

	/**
	 * Calls ValidateShapes on "Validator" and gives each violation, sorted, as its message, the
	 * values of its violating value's first row and "#" with the index of its root among the objects.
	 */
	static List<String> violations(List<ValueCollection> objects, ValueCollection... shapes) throws Exception {
		ValueCollection params = new ValueCollection();
		// The objects table gets rows but no field definitions.
		InfoTable objectTable = new InfoTable();
		objects.forEach(objectTable::addRow);
		params.SetInfoTableValue("objects", objectTable);
		params.SetInfoTableValue("shapes", shapes(shapes));
		InfoTable result = ThingManager.getInstance().getEntity("Validator").processServiceRequest("ValidateShapes", params);
		List<String> found = new ArrayList<>();
		for (ValueCollection row : result.getRows()) {
			InfoTable value = (InfoTable) row.getValue("ViolatingValue");
			InfoTable root = (InfoTable) row.getValue("Root");
			// indexOf matches the root by equals against the objects passed in. A root that
			// matches none gets no "#" suffix, as does an empty root.
			int index = root.getRowCount() == 0 ? -1 : objects.indexOf(root.getFirstRow());
			// A multi-column value joins its first row, e.g. "2,2". A null entry prints as "null".
			found.add(row.getStringValue("Message")
					+ (value == null || value.getRowCount() == 0 ? "" : " " + value.getFirstRow().values().stream().map(String::valueOf).collect(Collectors.joining(",")))
					+ (index < 0 ? "" : " #" + index));
		}
		// Sorting makes the assertions independent of the order in which the service reports
		// violations.
		Collections.sort(found);
		return found;
	}

	/** The violations of the objects against one shape of the property constraints. */
	static List<String> check(InfoTable constraints, ValueCollection... objects) throws Exception {
		List<ValueCollection> list = new ArrayList<>();
		Collections.addAll(list, objects);
		return violations(list, shape("PropertyConstraints", constraints));
	}
}
