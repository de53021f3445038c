/*
 * Serves a two-role relationship as a resource provider backed by a connector thing, pairing each
 * item of the first configured role with each item it lists as related. Initialization fetches the
 * connector's field metadata, checks the attribute mapping and the role key fields against it, and
 * stores the matching rows in two read-only properties. Finding resources makes one
 * GetRelatedItems call for the first role, then flattens the result into rows whose fields are
 * named "<role>-<field>", with an ID of the form "<firstUrn>-<secondUrn>". The caller's full query
 * is then applied again locally to those rows.
 */
package com.lorlevik.alm.ilm.ext.core.adapter;

import com.lorlevik.alm.ilm.ext.core.IntegrityExtUtils;
import com.lorlevik.alm.ilm.ext.core.IntegrityQueryDefinitionBuilder;
import com.lorlevik.cpm.util.JsonUtilities;
import com.lorlevik.infrastructure.TWXDataShapeUtils;
import com.lorlevik.resource.RelationshipUtilities;
import com.lorlevik.resource.ResourceManager;
import com.thingworx.datashape.DataShape;
import com.thingworx.logging.LogUtilities;
import com.thingworx.metadata.DataShapeDefinition;
import com.thingworx.metadata.FieldDefinition;
import com.thingworx.metadata.annotations.ThingworxPropertyDefinition;
import com.thingworx.metadata.annotations.ThingworxPropertyDefinitions;
import com.thingworx.metadata.annotations.ThingworxServiceDefinition;
import com.thingworx.metadata.annotations.ThingworxServiceParameter;
import com.thingworx.metadata.annotations.ThingworxServiceResult;
import com.thingworx.resources.queries.Searcher;
import com.thingworx.system.ThingWorxServer;
import com.thingworx.system.managers.DataShapeManager;
import com.thingworx.system.managers.ThingManager;
import com.thingworx.things.Thing;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.ConfigurationTable;
import com.thingworx.types.InfoTable;
import com.thingworx.types.TagCollection;
import com.thingworx.types.collections.ValueCollection;
import com.thingworx.types.data.queries.Query;
import com.thingworx.types.primitives.BooleanPrimitive;
import com.thingworx.types.primitives.InfoTablePrimitive;
import com.thingworx.types.primitives.JSONPrimitive;
import com.thingworx.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * FieldsData holds the connector metadata rows for the mapped attribute fields. KeyFieldsData
 * holds one row per role for that role's relationship key field, in role order. Both are written
 * only through storeFieldsDataInProvider.
 */
@ThingworxPropertyDefinitions(properties = {
    @ThingworxPropertyDefinition(name="FieldsData", baseType="INFOTABLE", aspects = {"isPersistent:true","isReadOnly:true"}, description="Integrity fields data"),
    @ThingworxPropertyDefinition(name = "KeyFieldsData", baseType = "INFOTABLE", aspects = {"isPersistent:true", "isReadOnly:true"}, description = "Integrity relationship key fields data")
})
public class IntegrityRelationshipServiceImpl extends IntegrityServiceImpl {
    private static final long serialVersionUID = 4459354867164657872L;

    // One Searcher is shared by every instance; getResourceProviderByType uses it to find provider
    // things by tag.
    private static final Searcher searcher = new Searcher();
    public static final String TYPE = "Type";
    public static final String RESOURCE_MANAGER = "PTC.Resource.ResourceManager";
    public static final String KEY_FIELDS_DATA = "KeyFieldsData";
    private static final String NAME = "Name";
    // Both separators are '-'. This one joins the two URNs of a relationship ID, and
    // getRawIdComponents splits on it unless it is preceded by a backslash.
    private static final char ID_COMPONENT_SEPARATOR='-';
    // Joins a role name to a connector field name, e.g. role "A" and field "Summary" give
    // "A-Summary"; getFieldNameComponents splits at the first occurrence.
    private static final char FIELDNAME_COMPONENT_SEPARATOR = '-';
    // A query JSON key; when present, its value is sent to the connector as queryName and the
    // query's filters are not translated.
    protected static final String INTEGRITY_QUERY_NAME = "$integrityQueryName";
    // A column of the connector response; rows whose value is "0" are the items fetched directly,
    // and the other rows are expanded related items.
    protected static final String EXPAND_LEVEL = "expand-level";

    private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(IntegrityRelationshipServiceImpl.class);

    /**
     * Initializes the implementing provider thing
     */
    @Override
    @ThingworxServiceDefinition(name="AdditionalInitialization", category="PTC", description="Initializes the implementing provider thing", isAllowOverride=false)
    public void AdditionalInitialization() throws Exception
    {
        String methodName = getName() + ": AdditionalInitialization";
        logger.debug(methodName + "Service started");
        // validation only runs while the server is running
        if (ThingWorxServer.getInstance().isRunning()) {
            try {
                // Runs the mapping and relationship checks and stores their field data, so a bad
                // configuration stops initialization.
                validateResourceProviderConfiguration();
            } catch(Throwable e) {
                // Catches Throwable, so errors as well as exceptions turn into a failure that
                // names this provider.
                throw new Exception("Failed to initialize Resource Provider: " + me().getName() + " " + e, e);
            }
        }
        logger.debug(methodName + "Service finished");
    }

    @Override
    protected void validateResourceProviderConfiguration() throws Exception {
        // The current thing is captured before the connector is queried, then passed to restoreMe
        // right after the call and to both validation steps.
        Thing me = me();
        // Fetches the connector's field metadata into a fresh InfoTable; both validation steps
        // read from this one result.
        InfoTable ilmFieldsData = IntegrityExtUtils.getIlmFieldsData(new InfoTable(), getConnector());
        restoreMe(me);
        // Indexes the metadata rows by field name, for lookups by mapped column name and by role
        // key.
        Map<String, ValueCollection> fieldsDataMap = IntegrityExtUtils.getFieldsDataMap(ilmFieldsData);
        // Runs before the relationship check, so a mapping failure throws before KeyFieldsData is
        // written.
        validateAttributesMappingAndStoreFieldsData(me, fieldsDataMap, ilmFieldsData);
        validateRelationshipConfigurationAndStoreFieldsData(me, fieldsDataMap, ilmFieldsData);
    }

