/*
 * Generates resource provider entities for a connector's item type on a ThingWorx server, and
 * offers helper services that query connectors. CreateResourceProviderEntities derives two entity
 * names from the connector and type names, asks the connector's GetFields service for field types,
 * and maps those types to ThingWorx base types. It then builds a Normalized/Original/BaseType
 * mapping table, creates a Thing from a fixed template, enables and restarts it, attaches a shape
 * and writes its configuration. Finally it creates a DataShape from the Thing's
 * GetResourceDataShape result. The other services delegate to a connector, a template or a tag
 * search.
 */
package com.lorlevik.alm.ilm.ext.generator;

import com.thingworx.common.utils.XMLChar;
import com.thingworx.entities.collections.EntityReferenceCollection;
import com.thingworx.logging.LogUtilities;
import com.thingworx.metadata.FieldDefinition;
import com.thingworx.metadata.annotations.ThingworxServiceDefinition;
import com.thingworx.metadata.annotations.ThingworxServiceParameter;
import com.thingworx.metadata.annotations.ThingworxServiceResult;
import com.thingworx.resources.entities.EntityServices;
import com.thingworx.resources.queries.Searcher;
import com.thingworx.system.managers.DataShapeManager;
import com.thingworx.system.managers.ThingManager;
import com.thingworx.system.managers.ThingShapeManager;
import com.thingworx.system.managers.ThingTemplateManager;
import com.thingworx.things.Thing;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;
import com.thingworx.types.TagCollection;
import com.thingworx.types.collections.ValueCollection;
import com.thingworx.types.data.filters.RangeFilter;

import org.slf4j.Logger;

public class ArtifactGenerationTool extends Thing {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(ArtifactGenerationTool.class);
	/**
	 * Static, so one EntityServices and one Searcher instance are shared by every instance of this
	 * class.
	 */
	private static final EntityServices entityServices = new EntityServices();
	private static final Searcher searcher = new Searcher();
	private static final String BASE_THING_TEMPLATE_NAME = "PTC.ALM.ILM.EXT.Resource.IntegrityBasedResourceProviderTemplate";
	private static final String IMPLEMENTED_SHAPE = "PTC.ALM.ILM.EXT.Adapter.IntegrityItemServiceImpl";
	/**
	 * Column names used both in the connector's field rows and in the table built by
	 * mapFieldsTypesToTwxTypes.
	 */
	public static final String TYPE = "Type";
	public static final String NAME = "Name";
	/**
	 * Normalized name of the mapping row that receives the "Created Date" original name in
	 * updateHardCodedFields.
	 */
	private static final String CREATE_TIMESTAMP_PROPERTY = "CreateTimestamp";

	@ThingworxServiceDefinition(name = "GetTypesFromConnector", category = "PTC", description = "Get types from the system", isAllowOverride = false)
	@ThingworxServiceResult(name = "result", baseType = "INFOTABLE", description = "InfoTable of the system types")
	public InfoTable GetTypesFromConnector(
			@ThingworxServiceParameter(name = "connectorName", description = "The connector to get the data from", baseType = "THINGNAME") String connectorName,
			@ThingworxServiceParameter(name = "dataShapeName", description = "The datashape that will be used to represent the types", baseType = "DATASHAPENAME") String dataShapeName)
			throws Exception {
		String methodName = getName() + ": GetTypesFromConnector ";
		logger.debug(methodName + "Service started");

		// The data shape name is passed to the connector's GetTypes service as a STRING parameter,
		// and its result is returned unchanged.
		ValueCollection params = new ValueCollection();
		params.SetValue("dataShapeName", dataShapeName, BaseTypes.STRING);

		InfoTable result = ThingManager.getInstance().getEntity(connectorName).processServiceRequest("GetTypes",
				params);
		logger.debug(methodName + "Service finished");
		return result;
	}

