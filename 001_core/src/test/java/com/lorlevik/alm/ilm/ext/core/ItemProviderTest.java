/*
 * Runs the Defect item resource provider through its services. Each test starts the platform and
 * an ILM server holding three items, builds a Defects provider that maps ID, Summary, Priority and
 * Due Date, and calls services by name through the call helper. Results are flattened by ids and
 * rows into comma-joined text, so one assertEquals checks both the contents and the order.
 * Warnings that IntegrityItemServiceImpl logs without throwing are caught by a list appender
 * attached after setup and read back through warnings().
 */
package com.lorlevik.alm.ilm.ext.core;

import static com.lorlevik.alm.ilm.ext.core.IlmFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.lorlevik.alm.ilm.ext.core.adapter.IntegrityItemServiceImpl;
import com.thingworx.things.Thing;
import com.thingworx.types.InfoTable;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import stub.ilm.IlmServerConnector;

/**
 * The item resource provider (IntegrityBasedResourceProvider with the IntegrityItemServiceImpl
 * shape) called by service name, with the ILM server stand-in behind its connector Thing.
 */
class ItemProviderTest {
	/**
	 * The cast to the logback Logger is needed because the slf4j interface has no addAppender, so
	 * these tests need logback as the bound backend.
	 */
	private final Logger logger = (Logger) LoggerFactory.getLogger(IntegrityItemServiceImpl.class);
	/**
	 * Holds every event the logger emits from the end of setUp until tearDown; warnings() reads
	 * its list.
	 */
	private final ListAppender<ILoggingEvent> log = new ListAppender<>();
	private IlmServerConnector ilm;
	private Thing provider;
	/**
	 * The data shape the provider reports for its items. It is fetched once per test and is used
	 * both as the dataShape argument and as the template for input tables.
	 */
	private InfoTable shape;

	/** Defects 1 "alpha" (2, Mar 10) and 2 "alphabet" (5, Mar 12), Task 3 "alpha", and a Defect provider. */
	@BeforeEach
	void setUp() throws Exception {
		// A fresh server each time means the three items below get ids 1, 2 and 3 in creation
		// order, and the expected ids in every test depend on that.
		ilm = start();
		ilm.createItem("Defect", values("Summary", "alpha", "Priority", 2, "Due Date", "2024-03-10"));
		ilm.createItem("Defect", values("Summary", "alphabet", "Priority", 5, "Due Date", "2024-03-12"));
		ilm.createItem("Task", values("Summary", "alpha"));
		// Naming Defect as the type keeps Task 3 out of every find. Mapping Due Date as DATETIME
		// is what makes the date filters and the day check in rows() work.
		provider = provider("Defects", PROVIDER_TEMPLATE, ITEM_SHAPE, "ILM", "Defect", "ID", "STRING", "Summary", "STRING", "Priority", "INTEGER", "Due Date", "DATETIME");
		shape = call(provider, "GetResourceDataShape");
		// The appender is attached only after the provider is built, so log output from setup is
		// not in warnings().
		log.start();
		logger.addAppender(log);
	}

	@AfterEach
	void tearDown() {
		// The logger is shared across tests, so the appender is detached to keep one test's events
		// out of the next test's list.
		logger.detachAppender(log);
	}

	@Test
	void findResourceGivesTheItem() throws Exception {
		InfoTable found = call(provider, "FindResource", "dataShape", shape, "id", "2");
		assertEquals("2 alphabet 5 2024-03-12", rows(found));
	}

