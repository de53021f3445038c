/*
 * Serves ThingWorx resource-provider services for one configured item type by forwarding them to a
 * connector thing's services (GetItem, GetItems, CreateItem, EditItem, DeleteItems, GetType).
 * Initialization checks the configured type, fetches its visible and system-managed fields,
 * validates the attribute mapping against them and stores them in FieldsData, which the find path
 * later reads to translate filters into a query definition. Update and delete first query the
 * connector for the given IDs, keep only rows whose item exists with the configured type, act on
 * those, then query again to build the result. Per-row problems collect in one StringBuilder, each
 * naming the 1-based input row, and are logged once as a warning at the end rather than thrown.
 */
package com.lorlevik.alm.ilm.ext.core.adapter;

import ch.qos.logback.classic.Level;

import com.lorlevik.alm.ilm.ext.core.IntegrityExtUtils;
import com.lorlevik.alm.ilm.ext.core.IntegrityQueryDefinitionBuilder;
import com.lorlevik.infrastructure.TWXDataShapeUtils;
import com.lorlevik.infrastructure.TWXInfoTableUtils;
import com.lorlevik.infrastructure.TWXQueryUtils;
import com.thingworx.data.util.InfoTableInstanceFactory;
import com.thingworx.logging.LogUtilities;
import com.thingworx.metadata.DataShapeDefinition;
import com.thingworx.metadata.FieldDefinition;
import com.thingworx.metadata.annotations.ThingworxConfigurationTableDefinition;
import com.thingworx.metadata.annotations.ThingworxConfigurationTableDefinitions;
import com.thingworx.metadata.annotations.ThingworxDataShapeDefinition;
import com.thingworx.metadata.annotations.ThingworxFieldDefinition;
import com.thingworx.metadata.annotations.ThingworxPropertyDefinition;
import com.thingworx.metadata.annotations.ThingworxPropertyDefinitions;
import com.thingworx.metadata.annotations.ThingworxServiceDefinition;
import com.thingworx.metadata.annotations.ThingworxServiceParameter;
import com.thingworx.metadata.annotations.ThingworxServiceResult;
import com.thingworx.system.ThingWorxServer;
import com.thingworx.things.Thing;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;
import com.thingworx.types.TagCollection;
import com.thingworx.types.TagLink;
import com.thingworx.types.collections.ValueCollection;
import com.thingworx.types.data.filters.RangeFilter;
import com.thingworx.types.data.queries.Query;
import com.thingworx.types.primitives.InfoTablePrimitive;
import com.thingworx.types.primitives.JSONPrimitive;
import com.thingworx.types.primitives.StringPrimitive;

import java.util.Objects;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * The configuration table is single-row, and its Process Item Type Name value selects the item
 * type that every service works on. FieldsData is persistent and read-only to ordinary writes;
 * this class sets it only in storeFieldsDataInProvider during initialization and reads it when
 * building find queries.
 */
