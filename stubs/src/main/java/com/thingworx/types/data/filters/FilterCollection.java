/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.types.data.filters;

import com.thingworx.types.collections.ValueCollection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Filters joined by AND or OR. */
public abstract class FilterCollection implements IFilter {
	private final List<IFilter> filters = new ArrayList<>();

	public List<IFilter> getFilters() {
		return filters;
	}

	public void addFilter(IFilter filter) {
		filters.add(filter);
	}

	protected abstract String getType();

	@Override
	public boolean evaluate(ValueCollection row) {
		boolean and = this instanceof AndFilterCollection;
		for (IFilter filter : filters) {
			if (filter.evaluate(row) != and) {
				return !and;
			}
		}
		return and;
	}

	@Override
	public JSONObject toJSON() {
		JSONArray children = new JSONArray();
		filters.forEach(filter -> children.put(filter.toJSON()));
		return new JSONObject().put("type", getType()).put("filters", children);
	}
}