	@Test
	void findResourcesFiltersAtTheConnectorAndAgain() throws Exception {
		// text EQ goes as "contains", which also finds "alphabet"; the local filter keeps "alpha" only
		assertEquals("1", ids(find("{\"type\":\"EQ\",\"fieldName\":\"Summary\",\"value\":\"alpha\"}")));
		// Priority GT 3 keeps only 2 (priority 5), and NE 5 keeps only 1 (priority 2). The date
		// filters compare whole days: after Mar 10 leaves 2, and before Mar 12 leaves 1.
		assertEquals("2", ids(find("{\"type\":\"GT\",\"fieldName\":\"Priority\",\"value\":3}")));
		assertEquals("1", ids(find("{\"type\":\"NE\",\"fieldName\":\"Priority\",\"value\":5}")));
		assertEquals("2", ids(find("{\"type\":\"GT\",\"fieldName\":\"Due Date\",\"value\":\"2024-03-10\"}")));
		assertEquals("1", ids(find("{\"type\":\"LT\",\"fieldName\":\"Due Date\",\"value\":\"2024-03-12\"}")));
		// filters the connector cannot take must not narrow what it returns
		assertEquals("1,2", ids(find("{\"type\":\"BETWEEN\",\"fieldName\":\"Summary\",\"from\":\"a\",\"to\":\"b\"}")));
		// NE alphabet matches 1 and GT 3 matches 2, so the OR must return their union, 1 and 2.
		assertEquals("1,2", ids(find("{\"type\":\"OR\",\"filters\":[{\"type\":\"NE\",\"fieldName\":\"Summary\",\"value\":\"alphabet\"},"
				+ "{\"type\":\"GT\",\"fieldName\":\"Priority\",\"value\":3}]}")));
		// Both Defects pass LT 9, and the descending sort on Priority puts 2 (priority 5) before 1
		// (priority 2).
		assertEquals("2,1", ids(call(provider, "FindResources", "query", new JSONObject("{\"filters\":{\"type\":\"LT\",\"fieldName\":\"Priority\",\"value\":9},"
				+ "\"sorts\":[{\"fieldName\":\"Priority\",\"isAscending\":false}]}"), "dataShape", shape)));
	}

	@Test
	void createResourcesCreatesEachRowAndReadsItBack() throws Exception {
		// The new items take the next ids, 4 and 5. Fields a row leaves out come back null, so row
		// d reads "5 d null null".
		InfoTable created = call(provider, "CreateResources", "objects", table(shape, row("Summary", "c", "Priority", 1), row("Summary", "d")), "dataShape", shape);
		assertEquals("4 c 1 null,5 d null null", rows(created));
		// With no query, FindResources lists every Defect: the new 4 and 5 appear, and Task 3
		// still does not.
		assertEquals("1,2,4,5", ids(call(provider, "FindResources", "dataShape", shape)));
	}

	@Test
	void updateResourcesEditsTheValidRowsAndReportsTheOthers() throws Exception {
		// The four rows are a valid Defect, a Task, an id that does not exist, and a row with no
		// id. Only the first is returned, and the warnings number the rows from 1.
		InfoTable updated = call(provider, "UpdateResources", "objects",
				table(shape, row("ID", "1", "Summary", "new"), row("ID", "3", "Summary", "x"), row("ID", "9", "Summary", "y"), row("Summary", "z")), "dataShape", shape);
		assertEquals("1 new 2 2024-03-10", rows(updated));
		assertTrue(warnings().contains("row 2, item 3, type must be Defect; "), warnings());
		assertTrue(warnings().contains("row 3, item 9 does not exist; "), warnings());
		assertTrue(warnings().contains("row 4, Id value is missing; "), warnings());
		// Reading item 3 straight from the connector shows that the refused Task row left its
		// Summary unchanged.
		assertEquals("alpha", ilm.GetItem("3", shape).getFirstRow().getStringValue("Summary"));
	}

	@Test
	void deleteResourcesGivesTheRowsWhoseItemsAreGone() throws Exception {
		// Only the Defect row comes back as deleted; the Task row gives no result row.
		InfoTable deleted = call(provider, "DeleteResources", "objects", table(shape, row("ID", "2"), row("ID", "3")));
		assertEquals("2", ids(deleted));
		assertEquals("1", ids(call(provider, "FindResources", "dataShape", shape)));
	}

