/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.types.data.filters;

import com.thingworx.types.collections.ValueCollection;
import com.thingworx.types.data.queries.Query;

import org.json.JSONObject;

/** Keeps the rows whose field lies between two values, ends included (inclusive) or outside them. */
public class BetweenFilter implements IFilter {
	private final String fieldName;
	private final Object from;
	private final Object to;
	private final boolean inclusive;

	public BetweenFilter(String fieldName, Object from, Object to, boolean inclusive) {
		this.fieldName = fieldName;
		this.from = from;
		this.to = to;
		this.inclusive = inclusive;
	}

	/** The same condition as range filters: from &lt;= value &lt;= to, or value &lt; from or value &gt; to. */
	public FilterCollection getCombinedFilter() {
		FilterCollection combined = inclusive ? new AndFilterCollection() : new OrFilterCollection();
		combined.addFilter(new RangeFilter(fieldName, inclusive ? -2 : 1, from));
		combined.addFilter(new RangeFilter(fieldName, inclusive ? 2 : -1, to));
		return combined;
	}

	@Override
	public boolean evaluate(ValueCollection row) {
		return getCombinedFilter().evaluate(row);
	}

	@Override
	public JSONObject toJSON() {
		return new JSONObject().put("type", inclusive ? "BETWEEN" : "NOTBETWEEN").put("fieldName", fieldName)
				.put("from", Query.toJsonValue(from)).put("to", Query.toJsonValue(to));
	}
}
