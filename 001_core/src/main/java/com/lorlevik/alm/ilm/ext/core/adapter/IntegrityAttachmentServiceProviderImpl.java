package com.lorlevik.alm.ilm.ext.core.adapter;

import com.lorlevik.alm.ilm.ext.core.IntegrityExtUtils;
import com.lorlevik.cpm.util.FilterTransformResult;
import com.lorlevik.cpm.util.QueryUtilities;
import com.lorlevik.infrastructure.TWXInfoTableUtils;
import com.lorlevik.infrastructure.TWXQueryUtils;
import com.lorlevik.infrastructure.TWXURLUtils;
import com.lorlevik.infrastructure.cpm.CPMResourceUtils;
import com.lorlevik.resource.ResourceManager;
import com.lorlevik.resource.ResourceProvider;
import com.thingworx.logging.LogUtilities;
import com.thingworx.metadata.FieldDefinition;
import com.thingworx.metadata.annotations.ThingworxServiceDefinition;
import com.thingworx.metadata.annotations.ThingworxServiceParameter;
import com.thingworx.metadata.annotations.ThingworxServiceResult;
import com.thingworx.system.managers.MediaEntityManager;
import com.thingworx.things.Thing;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;
import com.thingworx.types.data.filters.FilterCollection;
import com.thingworx.types.data.filters.IFilter;
import com.thingworx.types.data.filters.RangeFilter;
import com.thingworx.types.data.filters.SetFilter;
import com.thingworx.types.data.queries.Query;
import com.thingworx.types.primitives.InfoTablePrimitive;
import com.thingworx.types.primitives.JSONPrimitive;
import com.thingworx.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * 
 * IntegrityAttachmentServiceProviderImpl
 * Integrity Attachments Service Provider.
 *
 */
public class IntegrityAttachmentServiceProviderImpl extends IntegrityServiceImpl {

	private static final long serialVersionUID = -2048920734894958129L;
	private static final String ATTACHMENT_URL_PREFIX = "PTC.ALM.ILM.EXT.Attachment";
	private static final char REPOSITORY_PATH_SEPARATOR = '/';
	private static final String FILE_PATH_EXTRAPARAMS_OPTION = "$file_path";
	private static final char URL_SEPARATOR = '_';
	private static final String ATTACHMENT_SEPARATOR = "::";
	
	private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(IntegrityAttachmentServiceProviderImpl.class); 
	   
	/**
	 * Parses the composite id and checks that its item belongs to this connector. It then has the
	 * connector's DownloadAttachment service fill a media entity named from that id, and returns
	 * the URL of that entity.
	 */
	@ThingworxServiceDefinition(name = "GetAttachmentUrl", category = "PTC", description = "Returns download URL for the specified attachment", isAllowOverride = false)
	@ThingworxServiceResult(name = "result", baseType = "HYPERLINK", description = "An InfoTable representing a single found resource")
	public String GetAttachmentUrl(@ThingworxServiceParameter(name = "id", baseType = "STRING", description = "The id of the integrity attachment to find") String id) throws Exception {
        String methodName = getName() + ": GetAttachmentUrl";
        logger.debug(methodName + "Service started");
        // The string constructor splits on the separator, so an id with fewer than three parts
        // throws ArrayIndexOutOfBoundsException before any connector call.
        AttachmentId attachmentId = new AttachmentId(id);
        // Throws ConnectorMismatchException here, before anything is downloaded, when the item's
        // resource provider uses a different connector.
        validateItemUrn(attachmentId.getItemUrn());
        ValueCollection params = new ValueCollection();
        // The connector works with bare item ids, so the provider part of the URN is stripped off.
        params.SetStringValue("itemId", ResourceManager.getIdFromUrn(attachmentId.getItemUrn()));
        params.SetStringValue("fieldName", attachmentId.getFieldName());
        params.SetStringValue("fileName", attachmentId.getAttachmentName());
        // The name depends only on the id, so DeleteResourcesImpl can rebuild it later and remove
        // the same entity.
        String mediaEntityName = getMediaEntityName(attachmentId);
        params.SetStringValue("mediaEntityName", mediaEntityName);
        runThingServiceAndRestoreContext(getConnector(), "DownloadAttachment", params);
       	// The URL is built from the same entity name that DownloadAttachment was just given.
       	String result = TWXURLUtils.getMediaEntityURL(mediaEntityName, true);
        logger.debug(methodName + "Service finished");
        return result;
    }

