/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.data.util;

import com.thingworx.metadata.DataShapeDefinition;
import com.thingworx.system.managers.DataShapeManager;
import com.thingworx.types.InfoTable;

/** Makes empty tables of a data shape. */
public class InfoTableInstanceFactory {
	public static InfoTable createInfoTableFromDataShape(DataShapeDefinition dataShape) {
		return new InfoTable(dataShape.clone());
	}

	public static InfoTable createInfoTableFromDataShape(String dataShapeName) {
		return createInfoTableFromDataShape(DataShapeManager.getInstance().getDataShapeDefinition(dataShapeName));
	}
}
