/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.types.primitives;

import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;

import java.sql.Blob;
import java.util.Objects;

import org.json.JSONObject;

/**
 * A primitive of any base type; the named primitives are this with their type fixed.
 */
public class BasePrimitive<V> implements IPrimitiveType<BasePrimitive<V>, V> {
	private final BaseTypes baseType;
	private final V value;

	public BasePrimitive(BaseTypes baseType, V value) {
		this.baseType = baseType;
		this.value = value;
	}

	@Override
	public BaseTypes getBaseType() {
		return baseType;
	}

	@Override
	public V getValue() {
		return value;
	}

	@Override
	public String getStringValue() {
		return value == null ? null : value.toString();
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int compareTo(Object other) {
		if (value instanceof InfoTable) {
			return Integer.compare(((InfoTable) value).getRowCount(), ((InfoTable) other).getRowCount());
		}
		if (value instanceof JSONObject) {
			return value.toString().compareTo(((JSONObject) other).toString());
		}
		if (value instanceof Blob) {
			try {
				return Long.compare(((Blob) value).length(), ((Blob) other).length());
			} catch (java.sql.SQLException e) {
				throw new IllegalStateException(e);
			}
		}
		return ((Comparable) value).compareTo(other);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof BasePrimitive && Objects.equals(value, ((BasePrimitive<?>) other).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return getStringValue();
	}
}
