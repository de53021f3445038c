package com.lorlevik.resource;

/**
 * Reads the field names of relationship resources, which are "role-local name", for example
 * "Parent-Summary".
 */
public class RelationshipUtilities {

	private static final char ROLE_SEPARATOR = '-';

	/** The text before the first '-', or "" when there is none. */
	public static String getRoleName(String fieldName) {
		// Only the first '-' splits, so "Parent-Sub-Item" gives role "Parent" and local name
		// "Sub-Item".
		int index = fieldName.indexOf(ROLE_SEPARATOR);
		return index < 0 ? "" : fieldName.substring(0, index);
	}

	/** The text after the first '-', or the whole name when there is none. */
	public static String getLocalName(String fieldName) {
		int index = fieldName.indexOf(ROLE_SEPARATOR);
		return index < 0 ? fieldName : fieldName.substring(index + 1);
	}
}