	/**
	 * Joins prefix, provider, item id, field and file name with underscores. For example, provider
	 * "P", item "42", field "Attachments" and file "a.txt" give the prefix followed by
	 * "_P_42_Attachments_a.txt".
	 */
	private String getMediaEntityName(AttachmentId attachmentId) {
		Objects.requireNonNull(attachmentId);
		return ATTACHMENT_URL_PREFIX + URL_SEPARATOR 
				+ attachmentId.getItemProvider() + URL_SEPARATOR
				+ attachmentId.getItemId() + URL_SEPARATOR 
				+ attachmentId.getFieldName() + URL_SEPARATOR
				+ attachmentId.getAttachmentName();
	}

    
    /**
     * Looks up the provider thing for the URN and compares its connector name with this provider's
     * connector name; any difference raises ConnectorMismatchException.
     */
    private void validateItemUrn(String itemUrn) throws Exception {
        Thing resourceProvider = CPMResourceUtils.getResourceProvider(itemUrn);
        if(!getConnectorName().equals(CPMResourceUtils.getConnectorName(resourceProvider))) {
            throw new ConnectorMismatchException();
        }
    }
    
    /**
     * Checked and private. The per-row loops in create and update catch it as Exception and skip
     * the row, while in delete it escapes and ends the whole call.
     */
    private static class ConnectorMismatchException extends Exception {
        public ConnectorMismatchException() {
            super("Item resource provider doesn't match the attachment resource provider");
        }
        
    }


    /**
     * Looks up one attachment through the connector's GetAttachment service with the bare item id,
     * field and file name. The connector rows are copied into a clone of the caller's shape, then
     * Id and ItemId on the first row are overwritten with the composite id and the item URN.
     */
    @Override
    @ThingworxServiceDefinition(name = "FindResourceImpl", category = "PTC", description = "Find a specific resource by ID.", isAllowOverride = false)
    @ThingworxServiceResult(name = "result", baseType = "INFOTABLE", description = "An InfoTable representing a single found resource")
    public InfoTable FindResourceImpl(
         @ThingworxServiceParameter(name = "dataShape", baseType = "INFOTABLE", description = "The returned shape of the item") InfoTable dataShape,
         @ThingworxServiceParameter(name = "id", baseType = "STRING", description = "The id of the integrity attachment to find") String id) throws Exception{
        String methodName = getName() + ": FindResourceImpl";
        logger.debug(methodName + "Service started");
        AttachmentId attachmentId = new AttachmentId(id);
        validateItemUrn(attachmentId.getItemUrn());
        ValueCollection params = new ValueCollection();
        params.SetStringValue("itemId", ResourceManager.getIdFromUrn(attachmentId.getItemUrn()));
        params.SetStringValue("fieldName", attachmentId.getFieldName());
        params.SetStringValue("fileName", attachmentId.getAttachmentName());
        // call Attachment service method to the connector
        InfoTable result = dataShape.clone();
        result.addRowsFrom(runThingServiceAndRestoreContext(getConnector(), "GetAttachment", params), true);
        result.getFirstRow().SetStringValue("Id",attachmentId.toString());
        result.getFirstRow().SetStringValue("ItemId", attachmentId.getItemUrn());
        logger.debug(methodName + "Service finished");
        return result;
    }

