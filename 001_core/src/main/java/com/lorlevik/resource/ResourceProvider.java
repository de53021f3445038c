/*
 * Defines the contract every resource provider Thing fulfils and the parts these providers share.
 * The five abstract services (create, find one, find many, update, delete) are implemented by
 * subclasses, while Get and GetById only decide which data shape table to use and then delegate to
 * FindResources and FindResource. The resource data shape is derived from the Attribute Mapping
 * Configuration, which initializeEntity seeds with Id and CreateTimestamp when it has no rows, and
 * the Resource Provider Configuration names the connector to read from. Because Get and GetById
 * call the overridable find services, a subclass changes both by overriding the finders.
 */
package com.lorlevik.resource;

import com.thingworx.data.util.InfoTableInstanceFactory;
import com.thingworx.metadata.FieldDefinition;
import com.thingworx.metadata.annotations.ThingworxConfigurationTableDefinition;
import com.thingworx.metadata.annotations.ThingworxConfigurationTableDefinitions;
import com.thingworx.metadata.annotations.ThingworxDataShapeDefinition;
import com.thingworx.metadata.annotations.ThingworxFieldDefinition;
import com.thingworx.metadata.annotations.ThingworxServiceDefinition;
import com.thingworx.metadata.annotations.ThingworxServiceParameter;
import com.thingworx.metadata.annotations.ThingworxServiceResult;
import com.thingworx.system.managers.DataShapeManager;
import com.thingworx.things.Thing;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.ConfigurationTable;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;

import org.json.JSONObject;

/**
 * The base of every resource provider Thing: declares the provider services that subclasses
 * implement, answers Get and GetById through them, and holds the connector and attribute mapping
 * configuration.
 */
@ThingworxConfigurationTableDefinitions(tables = {
	@ThingworxConfigurationTableDefinition(name = "Resource Provider Configuration", description = "The connector this provider reads from",
			isMultiRow = false, ordinal = 0, dataShape = @ThingworxDataShapeDefinition(fields = {
				@ThingworxFieldDefinition(name = "Connector", baseType = "STRING", description = "Name of the connector Thing") })),
	@ThingworxConfigurationTableDefinition(name = "Attribute Mapping Configuration", description = "The resource's attributes and the connector fields they come from",
			isMultiRow = true, ordinal = 1, dataShape = @ThingworxDataShapeDefinition(fields = {
				@ThingworxFieldDefinition(name = "Normalized", baseType = "STRING", description = "Attribute name of the resource"),
				@ThingworxFieldDefinition(name = "Original", baseType = "STRING", description = "Field name at the connector"),
				@ThingworxFieldDefinition(name = "BaseType", baseType = "BASETYPENAME", description = "Base type of the attribute") }))
})
public abstract class ResourceProvider extends Thing {

	private static final long serialVersionUID = 1L;

	// Must match the name of the multi-row table declared in the annotation above; if the lookup
	// finds no table, nothing is seeded and the resource data shape has no fields.
	private static final String ATTRIBUTE_MAPPING_CONFIGURATION = "Attribute Mapping Configuration";

	/** Adds the Id and CreateTimestamp attributes to a mapping that has no rows yet. */
	@Override
	public void initializeEntity() throws Exception {
		// The inherited initialization runs before the mapping is inspected.
		super.initializeEntity();
		ConfigurationTable mapping = getConfigurationData().getConfigurationTable(ATTRIBUTE_MAPPING_CONFIGURATION);
		// Seeding happens only when the table has no rows, so a mapping already configured is left
		// untouched and a repeated initialization adds no duplicates.
		if (mapping != null && mapping.getRowCount() == 0) {
			// Each seeded row maps a name to itself, Id as STRING and CreateTimestamp as DATETIME,
			// so a fresh provider's data shape has exactly these two fields.
			addMappingRow(mapping, "Id", BaseTypes.STRING);
			addMappingRow(mapping, "CreateTimestamp", BaseTypes.DATETIME);
		}
	}