    // Strips role prefixes from the mapping, validates it, then stores in FieldsData the metadata
    // row for each mapped name that has one. Names without a metadata row are skipped. A field
    // mapped twice adds its row twice.
    private void validateAttributesMappingAndStoreFieldsData(Thing me, Map<String, ValueCollection> fieldsDataMap, InfoTable ilmFieldsData) throws Exception {
        ConfigurationTable tempConfigurationTable = convertMappingConfigurationTable(
                me.getConfigurationData().getConfigurationTable(IntegrityExtUtils.RESOURCE_ATTRIBUTE_MAPPING_CONFIGURATION));
        IntegrityExtUtils.validateResourceAttributeMapping(ilmFieldsData, tempConfigurationTable);
        // Uses the metadata table's own data shape, so rows from fieldsDataMap can be added
        // without conversion.
        InfoTable fieldsToRestore = new InfoTable(ilmFieldsData.getDataShape());
        tempConfigurationTable.getRows().forEach(row -> {
            if(fieldsDataMap.containsKey(row.getStringValue(IntegrityExtUtils.MAPPING_ORIGINAL_COLUMNNAME))) {
                fieldsToRestore.addRow(fieldsDataMap.get(row.getStringValue(IntegrityExtUtils.MAPPING_ORIGINAL_COLUMNNAME)));
            }
        });
        storeFieldsDataInProvider(fieldsToRestore , IntegrityExtUtils.FIELDS_DATA);
    }

    // Validates first, so every role's key is known to exist in fieldsDataMap when its row is
    // copied into KeyFieldsData in role order.
    private void validateRelationshipConfigurationAndStoreFieldsData(Thing me, Map<String, ValueCollection> fieldsDataMap, InfoTable ilmFieldsData) throws Exception {
        List<String> roles = getRoles();
        Map<String, String> roleToKey = getRoleToKeys();
        validateRelationshipConfiguration(ilmFieldsData, fieldsDataMap, roleToKey, roles);
        InfoTable fieldsToRestore = new InfoTable(ilmFieldsData.getDataShape());
        for(String role : roles) {
            fieldsToRestore.addRow(fieldsDataMap.get(roleToKey.get(role)));
        }
        storeFieldsDataInProvider(fieldsToRestore, KEY_FIELDS_DATA);
    }

    // A role's key passes only if it names a metadata row whose Type is "relationship", "qbr" or
    // "ibpl". Otherwise the exception names the key.
    private void validateRelationshipConfiguration(InfoTable fieldsData, Map<String, ValueCollection> fieldsDataMap, Map<String, String> roleToKey, List<String> roles) throws Exception {
        for(String role : roles) {
            String key = roleToKey.get(role);
            if(!(fieldsDataMap.containsKey(key) && 
                        (fieldsDataMap.get(key).getStringValue(TYPE).equals("relationship") ||
                         fieldsDataMap.get(key).getStringValue(TYPE).equals("qbr") ||
                         fieldsDataMap.get(key).getStringValue(TYPE).equals("ibpl")))) {
                throw new Exception("Resource Attribute Mapping validation failed: " + key + " is not valid relationship field name");
            }
        }
    }

    // The property is marked writable only for this one write and set back to read-only right
    // after, because both stored properties are declared read-only.
    private void storeFieldsDataInProvider(InfoTable fieldsData, String propertyName) throws Exception {
        Thing me = me();
        me.getProperty(propertyName).getPropertyDefinition().setReadOnly(false);
        me.setPropertyValue(propertyName, InfoTablePrimitive.convertFromObject(fieldsData));
        me.getProperty(propertyName).getPropertyDefinition().setReadOnly(true);
    }

    // Builds a new table whose original column names have their role prefix removed, e.g.
    // "A-Summary" becomes "Summary". Names without '-' are kept as they are. If setting a value
    // fails, the error is logged and the row is added with its old name.
    private ConfigurationTable convertMappingConfigurationTable(ConfigurationTable table) throws Exception{
        ConfigurationTable resultTable = new ConfigurationTable();
        ConfigurationTable tempTable = table.clone();
        tempTable.getRows().forEach(row -> {
            String fieldName = row.getStringValue(IntegrityExtUtils.MAPPING_ORIGINAL_COLUMNNAME);
            if(fieldName.indexOf(ID_COMPONENT_SEPARATOR) >= 0) {
                fieldName = getFieldNameComponents(fieldName)[1];
            }
            try {
                row.setValue(IntegrityExtUtils.MAPPING_ORIGINAL_COLUMNNAME, StringPrimitive.convertFromObject(fieldName));
            } catch (Exception e) {
                logger.error("Error initializing thing", e);
            }
            resultTable.addRow(row);
        });
        return resultTable;
    }

    /**
     * Finds a relationship specified by its identifier by calling the find operation
     * with a query on the ID fields of both roles.
     */
    @Override
    @ThingworxServiceDefinition(name="FindResourceImpl", category="PTC", description="find a specific relationship specified by its id.", isAllowOverride=false)
    @ThingworxServiceResult(name="result", baseType="INFOTABLE", description="An InfoTable of the relationship")
    public InfoTable FindResourceImpl(
        @ThingworxServiceParameter(name="dataShape", baseType="INFOTABLE", description="The shape of the related issues") InfoTable dataShape,
        @ThingworxServiceParameter(name="id", baseType="STRING", description="The id of the relationship") String id
            ) throws Exception
    {
        String methodName = getName() + ": FindResourceImpl";
        logger.debug(methodName + "Service started");
        Objects.requireNonNull(id, "id must not be null");
        // Turns the composite id into an AND query on both roles' ID fields. Null extraParams
        // makes FindResourcesImpl take the query path.
        InfoTable result = FindResourcesImpl(idToQuery(id), dataShape, null);

        // Zero matches throw; more than one match is returned unchanged.
        if(result.getLength() == 0)
            throw new Exception("No such relationship for id " + id + ".");

        logger.debug(methodName + "Service finished");
        return result;
    }