    /**
     * Data goes query, then filters, then a connector part and a post-filter. The connector part
     * selects items (ID and Type), and the attachments of those items are fetched. Each row then
     * gets its item URN and composite Id rebuilt, and the post-filter runs on the finished rows.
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
        // When no shape is passed, the provider's own resource data shape is used both to parse
        // the query and to shape the result.
        if(dataShape == null) {
        	dataShape = ((ResourceProvider) me()).GetResourceDataShape();
        }
        FilterCollection queryFilters = TWXQueryUtils.getFilterCollection(TWXQueryUtils.createQuery(query, dataShape.getDataShape()).getFilters());
        // Every filter is routed through transformFilter. The result carries what the connector
        // can evaluate on item ID and, separately, what must be checked after the rows are built.
        FilterTransformResult<IFilter, IFilter> filterTransformationResult = QueryUtilities.transformFilterCollectionWithPostFiltering(queryFilters, filter -> transformFilter(filter));

        // The connector part may be null when nothing could be pushed down; getIntegrityItems then
        // uses its default filter.
        InfoTable integrityItems = getIntegrityItems(filterTransformationResult.result);
        
        ValueCollection params = new ValueCollection();
        params.put("itemIds", new InfoTablePrimitive(getItemsIdsAsGenericStringList(integrityItems)));
        // GetAttachments receives the bare ids of every item found, as a one-column generic string
        // list.
        InfoTable connectorResponse = runThingServiceAndRestoreContext(getConnector(), "GetAttachments", params);
        InfoTable connectorResult = dataShape.clone();
        connectorResult.addRowsFrom(connectorResponse, true);
        // The connector returns bare item ids in ItemId. The id-to-type map lets each row get the
        // URN of the provider that matches its item type.
        updateAttachmentsWithItemsUrns(connectorResult, createItemIdToItemTypeMap(integrityItems));
        // Must run after the URN update, since the composite Id embeds the URN; rows dropped there
        // never get an Id.
        addAttachmentIds(connectorResult);
        // Runs last, so Id and ItemId post-filters compare against the composite and URN values,
        // not the connector's bare ids.
        InfoTable result = TWXQueryUtils.applyFilter(connectorResult, filterTransformationResult.postFilter);
        logger.debug(methodName + "Service finished");
        return result;
    }
 
    /**
     * Dispatches by filter type. Filter types other than collection, range and set go entirely to
     * the post-filter, with no connector part.
     */
    private FilterTransformResult<IFilter, IFilter> transformFilter(IFilter filter) {
		if (filter instanceof FilterCollection) {
			return transformFilterCollection((FilterCollection)filter);
		}
		if (filter instanceof RangeFilter) {
			return transformRangeFilter((RangeFilter) filter);
		}
		if (filter instanceof SetFilter) {
			return transformSetFilter((SetFilter) filter);
		}
		return new FilterTransformResult<>(null, filter);
	}

    
    /**
     * Nested collections recurse back through transformFilter, so grouped conditions get the same
     * per-filter handling.
     */
    private FilterTransformResult<IFilter, IFilter> transformFilterCollection(FilterCollection filters) {
    	return QueryUtilities.transformFilterCollectionWithPostFiltering(filters, filter -> transformFilter(filter));
	}

	/**
	 * One item can hold many attachments, so an "Id" filter cannot go to the connector directly.
	 * An including one is widened to an "ItemId" filter on the owning item URNs. The original filter
	 * is kept as the post-filter, which narrows the rows back to the requested attachments. An
	 * excluding one is only post-filtered, since excluding the items would drop their other
	 * attachments.
	 */
	private FilterTransformResult<IFilter, IFilter> transformSetFilter(SetFilter filter) {
		// Stays null for a direct ItemId filter, because the connector-side ID filter already
		// gives the exact rows.
		IFilter postFilter = null;
		
		if (filter.getFieldName().equals("Id") && filter.isInclusive()) {
			ArrayList<Object> itemIds = new ArrayList<Object>();
			for (Object attachmentId : filter.getMatchItems()) {
				// Each requested attachment contributes its item URN. For example, "u1::F::x.txt"
				// and "u1::F::y.txt" both add "u1", and the duplicate is kept.
				itemIds.add(new AttachmentId((String) attachmentId).getItemUrn());
			}
			postFilter = filter;
			filter = new SetFilter("ItemId", itemIds, filter.isInclusive());
		}
		// Reached both by a direct ItemId filter and by an including Id filter that was widened
		// above.
		if(filter.getFieldName().equals("ItemId")) {
			ArrayList<Object> matchItems = new ArrayList<Object>();
			for (Object object : filter.getMatchItems()) {
				String itemUrn = (String)object;
				try {
				// URNs that belong to another connector, or that fail validation, are logged and
				// left out instead of failing the query. If all are left out, an empty match list
				// is sent.
				validateItemUrn(itemUrn);
				matchItems.add(ResourceManager.getIdFromUrn(itemUrn));
				} catch(Exception e) {
					logger.warn(e.getMessage());
				}
			}
			// The connector's field is "ID" and holds bare item ids. The inclusive flag is carried
			// over, so an excluding ItemId filter stays excluding.
			return new FilterTransformResult<>(new SetFilter("ID", matchItems, filter.isInclusive()), postFilter);
		}
		// Excluding Id filters and set filters on other fields end here and are applied only as
		// post-filters.
		return new FilterTransformResult<>(null, filter);
	}

