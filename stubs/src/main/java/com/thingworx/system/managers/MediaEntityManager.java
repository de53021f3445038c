/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.system.managers;

import com.thingworx.media.MediaEntity;

/** The MediaEntity entities. */
public class MediaEntityManager extends EntityManager<MediaEntity> {
	private static final long serialVersionUID = 1L;
	private static final MediaEntityManager INSTANCE = new MediaEntityManager();

	public static MediaEntityManager getInstance() {
		return INSTANCE;
	}

	public void deleteEntity(String name, String reason, boolean force) {
		remove(name);
	}
}