    // A provider exists when the thing manager finds an entity of that name; a null name counts as
    // missing.
    private boolean isResourceProviderExist(String resourceProviderName) {
        if(resourceProviderName == null)
            return false;
        return ThingManager.getInstance().getEntity(resourceProviderName) != null;
        
    }
    
    // Validates a composite id and builds an AND query on both role ID fields. For example,
    // "urnA-urnB" gives
    // {"filters":{"type":"AND","filters":[{"fieldName":"<role0>-ID","type":"EQ","value":"urnA"},{..."<role1>-ID"..."urnB"}]}}.
    // The values stay full URNs here; getRoleSideQuery later reduces the first role's value to an
    // item id.
    private JSONObject idToQuery(String id) throws Exception {
        List<String> rawIdComponents = getRawIdComponents(id);
        for(String rawId : rawIdComponents) {
          String resourceProviderName = ResourceManager.getProviderFromUrn(rawId);
          String itemId = ResourceManager.getIdFromUrn(rawId);
          // The size check sits inside the loop, so an id with no unescaped '-' (one component) or
          // with three components is rejected on the first pass.
          if(rawIdComponents.size() != 2 || itemId == null) {
              throw new Exception("The following id is invalid: " + id);
          }
          else if(!isResourceProviderExist(resourceProviderName)) {
              throw new Exception("The following resource provider: " + resourceProviderName + " does not exist.");
          }
        }
        List<String> roles = getRoles();
        JSONObject queryFilter = createJsonFilter(rawIdComponents.get(0), roles.get(0));
        JSONArray queryFilters = new JSONArray();
        queryFilters.put(0, queryFilter);
        queryFilter = createJsonFilter(rawIdComponents.get(1), roles.get(1));
        queryFilters.put(1, queryFilter);
        JSONObject query = new JSONObject();
        query.put("type", "AND");
        query.put("filters", queryFilters);
        return new JSONObject().putOnce("filters", query);
    }

    // Builds an EQ filter on the "<role>-ID" field of the combined shape.
    private JSONObject createJsonFilter(String id, String role) throws JSONException {
        JSONObject queryFilter = new JSONObject();
      queryFilter.put("fieldName", role + FIELDNAME_COMPONENT_SEPARATOR + "ID");
        queryFilter.put("type", "EQ");
        queryFilter.put("value", id);
        return queryFilter;
    }

    /**
     * Finds a table of resources
     */
    @Override
    @ThingworxServiceDefinition(name = "FindResourcesImpl", category = "PTC", description = "Finds a table of resources", isAllowOverride = true)
    @ThingworxServiceResult(name = "result", baseType = "INFOTABLE")
    public InfoTable FindResourcesImpl(
            @ThingworxServiceParameter(name = "query", baseType = "QUERY", description = "A query/filter object (optional)") JSONObject query,
            @ThingworxServiceParameter(name = "dataShape", baseType = "INFOTABLE", description = "InfoTable that contains the DataShape") InfoTable dataShape,
            @ThingworxServiceParameter(name = "extraParams", baseType = "JSON", description = "Optional parameters passed to ResourceProvider service calls") JSONObject extraParams) throws Exception {

        String methodName = getName() + ": FindResourcesImpl";
        logger.debug(methodName + "Service started");

        Map<String, String> roleToKey = getRoleToKeys();
        List<String> roles = getRoles();
        // Only the first role is sent to the connector. The second role's fields come from the
        // expanded related items in the same response.
        InfoTable connectorResponse = prepareInputAndCallGetRelatedItems(roles.get(0), query, extraParams, dataShape, roleToKey);
        // Adds the two role ID fields to the caller's table when absent. getResultTableRow reads
        // them to build the relationship ID, and ID filters refer to them.
        dataShape = addRolesIdsToTheResultDataShape(dataShape, roles);
        InfoTable result = new InfoTable(dataShape.getDataShape());
        convertResultToOriginalDataShape(result, roles, connectorResponse, roleToKey);
        // Applies the whole original query locally. This covers second-role filters and mixed-role
        // filters, which were never sent to the connector.
        result = filterConnectorResponse(result, query);
        logger.debug(methodName + "Service finished");
        return result;
    }