	@ThingworxServiceDefinition(name = "CreateResourceProviderEntities", category = "PTC", description = "Create resource provider entities: Thing template, thing, datashape template", isAllowOverride = false)
	@ThingworxServiceResult(name = "result", baseType = "INFOTABLE", description = "List of the created entities", aspects = {
			"dataShape:GenericStringList" })
	public InfoTable CreateResourceProviderEntities(
			@ThingworxServiceParameter(name = "typeName", description = "Type to create resource provider for", baseType = "STRING") String typeName,
			@ThingworxServiceParameter(name = "connectorName", description = "Connector name", baseType = "THINGNAME") String connectorName,
			@ThingworxServiceParameter(name = "attributesList", description = "Fields list of the type", baseType = "INFOTABLE", aspects = {
					"dataShape:GenericStringList" }) InfoTable attributesList)
			throws Exception {
		String methodName = getName() + ": CreateResourceProviderEntities ";
		logger.debug(methodName + "Service started");
		// Collects the names of the created entities for the caller: row 0 is the provider Thing
		// and row 1 is the DataShape.
		InfoTable createdEntities = new InfoTable(DataShapeManager.getInstance().getDataShapeDefinition("GenericStringList"));
		// Row 0 holds the provider Thing name and row 1 the DataShape name; the steps below read
		// them by these positions.
		InfoTable entitiesName = getValidEntitiesNames(typeName, connectorName);
		InfoTable resourceAttributeMappingConfiguration = new InfoTable();
		// The mapping is built before the Thing exists because it needs only the connector's
		// GetFields answer. Name clashes among attributes are resolved here by adding suffixes.
		initResourceAttributeMappingConfiguration(mapFieldsTypesToTwxTypes(attributesList, connectorName),
				resourceAttributeMappingConfiguration);
		createThing(typeName, entitiesName.getRow(0).getStringValue("item"), createdEntities);
		// The DataShape name is listed before CreateDataShape runs further down. If a later step
		// throws, the exception leaves the service, so this list is never returned.
		addItemToTheGenericStringList(createdEntities, entitiesName.getRow(1).getStringValue("item"));
		entityServices.initializeEntity();
		Thing createdThing = ThingManager.getInstance().getEntityDirect(entitiesName.getRow(0).getStringValue("item"));

		
		// The Thing is enabled and restarted before its configuration is changed, and
		// updateResourceProviderConfiguration restarts it again afterwards.
		createdThing.EnableThing();
		createdThing.RestartThing();
		// The collection holds only IMPLEMENTED_SHAPE.
		EntityReferenceCollection referenceCollection = new EntityReferenceCollection();
		referenceCollection.addMember(ThingShapeManager.getInstance().getEntity(IMPLEMENTED_SHAPE));
		createdThing.setImplementedThingShapes(referenceCollection);
		updateResourceProviderConfiguration(createdThing, resourceAttributeMappingConfiguration, connectorName,
				typeName);
		// The DataShape named in row 1 gets the fields of the configured provider's resources.
		entityServices.CreateDataShape(entitiesName.getRow(1).getStringValue("item"), typeName + " datashape",
				new TagCollection(), createdThing.processServiceRequest("GetResourceDataShape", null));
		logger.debug(methodName + "Service finished");
		return createdEntities;
	}

	@ThingworxServiceDefinition(name = "GetConnectorsListInstances", category = "PTC", description = "Get connector instances", isAllowOverride = false)
	@ThingworxServiceResult(name = "result", baseType = "INFOTABLE", description = "Infotable of the connector instances")
	public InfoTable GetConnectorsListInstances(
			@ThingworxServiceParameter(name = "connectorThingTemplateName", description = "The connector thing template name", baseType = "THINGTEMPLATENAME") String connectorThingTemplateName)
			throws Exception {
		String methodName = getName() + ": GetConnectorsListInstances ";
		logger.debug(methodName + "Service started");
		InfoTable instances = ThingTemplateManager.getInstance().getEntity(connectorThingTemplateName).GetImplementingThings();

		logger.debug(methodName + "Service finished");
		return instances;
	}

