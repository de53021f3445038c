/*
 * Runs a demo of resource providers: it starts the platform, creates an ILM connector and a
 * Generator Thing, defines a Defect type with Summary and Priority on the stub ILM server, and
 * asks the Generator for a provider of that type. It then reads the provider's data shape, creates
 * three defects through CreateResources and queries with Get for those of Priority above 2,
 * printing each result table.
 */
package example;

import com.thingworx.resources.entities.EntityServices;
import com.thingworx.system.ThingWorxServer;
import com.thingworx.system.managers.DataShapeManager;
import com.thingworx.system.managers.ThingManager;
import com.thingworx.things.Thing;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;

import org.json.JSONObject;

import stub.ilm.IlmServerConnector;

/**
 * The start: does the platform's part (starts it, sets up an ILM server behind a connector Thing),
 * then generates an item resource provider and its data shape for a type, and creates items
 * through the provider and gets them back in that data shape.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		ThingWorxServer.getInstance().start();
		EntityServices entityServices = new EntityServices();
		entityServices.CreateThing("ILM", "ILM server", null, "IlmServerConnectorTemplate");
		entityServices.CreateThing("Generator", "Generates resource providers", null, "PTC.ALM.ILM.EXT.ArtifactGenerationToolTemplate");
		entityServices.initializeEntity();

		IlmServerConnector ilm = (IlmServerConnector) ThingManager.getInstance().getEntity("ILM");
		ilm.addField("Summary", "shorttext", false);
		ilm.addField("Priority", "integer", false);
		ilm.addType("Defect", "Summary", "Priority");

		ValueCollection params = new ValueCollection();
		params.SetStringValue("typeName", "Defect");
		params.SetStringValue("connectorName", "ILM");
		params.SetInfoTableValue("attributesList", list("Summary", "Priority"));
		// Row 0 of the result names the provider, used below, and row 1 the generated data shape.
		InfoTable created = ThingManager.getInstance().getEntity("Generator").processServiceRequest("CreateResourceProviderEntities", params);
		print("Generated", created);

		Thing provider = ThingManager.getInstance().getEntity(created.getFirstRow().getStringValue("item"));
		// Called without parameters; the returned table supplies the data shape both for the new
		// rows and for the dataShape parameter.
		InfoTable dataShape = provider.processServiceRequest("GetResourceDataShape", null);
		// Rows are added to the clone, not to dataShape, which is passed on separately below.
		InfoTable objects = dataShape.clone();
		objects.addRow(defect("Crash on start", 1));
		objects.addRow(defect("Slow search", 3));
		objects.addRow(defect("Typo in menu", 4));
		params = new ValueCollection();
		params.SetInfoTableValue("objects", objects);
		params.SetInfoTableValue("dataShape", dataShape);
		print("Created", provider.processServiceRequest("CreateResources", params));

		params = new ValueCollection();
		// A GT filter on Priority with value 2: of the three defects above, priorities 3 and 4
		// meet it.
		params.SetJSONValue("query", new JSONObject("{\"filters\": {\"type\": \"GT\", \"fieldName\": \"Priority\", \"value\": 2}}"));
		// Passes the data shape name from row 1 of the Generator's result.
		params.SetStringValue("dataShapeName", created.getRow(1).getStringValue("item"));
		print("Found with Priority > 2", provider.processServiceRequest("Get", params));
	}

	private static InfoTable list(String... items) {
		// GenericStringList rows keep each string in the field item.
		InfoTable list = new InfoTable(DataShapeManager.getInstance().getDataShapeDefinition("GenericStringList"));
		for (String item : items) {
			ValueCollection row = new ValueCollection();
			row.SetStringValue("item", item);
			list.addRow(row);
		}
		return list;
	}

	private static ValueCollection defect(String summary, int priority) {
		ValueCollection row = new ValueCollection();
		row.SetStringValue("Summary", summary);
		row.SetValue("Priority", priority, BaseTypes.INTEGER);
		return row;
	}

	private static void print(String title, InfoTable table) {
		System.out.println(title + ":");
		for (ValueCollection row : table.getRows()) {
			StringBuilder line = new StringBuilder("  ");
			// Prints every field of the table's data shape for each row, in the order getNames
			// gives.
			table.getDataShape().getFields().getNames().forEach(field -> line.append(field).append('=').append(row.getStringValue(field)).append("  "));
			System.out.println(line);
		}
	}
}
