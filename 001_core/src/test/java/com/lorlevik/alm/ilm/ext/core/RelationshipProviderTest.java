/*
 * Tests the relationship provider that links Defects to Tasks through the Children field. setUp
 * creates the item providers Defects and Tasks, seeds the tasks and defects, and then creates Rel,
 * whose Relationship Configuration gives Parent and Child each one key field. Every row Rel finds
 * is one parent-child pair, and its ID joins a provider-prefixed id for each side; pair() builds
 * that ID. The tests cover key validation at restart, how filters are split between the connector
 * and local filtering, lookups by combined id, by item id list and by stored query, and inflating
 * from either role.
 */
package com.lorlevik.alm.ilm.ext.core;

import static com.lorlevik.alm.ilm.ext.core.IlmFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.thingworx.metadata.FieldDefinition;
import com.thingworx.things.Thing;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;
import com.thingworx.types.TagCollection;
import com.thingworx.types.collections.ValueCollection;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.ilm.IlmServerConnector;

/**
 * The relationship provider from Parent (a Defect) to Child (a Task) through the Defect's
 * Children field: d1 has the children t1 and t2, d2 has t2, d3 has none.
 */
class RelationshipProviderTest {
	/**
	 * The template and shape of a relationship provider. ResourceManagerTest reuses both.
	 */
	static final String TEMPLATE = "PTC.ALM.ILM.EXT.Resource.BaseRelationshipResourceProviderTemplate";
	static final String SHAPE = "PTC.ALM.ILM.EXT.Adapter.IntegrityRelationshipServiceImpl";

	private IlmServerConnector ilm;
	private Thing provider;
	private InfoTable shape;
	/**
	 * Ids returned by createItem. The id of d3 is not kept because no pair includes it.
	 */
	private String t1, t2, d1, d2;

	@BeforeEach
	void setUp() throws Exception {
		ilm = start();
		// The item providers must exist before Rel is built, because relationship ids name them
		// with the prefixes "Defects:" and "Tasks:".
		itemProvider("Defects", "Defect");
		itemProvider("Tasks", "Task");
		// The tasks are created first so their ids exist when the defects list them in Children as
		// comma-separated ids. With ids from 1, t1=1, t2=2, d1=3 and d2=4.
		t1 = item(ilm, "Task", "t1", null);
		t2 = item(ilm, "Task", "t2", null);
		d1 = item(ilm, "Defect", "d1", t1 + "," + t2);
		d2 = item(ilm, "Defect", "d2", t2);
		item(ilm, "Defect", "d3", null);
		provider = relationshipProvider("Rel", "Children");
		shape = call(provider, "GetResourceDataShape");
	}

	/**
	 * A null children value gives an item with no related items.
	 */
	static String item(IlmServerConnector ilm, String type, String summary, String children) {
		Map<String, Object> values = new HashMap<>();
		values.put("Summary", summary);
		values.put("Children", children);
		return ilm.createItem(type, values);
	}

	/** A provider from Parent, keyed by Children, to Child, keyed by childKey, with ID and Summary of both. */
	static Thing relationshipProvider(String name, String childKey) throws Exception {
		// No type name is passed, and every mapped attribute carries a Parent- or Child- prefix to
		// show which role it belongs to.
		Thing provider = provider(name, TEMPLATE, SHAPE, "ILM", null, "ID", "STRING", "Parent-ID", "STRING", "Parent-Summary", "STRING",
				"Child-ID", "STRING", "Child-Summary", "STRING");
		configureRoles(provider, childKey);
		return provider;
	}

	/**
	 * The key check happens when the Thing restarts here, which is why the refusal test expects
	 * its exception from this method.
	 */
	private static void configureRoles(Thing provider, String childKey) throws Exception {
		InfoTable roles = new InfoTable(provider.GetConfigurationTable("Relationship Configuration").getDataShape());
		roles.addRow(role("Parent", "Children"));
		roles.addRow(role("Child", childKey));
		provider.SetMultiRowConfigurationTable("Relationship Configuration", roles, true);
		provider.RestartThing();
	}

	/**
	 * Builds one configuration row: a Role tag in the Roles vocabulary, plus a Keys table whose
	 * single Name row is the key field.
	 */
	private static ValueCollection role(String term, String key) {
		TagCollection tags = new TagCollection();
		tags.AddTag("Roles", term);
		InfoTable keys = new InfoTable();
		keys.addField(new FieldDefinition("Name", BaseTypes.STRING));
		keys.addRow(row("Name", key));
		ValueCollection role = row("Keys", keys);
		role.SetValue("Role", tags, BaseTypes.TAGS);
		return role;
	}

	/**
	 * With the ids above, pair(d1, t2) gives "Defects:3-Tasks:2".
	 */
	private String pair(String parent, String child) {
		return "Defects:" + parent + "-Tasks:" + child;
	}

	private InfoTable find(String filter) throws Exception {
		return call(provider, "FindResources", "query", query(filter), "dataShape", shape);
	}

	@Test
	void storesFieldsDataOnRestartAndRefusesAKeyThatIsNoRelationshipField() throws Exception {
		// FieldsData lists ID and Summary; the set comparison ignores the order and any repeats
		// across the two roles. KeyFieldsData has one Children row for each role.
		assertEquals(new HashSet<>(Arrays.asList("ID", "Summary")), new HashSet<>(column((InfoTable) provider.getProperty("FieldsData").getValue().getValue(), "Name")));
		assertEquals(Arrays.asList("Children", "Children"), column((InfoTable) provider.getProperty("KeyFieldsData").getValue().getValue(), "Name"));
		// Summary is not a relationship field, so configuring it as the Child key makes the
		// restart throw.
		Exception refused = assertThrows(Exception.class, () -> configureRoles(provider, "Summary"));
		assertTrue(refused.getMessage().contains("Summary is not valid relationship field name"), refused.getMessage());
	}