	@ThingworxServiceDefinition(name = "IsResourceProviderEntitiesExist", category = "PTC", description = "Check if the resource provider entities already exist", isAllowOverride = false)
	@ThingworxServiceResult(name = "result", baseType = "BOOLEAN", description = "True if rource provider entities for the given type already exist")
	public boolean IsResourceProviderEntitiesExist(
			@ThingworxServiceParameter(name = "typeName", description = "Type to create resource provider for", baseType = "STRING") String typeName,
			@ThingworxServiceParameter(name = "connectorName", description = "Connector name", baseType = "THINGNAME") String connectorName)
			throws Exception {
		String methodName = getName() + ": IsResourceProviderEntitiesExist ";
		logger.debug(methodName + "Service started");
		// The vocabulary is per connector and the term is the upper-cased type name. For example,
		// connector "Conn" and type "Bug" search the tag "PTC.ALM.ILM.EXT.Conn" with term "BUG".
		String vocabulary = "PTC.ALM.ILM.EXT." + connectorName;
		TagCollection modelTags = new TagCollection();
		modelTags.AddTag(vocabulary, typeName.toUpperCase());
		// The first row's "thingResults" column holds the matching things, and any match counts as
		// existing.
		InfoTable foundThings = (InfoTable) searcher
				.SearchThings(null, modelTags, null, null, null, null, null, null, null, null, null, null)
				.getFirstRow().getValue("thingResults");
		logger.debug(methodName + "Service finished");
		return !(foundThings.getLength() == 0);
	}

	private void updateResourceProviderConfiguration(Thing createdThing,
			InfoTable resourceAttributeMappingConfiguration, String connectorName, String typeName) throws Exception {

		// Sets the connector first. The mapping table is then completed and written, the entity is
		// initialised, the type name is set, and the Thing is restarted to pick up the settings.
		createdThing.setStringConfigurationSetting("Resource Provider Configuration", "Connector", connectorName);
		// Must run before SetMultiRowConfigurationTable, because it reads the rows the Thing
		// already has in "Attribute Mapping Configuration" and appends them to the table that then
		// replaces them.
		updateHardCodedFields(createdThing, resourceAttributeMappingConfiguration);
		createdThing.SetMultiRowConfigurationTable("Attribute Mapping Configuration",
				resourceAttributeMappingConfiguration, true);
		createdThing.initializeEntity();
		createdThing.setStringConfigurationSetting("Provider Capability Configuration", "Process Item Type Name",
				typeName);
		createdThing.RestartThing();
	}

	private void updateHardCodedFields(Thing resourceProvider, InfoTable resourceAttributeMappingConfiguration)
			throws Exception {
		setAttributeMappingConfigurationEntry(resourceProvider, resourceAttributeMappingConfiguration,
				CREATE_TIMESTAMP_PROPERTY, "Created Date");
		setAttributeMappingConfigurationEntry(resourceProvider, resourceAttributeMappingConfiguration, "Id", "ID");
	}

	private void setAttributeMappingConfigurationEntry(Thing resourceProvider,
			InfoTable resourceAttributeMappingConfiguration, String fieldNormalizedValue, String fieldOriginalValue)
			throws Exception {
		// Selects the Thing's existing mapping row whose Normalized value equals
		// fieldNormalizedValue.
		RangeFilter rangeFilter = new RangeFilter("Normalized", 0, fieldNormalizedValue);
		ValueCollection fieldRow = resourceProvider.GetConfigurationTable("Attribute Mapping Configuration")
				.find(rangeFilter);

		// If no such row exists, nothing is added and that field stays unmapped. Otherwise the row
		// gets the new Original name, e.g. "Id" -> "ID", and is appended.
		if (fieldRow != null) {
			fieldRow.SetStringValue("Original", fieldOriginalValue);
			resourceAttributeMappingConfiguration.addRow(fieldRow);
		}

	}

