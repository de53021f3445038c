/*
 * Exercises an attachment resource provider end to end against a stub connector. setUp starts the
 * fixture, registers a Defects item provider, creates two Defect items and a Files provider whose
 * data shape is used by most calls, and then attaches three files. Each test drives the provider
 * through its services by name and checks the returned ids, summaries and row counts, and the
 * media entities that downloads create. Attachment ids have the form item::Attachments::file,
 * where the item is itself a Defects URN.
 */
package com.lorlevik.alm.ilm.ext.core;

import static com.lorlevik.alm.ilm.ext.core.IlmFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.thingworx.system.managers.MediaEntityManager;
import com.thingworx.things.Thing;
import com.thingworx.types.InfoTable;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.StringJoiner;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.ilm.IlmServerConnector;

/**
 * The attachment provider, on the attachments a.txt ("sa") and "c d.txt" ("sc") of the Defect d1
 * and b.txt ("sb") of the Defect d2; each file holds its own name.
 */
class AttachmentProviderTest {
	private static final String SHAPE = "PTC.ALM.ILM.EXT.Adapter.IntegrityAttachmentServiceProviderImpl";

	/**
	 * JUnit gives each test a fresh directory, so the files written by file() do not carry over
	 * between tests.
	 */
	@TempDir
	Path dir;
	private IlmServerConnector ilm;
	private Thing provider;
	private InfoTable shape;
	private String d1, d2;

	@BeforeEach
	void setUp() throws Exception {
		// Each test starts from a fresh connector, so item numbering restarts; the expected URL in
		// putsTheFileIntoTheMediaEntityItsUrlNames relies on d1 being item 1.
		ilm = start();
		itemProvider("Defects", "Defect");
		// Items are kept as URNs with the Defects provider prefix; the prefix is stripped again
		// when the connector's AddAttachment is called.
		d1 = "Defects:" + ilm.createItem("Defect", Collections.singletonMap("Summary", "d1"));
		d2 = "Defects:" + ilm.createItem("Defect", Collections.singletonMap("Summary", "d2"));
		// The trailing pairs are attribute names and base types; the shape read next is the table
		// passed as dataShape in later calls.
		provider = provider("Files", PROVIDER_TEMPLATE, SHAPE, "ILM", null, "Id", "STRING", "ItemId", "STRING", "FieldName", "STRING",
				"FileName", "STRING", "Summary", "STRING");
		shape = call(provider, "GetResourceDataShape");
		// Attachments are added in the order a.txt, b.txt, c d.txt, which the order-sensitive
		// assertions on Get and FindResources rely on.
		for (String[] attachment : new String[][] { { d1, "a.txt", "sa" }, { d2, "b.txt", "sb" }, { d1, "c d.txt", "sc" } }) {
			call(ilm, "AddAttachment", "itemId", attachment[0].replace("Defects:", ""), "fieldName", "Attachments", "fileName", attachment[1],
					"summary", attachment[2], "path", file(attachment[1]));
		}
	}

	/** A file of this name holding its name. */
	private String file(String name) throws Exception {
		// Writes the name as UTF-8 bytes so content() can check a download against the file name;
		// writing the same name twice overwrites the file, as with n.txt.
		return Files.write(dir.resolve(name), name.getBytes(StandardCharsets.UTF_8)).toString();
	}

	/** The extraParams naming files of these names. */
	private JSONObject files(String... names) throws Exception {
		// All paths go into one comma-separated $file_path value, one per object in the order
		// given, so files("x.txt", "y.txt") gives the path of x.txt, a comma, then the path of
		// y.txt.
		StringJoiner paths = new StringJoiner(",");
		for (String name : names) {
			paths.add(file(name));
		}
		return new JSONObject().put("$file_path", paths.toString());
	}

	private static String id(String item, String file) {
		// ("Defects:1", "a.txt") gives "Defects:1::Attachments::a.txt".
		return item + "::Attachments::" + file;
	}

	private InfoTable find(String filter) throws Exception {
		// The provider's own shape is passed explicitly so the result has its columns.
		return call(provider, "FindResources", "query", query(filter), "dataShape", shape);
	}

	private String mediaName(String item, String file) {
		// Each ':' in the item URN becomes '_', so Defects:1 with a.txt gives the prefix followed
		// by Defects_1_Attachments_a.txt.
		return "PTC.ALM.ILM.EXT.Attachment_" + item.replace(':', '_') + "_Attachments_" + file;
	}

	private String content(String item, String file) throws Exception {
		// GetAttachmentUrl is called for its effect of storing the file in a media entity, whose
		// content is then read back.
		call(provider, "GetAttachmentUrl", "id", id(item, file));
		return new String(MediaEntityManager.getInstance().getEntity(mediaName(item, file)).getContent(), StandardCharsets.UTF_8);
	}

	@Test
	void createsFromFilesAndReadsThemBack() throws Exception {
		// Two objects with two files: each created attachment takes the file at the same position,
		// so x.txt goes to d1 and y.txt to d2.
		InfoTable objects = table(shape, row("ItemId", d1, "FieldName", "Attachments", "Summary", "sx"), row("ItemId", d2, "FieldName", "Attachments", "Summary", "sy"));
		InfoTable created = call(provider, "CreateResources", "objects", objects, "dataShape", shape, "extraParams", files("x.txt", "y.txt"));
		assertEquals(Arrays.asList(id(d1, "x.txt"), id(d2, "y.txt")), column(created, "Id"));
		assertEquals(Arrays.asList("sx", "sy"), column(created, "Summary"));
		// Three attachments from setUp plus the two just created.
		assertEquals(5, call(provider, "Get").getRowCount());

		InfoTable two = table(shape, row("ItemId", d1, "FieldName", "Attachments"), row("ItemId", d2, "FieldName", "Attachments"));
		// Two objects but one file: the whole call is refused and nothing is created, so the count
		// stays at five.
		Exception refused = assertThrows(IllegalArgumentException.class, () -> call(provider, "CreateResources", "objects", two, "dataShape", shape, "extraParams", files("z.txt")));
		assertEquals("Number of attachments to create doesn't match the number of provided files.", refused.getMessage());
		assertEquals(5, call(provider, "Get").getRowCount());
	}

