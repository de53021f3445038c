/*
 * Shared constant names and helpers for checking how resource attributes map onto item fields, and
 * for finding the provider thing for a type. validateResourceAttributeMapping indexes field data
 * (as returned by getIlmFieldsData) by name. It then checks each mapping row's base type against
 * the ValidTwxTypes entry for that field's type, throwing on the first row that fails.
 * getResourceProviderName finds a thing by a tag built from the connector name and the upper-cased
 * type. No state is kept between calls.
 */
package com.lorlevik.alm.ilm.ext.core;

import com.lorlevik.infrastructure.TWXInfoTableUtils;
import com.thingworx.metadata.DataShapeDefinition;
import com.thingworx.metadata.FieldDefinition;
import com.thingworx.resources.queries.Searcher;
import com.thingworx.things.Thing;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.ConfigurationTable;
import com.thingworx.types.InfoTable;
import com.thingworx.types.TagCollection;
import com.thingworx.types.collections.ValueCollection;
import com.thingworx.types.primitives.InfoTablePrimitive;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IntegrityExtUtils 
{
	/**
	 * Constant names are item field types in upper case, each carrying the base types a mapped
	 * attribute may use. A constant given no types accepts only STRING, and INFOTABLE on a
	 * multi-valued field, because those pass regardless of field type.
	 */
	public enum ValidTwxTypes
	{
		ATTACHMENT,
		DATE(BaseTypes.DATETIME),
		FVA,
		RANGE,
		FLOAT(BaseTypes.NUMBER),
		GROUP,
		INTEGER(BaseTypes.INTEGER),
		IBPL,
		LOGICAL(BaseTypes.BOOLEAN),
		LONGTEXT(BaseTypes.TEXT),
		PHASE,
		PICK,
		QUERY,
		RELATIONSHIP,
		SIPROJECT,
		SHORTTEXT,
		SOURCELINK,
		USER,
		TYPE,
		PROJECT,
		STATE;
		
		/**
		 * Filled once by the constructor; getValidTypes hands back this same set, so a caller that
		 * changes it changes every later validation.
		 */
		private Set<BaseTypes> validTypes = new HashSet<BaseTypes>();
		
		private ValidTwxTypes(BaseTypes... types)
		{
			for (BaseTypes type:types)
				{
					validTypes.add(type);
				}
		}
		
		public Set<BaseTypes> getValidTypes()
		{
			return this.validTypes;
		}
	}
	
	public static final String INTEGRITY_DEFAULT_TYPE_FIELD_NAME = "Type", 
			INTEGRITY_ITEM_SERVICE_IMPL = "PTC.ALM.ILM.EXT.Adapter.IntegrityItemServiceImpl",
			INTEGRITY_BASED_RESOURCE_PROVIDER_TEMPLATE = "PTC.ALM.ILM.EXT.Resource.IntegrityBasedResourceProviderTemplate",
			
			RESOURCE_PROVIDER = "ResourceProvider",
			VALUE = "Value",
			GENERIC_STRING_LIST_ITEM = "item", GENERIC_STRING_LIST = "GenericStringList", REFERENCE_PROVIDER = "Provider",
			SERVICE_FINISHED = "Service finished", SERVICE_STARTED = "Service started";
	
	public static final String DATA_SHAPE = "dataShape", EXTRA_PARAMS_PARAM = "extraParams", QUERY_PARAM = "query";
	
	public static final String RESOURCE_PROVIDER_CONFIG_TABLE_NAME = "Resource Provider Configuration",
			RESOURCE_ADAPTER_CONFIG_TABLE_NAME = "Provider Capability Configuration",
			INTEGRITY_PROCESS_ITEM_CONFIGURATION = "Integrity Process Item Configuration",
			RESOURCE_ATTRIBUTE_MAPPING_CONFIGURATION = "Attribute Mapping Configuration",
			RESOURCE_CONNECTOR_NAME = "Connector",
			RESOURCE_DETAIL_MASHUP = "DetailMashup",
			RESOURCE_CREATE_MASHUP = "CreateMashup",
			INTEGRITY_ENTITY_TYPE = "IntegrityEntityType",
			ADDITIONAL_INITIALIZATION = "AdditionalInitialization",
			DELETE_RESOURCES_DESCRIPTION = "a table of objects to update",
			PTC_ALM_ILM_EXT_PREFIX = "PTC.ALM.ILM.EXT.";
	
	public static final String PROCESS_ITEM_TYPE_NAME = "Process Item Type Name";

	/**
	 * Columns of the attribute mapping table: Original is matched against the field data Name
	 * column, and BaseType must be the exact name of a BaseTypes constant.
	 */
	public static final String MAPPING_NORMALIZED_COLUMNNAME = "Normalized", 
							MAPPING_ORIGINAL_COLUMNNAME = "Original",
							MAPPING_BASETYPE_COLUMNNAME = "BaseType";

	public static final String  FIELDS_DATA = "FieldsData",
			CONVERGE_ID = "Id", INTEGRITY_ID = "ID",
			 OBJECTS = "objects",
			CREATE_RESOURCES = "CreateResources", FIND_RESOURCE="FindResource", FIND_RESOURCES = "FindResources",
			UPDATE_RESOURCES = "UpdateResources", DELETE_RESOURCES = "DeleteResources";

		public static final String ADAPTER_SERVICE_SUFFIX = "Impl",
				RESOURCE_MANAGER = "PTC.Resource.ResourceManager",
				CALL_SERVICE_BY_CRITERIA = "CallServiceByCriteria"
				;

		//Checking of a Flat attribute types validity
		public static void validateResourceAttributeMapping(InfoTable fieldsData, ConfigurationTable configurationTable) throws Exception
		{

			// Mapping rows whose Original names no field in fieldsData get null here and are
			// skipped by validateFieldTypeMapping.
			Map<String, ValueCollection> fieldsDataMap = getFieldsDataMap(fieldsData);
			
			for(ValueCollection mappingRow: configurationTable.getRows())
			{
				validateFieldTypeMapping(mappingRow, fieldsDataMap.get(mappingRow.getStringValue(IntegrityExtUtils.MAPPING_ORIGINAL_COLUMNNAME)));
			}
		}
		
		public static Map<String, ValueCollection> getFieldsDataMap(InfoTable fieldsData)
		{
			Map<String, ValueCollection> fieldMap = new HashMap<String, ValueCollection>();
			for(ValueCollection fieldRow: fieldsData.getRows())
			{
				// With duplicate names the last row wins.
				fieldMap.put(fieldRow.getStringValue("Name"), fieldRow);
			}
			
			return fieldMap;
		}
		
		//STRING always passes, INFOTABLE passes for multi-valued fields, otherwise the field type must allow the base type
		private static void validateFieldTypeMapping(ValueCollection mappingRow, ValueCollection ilmFieldData) throws Exception
		{
			if(null != ilmFieldData)
			{
				String originalName = mappingRow.getStringValue(IntegrityExtUtils.MAPPING_ORIGINAL_COLUMNNAME);
				String attributeBaseTypeName = mappingRow.getStringValue(IntegrityExtUtils.MAPPING_BASETYPE_COLUMNNAME);
				
				// Example: BaseType NUMBER on a float field passes because FLOAT allows NUMBER,
				// while NUMBER on a pick field fails because PICK allows nothing. An unknown
				// BaseType or field type name makes valueOf throw IllegalArgumentException instead
				// of the message below.
				if(!BaseTypes.valueOf(attributeBaseTypeName).equals(BaseTypes.STRING) && 
						(!(BaseTypes.valueOf(attributeBaseTypeName).equals(BaseTypes.INFOTABLE) 
								&& ilmFieldData.containsKey("isMultiValued") &&  (boolean) ilmFieldData.getValue("isMultiValued"))) &&
						!(ValidTwxTypes.valueOf(ilmFieldData.getStringValue(INTEGRITY_DEFAULT_TYPE_FIELD_NAME).toUpperCase()).
								getValidTypes().contains(BaseTypes.valueOf(attributeBaseTypeName))))
				{
					throw new Exception("Resource Attribute Mapping validation failed:Attribute \"" + originalName +
							" Type \"" + attributeBaseTypeName +
							" is not supported.");
				}
			}
		}
		
		public static InfoTable getIlmFieldsData(InfoTable fieldNamesOfType, Thing connectorThing) throws Exception
		{
			ValueCollection params = new ValueCollection();
			
			// The caller's Integrity_MKS_API_Item column is renamed to the
			// GENERIC_STRING_LIST_ITEM column before the table is sent as fieldNames.
			params.put("fieldNames", InfoTablePrimitive.convertFromObject(
					TWXInfoTableUtils.renameField(fieldNamesOfType, "Integrity_MKS_API_Item", GENERIC_STRING_LIST_ITEM)));
			// Describes the result rows; Name, Type and isMultiValued are the columns later read
			// by getFieldsDataMap and validateFieldTypeMapping.
			DataShapeDefinition fields = new DataShapeDefinition();
			fields.addFieldDefinition(new FieldDefinition("Name", BaseTypes.STRING));
			fields.addFieldDefinition(new FieldDefinition(INTEGRITY_DEFAULT_TYPE_FIELD_NAME, BaseTypes.STRING));
			fields.addFieldDefinition(new FieldDefinition("isMultiValued", BaseTypes.BOOLEAN));
			fields.addFieldDefinition(new FieldDefinition("allowedTypes", BaseTypes.INFOTABLE));

			params.put(DATA_SHAPE, InfoTablePrimitive.convertFromObject(new InfoTable(fields)));
			
			return connectorThing.processAPIServiceRequest("GetFields", params);
		}
		
		public static String getResourceProviderName (String type, String connectorName) throws Exception
		{
			Searcher searcher = new Searcher();
			// Example: connector MyConnector and type defect search for the tag whose vocabulary
			// is the prefix plus MyConnector and whose term is DEFECT.
			String vocabulary = IntegrityExtUtils.PTC_ALM_ILM_EXT_PREFIX + connectorName;
			TagCollection modelTags = new TagCollection();
			modelTags.AddTag(vocabulary, type.toUpperCase());
		    InfoTable searchResults = searcher.SearchThings(
		    		null, modelTags, null, null, null, null, null, null, null, null, null, null);
		    
		    // Matches arrive as a nested table in the thingResults column of the first row; the
		    // first matching thing's name is returned.
		    Object thingResults = searchResults.getFirstRow().getValue("thingResults");
			try
			{
				return ((InfoTable) thingResults).getFirstRow().getStringValue("name");
			}
			catch (Exception e)
			{
				// Any failure reading that name is rethrown with the searched tags in the message.
				throw new Exception("No resource provider with tag: " + modelTags, e);
			}
	
		}


}
