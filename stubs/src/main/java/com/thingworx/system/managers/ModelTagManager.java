/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.system.managers;

import com.thingworx.vocabularies.Vocabulary;

/** The Vocabulary entities. */
public class ModelTagManager extends EntityManager<Vocabulary> {
	private static final long serialVersionUID = 1L;
	private static final ModelTagManager INSTANCE = new ModelTagManager();

	public static ModelTagManager getInstance() {
		return INSTANCE;
	}
}