    // Selects one of three connector request modes. An itemIds array in extraParams wins, and the
    // query is then not sent. Otherwise a named query is passed by name. Otherwise the first
    // role's filters become a query definition string. Every mode asks for expand levels and names
    // the first role's key field as the relationship to expand.
    private InfoTable prepareInputAndCallGetRelatedItems(String firstRole, JSONObject query, JSONObject extraParams, InfoTable dataShape, Map<String, String> roleToKey) throws Exception {
        ValueCollection params = new ValueCollection();
        // The connector sees field names without role prefixes, with ID and Type added.
        DataShapeDefinition integrityDatashape = getConnectorInputDataShape(dataShape.getDataShape());
        params.put("dataShape", InfoTablePrimitive.convertFromObject(new InfoTable(integrityDatashape)));
        String integrityQuery = null;
        if(extraParams != null && extraParams.has("itemIds")) {
            params.put("itemIds", InfoTablePrimitive.convertFromObject(createIds(extraParams)));
        } else if(query != null) {
            // a named query is passed on to the connector instead of being parsed
            Object queryNameValue = query.opt(INTEGRITY_QUERY_NAME);
            if (queryNameValue != null) {
                params.put("queryName", StringPrimitive.convertFromObject(queryNameValue));
            } else {
                Query twxQuery = getRoleSideQuery(query, firstRole, integrityDatashape);
                // No filters apply to the first role, so no query definition is sent and
                // additionalOptions stays empty.
                if (twxQuery.getFilters() != null) {
                    // The stored FieldsData is handed to the builder, which uses it to express the
                    // filters as a connector query definition.
                    IntegrityQueryDefinitionBuilder queryBuilder = new IntegrityQueryDefinitionBuilder(twxQuery, (InfoTable) me().getProperty(IntegrityExtUtils.FIELDS_DATA).getValue().getValue());
                    integrityQuery = queryBuilder.getStringQueryRepresentation();
                }
            }
        }
        // Expand levels are required, because convertResultToOriginalDataShape keeps only rows
        // whose level is "0" as first-role items.
        params.put("showExpandLevel", BooleanPrimitive.convertFromObject(true));
        InfoTable additionalOptions = createAdditionalOptions(integrityQuery);
        params.put("additionalOptions", InfoTablePrimitive.convertFromObject(additionalOptions));
        InfoTable relationshipFields = new InfoTable(DataShapeManager.getInstance().getDataShapeDefinition(IntegrityExtUtils.GENERIC_STRING_LIST));
        ValueCollection row = new ValueCollection();
        // Only the first role's key field is expanded; the second role is reached through it.
        row.setValue(IntegrityExtUtils.GENERIC_STRING_LIST_ITEM, StringPrimitive.convertFromObject(roleToKey.get(firstRole)));
        relationshipFields.addRow(row);
        params.put("relationshipFields", InfoTablePrimitive.convertFromObject(relationshipFields));
        return runThingServiceAndRestoreContext(getConnector(), "GetRelatedItems", params);
    }

    // Rebuilds combined rows from the flat connector response. All rows are indexed by ID. For
    // each level-0 row with a related-items value, the first-role fields are filled once, then
    // copied once per related id and filled with that item's second-role fields. For example, item
    // 10 with related "11,12" yields two result rows.
    private void convertResultToOriginalDataShape(InfoTable resultInfoTable, List<String> roles, InfoTable response, Map<String, String> roleToKey) throws Exception {
        List<DataShape> dataShapes = new ArrayList<>();
        dataShapes.add(getIntegrityDataShape(roles.get(0), resultInfoTable.getDataShape()));
        dataShapes.add(getIntegrityDataShape(roles.get(1), resultInfoTable.getDataShape()));
        Map<String, ValueCollection> resultMap = createExpandedItemsMap(response);
        String firstRoleKey = roleToKey.get(roles.get(0));
        response.getRows().forEach(row -> {
            // Rows without a value in the key field are skipped, so an item with no related items
            // produces no rows.
            if(row.getValue(EXPAND_LEVEL).equals("0") && row.getValue(firstRoleKey) != null) {
                ValueCollection resultRow = new ValueCollection();
                try {
                    // A failure is only logged, and the row still goes on to produce result rows
                    // from whatever values were set.
                    setResultTableRow(dataShapes.get(0), row, roles.get(0), resultRow);
                } catch (Exception e) {
                    logger.error("Error in getting data from other side of the relation " + e, e);
                }
                InfoTable ids;
                // The connector may return the relationship field as a comma-separated string or
                // as an InfoTable. A string is split into a table of Integrity_MKS_API_Item rows
                // first, so both forms are iterated the same way below.
                if(response.hasField(firstRoleKey) && response.getField(firstRoleKey).getBaseType().equals(BaseTypes.STRING)) {
                    ids = convertRelationshipFieldToInfoTable((String)row.getValue(firstRoleKey), firstRoleKey);
                } else {
                    ids = (InfoTable)row.getValue(firstRoleKey);
                }
                
                // Each related id is looked up among all response rows. An id absent from the
                // response gives a null row; the exception this raises while copying is logged,
                // and that pair is dropped.
                ids.getRows().forEach(idRow -> {
                    try {
                        // Each pair gets its own copy of the first-role values, so the pairs do
                        // not share one ValueCollection.
                        ValueCollection tempResultRow = resultRow.clone();
                            resultInfoTable.addRow(getResultTableRow(dataShapes, row, resultMap.get(idRow.getValue("Integrity_MKS_API_Item")), roles, tempResultRow));
                    } catch (Exception e) {
                        logger.error("Data received from connector don't match the given datashape", e);
                    }
                });
            }
        });
    }

    // Fills the second role's fields, then joins the two URN-converted role IDs with '-', e.g.
    // "urnA" and "urnB" give "urnA-urnB", which getRawIdComponents splits back into two parts.
    private ValueCollection getResultTableRow(List<DataShape> dataShapes, ValueCollection firstRoleRow, ValueCollection secondRoleRow, List<String> roles, ValueCollection resultRow) throws Exception {
        setResultTableRow(dataShapes.get(1), secondRoleRow, roles.get(1), resultRow);
        resultRow.SetStringValue("ID", resultRow.getValue(roles.get(0) + FIELDNAME_COMPONENT_SEPARATOR + "ID").toString() + ID_COMPONENT_SEPARATOR + resultRow.getValue(roles.get(1) + FIELDNAME_COMPONENT_SEPARATOR + "ID").toString());
        return resultRow;
    }

