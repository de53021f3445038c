/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.types.data.queries;

import com.thingworx.metadata.DataShapeDefinition;
import com.thingworx.metadata.FieldDefinition;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;
import com.thingworx.types.data.filters.AndFilterCollection;
import com.thingworx.types.data.filters.BetweenFilter;
import com.thingworx.types.data.filters.FilterCollection;
import com.thingworx.types.data.filters.IFilter;
import com.thingworx.types.data.filters.MissingValueFilter;
import com.thingworx.types.data.filters.OrFilterCollection;
import com.thingworx.types.data.filters.RangeFilter;
import com.thingworx.types.data.filters.SetFilter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A query in its JSON form: {"filters": filter, "sorts": [{"fieldName": ..., "isAscending": ...}]}.
 * Parsed against a data shape, its values take the base types of their fields.
 */
public class Query {
	private final JSONObject json;
	private IFilter filters;
	private final JSONArray sorts;

	public Query() {
		this(null);
	}

	public Query(JSONObject json) {
		this.json = json;
		sorts = json == null ? null : json.optJSONArray("sorts");
		parseQuery(new DataShapeDefinition());
	}

	public IFilter getFilters() {
		return filters;
	}

	public void setFilters(IFilter filters) {
		this.filters = filters;
	}

	public void parseQuery(DataShapeDefinition dataShape) {
		JSONObject filter = json == null ? null : json.optJSONObject("filters");
		filters = filter == null ? null : parseFilter(filter, dataShape);
	}

	public void parseQuery(InfoTable table) {
		parseQuery(table.getDataShape());
	}

	/**
	 * The rows of the table that the filters keep, ordered by the sorts, in a table of the same data
	 * shape. Missing values come first in an ascending sort.
	 */
	public InfoTable processQuery(InfoTable table) {
		InfoTable result = new InfoTable(table.getDataShape());
		for (ValueCollection row : table.getRows()) {
			if (filters == null || filters.evaluate(row)) {
				result.addRow(row);
			}
		}
		Comparator<ValueCollection> order = (row, other) -> 0;
		for (int i = 0; sorts != null && i < sorts.length(); i++) {
			String fieldName = sorts.getJSONObject(i).getString("fieldName");
			Comparator<ValueCollection> byField = Comparator.comparing(row -> row.getValue(fieldName), Comparator.nullsFirst(RangeFilter::compare));
			order = order.thenComparing(sorts.getJSONObject(i).optBoolean("isAscending", true) ? byField : byField.reversed());
		}
		result.getRows().sort(order);
		return result;
	}

	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		if (filters != null) {
			result.put("filters", filters.toJSON());
		}
		if (sorts != null) {
			result.put("sorts", sorts);
		}
		return result;
	}

	/** A value as it is written in the JSON form. */
	public static Object toJsonValue(Object value) {
		return value == null ? JSONObject.NULL : value instanceof Number || value instanceof Boolean ? value : value.toString();
	}

	private static IFilter parseFilter(JSONObject json, DataShapeDefinition dataShape) {
		String type = json.getString("type").toUpperCase();
		String fieldName = json.optString("fieldName", null);
		if (type.equals("AND") || type.equals("OR")) {
			FilterCollection collection = type.equals("AND") ? new AndFilterCollection() : new OrFilterCollection();
			JSONArray children = json.getJSONArray("filters");
			for (int i = 0; i < children.length(); i++) {
				collection.addFilter(parseFilter(children.getJSONObject(i), dataShape));
			}
			return collection;
		}
		switch (type) {
			case "IN":
			case "NOTIN":
				List<Object> items = new ArrayList<>();
				json.getJSONArray("values").forEach(item -> items.add(value(item, fieldName, dataShape)));
				return new SetFilter(fieldName, items, type.equals("IN"));
			case "BETWEEN":
			case "NOTBETWEEN":
				return new BetweenFilter(fieldName, value(json.opt("from"), fieldName, dataShape),
						value(json.opt("to"), fieldName, dataShape), type.equals("BETWEEN"));
			case "MISSINGVALUE":
			case "NOTMISSINGVALUE":
				return new MissingValueFilter(fieldName, type.equals("MISSINGVALUE"));
			default:
				int index = RangeFilter.TYPES.indexOf(type);
				if (index < 0) {
					throw new IllegalArgumentException("Unknown filter type " + type);
				}
				return new RangeFilter(fieldName, RangeFilter.MATCH_TYPES.get(index), value(json.opt("value"), fieldName, dataShape));
		}
	}

	private static Object value(Object value, String fieldName, DataShapeDefinition dataShape) {
		FieldDefinition field = dataShape.getFieldDefinition(fieldName);
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		return field == null ? value : field.getBaseType().convert(value);
	}
}