	@Test
	void findsByItemIdAndIdAndWithItsOwnDataShape() throws Exception {
		// An id containing a space, as in "c d.txt", is matched as given.
		assertEquals(Arrays.asList(id(d2, "b.txt")), column(find("{type:'EQ', fieldName:'ItemId', value:'" + d2 + "'}"), "Id"));
		assertEquals(Arrays.asList(id(d1, "c d.txt")), column(find("{type:'IN', fieldName:'Id', values:['" + id(d1, "c d.txt") + "']}"), "Id"));
		// Without a shape the provider falls back to its own and returns all three attachments in
		// creation order.
		assertEquals(Arrays.asList("sa", "sb", "sc"), column(call(provider, "FindResources"), "Summary"));
		assertEquals(Arrays.asList("sa"), column(call(provider, "FindResource", "dataShape", shape, "id", id(d1, "a.txt")), "Summary"));
	}

	/** The connector is asked for items only; Id and Summary filters, also within an OR or excluding, still hold on the rows. */
	@Test
	void appliesWhatTheConnectorCannotAfterwards() throws Exception {
		// The OR mixes an Id filter and a Summary filter that the connector cannot evaluate, so
		// the OR is applied to the rows afterwards and keeps a.txt and b.txt.
		assertEquals(Arrays.asList(id(d1, "a.txt"), id(d2, "b.txt")), column(find("{type:'OR', filters:[{type:'EQ', fieldName:'Id', value:'"
				+ id(d1, "a.txt") + "'}, {type:'EQ', fieldName:'Summary', value:'sb'}]}"), "Id"));
		// NE on Id keeps every other attachment, still in creation order.
		assertEquals(Arrays.asList(id(d2, "b.txt"), id(d1, "c d.txt")), column(find("{type:'NE', fieldName:'Id', value:'" + id(d1, "a.txt") + "'}"), "Id"));
	}

	@Test
	void updatesSummaryAndFileButNoIdentifyingField() throws Exception {
		// The second row tries to move b.txt to d1; it is not applied and not reported, while
		// a.txt gets its new summary and file.
		InfoTable objects = table(shape, row("Id", id(d1, "a.txt"), "Summary", "new"), row("Id", id(d2, "b.txt"), "ItemId", d1, "Summary", "moved"));
		// Two objects need two paths, so n.txt is listed twice.
		InfoTable updated = call(provider, "UpdateResources", "objects", objects, "dataShape", shape, "extraParams", files("n.txt", "n.txt"));
		assertEquals(Arrays.asList(id(d1, "a.txt")), column(updated, "Id"));
		assertEquals(Arrays.asList("new", "sb", "sc"), column(call(provider, "Get"), "Summary"));
		// The new content comes from n.txt, which holds its own name.
		assertEquals("n.txt", content(d1, "a.txt"));
	}

	@Test
	void deletesWithTheDownloadedMediaEntity() throws Exception {
		// Downloads first so a media entity exists for the delete to remove.
		content(d1, "a.txt");
		InfoTable deleted = call(provider, "DeleteResources", "objects", table(shape, row("Id", id(d1, "a.txt"))));
		assertEquals(Arrays.asList(id(d1, "a.txt")), column(deleted, "Id"));
		assertEquals(Arrays.asList(id(d2, "b.txt"), id(d1, "c d.txt")), column(call(provider, "Get"), "Id"));
		assertNull(MediaEntityManager.getInstance().getEntity(mediaName(d1, "a.txt")));
	}

	@Test
	void putsTheFileIntoTheMediaEntityItsUrlNames() throws Exception {
		InfoTable url = call(provider, "GetAttachmentUrl", "id", id(d1, "c d.txt"));
		// The space in "c d.txt" is encoded as %20, not '+'.
		assertEquals("/Thingworx/MediaEntities/PTC.ALM.ILM.EXT.Attachment_Defects_1_Attachments_c%20d.txt", url.getFirstRow().getStringValue("result"));
		assertEquals("c d.txt", new String(MediaEntityManager.getInstance().getEntity(mediaName(d1, "c d.txt")).getContent(), StandardCharsets.UTF_8));
	}

	@Test
	void refusesItemsOfAnotherConnector() throws Exception {
		// A second connector with its own Others provider; an item of it must not get an
		// attachment through the Files provider, which uses the ILM connector.
		IlmServerConnector other = (IlmServerConnector) createThing("ILM2", "IlmServerConnectorTemplate");
		other.addType("Defect");
		provider("Others", PROVIDER_TEMPLATE, ITEM_SHAPE, "ILM2", "Defect", "ID", "STRING");
		String item = "Others:" + other.createItem("Defect", Collections.emptyMap());
		InfoTable objects = table(shape, row("ItemId", item, "FieldName", "Attachments"));
		// The object is skipped instead of failing the call: no rows are created and the count
		// stays at three.
		assertEquals(0, call(provider, "CreateResources", "objects", objects, "dataShape", shape, "extraParams", files("x.txt")).getRowCount());
		assertEquals(3, call(provider, "Get").getRowCount());
		assertEquals("Item resource provider doesn't match the attachment resource provider",
				assertThrows(Exception.class, () -> call(provider, "GetAttachmentUrl", "id", id(item, "x.txt"))).getMessage());
	}
}