	private FilterTransformResult<IFilter, IFilter> transformRangeFilter(RangeFilter filter) {
		String fieldName = filter.getFieldName();
		int matchType = filter.getMatchType();
		// equal (0) and not equal (-3) become a single-value set filter, including or excluding
		if (matchType == 0 || matchType == -3) {
			if (fieldName.equals("Id") || fieldName.equals("ItemId")) {
				ArrayList<Object> items = new ArrayList<Object>();
				items.add(filter.getMatchValue());
				IFilter equivalentSetFilter = new SetFilter(fieldName, items, matchType == 0);
				// Goes back through transformFilter so the new set filter gets the same Id
				// widening and ItemId conversion as a real set filter.
				return transformFilter(equivalentSetFilter);
			}
		}
		// Other match types, and equality on other fields, are left entirely to the post-filter.
		return new FilterTransformResult<>(null, filter);
	}

	/**
	 * Calls the connector's GetItems with a two-column ID/Type shape. Type is needed later to
	 * choose the resource provider when each attachment's item URN is rebuilt.
	 */
	private InfoTable getIntegrityItems(IFilter filter) throws Exception {
		if (filter == null) {
			// Used when no part of the query could be pushed down to the connector.
			filter = new RangeFilter("ID", -1, -1);
		}
		InfoTable itemsDataShape = new InfoTable();
		itemsDataShape.addField(new FieldDefinition("ID", BaseTypes.STRING));
		itemsDataShape.addField(new FieldDefinition("Type", BaseTypes.STRING));
		ValueCollection getItemsParams = new ValueCollection();
		getItemsParams.setValue("dataShape", new InfoTablePrimitive(itemsDataShape));
		// The same two-column table serves as both the result shape and the query shape.
		getItemsParams.setValue("queryDataShape", new InfoTablePrimitive(itemsDataShape));
		Query query = new Query();
		query.setFilters(filter);
		getItemsParams.setValue("queryDefinition", new JSONPrimitive(TWXQueryUtils.convertQueryToJson(query)));
		return runThingServiceAndRestoreContext(getConnector(), "GetItems", getItemsParams);
	}

	/**
	 * Gives an empty list when no items were found; GetAttachments is still called with it.
	 */
	private InfoTable getItemsIdsAsGenericStringList(InfoTable integrityItems) {
		InfoTable itemIds = TWXInfoTableUtils.createGenericStringList(new String[0]);
		for (ValueCollection item : integrityItems.getRows()) {
			TWXInfoTableUtils.addGenericStringListValues(itemIds, new String[] { item.getStringValue("ID") });
		}
		return itemIds;
	}
	
	/**
	 * If the same ID appears twice, the later row's Type wins.
	 */
	private Map<String, String> createItemIdToItemTypeMap(InfoTable integrityItems) {
		Map<String, String> itemsMap = new HashMap<String, String>();
		for (ValueCollection item : integrityItems.getRows()) {
			itemsMap.put(item.getStringValue("ID"), item.getStringValue("Type"));
		}
		return itemsMap;
	}

