/*
 * Tests property constraints whose values name resources, using a stub ILM connector with a Defect
 * type and an item provider generated from it. Before each test the setup creates two items,
 * generates the provider, adds an id mapping and keeps the provider name with a colon in p, so p +
 * "1" names item 1. Each test then checks objects against one PropertyConstraint table and
 * compares the sorted violations.
 */
package com.lorlevik.alm.ilm.extension.constraints;

import static com.lorlevik.alm.ilm.extension.constraints.ConstraintsFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.thingworx.resources.entities.EntityServices;
import com.thingworx.system.managers.ThingManager;
import com.thingworx.things.Thing;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.ilm.IlmServerConnector;

/**
 * The rules of property constraints on resources, reached through the ResourceManager and a
 * generated item provider for Defects of an ILM server: item 1 of Priority 2, item 2 of Priority 5.
 */
class ResourceRulesTest {
	private static final String TEMPLATE = "PTC.ALM.ILM.EXT.Resource.IntegrityBasedResourceProviderTemplate";
	private static final String ITEM_SHAPE = "PTC.ALM.ILM.EXT.Adapter.IntegrityItemServiceImpl";
	private String p;

	@BeforeEach
	void start() throws Exception {
		ConstraintsFixture.start();
		EntityServices entityServices = new EntityServices();
		entityServices.CreateThing("ILM", "ILM", null, "IlmServerConnectorTemplate");
		entityServices.CreateThing("Generator", "Generator", null, "PTC.ALM.ILM.EXT.ArtifactGenerationToolTemplate");
		entityServices.initializeEntity();
		IlmServerConnector ilm = (IlmServerConnector) ThingManager.getInstance().getEntity("ILM");
		// Fields are defined before the type that lists them.
		ilm.addField("Summary", "shorttext", false);
		ilm.addField("Priority", "integer", false);
		ilm.addType("Defect", "Summary", "Priority");
		// The class comment gives these as item 1 with Priority 2 and item 2 with Priority 5;
		// neither sets Summary.
		ilm.createItem("Defect", Collections.singletonMap("Priority", 2));
		ilm.createItem("Defect", Collections.singletonMap("Priority", 5));
		ValueCollection params = obj("typeName", "Defect", "connectorName", "ILM", "attributesList", list(BaseTypes.STRING, "Summary", "Priority"));
		InfoTable created = ThingManager.getInstance().getEntity("Generator").processServiceRequest("CreateResourceProviderEntities", params);
		// The first row's item is taken as the name of the generated provider.
		Thing provider = ThingManager.getInstance().getEntity(created.getFirstRow().getStringValue("item"));
		// Adds a row mapping id to id with base type STRING to the provider's Attribute Mapping
		// Configuration table.
		provider.GetConfigurationTable("Attribute Mapping Configuration").addRow(obj("Normalized", "id", "Original", "id", "BaseType", "STRING"));
		p = provider.getName() + ":";
	}

	@Test
	void valueShapeChecksTheReferencedResources() throws Exception {
		InfoTable lowPriority = shapes(shape("PropertyConstraints", props(prop("AttributeName", "Priority", "ValueRanges", ranges(1.0, 3.0)))));
		// Item 2 is referenced both as a URN and as a one-row list, yet one range failure and one
		// 'Validation of the referenced data failed.' are expected; item 1 passes both ways, and
		// the table with id 9 is refused as not of the template.
		assertEquals(Arrays.asList("Submitted Blank Resource does not implement template " + TEMPLATE + " 9,2",
				"Submitted value 5.0 does not match the limits of ValueRange or Min/Max values. 5", "Validation of the referenced data failed."),
				check(props(prop("AttributeName", "Parent", "ValueShape", lowPriority, "ValueProviderTemplate", TEMPLATE)),
						obj("Parent", p + "2"), obj("Parent", p + "1"), obj("Parent", list(BaseTypes.STRING, p + "2")),
						obj("Parent", list(BaseTypes.STRING, p + "1")), obj("Parent", tableOf(obj("id", "9", "Priority", 2)))));
	}

	@Test
	void valueProvidersCapabilitiesAndTemplates() throws Exception {
		// The provider name is p without its trailing colon.
		InfoTable constraints = props(prop("AttributeName", "ByProvider", "ValueProvider", p.substring(0, p.length() - 1)),
				prop("AttributeName", "ByCapability", "ValueCapability", ITEM_SHAPE), prop("AttributeName", "ByTemplate", "ValueProviderTemplate", TEMPLATE));
		// Item 9 does not exist; the list form for ByTemplate gives 'None of the submitted
		// values', Other:1 fails the provider name, and object 0, all item 1, gives nothing.
		assertEquals(Arrays.asList("Did not succeed to get resource specified. " + p + "9",
				"None of the submitted values implements ThingTemplate " + TEMPLATE + " " + p + "9",
				"Submitted URN " + p + "9 does not implement capability " + ITEM_SHAPE + " " + p + "9",
				"Submitted URN " + p + "9 does not implement template " + TEMPLATE + " " + p + "9",
				"Value in object does not match value in constraint Other:1"),
				check(constraints, obj("ByProvider", p + "1", "ByCapability", p + "1", "ByTemplate", p + "1"),
						obj("ByProvider", "Other:1", "ByCapability", p + "9", "ByTemplate", p + "9"),
						obj("ByProvider", p + "9", "ByCapability", list(BaseTypes.STRING, p + "9", p + "1"), "ByTemplate", list(BaseTypes.STRING, p + "9"))));
	}
}
