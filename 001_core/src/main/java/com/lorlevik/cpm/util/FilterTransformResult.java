package com.lorlevik.cpm.util;

/**
 * The outcome of transforming a filter: the filter that goes on (result) and the one still to be
 * applied afterwards (postFilter); either may be null.
 */
public class FilterTransformResult<R, P> {

	/**
	 * Null result means nothing is pushed down; null postFilter means nothing remains to apply.
	 */
	public final R result;
	public final P postFilter;

	public FilterTransformResult(R result, P postFilter) {
		this.result = result;
		this.postFilter = postFilter;
	}
}