	/**
	 * Rows are copied into a fresh table with the same shape, and the input table is then refilled
	 * from it. This is how rows whose URN can't be built are removed from the caller's table in
	 * place.
	 */
	private void updateAttachmentsWithItemsUrns(InfoTable attachments, Map<String, String> itemIdToItemTypeMap) throws Exception {
		InfoTable augmentedAttachments = new InfoTable(attachments.getDataShape());
		for (ValueCollection attachmentRow : attachments.getRows()) {
			try {
				attachmentRow.SetStringValue("ItemId",
						getItemUrnByItemType(attachmentRow.getStringValue("ItemId"), itemIdToItemTypeMap));
			} catch (Exception e) {
				// The failing row is logged and skipped, so it is missing from the service result.
				logger.warn("No resource provider for attachment: " + new AttachmentId(attachmentRow).toString() + " " + e.getMessage());
				continue;
			}
			augmentedAttachments.addRow(attachmentRow);
		}
		attachments.removeAllRows();
		attachments.addRowsFrom(augmentedAttachments, true);
	}
	
	private String getItemUrnByItemType(String itemId, Map<String, String> itemTypesMap) throws Exception {
		// Item type and connector name select the provider name, which ResourceManager combines
		// with the bare id into a URN.
		return ResourceManager.getUrn(IntegrityExtUtils.getResourceProviderName(itemTypesMap.get(itemId), getConnectorName()), itemId);
	}
	
	/**
	 * The Id is built from the ItemId, FieldName and FileName columns, so ItemId must already hold
	 * the URN.
	 */
	private void addAttachmentIds(InfoTable objects) throws Exception {
		for (ValueCollection resultRow : objects.getRows()) {
			resultRow.SetStringValue("Id", new AttachmentId(resultRow).toString());
		}
	}

    /**
     * Pairs each row with a file path from extraParams by position and fills in missing file names
     * from those paths. Each row is then validated and sent to AddAttachment, and failing rows are
     * only logged. Created rows are read back through this thing's Get service with an Id set
     * filter; if none were created, an empty clone of the shape is returned.
     */
    @Override
    @ThingworxServiceDefinition(name = "CreateResourcesImpl", category = "PTC", description = "Creates resources", isAllowOverride = true)
    @ThingworxServiceResult(name = "result", baseType = "INFOTABLE")
    public InfoTable CreateResourcesImpl(
            @ThingworxServiceParameter(name = "objects", baseType = "INFOTABLE", description = "a table of objects to update") InfoTable objects,
            @ThingworxServiceParameter(name = "dataShape", baseType = "INFOTABLE", description = "InfoTable that contains the DataShape") InfoTable dataShape, 
            @ThingworxServiceParameter(name = "extraParams", baseType = "JSON", description = "Optional parameters passed to ResourceProvider service calls") JSONObject extraParams) throws Exception{
        String methodName = getName() + ": CreateResourcesImpl";
        logger.debug(methodName + "Service started");
        Objects.requireNonNull(objects, "objects parameter is missing");
        Objects.requireNonNull(dataShape, "dataShape parameter is missing");
        Objects.requireNonNull(extraParams, "extraParams parameter is missing");
        // Must come before updateAttachmentsWithFileNames, which takes the file name from the path
        // column added here.
        augmentAttachmentsWithFilePaths(objects, extraParams);
        updateAttachmentsWithFileNames(objects);
        ArrayList<Object> createdAttachmentsIds = new ArrayList<Object>();
        for(ValueCollection attachmentRow : objects.getRows()) {
            // Built from the row's columns, so it relies on FileName having been filled in above.
            AttachmentId attachmentId = new AttachmentId(attachmentRow);
            try {
               validateItemUrn(attachmentId.getItemUrn());
                // call AddAttachment service method to the connector
                runThingServiceAndRestoreContext(getConnector(), "AddAttachment", getAttachmentConnectorParams(attachmentRow));
                createdAttachmentsIds.add(attachmentId.toString());
            }  catch (Exception e) { // if this resource could not be created for any reason
                logger.warn("Error creating attachment: " + new AttachmentId(attachmentRow).toString() + ", " + e.getMessage());
            }
        } 
        InfoTable result = dataShape.clone();
        if(!createdAttachmentsIds.isEmpty()) {
        	Query query = new Query();
        	// The collected composite ids drive the read-back, so the result holds the attachments
        	// as the connector now reports them.
        	query.setFilters(new SetFilter("Id", createdAttachmentsIds, true));
        	result.addRowsFrom(callGet(TWXQueryUtils.convertQueryToJson(query), dataShape, extraParams), true);    
        }
        logger.debug(methodName + "Service finished");
        return result;
    }
    
