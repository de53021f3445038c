/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.system.managers;

import com.thingworx.datashape.DataShape;
import com.thingworx.metadata.DataShapeDefinition;

/** The DataShape entities. */
public class DataShapeManager extends EntityManager<DataShape> {
	private static final long serialVersionUID = 1L;
	private static final DataShapeManager INSTANCE = new DataShapeManager();

	public static DataShapeManager getInstance() {
		return INSTANCE;
	}

	public DataShapeDefinition getDataShapeDefinition(String name) {
		return getEntity(name).getDataShape();
	}
}
