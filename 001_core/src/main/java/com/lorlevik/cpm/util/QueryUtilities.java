package com.lorlevik.cpm.util;

import com.thingworx.types.data.filters.AndFilterCollection;
import com.thingworx.types.data.filters.FilterCollection;
import com.thingworx.types.data.filters.IFilter;
import com.thingworx.types.data.filters.OrFilterCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Splits query filters into a part that a data source can evaluate and a part applied afterwards.
 */
public class QueryUtilities {

	/**
	 * Transforms each filter of the collection. The pushed-down result keeps at least every row
	 * the collection keeps; applying the post-filter to those rows gives exactly the collection's
	 * rows. A null result or post-filter means there is nothing to apply.
	 */
	public static FilterTransformResult<IFilter, IFilter> transformFilterCollectionWithPostFiltering(FilterCollection collection,
			Function<IFilter, FilterTransformResult<IFilter, IFilter>> transform) {
		List<IFilter> results = new ArrayList<>();
		List<IFilter> postFilters = new ArrayList<>();
		// The transform must return a non-null FilterTransformResult for every filter, since its
		// fields are read directly.
		for (IFilter filter : collection.getFilters()) {
			FilterTransformResult<IFilter, IFilter> transformed = transform.apply(filter);
			if (transformed.result != null) {
				results.add(transformed.result);
			}
			if (transformed.postFilter != null) {
				postFilters.add(transformed.postFilter);
			}
		}
		if (collection instanceof OrFilterCollection) {
			// Every part must yield a pushed-down result; pushing down an OR without one of its
			// parts would lose that part's rows.
			boolean allPushed = results.size() == collection.getFilters().size();
			IFilter result = allPushed ? combine(new OrFilterCollection(), results) : null;
			// An OR whose parts cannot all be pushed down exactly is applied whole afterwards.
			return new FilterTransformResult<IFilter, IFilter>(result, allPushed && postFilters.isEmpty() ? null : collection);
		}
		// For an AND, results and post-filters combine separately. For example, in AND(a, b), a
		// pushes down exactly and b only as b' with post-filter p. That gives result AND(a, b')
		// and post-filter AND(p).
		return new FilterTransformResult<IFilter, IFilter>(results.isEmpty() ? null : combine(new AndFilterCollection(), results),
				postFilters.isEmpty() ? null : combine(new AndFilterCollection(), postFilters));
	}

	/**
	 * Fills the given empty collection in list order and returns that same collection.
	 */
	private static IFilter combine(FilterCollection collection, List<IFilter> filters) {
		filters.forEach(collection::addFilter);
		return collection;
	}
}