	// Normalized and Original get the same name; BaseType holds the friendly name of the type,
	// which is the text GetResourceDataShape later passes to BaseTypes.valueOf.
	private static void addMappingRow(ConfigurationTable mapping, String name, BaseTypes baseType) {
		ValueCollection row = new ValueCollection();
		row.SetStringValue("Normalized", name);
		row.SetStringValue("Original", name);
		row.SetValue("BaseType", baseType.friendlyName(), BaseTypes.BASETYPENAME);
		mapping.addRow(row);
	}

	// The five abstract services below form the provider contract; callers such as ResourceManager
	// reach them by service name through processServiceRequest, so the names in the annotations
	// are what callers depend on.
	@ThingworxServiceDefinition(name = "CreateResources", category = "PTC", description = "Creates resources", isAllowOverride = true)
	@ThingworxServiceResult(name = "result", baseType = "INFOTABLE", description = "An InfoTable of the created resources")
	public abstract InfoTable CreateResources(
			@ThingworxServiceParameter(name = "objects", baseType = "INFOTABLE", description = "The objects to create") InfoTable objects,
			@ThingworxServiceParameter(name = "dataShape", baseType = "INFOTABLE", description = "InfoTable that contains the DataShape") InfoTable dataShape,
			@ThingworxServiceParameter(name = "extraParams", baseType = "JSON", description = "Optional parameters passed to ResourceProvider service calls") JSONObject extraParams) throws Exception;

	// Get and GetById pass an already resolved shape table, but a direct service call may still
	// pass null, which subclasses have to handle themselves.
	@ThingworxServiceDefinition(name = "FindResource", category = "PTC", description = "Finds a resource by its id", isAllowOverride = true)
	@ThingworxServiceResult(name = "result", baseType = "INFOTABLE", description = "An InfoTable of the found resource")
	public abstract InfoTable FindResource(
			@ThingworxServiceParameter(name = "dataShape", baseType = "INFOTABLE", description = "InfoTable that contains the DataShape") InfoTable dataShape,
			@ThingworxServiceParameter(name = "id", baseType = "STRING", description = "The id of the resource") String id) throws Exception;

	// Called by Get; query and extraParams may be null and reach the subclass unchanged.
	@ThingworxServiceDefinition(name = "FindResources", category = "PTC", description = "Finds a table of resources", isAllowOverride = true)
	@ThingworxServiceResult(name = "result", baseType = "INFOTABLE", description = "An InfoTable of the found resources")
	public abstract InfoTable FindResources(
			@ThingworxServiceParameter(name = "query", baseType = "JSON", description = "A query/filter object (optional)") JSONObject query,
			@ThingworxServiceParameter(name = "dataShape", baseType = "INFOTABLE", description = "InfoTable that contains the DataShape") InfoTable dataShape,
			@ThingworxServiceParameter(name = "extraParams", baseType = "JSON", description = "Optional parameters passed to ResourceProvider service calls") JSONObject extraParams) throws Exception;

	// Like CreateResources, receives the objects with an optional shape table and extraParams.
	@ThingworxServiceDefinition(name = "UpdateResources", category = "PTC", description = "Updates resources", isAllowOverride = true)
	@ThingworxServiceResult(name = "result", baseType = "INFOTABLE", description = "An InfoTable of the updated resources")
	public abstract InfoTable UpdateResources(
			@ThingworxServiceParameter(name = "objects", baseType = "INFOTABLE", description = "The objects to update") InfoTable objects,
			@ThingworxServiceParameter(name = "dataShape", baseType = "INFOTABLE", description = "InfoTable that contains the DataShape") InfoTable dataShape,
			@ThingworxServiceParameter(name = "extraParams", baseType = "JSON", description = "Optional parameters passed to ResourceProvider service calls") JSONObject extraParams) throws Exception;

	// Takes only the objects, with no shape table or extraParams.
	@ThingworxServiceDefinition(name = "DeleteResources", category = "PTC", description = "Deletes resources", isAllowOverride = true)
	@ThingworxServiceResult(name = "result", baseType = "INFOTABLE", description = "An InfoTable of the deleted resources")
	public abstract InfoTable DeleteResources(
			@ThingworxServiceParameter(name = "objects", baseType = "INFOTABLE", description = "The objects to delete") InfoTable objects) throws Exception;

