package com.lorlevik.alm.ilm.ext.core;

import com.thingworx.entities.collections.EntityReferenceCollection;
import com.thingworx.resources.entities.EntityServices;
import com.thingworx.system.ThingWorxServer;
import com.thingworx.system.managers.DataShapeManager;
import com.thingworx.system.managers.ThingManager;
import com.thingworx.system.managers.ThingShapeManager;
import com.thingworx.things.Thing;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import stub.ilm.IlmServerConnector;

/**
 * Test setup: a started platform with an ILM server behind the connector Thing "ILM", providers
 * made as the platform's users make them, and service calls as the platform makes them.
 */
public final class IlmFixture {
	public static final String ITEM_SHAPE = "PTC.ALM.ILM.EXT.Adapter.IntegrityItemServiceImpl";
	public static final String PROVIDER_TEMPLATE = "PTC.ALM.ILM.EXT.Resource.IntegrityBasedResourceProviderTemplate";

	/** Starts the platform and an ILM server with the types Defect and Task. */
	public static IlmServerConnector start() throws Exception {
		ThingWorxServer.getInstance().start();
		IlmServerConnector ilm = (IlmServerConnector) createThing("ILM", "IlmServerConnectorTemplate");
		ilm.addField("Summary", "shorttext", false);
		ilm.addField("Priority", "integer", false);
		ilm.addField("Due Date", "date", false);
		ilm.addField("Children", "relationship", true, "Defect", "Task");
		ilm.addField("Attachments", "attachment", true);
		ilm.addType("Defect", "Summary", "Priority", "Due Date", "Children", "Attachments");
		ilm.addType("Task", "Summary");
		return ilm;
	}

	public static Thing createThing(String name, String template) throws Exception {
		EntityServices entityServices = new EntityServices();
		entityServices.CreateThing(name, name, null, template);
		entityServices.initializeEntity();
		return ThingManager.getInstance().getEntity(name);
	}

	/**
	 * Makes a provider from the template, implementing the shape, with the connector, the mapping
	 * (Original name, BaseType pairs) and, when given, the type name, then restarts it.
	 */
	public static Thing provider(String name, String template, String shape, String connector, String typeName, String... mapping) throws Exception {
		Thing provider = createThing(name, template);
		EntityReferenceCollection shapes = new EntityReferenceCollection();
		shapes.addMember(ThingShapeManager.getInstance().getEntity(shape));
		provider.setImplementedThingShapes(shapes);
		provider.setStringConfigurationSetting("Resource Provider Configuration", "Connector", connector);
		InfoTable table = new InfoTable(provider.GetConfigurationTable("Attribute Mapping Configuration").getDataShape());
		for (int i = 0; i < mapping.length; i += 2) {
			table.addRow(row("Normalized", mapping[i], "Original", mapping[i], "BaseType", mapping[i + 1]));
		}
		provider.SetMultiRowConfigurationTable("Attribute Mapping Configuration", table, true);
		provider.initializeEntity();
		if (typeName != null) {
			provider.setStringConfigurationSetting("Provider Capability Configuration", "Process Item Type Name", typeName);
		}
		provider.RestartThing();
		return provider;
	}

	/** An item provider for the type, with its ID, Summary and Priority. */
	public static Thing itemProvider(String name, String typeName) throws Exception {
		return provider(name, PROVIDER_TEMPLATE, ITEM_SHAPE, "ILM", typeName, "ID", "STRING", "Summary", "STRING", "Priority", "INTEGER");
	}

	/** Calls the service as the platform does, with the parameters given as name, value pairs. */
	public static InfoTable call(Thing thing, String service, Object... params) throws Exception {
		return thing.processServiceRequest(service, row(params));
	}

	/** A row of the given name, value pairs. */
	public static ValueCollection row(Object... values) {
		ValueCollection row = new ValueCollection();
		for (int i = 0; i < values.length; i += 2) {
			Object value = values[i + 1];
			row.SetValue((String) values[i], value, value instanceof Integer ? BaseTypes.INTEGER : value instanceof InfoTable ? BaseTypes.INFOTABLE
					: value instanceof JSONObject ? BaseTypes.JSON : BaseTypes.STRING);
		}
		return row;
	}

	/** A table of the data shape with the rows. */
	public static InfoTable table(InfoTable dataShape, ValueCollection... rows) {
		InfoTable table = dataShape.clone();
		for (ValueCollection row : rows) {
			table.addRow(row);
		}
		return table;
	}

	public static InfoTable stringList(String... items) {
		InfoTable list = new InfoTable(DataShapeManager.getInstance().getDataShapeDefinition("GenericStringList"));
		for (String item : items) {
			list.addRow(row("item", item));
		}
		return list;
	}

	public static JSONObject query(String filterJson) {
		return new JSONObject("{\"filters\": " + filterJson + "}");
	}

	/** The values of the field in the rows of the table, as text. */
	public static List<String> column(InfoTable table, String field) {
		List<String> values = new ArrayList<>();
		table.getRows().forEach(row -> values.add(row.getStringValue(field)));
		return values;
	}
}