	private String checkAndConvertTypeName(String name) throws Exception {
		// Removes & : ^ / and backslashes, and collapses runs of spaces to one, so "Test/Case
		// Item" becomes "TestCase Item". Single spaces survive into entity names.
		return checkAndConvertName(name.replaceAll("[&:^/]", "").replaceAll(" +", " ").replace("\\", ""));
	}

	private String checkAndConvertFieldName(String name) throws Exception {
		// Unlike type names, dots and all whitespace are removed, so "Due Date." becomes
		// "DueDate".
		return checkAndConvertName(name.replaceAll("[&.:^/]", "").replaceAll("\\s+", "").replace("\\", ""));
	}

	private String checkAndConvertName(String name) throws Exception {
		String validName = name;
		// Scanning starts at index 1, so the first character is removed only if the same character
		// also appears later. Each rejected character is removed everywhere through replace.
		for (int i = 1; i < name.length(); i++) {
			char ch = name.charAt(i);
			// Characters that XMLChar.isName rejects are dropped, except spaces, which are kept.
			if (!XMLChar.isName(ch) && ch != ' ') {
				validName = validName.replace(String.valueOf(ch), "");
			}
		}
		return validName;
	}

	/**
	 * Returns fieldName unchanged if no Normalized value equals it yet. Otherwise it appends "_"
	 * and the smallest free index starting at 1. For example, with "Owner" and "Owner_1" taken,
	 * the result is "Owner_2".
	 */
	private String getValidFieldName(String fieldName, InfoTable resourceAttributeMappingConfiguration)
			throws Exception {

		StringBuilder validName = new StringBuilder(fieldName);
		RangeFilter rangeFilter = new RangeFilter("Normalized", 0, validName.toString());
		int index;

		if (resourceAttributeMappingConfiguration.find(rangeFilter) != null) {
			index = 0;
			validName.append('_');
			// The candidate is built from the "_"-suffixed builder plus the index, and the index
			// is appended only after a free one is found.
			do {
				index++;
				rangeFilter.setMatchValue(validName.toString() + index);
			} while (resourceAttributeMappingConfiguration.find(rangeFilter) != null);
			validName.append(index);

		}

		return validName.toString();
	}

	private InfoTable getValidEntitiesNames(String typeName, String connectorName) throws Exception {

		// With connector "Conn" and type "Bug", the names are
		// "PTC.ALM.ILM.Resource.ConnIntegrityBugResourceProvider" and
		// "PTC.ALM.ILM.Resource.ConnIntegrityBugDataShape".
		String entityNamePrefix = "PTC.ALM.ILM.Resource." + connectorName + "Integrity";
		String validTypeName = checkAndConvertTypeName(typeName);
		InfoTable entitiesValidNames = new InfoTable(DataShapeManager.getInstance().getDataShapeDefinition("GenericStringList")) ;
		
		// The order of these rows matters, because CreateResourceProviderEntities reads the
		// provider name at row 0 and the DataShape name at row 1.
		addItemToTheGenericStringList(entitiesValidNames, entityNamePrefix + validTypeName + "ResourceProvider");
		addItemToTheGenericStringList(entitiesValidNames, entityNamePrefix + validTypeName + "DataShape");

		return entitiesValidNames;
	}


	private void initResourceAttributeMappingConfiguration(InfoTable attributesList,
			InfoTable resourceAttributeMappingConfiguration) throws Exception {

		// The three columns must exist before any row is added, because getValidFieldName searches
		// the Normalized column of this same table.
		resourceAttributeMappingConfiguration.addField(new FieldDefinition("Normalized", BaseTypes.STRING));
		resourceAttributeMappingConfiguration.addField(new FieldDefinition("Original", BaseTypes.STRING));
		resourceAttributeMappingConfiguration.addField(new FieldDefinition("BaseType", BaseTypes.BASETYPENAME));

		// attributesList here is the output of mapFieldsTypesToTwxTypes, so Type already holds a
		// ThingWorx base type name.
		for (ValueCollection mappingConfigurationRow : attributesList.getRows()) {
			String attributeNormalizedTypeName = mappingConfigurationRow.getStringValue(TYPE);
			// Deduplication is checked only against rows added earlier in this loop. Two raw names
			// that clean to the same value, such as "A.B" and "AB", become "AB" and "AB_1".
			String attributeMappedName = getValidFieldName(
					checkAndConvertFieldName(mappingConfigurationRow.getStringValue(NAME)),
					resourceAttributeMappingConfiguration);
			ValueCollection newRow = new ValueCollection();
			newRow.SetStringValue("Normalized", attributeMappedName);
			// Original keeps the raw connector name, while Normalized holds the cleaned, unique
			// one.
			newRow.SetStringValue("Original", mappingConfigurationRow.getStringValue(NAME));
			newRow.SetStringValue("BaseType", attributeNormalizedTypeName);
			resourceAttributeMappingConfiguration.addRow(newRow);
		}
	}