    /**
     * Uses the Id column when it is non-empty and otherwise builds the id from the row's columns.
     * The connector gets the bare item id, and the summary and repository path come straight from
     * the row.
     */
    private ValueCollection getAttachmentConnectorParams(ValueCollection attachment) throws Exception {
    	String id = attachment.getStringValue("Id");
    	AttachmentId attachmentId;
    	if(id != null && !id.isEmpty()) {
    		attachmentId = new AttachmentId(id);
    	} else {
    		attachmentId = new AttachmentId(attachment);
    	}
    	ValueCollection row = new ValueCollection();
        row.SetStringValue("itemId", attachmentId.getItemId());
        row.SetStringValue("fieldName", attachmentId.getFieldName());
        row.SetStringValue("fileName", attachmentId.getAttachmentName());
        row.SetStringValue("summary", attachment.getStringValue("Summary"));
        row.SetStringValue("path",attachment.getStringValue("path"));
        return row;
    }

	/**
	 * Adds a "path" column and gives each row the path at the same position in the list, so the
	 * first path goes to the first row. A missing path option or a count mismatch throws before
	 * any row is changed.
	 */
	private InfoTable augmentAttachmentsWithFilePaths(InfoTable objects, JSONObject extraParams) throws Exception {
		List<String> filePaths = getFilePaths(extraParams);
		Objects.requireNonNull(filePaths, "No Files provided to attach");
		// For example, two rows with "$file_path" set to "a/x.txt,b/y.txt" pass, while three rows
		// with the same value throw.
		if(filePaths.size() != objects.getRowCount()) {
			throw new IllegalArgumentException("Number of attachments to create doesn't match the number of provided files.");
		}
		objects.addField(new FieldDefinition("path", BaseTypes.STRING));
		for(ValueCollection attachmentRow: objects.getRows()) {
			String repositoryPath = filePaths.get(objects.getRows().indexOf(attachmentRow));
			attachmentRow.SetStringValue("path", repositoryPath);
		}
		return objects;
	}

	/**
	 * Rows that already have a FileName keep it. Otherwise the text after the last '/' is used, so
	 * "docs/specs/a.pdf" gives "a.pdf"; a path without '/' is used whole, since lastIndexOf
	 * returns -1 and the substring starts at 0.
	 */
	private InfoTable updateAttachmentsWithFileNames(InfoTable objects) {
		for(ValueCollection attachmentRow : objects.getRows()) {
			String fileName = attachmentRow.getStringValue("FileName");
			if(fileName != null && !fileName.isEmpty()) {
				continue;
			}
			String repositoryPath = attachmentRow.getStringValue("path");
			try {
				attachmentRow.SetStringValue("FileName", new StringPrimitive(repositoryPath.substring(repositoryPath.lastIndexOf(REPOSITORY_PATH_SEPARATOR) + 1)));
			} catch (Exception e) {
				 AttachmentId id = new AttachmentId(attachmentRow);
				 logger.warn("Error updating fileName for attachment " + id.toString() + e.getMessage());
			}
		}
		return objects;
	}

	/**
	 * Returns null when the option is missing, not a string, or blank after trimming. Entries are
	 * split on commas and are not trimmed one by one, so "a.txt, b.txt" gives "a.txt" and "
	 * b.txt".
	 */
	private List<String> getFilePaths(JSONObject extraParams) {
		Object filePathsValue = extraParams.opt(FILE_PATH_EXTRAPARAMS_OPTION);
		if(filePathsValue != null && filePathsValue instanceof String) {
			String filePathsString = ((String) filePathsValue).trim();
			if(!filePathsString.isEmpty()) {
				return new ArrayList<String>(Arrays.asList(filePathsString.split(",")));
			}
		}
		return null;
	}

