package com.lorlevik.cpm.util;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for queries in their JSON form, and for carrying JSONExceptions through the
 * java.util.function interfaces.
 */
public class JsonUtilities {

	/** Visits a filter object of a JSON query. */
	public interface FilterVisitor {
		void visit(JSONObject filter) throws JSONException;
	}

	/** A body that may throw JSONException. */
	public interface JsonCallable<T> {
		T call() throws JSONException;
	}

	/** Carries a JSONException where only unchecked exceptions may pass. */
	private static class WrappedJsonException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		WrappedJsonException(JSONException cause) {
			super(cause);
		}
	}

	/** The fieldName of every filter in the tree. */
	public static Set<String> getFilterFieldNames(JSONObject filter) throws JSONException {
		Set<String> fieldNames = new HashSet<>();
		visitFilters(filter, child -> {
			// The null fallback makes filters without a fieldName, such as collections, add
			// nothing to the set.
			String fieldName = child.optString("fieldName", null);
			if (fieldName != null) {
				fieldNames.add(fieldName);
			}
		});
		return fieldNames;
	}

	public static JSONObject deepClone(JSONObject json) throws JSONException {
		// Reparsing the text gives a copy that shares no nested objects with the original; null
		// stays null.
		return json == null ? null : new JSONObject(json.toString());
	}

	/** Calls the visitor on the filter and then on each filter under its "filters", depth first. */
	public static void visitFilters(JSONObject filter, FilterVisitor visitor) throws JSONException {
		if (filter == null) {
			return;
		}
		visitor.visit(filter);
		JSONArray children = filter.optJSONArray("filters");
		if (children != null) {
			for (int i = 0; i < children.length(); i++) {
				// optJSONObject gives null for an entry that is not an object, and the null check
				// above skips it.
				visitFilters(children.optJSONObject(i), visitor);
			}
		}
	}

	/** Runs the body; a JSONException it throws comes out wrapped in an unchecked exception. */
	public static <T> T callAndWrapJsonExceptions(JsonCallable<T> body) {
		try {
			return body.call();
		} catch (JSONException e) {
			// Lets a lambda passed to a java.util.function interface throw;
			// callAndUnwrapJsonExceptions turns it back into the checked exception.
			throw new WrappedJsonException(e);
		}
	}

	/** Runs the body; a JSONException wrapped by callAndWrapJsonExceptions comes out unwrapped. */
	public static <T> T callAndUnwrapJsonExceptions(Supplier<T> body) throws JSONException {
		try {
			return body.get();
		} catch (WrappedJsonException e) {
			// The cast holds because the only constructor of WrappedJsonException takes a
			// JSONException.
			throw (JSONException) e.getCause();
		}
	}
}