	private void createThing(String typeName, String thingName, InfoTable createdEntities) throws Exception {
		// The new Thing is based on BASE_THING_TEMPLATE_NAME, with empty tags and the description
		// "<typeName> thing".
		entityServices.CreateThing(thingName, typeName + " thing", new TagCollection(), BASE_THING_TEMPLATE_NAME);
		addItemToTheGenericStringList(createdEntities, thingName);
	}

	private void addItemToTheGenericStringList(InfoTable createdEntities, String createdEntityName)
			throws Exception {
		ValueCollection row = new ValueCollection();
		row.SetStringValue("item", createdEntityName);
		createdEntities.addRow(row);
	}

	private InfoTable getFieldsFromConnector(String connectorName, InfoTable fieldNames,
		InfoTable dataShape) throws Exception {
		ValueCollection params = new ValueCollection();
		// The empty Name/Type/isMultiValued table is sent as the shape of the rows the connector
		// should return, together with the requested field names.
		params.SetValue("dataShape", dataShape, BaseTypes.INFOTABLE);
		params.SetValue("fieldNames", fieldNames, BaseTypes.INFOTABLE);
		return ThingManager.getInstance().getEntity(connectorName).processServiceRequest("GetFields",
				params);
	}

	private InfoTable mapFieldsTypesToTwxTypes(InfoTable fields, String connectorName) throws Exception {
		// This table is first passed to the connector as the expected shape, then filled with the
		// converted rows.
		InfoTable result = new InfoTable();
		result.addField(new FieldDefinition(NAME, BaseTypes.STRING));
		result.addField(new FieldDefinition(TYPE, BaseTypes.STRING));
		result.addField(new FieldDefinition("isMultiValued", BaseTypes.BOOLEAN));
		InfoTable connectorFields = getFieldsFromConnector(connectorName, fields, result);

		for (ValueCollection row : connectorFields.getRows()) {
			// Rows without a Type column are skipped and do not reach the mapping table.
			if (row.has(TYPE)) {
				
				// A multi-valued field becomes INFOTABLE whatever its connector type, so the
				// switch below is bypassed.
				if (row.has("isMultiValued") && (Boolean) row.getValue("isMultiValued")) {
					row.SetStringValue(TYPE, BaseTypes.INFOTABLE);
					result.addRow(row);
					continue;
				}
				
				// Maps the connector type names to base types. Any other name, such as
				// "shorttext", falls to STRING.
				switch (row.getStringValue(TYPE)) {
				case "integer":
					row.SetStringValue(TYPE, BaseTypes.INTEGER);
					break;

				case "float":
					row.SetStringValue(TYPE, BaseTypes.NUMBER);
					break;

				case "date":
					row.SetStringValue(TYPE, BaseTypes.DATETIME);
					break;

				case "longtext":
					row.SetStringValue(TYPE, BaseTypes.TEXT);
					break;

				case "logical":
					row.SetStringValue(TYPE, BaseTypes.BOOLEAN);
					break;

				default:
					row.SetStringValue(TYPE, BaseTypes.STRING);
				}
				// The connector's own row object is added after its Type has been overwritten in
				// place.
				result.addRow(row);	
			}
		}

		return result;

	}

}