    // Copies each field of the per-role shape from the connector row into "<role>-<field>". The ID
    // is converted to a URN first. A field that fails is logged and the rest are still copied.
    private void setResultTableRow(DataShape dataShape, ValueCollection row, String role, ValueCollection resultRow) throws Exception {
        ValueCollection tempResultRow = changeIdValueOfResultRowToUrn(row);
        dataShape.getFields().getOrderedFields().forEach(field -> {
            String originalDataShapeFieldName = role + FIELDNAME_COMPONENT_SEPARATOR + field.getName();
            try {
                resultRow.setValue(originalDataShapeFieldName, tempResultRow.getPrimitive(field.getName()));
            } catch (Exception e) {
                logger.error("Error creating result", e);
            }
        });
    }

    // ID and Type are always requested: ID keys the expanded-items map and becomes the URN, and
    // Type selects the provider for that URN.
    private DataShapeDefinition getConnectorInputDataShape(DataShapeDefinition dataShape) throws Exception {
        DataShapeDefinition integrityDataShape = dropRoleNameFromShape(dataShape);
        if(TWXDataShapeUtils.getFieldDefinition(integrityDataShape, "ID", false) == null) {
            integrityDataShape.addFieldDefinition(new FieldDefinition("ID", BaseTypes.STRING));
        }
        if(TWXDataShapeUtils.getFieldDefinition(integrityDataShape, TYPE, false) == null) {
            integrityDataShape.addFieldDefinition(new FieldDefinition(TYPE, BaseTypes.STRING));
        }
        return integrityDataShape;
    }

    // Keeps only prefixed fields, with the prefix removed. The same local name from both roles is
    // added once, with the base type of the first occurrence, e.g. "A-Summary" and "B-Summary"
    // give one "Summary". Unprefixed fields are dropped.
    private DataShapeDefinition dropRoleNameFromShape(DataShapeDefinition dataShape) throws Exception {
        DataShapeDefinition result = new DataShapeDefinition();
        dataShape.getFields().getOrderedFields().forEach(field -> {
            if(field.getName().indexOf(FIELDNAME_COMPONENT_SEPARATOR) >= 0) {
                String integrityFieldName = getFieldNameComponents(field.getName())[1];
                if(!result.getFields().containsKey(integrityFieldName)) {
                    FieldDefinition integrityFieldDefinition = new FieldDefinition(integrityFieldName,
                    dataShape.getFieldDefinition(field.getName()).getBaseType());
                    result.addFieldDefinition(integrityFieldDefinition);
                }
            }
        });
        return result;
    }

    // Copies each entry of the itemIds array into one row of a generic string list, in array
    // order.
    private InfoTable createIds(JSONObject extraParams) throws Exception {
        JSONArray jsonIds = extraParams.getJSONArray("itemIds");
        InfoTable ids = new InfoTable(DataShapeManager.getInstance().getDataShapeDefinition(IntegrityExtUtils.GENERIC_STRING_LIST));
        for (int i = 0; i < jsonIds.length(); i++) {
            ValueCollection vc = new ValueCollection();
            vc.setValue(IntegrityExtUtils.GENERIC_STRING_LIST_ITEM, StringPrimitive.convertFromObject(jsonIds.getString(i)));
            ids.addRow(vc);
        }
        return ids;
    }

    // Keys every response row, of any expand level, by ID. A later row with the same ID replaces
    // an earlier one.
    private Map<String, ValueCollection> createExpandedItemsMap(InfoTable expandedItems) {
        Map<String, ValueCollection> expandedItemsMap = new HashMap<>();
        for (ValueCollection row : expandedItems.getRows()) {
            expandedItemsMap.put(row.getStringValue("ID"), row);
        }
        return expandedItemsMap;
    }

    // Works on a copy, so the response row keeps its plain ID for map lookups. The ID becomes a
    // URN of the first provider tagged with the row's Type. If no provider is found, or building
    // the URN fails, the plain ID is kept.
    private ValueCollection changeIdValueOfResultRowToUrn(ValueCollection row) {
        ValueCollection result = row.clone();
        InfoTable resourceProvidersForTheCurrentType = getResourceProviderByType(result.getStringValue(TYPE));
        
        if(resourceProvidersForTheCurrentType != null) {
            try {
                result.setValue("ID", StringPrimitive.convertFromObject(ResourceManager.getUrn(resourceProvidersForTheCurrentType.getFirstRow().getStringValue("name"), result.getValue("ID").toString())));
            } catch (Exception e) {
                logger.error("Error getting data " + e, e);
            }
        }
        return result;
    }

    // Looks up things tagged with the term "<prefix><connectorName>:<TYPE IN UPPER CASE>" and
    // returns the search's thingResults table. Any failure returns null.
    private InfoTable getResourceProviderByType(String itemTypeName) {
        String vocabulary = IntegrityExtUtils.PTC_ALM_ILM_EXT_PREFIX + getConnector().getName();
        TagCollection modelTags = new TagCollection();
        modelTags.AddTag(vocabulary, itemTypeName.toUpperCase());
        try {
            return (InfoTable) searcher.SearchThings(null,  modelTags, null, null, null, null, null, null, null, null, null, null).getFirstRow().getValue("thingResults");
        } catch (Exception e) {
            return null;
        }
        
    }
    
    // Changes the given table in place and returns the same object; existing fields are left as
    // they are.
    private InfoTable addRolesIdsToTheResultDataShape(InfoTable inputDataShape, List<String> roles){
        String firstRoleIdFieldName = roles.get(0) + FIELDNAME_COMPONENT_SEPARATOR + "ID";
        String secondRoleIdFieldName = roles.get(1) + FIELDNAME_COMPONENT_SEPARATOR + "ID";
        if(!inputDataShape.hasField(firstRoleIdFieldName)) {
            inputDataShape.addField(new FieldDefinition(firstRoleIdFieldName, BaseTypes.STRING));
        }
        if(!inputDataShape.hasField(secondRoleIdFieldName)) {
            inputDataShape.addField(new FieldDefinition(secondRoleIdFieldName, BaseTypes.STRING));
        }
           return inputDataShape;
       
    }

