/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.types.primitives;

import com.thingworx.types.BaseTypes;

/**
 * A value together with its base type.
 */
public interface IPrimitiveType<T, V> {
	BaseTypes getBaseType();

	V getValue();

	String getStringValue();

	/** Compares this value with a raw value of the same Java class; another class throws ClassCastException. */
	int compareTo(Object other);
}