    /**
     * Requires a composite Id column on every row and file paths in extraParams matching the row
     * count. For each row it checks the connector and checks that no identifying field changed,
     * then calls EditAttachment; failing rows are logged and skipped. Edited rows are read back
     * through Get.
     */
    @Override
    @ThingworxServiceDefinition(name = "UpdateResourcesImpl", category = "PTC", description = "U.", isAllowOverride = false)
    @ThingworxServiceResult(name = "result", baseType = "INFOTABLE", description = "An InfoTable of the resources")
    public InfoTable UpdateResourcesImpl(
            @ThingworxServiceParameter(name = "objects", baseType = "INFOTABLE", description = "Objects to performed the update on") InfoTable objects, 
            @ThingworxServiceParameter(name = "dataShape", baseType = "INFOTABLE", description = "The shape of the item") InfoTable dataShape, 
            @ThingworxServiceParameter(name = "extraParams", baseType = "JSON", description = "Optional extra parameteres") JSONObject extraParams) throws Exception {
        String methodName = getName() + ": UpdateResourcesImpl";
        logger.debug(methodName + "Service started");
        augmentAttachmentsWithFilePaths(objects, extraParams);
        ArrayList<Object> editedAttachmentsIds = new ArrayList<Object>();
        for(ValueCollection attachmentRow: objects.getRows()) {
            // Parsed outside the try, so a missing or malformed Id ends the whole call instead of
            // skipping the row.
            AttachmentId attachmentId = new AttachmentId(attachmentRow.getStringValue("Id"));
            try {
                validateItemUrn(attachmentId.getItemUrn());
                validateReadOnlyFields(attachmentId, attachmentRow);
                runThingServiceAndRestoreContext(getConnector(), "EditAttachment", getAttachmentConnectorParams(attachmentRow));
                editedAttachmentsIds.add(attachmentId.toString());
            } catch (Exception e) {
                // The logged id is built from the row's columns, which can differ from the Id
                // being edited.
                logger.warn("Error editing attachment with ID: " + new AttachmentId(attachmentRow).toString() + " " + e.getMessage());
            }
        }
        InfoTable result = dataShape.clone();
        if(!editedAttachmentsIds.isEmpty()) {
        	Query query = new Query();
        	query.setFilters(new SetFilter("Id", editedAttachmentsIds, true));
        	result.addRowsFrom(callGet(TWXQueryUtils.convertQueryToJson(query), dataShape, extraParams), true);    
        }
        logger.debug(methodName + "Service finished");
        return result;
    }

	/**
	 * Compares the id built from the row's columns with the one parsed from its Id; a null column
	 * counts as unchanged. All differences are collected into one message, so a new FileName
	 * "b.txt" on Id "u::F::a.txt" gives " Field 'FileName' is readOnly".
	 */
	private void validateReadOnlyFields (AttachmentId attachmentId, ValueCollection attachmentObject) {
        AttachmentId newAttachmentId = new AttachmentId(attachmentObject);
        StringBuilder messageBuilder = new StringBuilder();
        if(newAttachmentId.getAttachmentName() != null && !newAttachmentId.getAttachmentName().equals(attachmentId.getAttachmentName())) {
            messageBuilder.append(" Field 'FileName' is readOnly");
        }
        if(newAttachmentId.getFieldName() != null && !newAttachmentId.getFieldName().equals(attachmentId.getFieldName())) {
            messageBuilder.append(" Field 'FieldName' is readOnly");
        }
        if(newAttachmentId.getItemUrn() != null &&!newAttachmentId.getItemUrn().equals(attachmentId.getItemUrn())) {
            messageBuilder.append(" Field 'ItemId' is readOnly");
        }
        if(messageBuilder.length() > 0) {
            throw new IllegalArgumentException(messageBuilder.toString());
        }
    }
    