@ThingworxConfigurationTableDefinitions(
  tables = { @ThingworxConfigurationTableDefinition(
      name = "Provider Capability Configuration",
      description = "Provider Capability Configuration",
      isMultiRow = false,
      dataShape = @ThingworxDataShapeDefinition(
        fields = {
          @ThingworxFieldDefinition(name = "Process Item Type Name", description = "Type of Integrity entity", baseType = "STRING"), 
          @ThingworxFieldDefinition(name = "Common Separator", description = "Used in representation of multi-valued String attribute, default - \",\".", baseType = "STRING")
        }
      )
    )
  }
)
@ThingworxPropertyDefinitions(
  properties = {
    @ThingworxPropertyDefinition(
      name = "FieldsData",
      baseType = "INFOTABLE",
      aspects = {
        "isPersistent:true", 
        "isReadOnly:true"
      },
      description = "Integrity fields data"
    )
  }
)
public class IntegrityItemServiceImpl extends IntegrityServiceImpl 
    {
      private static final long serialVersionUID = -4061791921928266031L;

      // Field names in the single-row configuration table; getIntegrityTypeName reads the first
      // one.
      public static final String PROCESS_ITEM_TYPE_NAME = "Process Item Type Name";
      public static final String COMMON_SEPARATOR = "Common Separator";

      private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(IntegrityItemServiceImpl.class);

      // Names of the connector services this class invokes through
      // runThingServiceAndRestoreContext.
      public static final String GET_ITEM = "GetItem";

      public static final String GET_ITEMS = "GetItems";

      public static final String CREATE_ITEM = "CreateItem";

      public static final String EDIT_ITEM = "EditItem";

      public static final String DELETE_ITEMS = "DeleteItems";

      public static final String GET_ITEM_CONSTRAINTS = "GetItemConstraints";

      // Prefix of each per-row warning; callers append the 1-based row number, so the second input
      // row yields "objects input in row 2, ...".
      public static final String OBJECT_ERROR = "objects input in row ";

      // Forwards one ID to the connector's GetItem and returns its table unchanged; a null id is
      // rejected before any call, while an empty string is passed through.
      @Override
      @ThingworxServiceDefinition(
          name = "FindResourceImpl",
          category = "PTC",
          description = "Find a specific resource by ID.",
          isAllowOverride = false
          )
      @ThingworxServiceResult(
          name = "result",
          baseType = "INFOTABLE",
          description = "An InfoTable representing a single found resource"
          )
      public InfoTable FindResourceImpl(
          @ThingworxServiceParameter(name = "dataShape", baseType="INFOTABLE", description = "The returned shape of the item") InfoTable dataShape,
          @ThingworxServiceParameter(name = "id", baseType="STRING", description = "The id of the integrity item to find") String id) 
              throws Exception {

        String methodName = this.getName() + ": FindResourceImpl";
        logger.debug(methodName + "Service started");

        if (id == null) {
          throw new IllegalArgumentException("The 'id' parameter can't be null.");
        }

        ValueCollection params = new ValueCollection();
        params.put("itemId", StringPrimitive.convertFromObject(id));
        params.put("dataShape", InfoTablePrimitive.convertFromObject(dataShape));

        InfoTable connectorResponse = runThingServiceAndRestoreContext(getConnector(), GET_ITEM, params);

        logger.debug(methodName + "Service finished");
        return connectorResponse;
      }

      // Creates one item per input row, each with its own CreateItem call, then reads the new item
      // back through this thing's GetById so the returned row has the caller's dataShape. A row
      // whose create or read-back fails is logged at error level and skipped, so the result may
      // hold fewer rows than objects without saying which failed.
      @Override
      @ThingworxServiceDefinition(
          name = "CreateResourcesImpl",
          category = "PTC",
          description = "Creates resources",
          isAllowOverride = true
          )
      @ThingworxServiceResult(
          name = "result",
          baseType = "INFOTABLE"
          )
      public InfoTable CreateResourcesImpl(
          @ThingworxServiceParameter(name = "objects", baseType = "INFOTABLE", description = "a table of objects to create") InfoTable objects,
          @ThingworxServiceParameter(name = "dataShape", baseType = "INFOTABLE", description = "InfoTable that contains the DataShape") InfoTable dataShape,
          @ThingworxServiceParameter(name = "extraParams", baseType = "JSON", description = "Optional parameters passed to ResourceProvider service calls") JSONObject extraParams
          ) throws Exception 
      {

        String methodName = this.getName() + ": CreateResourcesImpl";
        logger.debug(methodName + "Service started");

        // Null objects or dataShape fail here, before any item is created.
        Objects.requireNonNull(objects, "objects must not be null");
        Objects.requireNonNull(dataShape, "datashape must not be null");

        // Cloning dataShape gives the result the requested columns; rows are added only for items
        // that were created and read back.
        InfoTable result = dataShape.clone();

        String integrityTypeName = getIntegrityTypeName();

        for(ValueCollection object : objects.getRows())
        {
          // Each row is sent alone in a one-row table with the input's own columns, so every item
          // is created by a separate connector call.
          InfoTable fieldValuesToCreate = InfoTableInstanceFactory.createInfoTableFromDataShape(objects.getDataShape());
          fieldValuesToCreate.addRow(object);

          ValueCollection params = new ValueCollection();
          params.put("typeName", StringPrimitive.convertFromObject(integrityTypeName));
          params.put("fieldValues", InfoTablePrimitive.convertFromObject(fieldValuesToCreate));

          InfoTable createdEntity = null;
          try {
            createdEntity = runThingServiceAndRestoreContext(getConnector(), CREATE_ITEM, params);

            // The "result" column of the response's first row is taken as the new item's ID; a
            // missing row or value fails here and is caught below like any other error for this
            // row.
            result.addRow(callGetById(createdEntity.getFirstRow().getStringValue("result"), dataShape, extraParams).getFirstRow());

          } catch(Throwable e) {
            logger.error("Error while creating new item: " + e, e);
          }

        }

        logger.debug(methodName + "Service finished");
        return result;

      }

      // Edits items by ID and returns a fresh GetItems read of the edited items in dataShape's
      // columns. Rows that fail the checks in getValidItems, or whose EditItem call fails, are
      // left out. When objects is null, empty, or has no ID column, nothing is sent to the
      // connector and an empty table is returned.
      @Override
      @ThingworxServiceDefinition(
          name = "UpdateResourcesImpl",
          category = "PTC",
          description = "U.",
          isAllowOverride = false
          )
      @ThingworxServiceResult(
          name = "result",
          baseType = "INFOTABLE",
          description = "An InfoTable of the resources"
          )
      public InfoTable UpdateResourcesImpl(
          @ThingworxServiceParameter(name = "objects", baseType = "INFOTABLE", description = "Objects to performe the update on") InfoTable objects,
          @ThingworxServiceParameter(name = "dataShape", baseType = "INFOTABLE", description = "The shape of the item") InfoTable dataShape,
          @ThingworxServiceParameter(name = "extraParams", baseType = "JSON", description = "Optional extra parameteres") JSONObject extraParams)
          throws Exception 
      {

        String methodName = me().getName() + ": UpdateResourcesImpl";

        appendLogs(Level.DEBUG, new StringBuilder("Service started"), methodName);

        StringBuilder logMsgBuilder = new StringBuilder(32);
        // With a null dataShape a bare InfoTable is used, so the early exits below still return a
        // non-null table.
        InfoTable result = dataShape != null ? InfoTableInstanceFactory.createInfoTableFromDataShape(dataShape.getDataShape()) : new InfoTable();

        if (objects == null) {
          logMsgBuilder.append("Objects is null; ");
        } else if (objects.isEmpty()) {
          logMsgBuilder.append("No data shape defined for objects; ");
        } else if (!objects.hasField("ID")) {
          logMsgBuilder.append("Id column is missing; ");
        } else {
          // getValidItems runs the first GetItems lookup; performUpdate then keeps only the rows
          // whose EditItem succeeded, so the final query reads back just the items that were
          // actually changed.
          InfoTable validObjects = getValidItems(objects, logMsgBuilder);
          validObjects = performUpdate(validObjects, objects, logMsgBuilder);

          result = getItems(dataShape, createIntegrityQuery(validObjects, logMsgBuilder));
        }

        // All gathered per-row warnings go out as one WARN line prefixed with the method name; an
        // empty builder logs nothing.
        appendLogs(Level.WARN, logMsgBuilder, methodName);
        appendLogs(Level.DEBUG, new StringBuilder("Service finished"), methodName);
        return result;
      }

      /**
       * Delete
       */
      @Override
      @ThingworxServiceDefinition(
          name = "DeleteResourcesImpl",
          category = "PTC",
          description = "Deletes resources",
          isAllowOverride = false
          )
      @ThingworxServiceResult(
          name = "result",
          baseType = "INFOTABLE",
          description = "An InfoTable of the deleted resources implementing the datashape of objects, null in case objects value is null"
          )
      public InfoTable DeleteResourcesImpl(
          @ThingworxServiceParameter(name = "objects", baseType = "INFOTABLE", description = "Objects to perform the delete operation on") InfoTable objects)
          throws Exception 
      {

        // Deletes the valid rows in one DeleteItems call and returns the input rows whose items
        // are now gone. Null or empty objects returns null, and a table without an ID column
        // returns an empty table in its shape; in both cases the connector is not contacted.
        String methodName = me().getName() + ": DeleteResourcesImpl";

        appendLogs(Level.DEBUG, new StringBuilder("Service started"), methodName);

        StringBuilder logMsgBuilder = new StringBuilder(32);
        InfoTable result = null;

        if (objects == null) {
          logMsgBuilder.append("Objects is null; ");
        } else if (objects.isEmpty()) {
          logMsgBuilder.append("No data shape defined for objects; ");
        } else if (!objects.hasField("ID")) {
          logMsgBuilder.append("Id column is missing; ");
          // Empty table in the caller's shape, unlike the null returned for the two cases above.
          result = InfoTableInstanceFactory.createInfoTableFromDataShape(objects.getDataShape());
        } else {
          InfoTable validObjects = getValidItems(objects, logMsgBuilder);
          // Example: IDs 1, 2 and 3 are given and 3 does not exist, so 1 and 2 are sent for
          // deletion; if the follow-up GetItems still finds 2, the result holds only the row for
          // 1. The follow-up query uses objects as its shape, so found rows carry the same columns
          // as the input.
          performDelete(validObjects, logMsgBuilder);
          // Returning here the objects that were passed as an input parameter for delete would mislead caller to conclusion that all of the passed objects were properly deleted. Return all the ids that were in the valid objects and currently do not exist.
          result = filterResult(objects, getItems(objects, createIntegrityQuery(validObjects, logMsgBuilder)), validObjects);

        }

        appendLogs(Level.WARN, logMsgBuilder, methodName);
        appendLogs(Level.DEBUG, new StringBuilder("Service finished"), methodName);
        return result;
      }

      /**
       * Find multiple items
       */
      @Override
      @ThingworxServiceDefinition(
          name = "FindResourcesImpl",
          category = "PTC",
          description = "Finds a table of resources",
          isAllowOverride = true
          )
      @ThingworxServiceResult(
          name = "result",
          baseType = "INFOTABLE"
          )
      public InfoTable FindResourcesImpl(
          @ThingworxServiceParameter(name = "query", baseType = "QUERY", description = "A query/filter object (optional)") JSONObject query,
          @ThingworxServiceParameter(name = "dataShape", baseType = "INFOTABLE", description = "InfoTable that contains the DataShape") InfoTable dataShape,
          @ThingworxServiceParameter(name = "extraParams", baseType = "JSON", description = "Optional parameters passed to ResourceProvider service calls") JSONObject extraParams
          ) throws Exception 
      {

        // Narrows the connector search to the configured type plus whatever
        // IntegrityQueryDefinitionBuilder makes of the filters, then runs the same ThingWorx Query
        // over the returned rows with processQuery. dataShape must not be null, since its shape is
        // used to build the Query.
        String methodName = this.getName() + ": FindResourcesImpl";
        logger.debug(methodName + "Service started");

        Query twxQuery = TWXQueryUtils.createQuery(query, dataShape.getDataShape());
        InfoTable connectorResponse = getItems(dataShape, getIntegrityQueryRepresentation(twxQuery));
        InfoTable result = filterConnectorResponse(connectorResponse, twxQuery);

        logger.debug(methodName + "Service finished");
        return result;
      }

      // Produces queryDefinition=((field[Type]="<type>")and<translated filters>). With no filters,
      // or an empty translation, the "and" part is left out, so type Defect with no filters gives
      // queryDefinition=((field[Type]="Defect")).
      private String getIntegrityQueryRepresentation(Query twxQuery) throws Exception {
        StringBuilder integrityQueryRepresentation = new StringBuilder("queryDefinition=((field[Type]=\"" + getIntegrityTypeName() + "\")");
        if(twxQuery.getFilters() != null) {
          // The builder gets the FieldsData table saved by storeFieldsDataInProvider during
          // AdditionalInitialization, so translation depends on initialization having completed.
          IntegrityQueryDefinitionBuilder queryBuilder = new IntegrityQueryDefinitionBuilder(twxQuery, (InfoTable)me().getProperty(IntegrityExtUtils.FIELDS_DATA).getValue().getValue());
          String stringQueryRepresentation = queryBuilder.getStringQueryRepresentation();
          if(stringQueryRepresentation != null && !stringQueryRepresentation.equals("")) {
            integrityQueryRepresentation.append("and").append(stringQueryRepresentation);
          }
        } 
        integrityQueryRepresentation.append(')');
        return integrityQueryRepresentation.toString();
      }

      // Without filters the connector rows are returned as they are; otherwise processQuery runs
      // the query over them and its output is returned.
      private InfoTable filterConnectorResponse(InfoTable connectorResponse, Query filteringQuery) throws Exception {
        if(filteringQuery.getFilters() != null) {
          return filteringQuery.processQuery(connectorResponse);
        } else {
          return connectorResponse;
        }
      }

      @Override
      @ThingworxServiceDefinition(
          name = "AdditionalInitialization",
          category = "PTC",
          description = "Initializes the implementing provider thing",
          isAllowOverride = false
          )
      public void AdditionalInitialization() throws Exception {

        String methodName = this.getName() + ": AdditionalInitialization";
        logger.debug(methodName + "Service started");

        // Initialization runs only on a running server. A missing or empty type name only logs a
        // warning. Any other failure is wrapped so the message names this provider.
        if(ThingWorxServer.getInstance().isRunning())
        {
          if(getIntegrityTypeName() != null && !getIntegrityTypeName().isEmpty()) {
            try {
              // Type validation runs before the field lookup, and tags are changed only after both
              // succeed, so a bad type leaves the existing tags untouched.
              validateResourceProviderConfiguration();
              addModelTags();
            } catch (Throwable e) {
              throw new Exception("Failed to initialize Resource Provider: " + me().getName() + " " + e, e);
            }

          }
          else
          {
            logger.warn("Resource Provider's configuration not complete: " + me().getName() + " has missing "+ PROCESS_ITEM_TYPE_NAME +".");
          }

        }

        logger.debug(methodName + "Service finished");
      }

      // Every existing term in this connector's vocabulary is removed first, so after the call the
      // thing carries only the current type name, in upper case as the searches expect, as its tag.
      private void addModelTags() throws Exception {
        String vocabulary = IntegrityExtUtils.PTC_ALM_ILM_EXT_PREFIX + getConnectorName();
        String term = getIntegrityTypeName().toUpperCase();

        TagCollection tagsToRemove = new TagCollection();
        for(String tagTerm : me().GetTags().GetTerms(vocabulary)) {
          tagsToRemove.add(new TagLink(vocabulary, tagTerm));
        }
        me().RemoveTags(tagsToRemove);

        setModelTag(vocabulary, "ILM extension connector vocabulary", term);
      }

      // Stops at the first failure: GetType for the configured type first, then the attribute
      // mapping check. FieldsData is written only when both pass.
      @Override
      protected void validateResourceProviderConfiguration() throws Exception {
        validateItemType();  	
        validateAttributesMappingAndStoreFieldsData();
      }

      private void validateAttributesMappingAndStoreFieldsData() throws Exception {
        // The current thing is captured before the connector call and passed to restoreMe
        // afterwards; its configuration table is then read through that captured reference.
        Thing me = me();
        InfoTable ilmFieldsData = IntegrityExtUtils.getIlmFieldsData(getVisibleFieldNamesForType(), getConnector());
        restoreMe(me);
        // The mapping configuration table is checked against the field list just fetched from the
        // connector; a failure here throws before FieldsData is overwritten.
        IntegrityExtUtils.validateResourceAttributeMapping(ilmFieldsData, me.getConfigurationData().getConfigurationTable(IntegrityExtUtils.RESOURCE_ATTRIBUTE_MAPPING_CONFIGURATION));
        storeFieldsDataInProvider(ilmFieldsData);
      }

      private void storeFieldsDataInProvider(InfoTable fieldsData) throws Exception {
        Thing me = me();
        // FieldsData is declared read-only, so its definition is made writable just for this write
        // and locked again right after.
        me.getProperty(IntegrityExtUtils.FIELDS_DATA).getPropertyDefinition().setReadOnly(false);
        me.setPropertyValue(IntegrityExtUtils.FIELDS_DATA, InfoTablePrimitive.convertFromObject(fieldsData));
        me.getProperty(IntegrityExtUtils.FIELDS_DATA).getPropertyDefinition().setReadOnly(true);
      }

      private String getIntegrityTypeName() throws Exception {
        // Read from the configuration table on each call rather than cached;
        // AdditionalInitialization treats a null or empty value as incomplete configuration.
        return (String)me().getConfigurationData().getValue(IntegrityExtUtils.RESOURCE_ADAPTER_CONFIG_TABLE_NAME, PROCESS_ITEM_TYPE_NAME);
      }

      /**
       * Performs a GetType call checking availability of Integrity type configured as "Process Item Type Name" 
       * @throws Exception When any of the method's requirements was not met.
       */
      private void validateItemType() throws Exception {
        DataShapeDefinition dataShape = new DataShapeDefinition();
        dataShape.addFieldDefinition(new FieldDefinition("Name", BaseTypes.STRING));

        ValueCollection params = new ValueCollection();
        // Only a Name column is requested and the response is discarded, so the check rests on
        // whether GetType completes without throwing.
        params.SetValue("dataShape", new InfoTable(dataShape), BaseTypes.INFOTABLE);
        params.setValue("typeName", StringPrimitive.convertFromObject(getIntegrityTypeName()));

        // call to validate type
        runThingServiceAndRestoreContext(getConnector(), "GetType", params);
      }

      // Asks GetType for two table-valued columns, visibleFields and systemManagedFields, and
      // merges both lists into one table of field rows.
      private InfoTable getVisibleFieldNamesForType() throws Exception {
        ValueCollection params = new ValueCollection();
        params.put("typeName", StringPrimitive.convertFromObject(getIntegrityTypeName()));
        DataShapeDefinition fields = new DataShapeDefinition();
        fields.addFieldDefinition(new FieldDefinition("visibleFields", BaseTypes.INFOTABLE));
        fields.addFieldDefinition(new FieldDefinition("systemManagedFields", BaseTypes.INFOTABLE));

        params.put("dataShape", InfoTablePrimitive.convertFromObject(new InfoTable(fields)));

        InfoTable response = runThingServiceAndRestoreContext(getConnector(), "GetType", params);

        return concatenateAllFieldNames(response);
      }

      // Walks the response's columns in the order of its data shape and appends the table held in
      // each column of the first row. A missing first row or a column without an InfoTable makes
      // this throw.
      private static InfoTable concatenateAllFieldNames(InfoTable response) {
        InfoTable concatenatedFields = new InfoTable();

        for(FieldDefinition field : response.getDataShape().getFields().getOrderedList()) {
          concatenatedFields.addRowsFrom((InfoTable) response.getFirstRow().getValue(field.getName()), true);
        }

        return concatenatedFields;
      }

      // Calls GetById on this thing, not on the connector, so the new item is read through this
      // provider's own GetById service with the caller's dataShape and extraParams.
      private InfoTable callGetById(String id, InfoTable dataShape, JSONObject extraParams) throws Exception {

        ValueCollection getByIdParams = new ValueCollection();
        getByIdParams.put("dataShape", new InfoTablePrimitive(dataShape));
        getByIdParams.put("extraParams", new JSONPrimitive(extraParams));
        getByIdParams.put("id", new StringPrimitive(id));

        return runThingServiceAndRestoreContext(me(), "GetById", getByIdParams);
      }

      // The lookup asks only for Type and ID, which is all filterValidItems needs. An empty answer
      // reports every ID as missing.
      private InfoTable getValidItems(InfoTable objects, StringBuilder logMsgBuilder) throws Exception {
        InfoTable dataShape = new InfoTable();
        dataShape.addField(new FieldDefinition("Type", BaseTypes.STRING));
        dataShape.addField(new FieldDefinition("ID", BaseTypes.STRING));
        // createIntegrityQuery here logs the rows with missing or unusable IDs; filterValidItems
        // then drops rows with no ID without a second message.
        InfoTable extendedObjects = getItems(dataShape, createIntegrityQuery(objects, logMsgBuilder));
        return filterValidItems(objects, extendedObjects, logMsgBuilder);
      }

      // The query string travels as the only entry of a generic string list in additionalOptions,
      // and dataShape sets the columns GetItems returns.
      private InfoTable getItems(InfoTable dataShape, String query) throws Exception {
        ValueCollection params = new ValueCollection();
        params.put("additionalOptions", InfoTablePrimitive.convertFromObject(TWXInfoTableUtils.createGenericStringList(new String[] {query})));
        params.put("dataShape", InfoTablePrimitive.convertFromObject(dataShape));
        return runThingServiceAndRestoreContext(getConnector(), GET_ITEMS, params);
      }

      // Keeps input rows, in order, whose ID appears in the response with a Type equal to the
      // configured type, ignoring case. Example: with type Defect, row 3 with ID 7 whose response
      // Type is Task adds "objects input in row 3, item 7, type must be Defect; ".
      private InfoTable filterValidItems(InfoTable objects, InfoTable connectorResponse, StringBuilder logMsgBuilder) throws Exception {
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape(objects.getDataShape());
        String type = getIntegrityTypeName();
        for(int index = 0; index < objects.getLength(); index ++) {
          ValueCollection row = objects.getRow(index);
          String itemId = row.getStringValue("ID");
          if(itemId != null && !itemId.isEmpty()) {
            RangeFilter rangeFilter = new RangeFilter("ID", 0, itemId);
            ValueCollection findRow = connectorResponse.find(rangeFilter);
            if(findRow != null) {
              if(findRow.getStringValue("Type").equalsIgnoreCase(type)) {
                result.addRow(row);
              } else {
                logMsgBuilder.append(OBJECT_ERROR + (index + 1) + ", item " + itemId + ", type must be " + type + "; ");
              }
            } else {
              logMsgBuilder.append(OBJECT_ERROR + (index + 1) + ", item " + itemId + " does not exist; ");
            }
          }
        }

        return result;
      }

      // Builds one (field[ID]="...") clause per usable ID inside queryDefinition=(...). IDs with a
      // double quote or backslash are refused because they would end or escape the quoted literal.
      // Example: IDs 12, empty and 15 give queryDefinition=((field[ID]="12")or(field[ID]="15"))
      // plus a missing-ID note for row 2; with no usable ID the result is queryDefinition=().
      private String createIntegrityQuery(InfoTable objects, StringBuilder logMsgBuilder) {
        StringBuilder integrityQueryRepresentation = new StringBuilder(64);		
        integrityQueryRepresentation.append("queryDefinition=(");
        boolean firstCondition = true;
        for(int index = 0; index < objects.getLength(); index ++) {
          ValueCollection row = objects.getRow(index);
          String objectId = row.getStringValue("ID");
          if(objectId != null && !objectId.isEmpty()) {
            if(objectId.indexOf('"') >= 0 || objectId.indexOf('\\') >= 0) {
              logMsgBuilder.append(OBJECT_ERROR + (index + 1) + ", Id value is invalid; ");
              continue;
            }
            // conditions are joined with "or" only between rows that have an ID
            if(!firstCondition) {
              integrityQueryRepresentation.append("or");
            }
            integrityQueryRepresentation.append("(field[ID]=\"" + objectId + "\")");		
            firstCondition = false;
          } else {
            logMsgBuilder.append(OBJECT_ERROR + (index + 1) + ", Id value is missing; ");
          }
        }
        integrityQueryRepresentation.append(')');
        return integrityQueryRepresentation.toString();
      }

      // Maps the logback Level onto the matching SLF4J call by its name; a null or empty builder,
      // or a level such as OFF or ALL, logs nothing.
      private void appendLogs(Level level, StringBuilder logMsgBuilder) {
        if(logMsgBuilder != null && logMsgBuilder.length() > 0) {
          switch (level.toString()) {
            case "ERROR":
              logger.error(logMsgBuilder.toString());
              break;
            case "WARN":
              logger.warn(logMsgBuilder.toString());
              break;
            case "INFO":
              logger.info(logMsgBuilder.toString());
              break;
            case "DEBUG":
              logger.debug(logMsgBuilder.toString());
              break;
            case "TRACE":
              logger.trace(logMsgBuilder.toString());
              break;
          }
        }
      }

      // Inserts the method name into the caller's builder in place, then delegates; unlike the
      // two-argument form, the builder must not be null here.
      private void appendLogs(Level level, StringBuilder logMsgBuilder, String methodName) {
        if (logMsgBuilder.length() > 0) {
          appendLogs(level, logMsgBuilder.insert(0, methodName + ": "));
        }    
      }

      // Sends one EditItem per valid row and returns the rows that succeeded. The ID column is
      // removed from the field-values shape because the ID is sent as itemId. On failure the row
      // number is found by ID in originalObjects, since indexes in the filtered table no longer
      // match the caller's rows: if input row 4 is the second valid row and fails, the message
      // says row 4.
      private InfoTable performUpdate(InfoTable objects, InfoTable originalObjects, StringBuilder logMsgBuilder) throws Exception{
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape(objects.getDataShape());
        DataShapeDefinition fieldValuesDataShape = objects.getDataShape().clone();
        TWXDataShapeUtils.removeFieldsFromDataShape(fieldValuesDataShape, new String[] {"ID"});
        for(int index = 0; index < objects.getLength(); index ++) {
          ValueCollection row = objects.getRow(index);
          try{
            performUpdate(row, fieldValuesDataShape);
            result.addRow(row);
          } catch(Throwable e) {
            RangeFilter rangeFilter = new RangeFilter("ID", 0, row.getStringValue("ID"));
            int rowNumber = originalObjects.findIndex(originalObjects.find(rangeFilter)) + 1;
            logMsgBuilder.append(OBJECT_ERROR + rowNumber + ", " + e.toString() + "; ");
          }
        }
        return result;
      }

      // The row is added to a one-row table whose shape lacks the ID column, while the ID itself
      // is sent as itemId.
      private void performUpdate(ValueCollection row, DataShapeDefinition fieldValuesDataShape) throws Exception {
        ValueCollection params = new ValueCollection();
        params.put("itemId", StringPrimitive.convertFromObject(row.getStringValue("ID")));
        InfoTable fieldValues = InfoTableInstanceFactory.createInfoTableFromDataShape(fieldValuesDataShape);
        fieldValues.addRow(row);
        params.put("fieldValues", InfoTablePrimitive.convertFromObject(fieldValues));

        runThingServiceAndRestoreContext(getConnector(), EDIT_ITEM, params);
      }

      // All valid IDs go in one DeleteItems call; a failure is recorded as a single message
      // without a row number, and DeleteResourcesImpl's follow-up query shows which items remain.
      // Null or empty input sends nothing.
      private void performDelete(InfoTable objects, StringBuilder logMsgBuilder) {
        if(objects != null && objects.getLength() > 0) {
          try {
            ValueCollection params = new ValueCollection();
            InfoTable ids = TWXInfoTableUtils.createGenericStringList(new String[] {});
            objects.getRows().forEach(row -> TWXInfoTableUtils.addGenericStringListValues(ids, new String[] {row.getStringValue("ID")}));
            params.put("itemIds", InfoTablePrimitive.convertFromObject(ids));
            runThingServiceAndRestoreContext(getConnector(), DELETE_ITEMS, params);
          } catch (Throwable e) {
            logMsgBuilder.append(e.toString()).append("; ");
          }
        }
      }

      // Keeps each row of objectsToFilter, in input order, whose ID is absent from objectsToDrop
      // and present in objectsToSave; rows with a null ID are skipped. In DeleteResourcesImpl
      // these are the items still found after deletion and the valid rows, so only confirmed
      // deletions remain.
      private InfoTable filterResult(InfoTable objectsToFilter, InfoTable objectsToDrop, InfoTable objectsToSave) throws Exception {
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape(objectsToFilter.getDataShape());
        for(ValueCollection row : objectsToFilter.getRows()) {
          String itemId = row.getStringValue("ID");
          if(itemId != null) {
            RangeFilter rangeFilter = new RangeFilter("ID", 0, itemId);
            if(objectsToDrop.find(rangeFilter) == null && objectsToSave.find(rangeFilter) != null) {
              result.addRow(row);
            }
          }
        }
        return result;
      }

    }
