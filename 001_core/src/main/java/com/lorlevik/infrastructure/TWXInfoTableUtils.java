package com.lorlevik.infrastructure;

import com.thingworx.data.util.InfoTableInstanceFactory;
import com.thingworx.metadata.FieldDefinition;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;
import com.thingworx.types.primitives.IPrimitiveType;

import java.util.Map;

/**
 * Helpers for InfoTables: renaming a field and building GenericStringList tables.
 */
public class TWXInfoTableUtils {

	private static final String GENERIC_STRING_LIST = "GenericStringList";
	private static final String ITEM = "item";

	/** A new table like the given one, with the field and the row values of that name renamed. */
	public static InfoTable renameField(InfoTable table, String from, String to) {
		// The source table is left unchanged; each row gets a new collection, but the value
		// objects are the same instances.
		InfoTable result = new InfoTable();
		for (FieldDefinition field : table.getDataShape().getFields().values()) {
			// Other fields are reused as they are; the renamed field keeps only its name and base
			// type.
			result.addField(field.getName().equals(from) ? new FieldDefinition(to, field.getBaseType()) : field);
		}
		for (ValueCollection row : table.getRows()) {
			ValueCollection renamed = new ValueCollection();
			for (Map.Entry<String, IPrimitiveType<?, ?>> value : row.entrySet()) {
				// If a row already holds a value named to, whichever entry comes later overwrites
				// the other.
				renamed.put(value.getKey().equals(from) ? to : value.getKey(), value.getValue());
			}
			result.addRow(renamed);
		}
		return result;
	}

	/** A GenericStringList table holding the values, in order. */
	public static InfoTable createGenericStringList(String[] values) {
		InfoTable list = InfoTableInstanceFactory.createInfoTableFromDataShape(GENERIC_STRING_LIST);
		addGenericStringListValues(list, values);
		return list;
	}

	/** Adds one row per value to a GenericStringList table. */
	public static void addGenericStringListValues(InfoTable list, String[] values) {
		// values must not be null; an empty array adds no rows.
		for (String value : values) {
			ValueCollection row = new ValueCollection();
			row.SetStringValue(ITEM, value);
			list.addRow(row);
		}
	}
}
