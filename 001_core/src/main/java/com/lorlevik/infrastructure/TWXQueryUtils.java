package com.lorlevik.infrastructure;

import com.thingworx.metadata.DataShapeDefinition;
import com.thingworx.types.InfoTable;
import com.thingworx.types.data.filters.AndFilterCollection;
import com.thingworx.types.data.filters.FilterCollection;
import com.thingworx.types.data.filters.IFilter;
import com.thingworx.types.data.queries.Query;

import org.json.JSONObject;

/**
 * Helpers for queries: parsing them against a data shape, handling their filters as one
 * collection, applying a filter to a table and writing a query as JSON.
 */
public class TWXQueryUtils {

	/** The query parsed against the data shape; a null query gives a query without filters. */
	public static Query createQuery(JSONObject query, DataShapeDefinition dataShape) {
		Query result = new Query(query);
		result.parseQuery(dataShape);
		return result;
	}

	/** A filter collection as it is, another filter within an AND, and null as an empty AND. */
	public static FilterCollection getFilterCollection(IFilter filter) {
		if (filter instanceof FilterCollection) {
			return (FilterCollection) filter;
		}
		// Wrapping a single filter in an AND lets callers treat it like a collection; an AND of
		// one filter keeps the same rows.
		FilterCollection collection = new AndFilterCollection();
		if (filter != null) {
			collection.addFilter(filter);
		}
		return collection;
	}

	/** A table of the rows the filter keeps; a null filter gives the table itself. */
	public static InfoTable applyFilter(InfoTable table, IFilter filter) {
		if (filter == null) {
			// The input table itself comes back, not a copy, so changes to the result reach the
			// input.
			return table;
		}
		// The query holds only the filter, so processQuery is asked for nothing but filtering.
		Query query = new Query();
		query.setFilters(filter);
		return query.processQuery(table);
	}

	public static JSONObject convertQueryToJson(Query query) {
		return query.toJSON();
	}
}
