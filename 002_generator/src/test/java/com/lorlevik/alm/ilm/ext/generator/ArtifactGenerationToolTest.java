/*
 * Tests the generator Thing that builds resource provider entities for an ILM type. setUp starts
 * the platform, creates the connector ILM and the Generator, and declares fields of several kinds
 * on a type whose name has a double space and a slash. The tests check the type and connector
 * lists, the names of the entities created, the attribute mapping written to the new provider, and
 * that the provider then serves items. Unlike the core helper, call sends every argument that is
 * not a table as STRING.
 */
package com.lorlevik.alm.ilm.ext.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.thingworx.resources.entities.EntityServices;
import com.thingworx.system.ThingWorxServer;
import com.thingworx.system.managers.DataShapeManager;
import com.thingworx.system.managers.ThingManager;
import com.thingworx.things.Thing;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.ilm.IlmServerConnector;

/**
 * The ArtifactGenerationTool Thing called by service name, with the ILM server stand-in behind the
 * connector Thing "ILM" and the core extension installed.
 */
class ArtifactGenerationToolTest {
	private Thing generator;
	private IlmServerConnector ilm;

	@BeforeEach
	void setUp() throws Exception {
		ThingWorxServer.getInstance().start();
		EntityServices entityServices = new EntityServices();
		entityServices.CreateThing("ILM", "", null, "IlmServerConnectorTemplate");
		entityServices.CreateThing("Generator", "", null, "PTC.ALM.ILM.EXT.ArtifactGenerationToolTemplate");
		// One initializeEntity call covers both new Things, and the connector is looked up only
		// after it.
		entityServices.initializeEntity();
		ilm = (IlmServerConnector) ThingManager.getInstance().getEntity("ILM");
		ilm.addField("Summary", "shorttext", false);
		ilm.addField("Priority", "integer", false);
		ilm.addField("Due Date", "date", false);
		// Once spaces and dots are removed, this name clashes with Due Date, so the generator
		// gives it a suffixed normalized name.
		ilm.addField("Due.Date", "float", false);
		ilm.addField("Done", "logical", false);
		ilm.addField("Notes", "longtext", false);
		ilm.addField("Children", "relationship", true);
		ilm.addType("Test  Case/A", "Summary", "Priority", "Due Date", "Due.Date", "Done", "Notes", "Children");
		ilm.addType("Task", "Summary");
		generator = ThingManager.getInstance().getEntity("Generator");
	}

	@Test
	void listsTheConnectorsTypesAndTheConnectors() throws Exception {
		assertEquals("Test  Case/A,Task", column(call("GetTypesFromConnector", "connectorName", "ILM", "dataShapeName", "GenericStringList"), "item"));
		assertEquals("ILM", column(call("GetConnectorsListInstances", "connectorThingTemplateName", "IlmServerConnectorTemplate"), "name"));
	}

	@Test
	void createsAWorkingItemProviderForTheType() throws Exception {
		// Before creation the check reports false; after it, the same call reports true.
		assertEquals("false", column(call("IsResourceProviderEntitiesExist", "typeName", "Test  Case/A", "connectorName", "ILM"), "result"));
		InfoTable attributes = new InfoTable(DataShapeManager.getInstance().getDataShapeDefinition("GenericStringList"));
		for (String name : new String[] { "Summary", "Priority", "Due Date", "Due.Date", "Done", "Notes", "Children" }) {
			attributes.addRow(row("item", name));
		}
		InfoTable created = call("CreateResourceProviderEntities", "typeName", "Test  Case/A", "connectorName", "ILM", "attributesList", attributes);
		// From "Test  Case/A" the slash is dropped and the double space becomes one, which gives
		// "Test CaseA" after the fixed prefix.
		String name = "PTC.ALM.ILM.Resource.ILMIntegrityTest CaseA";
		assertEquals(name + "ResourceProvider," + name + "DataShape", column(created, "item"));
		assertEquals("true", column(call("IsResourceProviderEntitiesExist", "typeName", "Test  Case/A", "connectorName", "ILM"), "result"));

		Thing provider = ThingManager.getInstance().getEntity(name + "ResourceProvider");
		assertEquals("PTC.ALM.ILM.EXT.Resource.IntegrityBasedResourceProviderTemplate", provider.getThingTemplate());
		assertEquals("PTC.ALM.ILM.EXT.Adapter.IntegrityItemServiceImpl", provider.getImplementedThingShapes().iterator().next().getName());
		assertEquals("ILM", column(provider.GetConfigurationTable("Resource Provider Configuration"), "Connector"));
		InfoTable mapping = provider.GetConfigurationTable("Attribute Mapping Configuration");
		// Spaces and dots are removed from the normalized names, and the second DueDate gets _1.
		// Created Date and ID are added after the requested attributes. The ILM kinds map to
		// STRING, INTEGER, DATETIME, NUMBER, BOOLEAN, TEXT and INFOTABLE.
		assertEquals("Summary,Priority,DueDate,DueDate_1,Done,Notes,Children,CreateTimestamp,Id", column(mapping, "Normalized"));
		assertEquals("Summary,Priority,Due Date,Due.Date,Done,Notes,Children,Created Date,ID", column(mapping, "Original"));
		assertEquals("STRING,INTEGER,DATETIME,NUMBER,BOOLEAN,TEXT,INFOTABLE,DATETIME,STRING", column(mapping, "BaseType"));
		assertEquals("Test  Case/A", column(provider.GetConfigurationTable("Provider Capability Configuration"), "Process Item Type Name"));
		// The generated data shape's fields are the Original names, in mapping order.
		assertEquals(column(mapping, "Original"), String.join(",", DataShapeManager.getInstance().getDataShapeDefinition(name + "DataShape").getFields().keySet()));

		ilm.createItem("Test  Case/A", Collections.singletonMap("Summary", "first"));
		// The generated provider answers Get with the generated shape, and the first item of the
		// type gets id 1.
		InfoTable items = provider.processServiceRequest("Get", row("dataShapeName", name + "DataShape"));
		assertEquals("1", column(items, "ID"));
		assertEquals("first", column(items, "Summary"));
	}

	/**
	 * Each value is sent as INFOTABLE if it is a table and as STRING otherwise, so this helper
	 * cannot pass integers or JSON.
	 */
	private InfoTable call(String service, Object... params) throws Exception {
		ValueCollection values = new ValueCollection();
		for (int i = 0; i < params.length; i += 2) {
			values.SetValue((String) params[i], params[i + 1], params[i + 1] instanceof InfoTable ? BaseTypes.INFOTABLE : BaseTypes.STRING);
		}
		return generator.processServiceRequest(service, values);
	}

	private static ValueCollection row(String name, String value) {
		ValueCollection row = new ValueCollection();
		row.SetStringValue(name, value);
		return row;
	}

	/**
	 * Joins the field's values with commas so a whole column can be compared in one assertEquals.
	 */
	private static String column(InfoTable table, String field) {
		return table.getRows().stream().map(row -> row.getStringValue(field)).collect(Collectors.joining(","));
	}
}
