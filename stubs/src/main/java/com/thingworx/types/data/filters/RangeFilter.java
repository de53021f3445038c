/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.types.data.filters;

import com.thingworx.types.collections.ValueCollection;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Compares a field with a value. Match types: 0 equal, -3 not equal, -1 greater, -2 greater or
 * equal, 1 less, 2 less or equal.
 */
public class RangeFilter implements IFilter {
	/** The filter types of the JSON form, in the order of MATCH_TYPES. */
	public static final List<String> TYPES = Arrays.asList("EQ", "NE", "GT", "GE", "LT", "LE");
	public static final List<Integer> MATCH_TYPES = Arrays.asList(0, -3, -1, -2, 1, 2);


	private final String fieldName;
	private final int matchType;
	private Object matchValue;

	public RangeFilter(String fieldName, int matchType, Object matchValue) {
		this.fieldName = fieldName;
		this.matchType = matchType;
		this.matchValue = matchValue;
	}

	public String getFieldName() {
		return fieldName;
	}

	public int getMatchType() {
		return matchType;
	}

	public Object getMatchValue() {
		return matchValue;
	}

	public void setMatchValue(Object matchValue) {
		this.matchValue = matchValue;
	}

	@Override
	public boolean evaluate(ValueCollection row) {
		Object value = row.getValue(fieldName);
		if (value == null || matchValue == null) {
			return matchType == -3 ? value != matchValue : matchType == 0 && value == matchValue;
		}
		int comparison = compare(value, matchValue);
		switch (matchType) {
			case 0:
				return comparison == 0;
			case -3:
				return comparison != 0;
			case -1:
				return comparison > 0;
			case -2:
				return comparison >= 0;
			case 1:
				return comparison < 0;
			case 2:
				return comparison <= 0;
			default:
				return false;
		}
	}

	/** Numbers compare by value, values of one class by their order, others by their text. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compare(Object value, Object other) {
		if (value instanceof Number && other instanceof Number) {
			return Double.compare(((Number) value).doubleValue(), ((Number) other).doubleValue());
		}
		if (value instanceof Comparable && value.getClass().equals(other.getClass())) {
			return ((Comparable) value).compareTo(other);
		}
		return value.toString().compareTo(other.toString());
	}

	@Override
	public JSONObject toJSON() {
		String type = TYPES.get(MATCH_TYPES.indexOf(matchType));
		return new JSONObject().put("type", type).put("fieldName", fieldName).put("value", com.thingworx.types.data.queries.Query.toJsonValue(matchValue));
	}
}