	@ThingworxServiceDefinition(name = "Get", category = "PTC", description = "Gets the resources that the query selects", isAllowOverride = true)
	@ThingworxServiceResult(name = "result", baseType = "INFOTABLE", description = "An InfoTable of resources")
	public InfoTable Get(
			@ThingworxServiceParameter(name = "dataShapeName", baseType = "DATASHAPENAME", description = "Name of the data shape of the result") String dataShapeName,
			@ThingworxServiceParameter(name = "dataShape", baseType = "INFOTABLE", description = "InfoTable that contains the data shape of the result") InfoTable dataShape,
			@ThingworxServiceParameter(name = "query", baseType = "QUERY", description = "A query/filter object (optional)") JSONObject query,
			@ThingworxServiceParameter(name = "extraParams", baseType = "JSON", description = "Optional parameters passed to ResourceProvider service calls") JSONObject extraParams) throws Exception {
		// The QUERY-typed query of this service is handed as it is to the JSON-typed query
		// parameter of FindResources.
		return FindResources(query, getRequestDataShape(dataShapeName, dataShape), extraParams);
	}

	@ThingworxServiceDefinition(name = "GetById", category = "PTC", description = "Gets a resource by its id", isAllowOverride = true)
	@ThingworxServiceResult(name = "result", baseType = "INFOTABLE", description = "An InfoTable of the resource")
	public InfoTable GetById(
			@ThingworxServiceParameter(name = "id", baseType = "STRING", description = "The id of the resource") String id,
			@ThingworxServiceParameter(name = "dataShapeName", baseType = "DATASHAPENAME", description = "Name of the data shape of the result") String dataShapeName,
			@ThingworxServiceParameter(name = "dataShape", baseType = "INFOTABLE", description = "InfoTable that contains the data shape of the result") InfoTable dataShape,
			@ThingworxServiceParameter(name = "extraParams", baseType = "JSON", description = "Optional parameters passed to ResourceProvider service calls") JSONObject extraParams) throws Exception {
		// extraParams is accepted here but not forwarded, since FindResource takes only the shape
		// table and the id.
		return FindResource(getRequestDataShape(dataShapeName, dataShape), id);
	}

	/** An empty table with one field per row of the attribute mapping, named by its Original column. */
	@ThingworxServiceDefinition(name = "GetResourceDataShape", category = "PTC", description = "Gets the data shape of the resources, as an empty InfoTable", isAllowOverride = false)
	@ThingworxServiceResult(name = "result", baseType = "INFOTABLE", description = "An empty InfoTable of the resource data shape")
	public InfoTable GetResourceDataShape() {
		// A fresh table on each call, so callers can add fields or rows to it without touching the
		// mapping.
		InfoTable result = new InfoTable();
		ConfigurationTable mapping = getConfigurationData().getConfigurationTable(ATTRIBUTE_MAPPING_CONFIGURATION);
		if (mapping != null) {
			for (ValueCollection row : mapping.getRows()) {
				// Fields are named by Original, the connector's field name, not by Normalized;
				// BaseType must name a BaseTypes constant or valueOf throws. A row with Original
				// ItemId and BaseType STRING adds a STRING field ItemId.
				result.addField(new FieldDefinition(row.getStringValue("Original"), BaseTypes.valueOf(row.getStringValue("BaseType"))));
			}
		}
		return result;
	}

	/** The given table, else an empty table of the named data shape, else the provider's own data shape. */
	private InfoTable getRequestDataShape(String dataShapeName, InfoTable dataShape) throws Exception {
		// Precedence: an explicit table wins over a name, and a name wins over the mapping; an
		// empty name counts as absent.
		if (dataShape != null) {
			return dataShape;
		}
		if (dataShapeName != null && !dataShapeName.isEmpty()) {
			// An unknown name fails here with a message naming it, before the table factory is
			// asked to build from it.
			if (DataShapeManager.getInstance().getEntity(dataShapeName) == null) {
				throw new Exception("There is no data shape named " + dataShapeName);
			}
			return InfoTableInstanceFactory.createInfoTableFromDataShape(dataShapeName);
		}
		return GetResourceDataShape();
	}
}
