/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.types.data.filters;

import com.thingworx.types.collections.ValueCollection;
import com.thingworx.types.data.queries.Query;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Keeps the rows whose field is one of the values (inclusive) or none of them. */
public class SetFilter implements IFilter {
	private final String fieldName;
	private final List<Object> matchItems;
	private final boolean inclusive;

	public SetFilter(String fieldName, List<Object> matchItems, boolean inclusive) {
		this.fieldName = fieldName;
		this.matchItems = matchItems;
		this.inclusive = inclusive;
	}

	public String getFieldName() {
		return fieldName;
	}

	public List<Object> getMatchItems() {
		return matchItems;
	}

	public boolean isInclusive() {
		return inclusive;
	}

	@Override
	public boolean evaluate(ValueCollection row) {
		Object value = row.getValue(fieldName);
		boolean found = false;
		for (Object item : matchItems) {
			found |= value != null && item != null && RangeFilter.compare(value, item) == 0;
		}
		return found == inclusive;
	}

	@Override
	public JSONObject toJSON() {
		JSONArray values = new JSONArray();
		matchItems.forEach(item -> values.put(Query.toJsonValue(item)));
		return new JSONObject().put("type", inclusive ? "IN" : "NOTIN").put("fieldName", fieldName).put("values", values);
	}
}
