/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.thingshape;

import com.thingworx.entities.RootEntity;

/**
 * A shape: a class whose services, properties and configuration tables the Things that implement
 * it get. Its services run on the shape's class, with "me" set to the calling Thing.
 */
public class ThingShape extends RootEntity {
	private String className;
	private Object serviceHost;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	/** The object the shape's services run on: this shape, or an instance of its class where that is no shape. */
	public Object getServiceHost() throws Exception {
		if (getClass().getName().equals(className)) {
			return this;
		}
		if (serviceHost == null) {
			serviceHost = Class.forName(className).getDeclaredConstructor().newInstance();
		}
		return serviceHost;
	}
}
