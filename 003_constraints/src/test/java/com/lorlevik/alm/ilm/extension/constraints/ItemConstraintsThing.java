/*
 * Serves as a test Thing whose GetItemConstraintsImpl answers with one row describing its inputs,
 * letting tests see what GetResourceConstraints passed on.
 */
package com.lorlevik.alm.ilm.extension.constraints;

import com.thingworx.metadata.annotations.ThingworxServiceDefinition;
import com.thingworx.metadata.annotations.ThingworxServiceParameter;
import com.thingworx.metadata.annotations.ThingworxServiceResult;
import com.thingworx.things.Thing;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;

import org.json.JSONObject;

/**
 * A Thing whose author added GetItemConstraintsImpl: it answers with one row telling what it was given.
 */
public class ItemConstraintsThing extends Thing {
	@ThingworxServiceDefinition(name = "GetItemConstraintsImpl")
	@ThingworxServiceResult(name = "result", baseType = "INFOTABLE")
	public InfoTable GetItemConstraintsImpl(
			@ThingworxServiceParameter(name = "objects", baseType = "INFOTABLE") InfoTable objects,
			@ThingworxServiceParameter(name = "query", baseType = "QUERY") JSONObject query,
			@ThingworxServiceParameter(name = "extraParams", baseType = "JSON") JSONObject extraParams) {
		// Counts the rows of objects, so a null objects throws NullPointerException, while
		// String.valueOf turns a null query or extraParams into "null"; obj types the count
		// INTEGER and both strings STRING.
		ValueCollection row = ConstraintsFixture.obj("objects", objects.getRowCount(), "query", String.valueOf(query), "extraParams", String.valueOf(extraParams));
		// tableOf takes the result's three fields from this one row.
		return ConstraintsFixture.tableOf(row);
	}
}
