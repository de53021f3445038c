/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.media;

import com.thingworx.entities.RootEntity;

/** A media entity: named content served by the platform. */
public class MediaEntity extends RootEntity {
	private final byte[] content;

	public MediaEntity(String name, byte[] content) {
		setName(name);
		this.content = content;
	}

	public byte[] getContent() {
		return content;
	}
}