    // Splits on commas without trimming, so "11, 12" yields "11" and " 12". An empty string yields
    // one row holding an empty id.
    private InfoTable convertRelationshipFieldToInfoTable(String ids, String fieldName) {
        InfoTable table = new InfoTable();
        table.addField(new FieldDefinition("Integrity_MKS_API_Item", BaseTypes.STRING));
        String[] parts = ids.split(","); 
        for(String id : parts) {
            ValueCollection row = new ValueCollection();
            try {
                row.SetStringValue("Integrity_MKS_API_Item", id);
            } catch (Exception e) {
                logger.error("Error getting relationships ", e);
            }
            table.addRow(row);
        }
        return table;
    }

    /**
     * Constructs a query from the portion of the combined query that pertains only to the role
     * represented by "firstRole". Role prefixes are dropped from the field names and ID values
     * are converted from URNs to plain item ids.
     * 
     * @param combinedQuery The combined query; may be null.
     * @param firstRole The role whose filters are taken.
     * @param integrityDatashape A data shape describing the integrity object model, used to parse the query.
     * @return A parsed query; without filters if none pertain to the role.
     */
    private Query getRoleSideQuery(JSONObject combinedQuery, String firstRole, DataShapeDefinition integrityDatashape)
            throws Exception {

        JSONObject overallFilter = combinedQuery != null ? combinedQuery.optJSONObject("filters") : null;

        // A filter is taken only when every field it uses belongs to the first role alone. Filters
        // that mix roles are left for the local filtering pass.
        Map<Set<String>, JSONObject> rolesToFilterMap = collateFiltersByRole(overallFilter);
        Set<String> innerRoleSet = Collections.singleton(firstRole);
        JSONObject firstRoleQuery = rolesToFilterMap.get(innerRoleSet);

        // now modify field names and ids if necessary
        JSONObject query = new JSONObject();
    
        if (firstRoleQuery != null) {
            // A deep clone is rewritten, because the caller's query is applied again to the
            // combined rows after the connector returns.
            firstRoleQuery = JsonUtilities.deepClone(firstRoleQuery);
            JsonUtilities.visitFilters(firstRoleQuery, filter ->
            {
                String fieldName = filter.optString("fieldName", null);
                if (fieldName != null) {
                    fieldName = RelationshipUtilities.getLocalName(fieldName);
                    if (fieldName.equalsIgnoreCase("ID")) {
                        // ID values arrive as URNs; the connector is given the plain item id.
                        filter.put("value", ResourceManager.getIdFromUrn(filter.getString("value")));
                    }
                    filter.put("fieldName", fieldName);
                }
            });
            query.put("filters", firstRoleQuery);
          
        }
        // With no role-side filters this parses an empty query, whose getFilters the caller checks
        // before building a query definition.
        Query twxQuery = new Query(query);
        twxQuery.parseQuery(integrityDatashape);
        return twxQuery;      
    }

    /**
     * Equivalent to Get(), starting from the resources of one role.
     * 
     * For each given resource, Get() is called on this thing, and the result is filtered with the
     * query. For the first role, Get() is given the item id of the resource's first id component;
     * for another role, it gets every relationship, and the rows whose ID of that role is the
     * resource's Id are kept.
     *  
     * @param fromRole The role for the given resources.
     * @param fromRoleResources A set of resources for one side.
     * @param dataShapeName A name of a data shape, passed on to Get().
     * @param dataShape a data shape passed as a parameter
     * @param query A query to filter and/or sort the result set
     * @param extraParams Optional parameters used by overriding methods, including OData
     * @return An InfoTable with the combined result; its data shape is the one
     *      returned by the last call to Get().
     * @throws Exception
     */
    @ThingworxServiceDefinition(name="InflateFromRoleImpl", category="PTC", description="Equivalent to Get(), except that the resources for one role are provided as a starting point" , isAllowOverride=true)
    @ThingworxServiceResult(name="result", baseType="INFOTABLE", description="An InfoTable of relationship resources")
    public InfoTable InflateFromRoleImpl(
            //Service Parameters
            @ThingworxServiceParameter(name="fromRole", baseType="STRING", description="Name of role to inflate from") String fromRole,
            @ThingworxServiceParameter(name="fromRoleResources", baseType="INFOTABLE", description="Resources for role to inflate from") InfoTable fromRoleResources,
            @ThingworxServiceParameter(name="dataShapeName", baseType="DATASHAPENAME", description="Name of data shape to use for the result table") String dataShapeName,
            @ThingworxServiceParameter(name="dataShape", baseType="INFOTABLE", description="Data shape passed on InfoTable to use in the result table") InfoTable dataShape,
            @ThingworxServiceParameter(name = "query", baseType = "QUERY", description = "A query/filter object; filter fields must be present either in the mapping configuration or the provided data shape") JSONObject query,
            @ThingworxServiceParameter(name = "extraParams", baseType = "JSON", description = "Optional parameters used by overriding methods, including OData") JSONObject extraParams

    ) throws Exception {
        String methodName = getName() + ": InflateFromRoleImpl";
        logger.debug(methodName + "Service started");
        InfoTable result = new InfoTable();
        InfoTable currentItemResult = null;
        Thing me = me();
        // Role identity is exact string equality with the first configured role.
        boolean fromFirstRole = fromRole.equals(getRoles().get(0));

        // Get is called once per resource, for the first role with the item id from the first
        // component of its Id.
        // The rows are appended, and the final table takes the data shape of the last Get result.
        for(ValueCollection resourceRow : fromRoleResources.getRows()) {
            ValueCollection getCallParams = new ValueCollection();
            if(dataShapeName != null) {
                getCallParams.put("dataShapeName", new StringPrimitive(dataShapeName));
            }
            if(dataShape != null) {
                getCallParams.put("dataShape", new InfoTablePrimitive(dataShape));
            }
            if(query != null) {
                getCallParams.put("query", new JSONPrimitive(query));
            }
            JSONArray itemIds = new JSONArray();
            // Only the first Id component is used; a first-role resource's Id is one URN, so this
            // is its item id.
            itemIds.put(0, getIntegrityIds(resourceRow.getStringValue("Id")).get(0));
            JSONObject extraParamsIds = new JSONObject();
            extraParamsIds.put("itemIds", itemIds);
            if(fromFirstRole) {
                // Only the first role gets a targeted Get. For another role, Get runs without
                // itemIds and returns every relationship the query allows, which is narrowed
                // below.
                getCallParams.put("extraParams", new JSONPrimitive(extraParamsIds));
            }
            currentItemResult = me.processAPIServiceRequest("Get", getCallParams);
            currentItemResult = filterConnectorResponse(currentItemResult, query);
            if(!fromFirstRole) {
                // Keeps rows whose "<fromRole>-ID" equals the resource's full Id, matching the URN
                // form that getResultTableRow writes.
                currentItemResult = filterConnectorResponse(currentItemResult, new JSONObject().put("filters", createJsonFilter(resourceRow.getStringValue("Id"), fromRole)));
            }
            // Each Get's rows are appended in resource order; the same relationship reached from
            // two resources appears twice.
            result.addRowsFrom(currentItemResult, true);
        }
        // With no resources, the empty result has no data shape.
        if(currentItemResult != null) {
            result.setDataShape(currentItemResult.getDataShape());
        }
        logger.debug(methodName + "Service finished");
        return result;
    }