	@Test
	void findsOneRowPerRelatedPair() throws Exception {
		// d3 has no children and gives no rows. t2 shows up once under d1 and once under d2, and
		// the rows follow the parent order and then the child order.
		InfoTable found = call(provider, "FindResources", "dataShape", shape);
		assertEquals(Arrays.asList(pair(d1, t1), pair(d1, t2), pair(d2, t2)), column(found, "ID"));
		// Row 1 is the second pair, d1 to t2, whose role columns repeat the ids and summaries of
		// both ends.
		ValueCollection row = found.getRow(1);
		assertEquals(Arrays.asList("Defects:" + d1, "d1", "Tasks:" + t2, "t2"),
				Arrays.asList(row.getStringValue("Parent-ID"), row.getStringValue("Parent-Summary"), row.getStringValue("Child-ID"), row.getStringValue("Child-Summary")));
	}

	/** First-role filters go to the connector (a Parent-ID as the item id), the others are applied to the rows. */
	@Test
	void splitsTheFiltersByRole() throws Exception {
		// Parent-ID narrows the search to d1 at the connector. Child-Summary t2 is then checked on
		// the rows, which leaves only d1 to t2.
		assertEquals(Arrays.asList(pair(d1, t2)), column(find("{type:'AND', filters:[{type:'EQ', fieldName:'Parent-ID', value:'Defects:" + d1
				+ "'}, {type:'EQ', fieldName:'Child-Summary', value:'t2'}]}"), "ID"));
		// An OR across roles keeps the pairs that match either branch: d2 to t2 by its parent and
		// d1 to t1 by its child.
		assertEquals(Arrays.asList(pair(d1, t1), pair(d2, t2)), column(find("{type:'OR', filters:[{type:'EQ', fieldName:'Parent-Summary', value:'d2'},"
				+ " {type:'EQ', fieldName:'Child-Summary', value:'t1'}]}"), "ID"));
	}

	/** A data shape holding the relationship field as STRING gets it from the connector as comma-separated ids. */
	@Test
	void readsARelationshipFieldGivenAsText() throws Exception {
		// Adding the relationship field to the shape as STRING must not change which pairs are
		// found.
		shape.addField(new FieldDefinition("Parent-Children", BaseTypes.STRING));
		assertEquals(Arrays.asList(pair(d1, t1), pair(d1, t2), pair(d2, t2)), column(call(provider, "FindResources", "dataShape", shape), "ID"));
	}

	@Test
	void findsByItemIdsAndByAStoredQuery() throws Exception {
		// itemIds in extraParams limits the search to the listed parent items, here only d2.
		JSONObject itemIds = new JSONObject().put("itemIds", new JSONArray().put(d2));
		assertEquals(Arrays.asList(pair(d2, t2)), column(call(provider, "FindResources", "dataShape", shape, "extraParams", itemIds), "ID"));
		// The stored query is registered on the connector under a name, and the query object
		// refers to it through $integrityQueryName.
		ilm.addQuery("First", "(field[Summary]=d1)");
		JSONObject named = new JSONObject().put("$integrityQueryName", "First");
		assertEquals(Arrays.asList(pair(d1, t1), pair(d1, t2)), column(call(provider, "FindResources", "dataShape", shape, "query", named), "ID"));
	}

	@Test
	void findsOneByItsCombinedIdAndRefusesOthers() throws Exception {
		// A combined id finds its one pair. A bare parent id is refused as invalid, and an unknown
		// provider prefix such as Bugs is refused by name.
		assertEquals(Arrays.asList(pair(d1, t2)), column(call(provider, "FindResource", "dataShape", shape, "id", pair(d1, t2)), "ID"));
		assertEquals("The following id is invalid: Defects:" + d1,
				assertThrows(Exception.class, () -> call(provider, "FindResource", "dataShape", shape, "id", "Defects:" + d1)).getMessage());
		assertEquals("The following resource provider: Bugs does not exist.",
				assertThrows(Exception.class, () -> call(provider, "FindResource", "dataShape", shape, "id", "Bugs:" + d1 + "-Tasks:" + t2)).getMessage());
	}

	@Test
	void inflatesFromTheResourcesOfEitherRole() throws Exception {
		// Inflating from the Parent role gives d2's single pair, and inflating from the Child role
		// gives every parent of t2.
		assertEquals(Arrays.asList(pair(d2, t2)), column(inflate("Parent", "Defects:" + d2), "ID"));
		assertEquals(Arrays.asList(pair(d1, t2), pair(d2, t2)), column(inflate("Child", "Tasks:" + t2), "ID"));
	}

	/**
	 * Role resources arrive as a table with an Id column that holds provider-prefixed ids.
	 */
	private InfoTable inflate(String role, String id) throws Exception {
		InfoTable resources = new InfoTable();
		resources.addField(new FieldDefinition("Id", BaseTypes.STRING));
		resources.addRow(row("Id", id));
		return call(provider, "InflateFromRole", "fromRole", role, "fromRoleResources", resources, "dataShape", shape);
	}
}
