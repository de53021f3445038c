package com.lorlevik.infrastructure;

import com.thingworx.metadata.DataShapeDefinition;
import com.thingworx.metadata.FieldDefinition;

/**
 * Helpers for data shape definitions: removing fields and finding a field by name.
 */
public class TWXDataShapeUtils {

	public static void removeFieldsFromDataShape(DataShapeDefinition dataShape, String[] fieldNames) {
		for (String fieldName : fieldNames) {
			dataShape.getFields().remove(fieldName);
		}
	}

	/** The field of that name, its case ignored if asked, or null. */
	public static FieldDefinition getFieldDefinition(DataShapeDefinition dataShape, String name, boolean ignoreCase) {
		// The exact-case lookup runs first; the scan over all fields runs only when it misses and
		// ignoreCase is set.
		FieldDefinition field = dataShape.getFieldDefinition(name);
		if (field == null && ignoreCase) {
			for (FieldDefinition candidate : dataShape.getFields().values()) {
				// When several fields differ only in case, the first one the iteration yields
				// wins.
				if (candidate.getName().equalsIgnoreCase(name)) {
					return candidate;
				}
			}
		}
		return field;
	}
}
