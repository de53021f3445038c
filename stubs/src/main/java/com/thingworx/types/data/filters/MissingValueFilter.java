/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.types.data.filters;

import com.thingworx.types.collections.ValueCollection;

import org.json.JSONObject;

/** Keeps the rows whose field is empty (inclusive) or has a value. */
public class MissingValueFilter implements IFilter {
	private final String fieldName;
	private final boolean inclusive;

	public MissingValueFilter(String fieldName, boolean inclusive) {
		this.fieldName = fieldName;
		this.inclusive = inclusive;
	}

	public String getFieldName() {
		return fieldName;
	}

	public boolean isInclusive() {
		return inclusive;
	}

	@Override
	public boolean evaluate(ValueCollection row) {
		Object value = row.getValue(fieldName);
		return (value == null || value.toString().isEmpty()) == inclusive;
	}

	@Override
	public JSONObject toJSON() {
		return new JSONObject().put("type", inclusive ? "MISSINGVALUE" : "NOTMISSINGVALUE").put("fieldName", fieldName);
	}
}