    // Parses the query against the table's own data shape, then runs it; used for caller queries
    // and for the ID filters built here.
    private InfoTable filterConnectorResponse(InfoTable connectorResponse, JSONObject query) throws Exception {
        Query filteringQuery = new Query(query);
        filteringQuery.parseQuery(connectorResponse);
        return filteringQuery.processQuery(connectorResponse);
    }

    private InfoTable getRelationshipConfigurationTable() {
        return me().getConfigurationData().getConfigurationTable("Relationship Configuration");
    }

    // Takes the first tag term of each "Role" cell, in table row order. That order defines role 0,
    // which is fetched, and role 1, which is expanded.
    private List<String> getRoles() {
        List<String> roles = new ArrayList<>();
        InfoTable relationshipConfigTable = getRelationshipConfigurationTable();
        relationshipConfigTable.getRows().forEach(row -> {
            TagCollection tagCollection = (TagCollection) row.getValue("Role");
            roles.add(tagCollection.get(0).getVocabularyTerm());
        });
        return roles;
    }

    // A role's key is the Name of the first row in its "Keys" table. A role listed twice keeps the
    // later key.
    private Map<String, String> getRoleToKeys() {
        Map<String, String> roleToKeys = new HashMap<>();
        InfoTable relationshipConfigTable = getRelationshipConfigurationTable();
        relationshipConfigTable.getRows().forEach(row -> {
            TagCollection tagCollection = (TagCollection) row.getValue("Role");
            String role = tagCollection.get(0).getVocabularyTerm();
            InfoTable keysInfoTable = (InfoTable) row.getValue("Keys");
            String relationshipFieldName = keysInfoTable.getFirstRow().getStringValue(NAME);
            roleToKeys.put(role, relationshipFieldName);
        });
        return roleToKeys;
    }

    // The only option is "queryDefinition=<query>", added when a query string exists. Otherwise
    // the table is empty.
    private InfoTable createAdditionalOptions(String query) throws Exception {
        InfoTable additionalOptions = new InfoTable(DataShapeManager.getInstance().getDataShapeDefinition(IntegrityExtUtils.GENERIC_STRING_LIST));
        if(query != null) {
            ValueCollection queryDefinition = new ValueCollection();
            queryDefinition.put(IntegrityExtUtils.GENERIC_STRING_LIST_ITEM, StringPrimitive.convertFromObject("queryDefinition=" + query));
            additionalOptions.addRow(queryDefinition);
        }
        return additionalOptions;
    }

    // Splits a composite Id and reduces each component from a URN to its item id, keeping
    // component order.
    private List<String> getIntegrityIds(String id) {
        List<String> integrityIds = new ArrayList<>();
        getRawIdComponents(id).forEach(rawId -> integrityIds.add(ResourceManager.getIdFromUrn(rawId)));
        return integrityIds;
    
    }

    // Matches a '-' that is not preceded by a backslash, so escaped separators inside a URN do not
    // split it.
    private static final Pattern ID_DELIMITER_PATTERN = Pattern.compile("(?<!\\\\)" + Pattern.quote(Character.toString(ID_COMPONENT_SEPARATOR)));
    // Splits at each unescaped '-', e.g. "a-b" gives ["a","b"], "a\-b" stays ["a\-b"] with the
    // backslash kept, and "a-" gives ["a",""].
    private static List<String> getRawIdComponents(String overallId)
    {
        Matcher matcher = ID_DELIMITER_PATTERN.matcher(overallId);
        List<String> rawIdComponents = new ArrayList<>();
        int index = 0;
        while (matcher.find())
        {
            rawIdComponents.add(overallId.substring(index, matcher.start()));
            index = matcher.end();
        }
        // With no match, index stays 0 and the whole id is the only component; otherwise this adds
        // the text after the last separator.
        rawIdComponents.add(index != 0 ? overallId.substring(index) : overallId);
        return rawIdComponents;
    }

