/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.metadata.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A configuration table. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface ThingworxConfigurationTableDefinition {
	String name();

	String description() default "";

	boolean isMultiRow() default false;

	int ordinal() default 0;

	ThingworxDataShapeDefinition dataShape();
}