	@Test
	void updateAndDeleteOfOnlyMissingIdsReportThem() throws Exception {
		// When every row is invalid, the service returns an empty table instead of throwing, and
		// the warning names both the implementing method and the objects parameter.
		assertEquals(0, call(provider, "UpdateResources", "objects", table(shape, row("ID", "8", "Summary", "x")), "dataShape", shape).getRowCount());
		assertTrue(warnings().contains("UpdateResourcesImpl: objects input in row 1, item 8 does not exist; "), warnings());
		assertEquals(0, call(provider, "DeleteResources", "objects", table(shape, row("ID", "8"))).getRowCount());
		assertTrue(warnings().contains("DeleteResourcesImpl: objects input in row 1, item 8 does not exist; "), warnings());
	}

	@Test
	void getAndGetByIdUseTheProvidersShape() throws Exception {
		// No dataShape is passed here, yet the rows still carry all four mapped fields, because
		// Get and GetById fall back to the provider's own shape.
		assertEquals("1 alpha 2 2024-03-10", rows(call(provider, "Get", "query", query("{\"type\":\"LT\",\"fieldName\":\"Priority\",\"value\":3}"))));
		assertEquals("2 alphabet 5 2024-03-12", rows(call(provider, "GetById", "id", "2")));
	}

	@Test
	void initialisationValidatesTheMappingAndNeedsATypeName() throws Exception {
		// Initialisation tags the provider with the type name in upper case.
		assertEquals("[PTC.ALM.ILM.EXT.ILM:DEFECT]", provider.GetTags().toString());
		// FieldsData is filled when the provider starts; 8 is the row count the Defect type gives
		// here.
		assertEquals(8, ((InfoTable) provider.getProperty("FieldsData").getValue().getValue()).getRowCount());

		// Priority is an integer field on the server, so mapping it as DATETIME makes provider
		// creation throw. The message is matched exactly as the provider writes it.
		Exception e = assertThrows(Exception.class, () -> provider("Bad", PROVIDER_TEMPLATE, ITEM_SHAPE, "ILM", "Defect", "Priority", "DATETIME"));
		assertTrue(e.getMessage().contains("Attribute \"Priority Type \"DATETIME is not supported"), e.getMessage());

		// Leaving out the type name does not throw. Instead the provider logs a warning and is
		// left with no tags and no FieldsData.
		Thing untyped = provider("Untyped", PROVIDER_TEMPLATE, ITEM_SHAPE, "ILM", null, "Summary", "STRING");
		assertTrue(warnings().contains("Untyped has missing Process Item Type Name"), warnings());
		assertTrue(untyped.GetTags().isEmpty());
		assertNull(untyped.getProperty("FieldsData").getValue().getValue());
	}

	private InfoTable find(String filter) throws Exception {
		return call(provider, "FindResources", "query", query(filter), "dataShape", shape);
	}

	/**
	 * The messages are joined with newlines, so one contains check can match a message from any
	 * event.
	 */
	private String warnings() {
		return log.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.joining("\n"));
	}

	private static String ids(InfoTable table) {
		return table.getRows().stream().map(row -> row.getStringValue("ID")).collect(Collectors.joining(","));
	}

	/** Each row as "ID Summary Priority day-of-Due-Date". */
	private static String rows(InfoTable table) {
		// The date is cut to its first 10 characters, the yyyy-MM-dd day, so the time part plays
		// no role. A missing date prints as null, which gives strings like "5 d null null".
		return table.getRows().stream().map(row -> row.getStringValue("ID") + " " + row.getStringValue("Summary") + " " + row.getStringValue("Priority") + " "
				+ (row.getValue("Due Date") == null ? null : row.getStringValue("Due Date").substring(0, 10))).collect(Collectors.joining(","));
	}

	/**
	 * Turns name, value pairs into the map that createItem takes. Integers stay Integer, so
	 * Priority reaches the server as a number.
	 */
	private static Map<String, Object> values(Object... pairs) {
		Map<String, Object> values = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], pairs[i + 1]);
		}
		return values;
	}
}