        /**
         * Given a full field name, returns an array of its component parts.
         * If there is a separator in the name, generates two components.
         * Otherwise, returns a single component, which may be the same reference
         * as passed in.
         * 
         * @param propertyName Full property name; may have zero or one component separators.
         * @return An array of components.  If there is a separator, array length
         *      will be 2.  Otherwise will be 1.
         */
        static String[] getFieldNameComponents(String propertyName)
        {
            // Splits at the first separator only, so "A-B-C" gives ["A","B-C"].
            int idx = propertyName.indexOf(FIELDNAME_COMPONENT_SEPARATOR);
            return (idx >= 0)
                            ? new String[] { propertyName.substring(0, idx), propertyName.substring(idx + 1) }
                            : new String[] { propertyName };
        }

    // Builds one role's connector-side shape: an ID field first, then each combined field where
    // the role name occurs before the first '-', with the role prefix removed and the base type
    // kept.
    private DataShape getIntegrityDataShape(String role, DataShapeDefinition dataShape) throws Exception {
        DataShape integrityDataShape = new DataShape();
        integrityDataShape.addFieldDefinition(new FieldDefinition("ID", BaseTypes.STRING));
        dataShape.getFields().getOrderedFields().forEach(field -> {
        if(field.getName().indexOf(role) >= 0 && field.getName().indexOf(role) < field.getName().indexOf(FIELDNAME_COMPONENT_SEPARATOR)) {
                String integrityFieldName = getFieldNameComponents(field.getName())[1];
                FieldDefinition integrityFieldDefinition = new FieldDefinition(integrityFieldName,
                    dataShape.getFieldDefinition(field.getName()).getBaseType());
                integrityDataShape.addFieldDefinition(integrityFieldDefinition);
            }
        });
        return integrityDataShape;
    }

    /**
     * Creates nothing; returns a copy of the given data shape table.
     */
    @Override
    public InfoTable CreateResourcesImpl(InfoTable objects, InfoTable dataShape, JSONObject extraParams) throws Exception {
        String methodName = getName() + ": CreateResourcesImpl";
        logger.debug(methodName + "Service started");
        // No connector call is made; the copy is returned as the result.
        InfoTable result = dataShape.clone();
        logger.debug(methodName + "Service finished");
        return result;
    }


    /**
     * Deletes nothing; returns an empty table.
     */
    @Override
    public InfoTable DeleteResourcesImpl(InfoTable objects) throws Exception {
        String methodName = getName() + ": DeleteResourcesImpl";
        logger.debug(methodName + "Service started");
        logger.debug(methodName + "Service finished");
        return new InfoTable();

    }

    /**
     * Updates nothing; returns a copy of the given data shape table.
     */
    @Override
    public InfoTable UpdateResourcesImpl(//Service Parameters
            InfoTable objects,
            InfoTable dataShape,
            JSONObject extraParams) throws Exception {
        String methodName = getName() + ": UpdateResourcesImpl";
        logger.debug(methodName + "Service started");
        InfoTable result = dataShape.clone();
        logger.debug(methodName + "Service finished");
        return result;
    }

    /**
     * Examines filters and organizes them by the roles they reference.  AND filters
     * are descended into; every other filter is keyed by the set of role names of
     * the fields it uses.  Filters with the same key are combined into one AND filter.
     * 
     * @param overallFilter The top level filter extracted from the JSON.  Can be null.
     *      
     * @return A map organized by set of role names; entries are one or more filter clauses.
     * @throws JSONException Would indicate a bad connector config.
     */
    static Map<Set<String>, JSONObject> collateFiltersByRole(JSONObject overallFilter) throws JSONException {
        // A null filter yields an empty map, so role lookups in getRoleSideQuery return null.
        if (overallFilter == null) {
            return Collections.emptyMap();
        }

        Map<Set<String>, JSONObject> rolesToFilterMap = new HashMap<>();
        collateFiltersByRole(rolesToFilterMap, overallFilter);
        return rolesToFilterMap;
    }

    // Recursive worker. AND filters are flattened through any depth of nesting. Every other
    // filter, OR included, is kept whole and filed under the set of role names used by all of its
    // fields.
    private static void collateFiltersByRole(Map<Set<String>, JSONObject> prefixesToFilterMap, JSONObject filter)
            throws JSONException {

        if (filter == null) {
            return;
        }

        String filterType = filter.optString("type", null);
        if ("AND".equalsIgnoreCase(filterType)) {
            JSONArray childFilters = filter.optJSONArray("filters");
            if (childFilters != null) {
                int nChildFilters = childFilters.length();
                for (int ii = 0; ii < nChildFilters; ii++) {
                    collateFiltersByRole(prefixesToFilterMap, childFilters.optJSONObject(ii));
                }
            }
        } else {

            Set<String> fieldNames = JsonUtilities.getFilterFieldNames(filter);
            Set<String> prefixes = new HashSet<>();
            // For example, an OR on "A-x" and "B-y" is filed under {A, B}, and an EQ on "A-x"
            // under {A}.
            fieldNames.forEach(fieldName -> prefixes.add(RelationshipUtilities.getRoleName(fieldName)));

            // The first filter for a key is stored as is. A second one wraps both in a new AND,
            // and later ones are appended to that AND. A stored filter is never an AND before
            // wrapping, because ANDs are descended into above.
            JsonUtilities.callAndUnwrapJsonExceptions(() -> prefixesToFilterMap.merge(prefixes, filter,
                    (filterForPrefix, additionalFilter) ->
                    JsonUtilities.callAndWrapJsonExceptions(
                            () ->
                            {
                                String filterForPrefixesType = filterForPrefix.optString("type", null);
                                if ("AND".equalsIgnoreCase(filterForPrefixesType)) {
                                    filterForPrefix.getJSONArray("filters").put(additionalFilter);
                                    return filterForPrefix;
                                }
                                JSONObject andFilter = new JSONObject();
                                andFilter.put("type", "AND");
                                JSONArray childFilters = new JSONArray();
                                andFilter.put("filters", childFilters);
                                childFilters.put(filterForPrefix);
                                childFilters.put(additionalFilter);
                                return andFilter;
                            })));

        }
    }

}
