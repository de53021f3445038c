/*
 * Stand-in for the ILM (item lifecycle) server behind the connector Thing that the project's
 * adapters call: a small working replacement that keeps everything in memory.
 */
package stub.ilm;

import com.thingworx.media.MediaEntity;
import com.thingworx.metadata.DataShapeDefinition;
import com.thingworx.metadata.FieldDefinition;
import com.thingworx.metadata.annotations.ThingworxServiceDefinition;
import com.thingworx.metadata.annotations.ThingworxServiceParameter;
import com.thingworx.metadata.annotations.ThingworxServiceResult;
import com.thingworx.system.managers.DataShapeManager;
import com.thingworx.system.managers.MediaEntityManager;
import com.thingworx.things.Thing;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;
import com.thingworx.types.data.queries.Query;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * The ILM server behind a connector Thing, in memory: fields, types, items, relationships (lists
 * of item ids in relationship fields), attachments and named queries, served through the services
 * the adapters call. Fields, types and queries are set up with {@link #addField}, {@link #addType}
 * and {@link #addQuery}; items come from CreateItem or {@link #createItem}. Field names are
 * matched ignoring case. Results hold the fields of the data shape asked for, in its spelling and
 * base types; a list shows as a table of Integrity_MKS_API_Item in an INFOTABLE field, else comma-joined.
 */
public class IlmServerConnector extends Thing {
	private static final String ITEM = "Integrity_MKS_API_Item";
	private static final String EXPAND_LEVEL = "expand-level";
	private static final List<String> SYSTEM_FIELDS = Arrays.asList("ID", "Type", "Created Date");
	private static final List<String> ATTACHMENT_FIELDS = Arrays.asList("ItemId", "FieldName", "FileName", "Summary");

	/** Field name: Name, Type (the kind), isMultiValued, allowedTypes. */
	private final Map<String, Map<String, Object>> fields = valueMap();
	/** Type name: Name, visibleFields, systemManagedFields. */
	private final Map<String, Map<String, Object>> types = new LinkedHashMap<>();
	/** Item id: the item's values by field name. */
	private final Map<String, Map<String, Object>> items = new LinkedHashMap<>();
	/** ItemId, FieldName, FileName, Summary, and the content under "bytes". */
	private final List<Map<String, Object>> attachments = new ArrayList<>();
	private final Map<String, String> queries = new HashMap<>();
	private int lastId;

	public IlmServerConnector() {
		addField("ID", "integer", false);
		addField("Type", "type", false);
		addField("Created Date", "date", false);
	}

	/** Adds a field of the given ILM kind; allowedTypes are the types a relationship field may point to. */
	public void addField(String name, String kind, boolean multiValued, String... allowedTypes) {
		Map<String, Object> field = valueMap();
		field.put("Name", name);
		field.put("Type", kind);
		field.put("isMultiValued", multiValued);
		field.put("allowedTypes", Arrays.asList(allowedTypes));
		fields.put(name, field);
	}

	/** Adds a type showing the given (already added) fields. */
	public void addType(String name, String... visibleFieldNames) {
		Map<String, Object> type = valueMap();
		type.put("Name", name);
		type.put("visibleFields", Arrays.stream(visibleFieldNames).map(field -> field(field).get("Name")).collect(Collectors.toList()));
		type.put("systemManagedFields", SYSTEM_FIELDS);
		types.put(name, type);
	}

	/** Keeps a named query, found by its name in GetRelatedItems. */
	public void addQuery(String name, String queryText) {
		queries.put(name, queryText);
	}

	/** Creates an item of the type with the given values by field name, as CreateItem does, and returns its id. */
	public String createItem(String typeName, Map<String, ?> values) {
		known(types.get(typeName), "type " + typeName);
		Map<String, Object> item = valueMap();
		setValues(item, values);
		String id = String.valueOf(++lastId);
		item.put("ID", id);
		item.put("Type", typeName);
		item.put("Created Date", DateTime.now());
		items.put(id, item);
		return id;
	}

	@ThingworxServiceDefinition(name = "GetTypes")
	public InfoTable GetTypes(@ThingworxServiceParameter(name = "dataShapeName", baseType = "DATASHAPENAME") String dataShapeName) {
		DataShapeDefinition shape = DataShapeManager.getInstance().getDataShapeDefinition(dataShapeName);
		InfoTable result = new InfoTable(shape.clone());
		for (Map<String, Object> type : types.values()) {
			ValueCollection row = row(type, shape);
			if (!shape.hasField("Name") && shape.getFields().size() == 1) {
				FieldDefinition only = shape.getFields().values().iterator().next();
				row.SetValue(only.getName(), type.get("Name"), only.getBaseType());
			}
			result.addRow(row);
		}
		return result;
	}

	@ThingworxServiceDefinition(name = "GetType")
	public InfoTable GetType(@ThingworxServiceParameter(name = "typeName", baseType = "STRING") String typeName,
			@ThingworxServiceParameter(name = "dataShape", baseType = "INFOTABLE") InfoTable dataShape) {
		return table(dataShape.getDataShape(), Collections.singletonList(known(types.get(typeName), "type " + typeName)));
	}

	@ThingworxServiceDefinition(name = "GetFields")
	public InfoTable GetFields(@ThingworxServiceParameter(name = "fieldNames", baseType = "INFOTABLE") InfoTable fieldNames,
			@ThingworxServiceParameter(name = "dataShape", baseType = "INFOTABLE") InfoTable dataShape) {
		List<Object> names = column(fieldNames);
		Collection<Map<String, Object>> chosen = names.isEmpty() ? fields.values()
				: names.stream().map(name -> field(String.valueOf(name))).collect(Collectors.toList());
		return table(dataShape.getDataShape(), chosen);
	}

	@ThingworxServiceDefinition(name = "GetItem")
	public InfoTable GetItem(@ThingworxServiceParameter(name = "itemId", baseType = "STRING") String itemId,
			@ThingworxServiceParameter(name = "dataShape", baseType = "INFOTABLE") InfoTable dataShape) {
		return table(dataShape.getDataShape(), Collections.singletonList(item(itemId)));
	}

	/** The items that the query text in additionalOptions ("queryDefinition=...") or the query JSON (against queryDataShape) selects. */
	@ThingworxServiceDefinition(name = "GetItems")
	public InfoTable GetItems(@ThingworxServiceParameter(name = "dataShape", baseType = "INFOTABLE") InfoTable dataShape,
			@ThingworxServiceParameter(name = "additionalOptions", baseType = "INFOTABLE") InfoTable additionalOptions,
			@ThingworxServiceParameter(name = "queryDefinition", baseType = "QUERY") JSONObject queryDefinition,
			@ThingworxServiceParameter(name = "queryDataShape", baseType = "INFOTABLE") InfoTable queryDataShape) {
		Predicate<Map<String, Object>> criterion;
		if (queryDefinition != null) {
			DataShapeDefinition queryShape = (queryDataShape == null ? dataShape : queryDataShape).getDataShape();
			Query query = new Query(queryDefinition);
			query.parseQuery(queryShape);
			criterion = item -> query.getFilters() == null || query.getFilters().evaluate(row(item, queryShape));
		} else {
			criterion = criterion(queryText(additionalOptions));
		}
		return table(dataShape.getDataShape(), items.values().stream().filter(criterion).collect(Collectors.toList()));
	}

	@ThingworxServiceDefinition(name = "CreateItem")
	@ThingworxServiceResult(name = "result", baseType = "STRING")
	public String CreateItem(@ThingworxServiceParameter(name = "typeName", baseType = "STRING") String typeName,
			@ThingworxServiceParameter(name = "fieldValues", baseType = "INFOTABLE") InfoTable fieldValues) {
		return createItem(typeName, firstRowValues(fieldValues));
	}

	/** Changes the given values, all or none. */
	@ThingworxServiceDefinition(name = "EditItem")
	public void EditItem(@ThingworxServiceParameter(name = "itemId", baseType = "STRING") String itemId,
			@ThingworxServiceParameter(name = "fieldValues", baseType = "INFOTABLE") InfoTable fieldValues) {
		Map<String, Object> edited = valueMap();
		edited.putAll(item(itemId));
		setValues(edited, firstRowValues(fieldValues));
		items.put(itemId, edited);
	}

	/** Removes the items, their attachments and the relationships pointing to them. */
	@ThingworxServiceDefinition(name = "DeleteItems")
	public void DeleteItems(@ThingworxServiceParameter(name = "itemIds", baseType = "INFOTABLE") InfoTable itemIds) {
		List<String> ids = column(itemIds).stream().map(id -> (String) item(String.valueOf(id)).get("ID")).collect(Collectors.toList());
		ids.forEach(items::remove);
		attachments.removeIf(attachment -> ids.contains(attachment.get("ItemId")));
		for (Map<String, Object> field : fields.values()) {
			if ("relationship".equals(field.get("Type"))) {
				items.values().forEach(item -> asList(item.get((String) field.get("Name"))).removeAll(ids));
			}
		}
	}

	/**
	 * The chosen items (by itemIds, else the named query, else the query text in additionalOptions,
	 * else all) at expand level "0", each followed by the items its relationship fields list at "1".
	 */
	@ThingworxServiceDefinition(name = "GetRelatedItems")
	public InfoTable GetRelatedItems(@ThingworxServiceParameter(name = "dataShape", baseType = "INFOTABLE") InfoTable dataShape,
			@ThingworxServiceParameter(name = "itemIds", baseType = "INFOTABLE") InfoTable itemIds,
			@ThingworxServiceParameter(name = "queryName", baseType = "STRING") String queryName,
			@ThingworxServiceParameter(name = "additionalOptions", baseType = "INFOTABLE") InfoTable additionalOptions,
			@ThingworxServiceParameter(name = "showExpandLevel", baseType = "BOOLEAN") Boolean showExpandLevel,
			@ThingworxServiceParameter(name = "relationshipFields", baseType = "INFOTABLE") InfoTable relationshipFields) {
		List<Map<String, Object>> chosen;
		if (itemIds != null) {
			chosen = column(itemIds).stream().map(id -> item(String.valueOf(id))).collect(Collectors.toList());
		} else {
			String queryText = queryName == null ? queryText(additionalOptions) : known(queries.get(queryName), "query " + queryName);
			chosen = items.values().stream().filter(criterion(queryText)).collect(Collectors.toList());
		}
		DataShapeDefinition shape = dataShape.getDataShape().clone();
		boolean expand = !Boolean.FALSE.equals(showExpandLevel);
		if (expand && !shape.hasField(EXPAND_LEVEL)) {
			shape.addFieldDefinition(new FieldDefinition(EXPAND_LEVEL, BaseTypes.STRING));
		}
		List<String> relationships = column(relationshipFields).stream().map(String::valueOf).collect(Collectors.toList());
		for (String name : relationships) {
			if (field(name) != null && !shape.hasField(name)) {
				shape.addFieldDefinition(new FieldDefinition(name, BaseTypes.INFOTABLE));
			}
		}
		InfoTable result = new InfoTable(shape);
		for (Map<String, Object> item : chosen) {
			addRow(result, item, expand ? "0" : null);
			for (String relationship : relationships) {
				for (Object id : asList(item.get(relationship))) {
					addRow(result, items.get(String.valueOf(id)), expand ? "1" : null);
				}
			}
		}
		return result;
	}

	@ThingworxServiceDefinition(name = "GetAttachments")
	public InfoTable GetAttachments(@ThingworxServiceParameter(name = "itemIds", baseType = "INFOTABLE") InfoTable itemIds) {
		List<Object> ids = column(itemIds);
		return table(attachmentShape(), attachments.stream().filter(attachment -> ids.contains(attachment.get("ItemId"))).collect(Collectors.toList()));
	}

	@ThingworxServiceDefinition(name = "GetAttachment")
	public InfoTable GetAttachment(@ThingworxServiceParameter(name = "itemId", baseType = "STRING") String itemId,
			@ThingworxServiceParameter(name = "fieldName", baseType = "STRING") String fieldName,
			@ThingworxServiceParameter(name = "fileName", baseType = "STRING") String fileName) {
		return table(attachmentShape(), Collections.singletonList(attachment(itemId, fieldName, fileName)));
	}

	/** Attaches the bytes of the file at path (on this machine) to an attachment field of the item. */
	@ThingworxServiceDefinition(name = "AddAttachment")
	public void AddAttachment(@ThingworxServiceParameter(name = "itemId", baseType = "STRING") String itemId,
			@ThingworxServiceParameter(name = "fieldName", baseType = "STRING") String fieldName,
			@ThingworxServiceParameter(name = "fileName", baseType = "STRING") String fileName,
			@ThingworxServiceParameter(name = "summary", baseType = "STRING") String summary,
			@ThingworxServiceParameter(name = "path", baseType = "STRING") String path) throws Exception {
		Map<String, Object> field = field(fieldName);
		if (!"attachment".equals(field.get("Type"))) {
			throw new IllegalArgumentException(fieldName + " is no attachment field");
		}
		Objects.requireNonNull(path, "path");
		Map<String, Object> attachment = valueMap();
		attachment.put("ItemId", item(itemId).get("ID"));
		attachment.put("FieldName", field.get("Name"));
		attachment.put("FileName", fileName == null ? Paths.get(path).getFileName().toString() : fileName);
		if (find(itemId, fieldName, (String) attachment.get("FileName")) != null) {
			throw new IllegalArgumentException("Attachment " + attachment.get("FileName") + " already exists on item " + itemId);
		}
		attachment.put("Summary", summary);
		attachment.put("bytes", Files.readAllBytes(Paths.get(path)));
		attachments.add(attachment);
	}

	/** Changes the summary, and the bytes when a path is given. */
	@ThingworxServiceDefinition(name = "EditAttachment")
	public void EditAttachment(@ThingworxServiceParameter(name = "itemId", baseType = "STRING") String itemId,
			@ThingworxServiceParameter(name = "fieldName", baseType = "STRING") String fieldName,
			@ThingworxServiceParameter(name = "fileName", baseType = "STRING") String fileName,
			@ThingworxServiceParameter(name = "summary", baseType = "STRING") String summary,
			@ThingworxServiceParameter(name = "path", baseType = "STRING") String path) throws Exception {
		Map<String, Object> attachment = attachment(itemId, fieldName, fileName);
		if (summary != null) {
			attachment.put("Summary", summary);
		}
		if (path != null) {
			attachment.put("bytes", Files.readAllBytes(Paths.get(path)));
		}
	}

	@ThingworxServiceDefinition(name = "RemoveAttachment")
	public void RemoveAttachment(@ThingworxServiceParameter(name = "itemId", baseType = "STRING") String itemId,
			@ThingworxServiceParameter(name = "fieldName", baseType = "STRING") String fieldName,
			@ThingworxServiceParameter(name = "fileName", baseType = "STRING") String fileName) {
		attachments.remove(attachment(itemId, fieldName, fileName));
	}

	/** Puts the attachment's bytes into a media entity of the given name. */
	@ThingworxServiceDefinition(name = "DownloadAttachment")
	public void DownloadAttachment(@ThingworxServiceParameter(name = "itemId", baseType = "STRING") String itemId,
			@ThingworxServiceParameter(name = "fieldName", baseType = "STRING") String fieldName,
			@ThingworxServiceParameter(name = "fileName", baseType = "STRING") String fileName,
			@ThingworxServiceParameter(name = "mediaEntityName", baseType = "STRING") String mediaEntityName) {
		MediaEntityManager.getInstance().addEntity(new MediaEntity(mediaEntityName, (byte[]) attachment(itemId, fieldName, fileName).get("bytes")));
	}

	/** Stores the values under the fields' own names in their kinds' Java classes; system fields are skipped, unknown fields throw. */
	private void setValues(Map<String, Object> item, Map<String, ?> values) {
		for (Map.Entry<String, ?> entry : values.entrySet()) {
			Map<String, Object> field = field(entry.getKey());
			String name = (String) field.get("Name");
			Object value = entry.getValue();
			if (SYSTEM_FIELDS.contains(name)) {
				continue;
			}
			if (value == null || "".equals(value)) {
				item.remove(name);
			} else if ("relationship".equals(field.get("Type")) || Boolean.TRUE.equals(field.get("isMultiValued"))) {
				List<Object> list = new ArrayList<>();
				for (Object element : value instanceof InfoTable ? column((InfoTable) value) : value instanceof Collection ? (Collection<?>) value
						: Arrays.asList(value.toString().split(","))) {
					String text = String.valueOf(element).trim();
					if (!text.isEmpty()) {
						list.add(single(field, text));
					}
				}
				item.put(name, list);
			} else {
				item.put(name, single(field, value));
			}
		}
	}

	/** The value in the Java class of the field's kind; a relationship's id must name an item of an allowed type. */
	private Object single(Map<String, Object> field, Object value) {
		switch ((String) field.get("Type")) {
			case "integer":
				return BaseTypes.INTEGER.convert(value);
			case "float":
				return BaseTypes.NUMBER.convert(value);
			case "date":
				return BaseTypes.DATETIME.convert(value);
			case "logical":
				return BaseTypes.BOOLEAN.convert(value);
			case "relationship":
				Map<String, Object> target = item(value.toString());
				List<?> allowed = (List<?>) field.get("allowedTypes");
				if (!allowed.isEmpty() && !allowed.contains(target.get("Type"))) {
					throw new IllegalArgumentException("Item " + value + " is of no type allowed in " + field.get("Name"));
				}
				return target.get("ID");
			default:
				return value.toString();
		}
	}

	private Map<String, Object> field(String name) {
		return known(fields.get(name), "field " + name);
	}

	private Map<String, Object> item(String id) {
		return known(items.get(id), "item " + id);
	}

	private Map<String, Object> attachment(String itemId, String fieldName, String fileName) {
		return known(find(item(itemId).get("ID").toString(), fieldName, fileName), "attachment " + fileName + " in " + fieldName + " of item " + itemId);
	}

	private static <V> V known(V value, String what) {
		if (value == null) {
			throw new IllegalArgumentException("Unknown " + what);
		}
		return value;
	}

	private Map<String, Object> find(String itemId, String fieldName, String fileName) {
		return attachments.stream().filter(attachment -> attachment.get("ItemId").equals(itemId)
				&& ((String) attachment.get("FieldName")).equalsIgnoreCase(fieldName) && attachment.get("FileName").equals(fileName))
				.findFirst().orElse(null);
	}

	private Predicate<Map<String, Object>> criterion(String queryText) {
		return queryText == null ? item -> true : IlmQuery.parse(queryText, fields.keySet());
	}

	/** The text after "queryDefinition=" in the options, or null. */
	private static String queryText(InfoTable additionalOptions) {
		for (Object option : column(additionalOptions)) {
			if (String.valueOf(option).startsWith("queryDefinition=")) {
				return String.valueOf(option).substring("queryDefinition=".length());
			}
		}
		return null;
	}

	/** The values of the first row for the fields of the table's data shape that the row holds. */
	private static Map<String, Object> firstRowValues(InfoTable table) {
		Map<String, Object> values = new LinkedHashMap<>();
		ValueCollection row = table.getFirstRow();
		for (String name : table.getDataShape().getFields().keySet()) {
			if (row != null && row.has(name)) {
				values.put(name, row.getValue(name));
			}
		}
		return values;
	}

	/** The values of the table's first field, or none. */
	private static List<Object> column(InfoTable table) {
		if (table == null || table.getDataShape().getFields().isEmpty()) {
			return new ArrayList<>();
		}
		String name = table.getDataShape().getFields().keySet().iterator().next();
		return table.getRows().stream().map(row -> row.getValue(name)).collect(Collectors.toList());
	}

	private static InfoTable table(DataShapeDefinition shape, Collection<Map<String, Object>> values) {
		InfoTable table = new InfoTable(shape.clone());
		values.forEach(entry -> table.addRow(row(entry, shape)));
		return table;
	}

	private static void addRow(InfoTable table, Map<String, Object> item, String expandLevel) {
		if (item != null) {
			ValueCollection row = row(item, table.getDataShape());
			if (expandLevel != null) {
				row.SetStringValue(EXPAND_LEVEL, expandLevel);
			}
			table.addRow(row);
		}
	}

	/** A row of the data shape's fields, each value converted to the field's base type. */
	private static ValueCollection row(Map<String, Object> values, DataShapeDefinition shape) {
		ValueCollection row = new ValueCollection();
		for (FieldDefinition field : shape.getFields().values()) {
			Object value = values.get(field.getName());
			if (field.getBaseType() == BaseTypes.INFOTABLE) {
				InfoTable list = new InfoTable();
				list.addField(new FieldDefinition(ITEM, BaseTypes.STRING));
				for (Object element : asList(value)) {
					ValueCollection listRow = new ValueCollection();
					listRow.SetStringValue(ITEM, element);
					list.addRow(listRow);
				}
				value = list;
			} else if (value instanceof Collection) {
				value = ((Collection<?>) value).isEmpty() ? null : ((Collection<?>) value).stream().map(String::valueOf).collect(Collectors.joining(","));
			}
			row.SetValue(field.getName(), value, field.getBaseType());
		}
		return row;
	}

	private static Collection<?> asList(Object value) {
		return value == null ? Collections.emptyList() : value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
	}

	private static DataShapeDefinition attachmentShape() {
		DataShapeDefinition shape = new DataShapeDefinition();
		ATTACHMENT_FIELDS.forEach(name -> shape.addFieldDefinition(new FieldDefinition(name, BaseTypes.STRING)));
		return shape;
	}

	private static <V> Map<String, V> valueMap() {
		return new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	}
}
