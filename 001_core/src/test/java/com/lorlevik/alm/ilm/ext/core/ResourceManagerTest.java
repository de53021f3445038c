/*
 * Checks that the platform resource manager routes calls to the ILM providers: one by the urn
 * prefix and one by provider template or implemented shape. setUp builds Defects, Tasks and Rel
 * over one Task and one Defect that lists the Task in Children, then looks up the manager by name.
 */
package com.lorlevik.alm.ilm.ext.core;

import static com.lorlevik.alm.ilm.ext.core.IlmFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.thingworx.metadata.FieldDefinition;
import com.thingworx.system.managers.ThingManager;
import com.thingworx.things.Thing;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.ilm.IlmServerConnector;

/**
 * The resource manager over the item providers Defects and Tasks and the relationship provider Rel,
 * with the Task t (id 1) as the child of the Defect d (id 2).
 */
class ResourceManagerTest {
	private Thing manager;

	@BeforeEach
	void setUp() throws Exception {
		IlmServerConnector ilm = start();
		itemProvider("Defects", "Defect");
		itemProvider("Tasks", "Task");
		// The inner call runs first, so t gets id 1 and d gets id 2, which the urns below depend
		// on.
		RelationshipProviderTest.item(ilm, "Defect", "d", RelationshipProviderTest.item(ilm, "Task", "t", null));
		RelationshipProviderTest.relationshipProvider("Rel", "Children");
		manager = ThingManager.getInstance().getEntity("PTC.Resource.ResourceManager");
	}

	@Test
	void getsByUrnFromTheProviderItNames() throws Exception {
		// The text before the first colon picks the provider, and the rest is passed on as that
		// provider's id. For Rel that is "Defects:2-Tasks:1".
		assertEquals(Arrays.asList("t"), column(call(manager, "GetById", "id", "Tasks:1"), "Summary"));
		assertEquals(Arrays.asList("Defects:2-Tasks:1"), column(call(manager, "GetById", "id", "Rel:Defects:2-Tasks:1"), "ID"));
	}

	@Test
	void callsGetOnTheProvidersOfTheTemplateOrShape() throws Exception {
		// Selecting by the item template returns the rows of Defects and Tasks, and no rows from
		// Rel, whose template is different.
		InfoTable items = call(manager, "CallServiceByCriteria", "serviceName", "Get", "thingTemplateName", PROVIDER_TEMPLATE);
		assertEquals(Arrays.asList("d", "t"), column(items, "Summary"));
		InfoTable shapes = new InfoTable();
		shapes.addField(new FieldDefinition("name", BaseTypes.STRING));
		shapes.addRow(row("name", RelationshipProviderTest.SHAPE));
		// Selecting by implemented shape reaches only Rel, which returns its one pair.
		InfoTable relationships = call(manager, "CallServiceByCriteria", "serviceName", "Get", "thingShapes", shapes);
		assertEquals(Arrays.asList("Defects:2-Tasks:1"), column(relationships, "ID"));
	}
}
