/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.resources.queries;

import com.thingworx.metadata.FieldDefinition;
import com.thingworx.system.managers.ThingManager;
import com.thingworx.things.Thing;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;
import com.thingworx.types.TagCollection;
import com.thingworx.types.collections.ValueCollection;

/** Searches Things by their model tags. */
public class Searcher {
	/**
	 * One row whose "thingResults" lists, by "name", the Things that carry every tag given. The
	 * other criteria of a search are not applied by this stand-in.
	 */
	public InfoTable SearchThings(String searchExpression, TagCollection modelTags, Object... otherCriteria) {
		InfoTable thingResults = Thing.namesOf(ThingManager.getInstance().values().stream()
				.filter(thing -> modelTags == null || thing.GetTags().containsAll(modelTags)));
		InfoTable result = new InfoTable();
		result.addField(new FieldDefinition("thingResults", BaseTypes.INFOTABLE));
		ValueCollection row = new ValueCollection();
		row.SetInfoTableValue("thingResults", thingResults);
		result.addRow(row);
		return result;
	}
}