    /**
     * Validation runs outside the try, so a connector mismatch stops the whole call, including the
     * rows after it. A RemoveAttachment failure is only logged and leaves that row out of the
     * result. The cached media entity is removed whether or not the connector call succeeded.
     */
    @Override
    @ThingworxServiceDefinition(name = "DeleteResourcesImpl", category = "PTC", description = "ID's of resources to delete.", isAllowOverride = false)
    @ThingworxServiceResult(name = "result", baseType = "INFOTABLE", description = "An InfoTable of the resources")
    public InfoTable DeleteResourcesImpl(@ThingworxServiceParameter(name = "objects", baseType = "INFOTABLE", description = "a table of objects to update") InfoTable objects) throws Exception {
        String methodName = getName() + ": DeleteResourcesImpl";
        logger.debug(methodName + "Service started");
        // The result has the input's shape, but only the Id column is set on each row.
        InfoTable result = new InfoTable(objects.getDataShape());
        for(ValueCollection attachmentRow : objects.getRows()) {
            AttachmentId attachmentId = new AttachmentId(attachmentRow.getStringValue("Id"));
            validateItemUrn(attachmentId.getItemUrn());            
            try {
                runThingServiceAndRestoreContext(getConnector(), "RemoveAttachment", getAttachmentConnectorParams(attachmentRow)); 
                ValueCollection resultRow = new ValueCollection();
                resultRow.SetStringValue("Id",attachmentId.toString());
                result.addRow(resultRow);
            } catch (Exception e) {
               logger.warn("Error deleting attachment with ID: " + attachmentId.toString());
            }
            // Same name as GetAttachmentUrl builds, so the downloaded copy of a deleted attachment
            // is removed too.
            String mediaEntityName = getMediaEntityName(attachmentId);
            if(MediaEntityManager.getInstance().getEntity(mediaEntityName) != null) {
            	MediaEntityManager.getInstance().deleteEntity(mediaEntityName, "Deleted parent Integrity Item", true);
            }
        }
        logger.debug(methodName + "Service finished");
        return result;
    }
    
    /**
     * Packs the query JSON, the shape and the extra parameters as the parameters of this thing's
     * own Get service.
     */
    private InfoTable callGet(JSONObject query, InfoTable dataShape, JSONObject extraParams) throws Exception {
        ValueCollection getParams = new ValueCollection();
        getParams.SetJSONValue("query", query);
        getParams.SetInfoTableValue("dataShape", dataShape);
        getParams.SetJSONValue("extraParams", extraParams);
        return runThingServiceAndRestoreContext(me(),"Get", getParams);
    }
	
	/**
	 * Holds the item URN, field name and attachment name. For a well-formed id, toString gives
	 * back the exact string the string constructor parsed.
	 */
	private static class AttachmentId {
		
		String itemUrn;
		String fieldName;
		String attachmentName;
		
		public AttachmentId(String attachmentId) {
			// split takes a regular expression, and "::" matches itself literally. None of the
			// three parts may contain "::", and parts beyond the third are ignored.
			String[] idComponents = attachmentId.split(ATTACHMENT_SEPARATOR);
			this.itemUrn = idComponents[0];
			this.fieldName = idComponents[1];
			this.attachmentName = idComponents[2];
		}
		
		public AttachmentId(String itemUrn, String fieldName, String attachmentName) {
			this.itemUrn = itemUrn;
			this.fieldName = fieldName;
			this.attachmentName = attachmentName;
		}

		/**
		 * Reads the ItemId (a URN), FieldName and FileName columns; any of them may be null, and
		 * toString then shows "null".
		 */
		public AttachmentId(ValueCollection attachmentObject) {
			this(attachmentObject.getStringValue("ItemId"), attachmentObject.getStringValue("FieldName"), attachmentObject.getStringValue("FileName"));
		}

		@Override
		public String toString() {
			return itemUrn + ATTACHMENT_SEPARATOR + fieldName + ATTACHMENT_SEPARATOR + attachmentName;
		}

		public String getItemUrn() {
			return itemUrn;
		}

		public String getFieldName() {
			return fieldName;
		}

		public String getAttachmentName() {
			return attachmentName;
		}
		
		/**
		 * Derived from the URN through ResourceManager on each call; nothing is cached.
		 */
		public String getItemId() {
			return ResourceManager.getIdFromUrn(itemUrn);
		}
		
		public String getItemProvider() {
			return ResourceManager.getProviderFromUrn(itemUrn);
		}
	}

	@Override
	protected void validateResourceProviderConfiguration() throws Exception {
		// No extra validation needed
	}
	
	@Override
    @ThingworxServiceDefinition(name = "AdditionalInitialization", category = "PTC", description = "Initializes the implementing provider thing", isAllowOverride = false)
    public void AdditionalInitialization() throws Exception {
	}

}
