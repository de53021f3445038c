/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.types;

import com.thingworx.types.primitives.BasePrimitive;
import com.thingworx.types.primitives.IPrimitiveType;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;

import javax.sql.rowset.serial.SerialBlob;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * The base types a value can have, and the conversion of a raw value into a primitive of a type.
 */
public enum BaseTypes {
	STRING, TEXT, HYPERLINK, THINGNAME, THINGTEMPLATENAME, THINGSHAPENAME, DATASHAPENAME, BASETYPENAME,
	NUMBER, INTEGER, LONG, BOOLEAN, DATETIME, INFOTABLE, JSON, QUERY, TAGS, BLOB;

	public String friendlyName() {
		return name();
	}

	/** The type of that name, or null when no type has it. */
	public static BaseTypes fromFriendlyName(String name) {
		for (BaseTypes type : values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		return null;
	}

	/** Wraps a raw value in a primitive of the given type, converting it to the Java class the type holds. */
	public static IPrimitiveType<?, ?> ConvertToPrimitive(Object value, BaseTypes type) {
		if (value instanceof IPrimitiveType) {
			value = ((IPrimitiveType<?, ?>) value).getValue();
		}
		return new BasePrimitive<Object>(type, type.convert(value));
	}

	/** The raw value in the Java class this type holds. */
	public Object convert(Object value) {
		if (value == null) {
			return null;
		}
		switch (this) {
			case NUMBER:
				return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString());
			case INTEGER:
				return value instanceof Number ? ((Number) value).intValue() : new BigDecimal(value.toString()).intValue();
			case LONG:
				return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(value.toString()).longValue();
			case BOOLEAN:
				return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
			case DATETIME:
				return value instanceof DateTime ? value : value instanceof Number ? new DateTime(((Number) value).longValue()) : new DateTime(value.toString());
			case JSON:
			case QUERY:
				return value instanceof JSONObject ? value : new JSONObject(value.toString());
			case INFOTABLE:
			case TAGS:
			case BLOB:
				if (this == BLOB && !(value instanceof Blob)) {
					try {
						return new SerialBlob(value.toString().getBytes(StandardCharsets.UTF_8));
					} catch (java.sql.SQLException e) {
						throw new IllegalArgumentException(e);
					}
				}
				return value;
			default:
				return value.toString();
		}
	}
}
