/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.types.collections;

import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;
import com.thingworx.types.primitives.IPrimitiveType;
import com.thingworx.types.primitives.InfoTablePrimitive;
import com.thingworx.types.primitives.JSONPrimitive;
import com.thingworx.types.primitives.StringPrimitive;

import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * Named values: a row of a table, or the parameters of a service call.
 */
public class ValueCollection extends LinkedHashMap<String, IPrimitiveType<?, ?>> {
	private static final long serialVersionUID = 1L;

	public Object getValue(String name) {
		IPrimitiveType<?, ?> primitive = get(name);
		return primitive == null ? null : primitive.getValue();
	}

	public String getStringValue(String name) {
		IPrimitiveType<?, ?> primitive = get(name);
		return primitive == null ? null : primitive.getStringValue();
	}

	public IPrimitiveType<?, ?> getPrimitive(String name) {
		return get(name);
	}

	public boolean has(String name) {
		return containsKey(name);
	}

	public void setValue(String name, IPrimitiveType<?, ?> value) {
		put(name, value);
	}

	public void SetValue(String name, Object value, BaseTypes baseType) {
		put(name, BaseTypes.ConvertToPrimitive(value, baseType));
	}

	public void SetStringValue(String name, Object value) {
		put(name, StringPrimitive.convertFromObject(value));
	}

	public void SetInfoTableValue(String name, InfoTable value) {
		put(name, new InfoTablePrimitive(value));
	}

	public void SetJSONValue(String name, JSONObject value) {
		put(name, new JSONPrimitive(value));
	}

	@Override
	public ValueCollection clone() {
		ValueCollection copy = new ValueCollection();
		copy.putAll(this);
		return copy;
	}
}
