/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.things;

import com.thingworx.common.utils.ConfigurationTableUtilities;
import com.thingworx.entities.EntityReference;
import com.thingworx.entities.RootEntity;
import com.thingworx.entities.collections.EntityReferenceCollection;
import com.thingworx.metadata.ConfigurationTableDefinition;
import com.thingworx.metadata.FieldDefinition;
import com.thingworx.metadata.PropertyDefinition;
import com.thingworx.metadata.annotations.ThingworxPropertyDefinition;
import com.thingworx.metadata.annotations.ThingworxPropertyDefinitions;
import com.thingworx.metadata.annotations.ThingworxServiceDefinition;
import com.thingworx.metadata.annotations.ThingworxServiceParameter;
import com.thingworx.metadata.annotations.ThingworxServiceResult;
import com.thingworx.system.managers.ThingShapeManager;
import com.thingworx.thingshape.ThingShape;
import com.thingworx.things.properties.ThingProperty;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.ConfigurationTable;
import com.thingworx.types.InfoTable;
import com.thingworx.types.TagCollection;
import com.thingworx.types.collections.ConfigurationTableCollection;
import com.thingworx.types.collections.ValueCollection;
import com.thingworx.types.primitives.IPrimitiveType;
import com.thingworx.webservices.context.ThreadLocalContext;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONObject;

/**
 * A Thing: configuration tables from the annotations of its class chain, properties from those of
 * the class chain and of the shapes it implements, tags, and services found among the annotated
 * methods of both.
 */
public class Thing extends RootEntity {
	private String thingTemplate;
	private final ConfigurationTableCollection configurationData = new ConfigurationTableCollection();
	private final Map<String, ThingProperty> properties = new LinkedHashMap<>();
	private EntityReferenceCollection implementedThingShapes = new EntityReferenceCollection();
	private final TagCollection tags = new TagCollection();
	private boolean running;

	public String getThingTemplate() {
		return thingTemplate;
	}

	public void setThingTemplate(String thingTemplate) {
		this.thingTemplate = thingTemplate;
	}

	/** Adds the configuration tables that the class chain declares, and the properties that it and the implemented shapes declare, where the Thing lacks them. */
	public void initializeEntity() throws Exception {
		List<Class<?>> classes = new ArrayList<>();
		for (Class<?> cls = getClass(); cls != Object.class; cls = cls.getSuperclass()) {
			classes.add(cls);
			for (ConfigurationTableDefinition table : ConfigurationTableUtilities.loadConfigurationTableDefinitions(cls).values()) {
				if (!configurationData.containsKey(table.getName())) {
					configurationData.put(table.getName(), ConfigurationTable.createFromDataShape(table.getName(), table.getDataShape(), table.isMultiRow(), table.getOrdinal()));
				}
			}
		}
		for (EntityReference shape : implementedThingShapes) {
			classes.add(Class.forName(ThingShapeManager.getInstance().getEntity(shape.getName()).getClassName()));
		}
		for (Class<?> cls : classes) {
			ThingworxPropertyDefinitions definitions = cls.getDeclaredAnnotation(ThingworxPropertyDefinitions.class);
			for (ThingworxPropertyDefinition property : definitions == null ? new ThingworxPropertyDefinition[0] : definitions.properties()) {
				properties.computeIfAbsent(property.name(), name -> new ThingProperty(new PropertyDefinition(
						BaseTypes.valueOf(property.baseType()), Arrays.asList(property.aspects()).contains("isReadOnly:true"))));
			}
		}
	}

	/** Runs when the Thing starts or restarts. */
	protected void initializeThing() throws Exception {
	}

	/** Nothing reads whether a Thing is enabled, so it is not kept. */
	public void EnableThing() {
	}

	/** Stops the Thing, runs initializeThing() and starts it again. */
	public void RestartThing() throws Exception {
		running = false;
		initializeThing();
		start();
	}

	public void start() {
		running = true;
	}

	public boolean isRunning() {
		return running;
	}

	public ConfigurationTableCollection getConfigurationData() {
		return configurationData;
	}

	public InfoTable GetConfigurationTable(String tableName) {
		return configurationData.getConfigurationTable(tableName);
	}

	public void setStringConfigurationSetting(String tableName, String fieldName, String value) throws Exception {
		ConfigurationTable table = configurationData.getConfigurationTable(tableName);
		if (table == null) {
			throw new Exception("No configuration table " + tableName + " on " + getName());
		}
		if (table.getFirstRow() == null) {
			table.addRow(new ValueCollection());
		}
		table.getFirstRow().SetStringValue(fieldName, value);
	}

	/** Replaces the rows of the configuration table with those given. */
	public void SetMultiRowConfigurationTable(String tableName, InfoTable values, Boolean persistent) {
		// The persistent argument is ignored because this stub stores nothing, whereas on the
		// platform it decides whether the new rows are saved with the Thing.
		ConfigurationTable table = configurationData.computeIfAbsent(tableName,
				name -> ConfigurationTable.createFromDataShape(name, values.getDataShape(), true, 0));
		table.removeAllRows();
		table.addRowsFrom(values, false);
	}

	public ThingProperty getProperty(String name) {
		return properties.get(name);
	}

	public void setPropertyValue(String name, IPrimitiveType<?, ?> value) throws Exception {
		ThingProperty property = properties.get(name);
		if (property == null || property.getPropertyDefinition().isReadOnly()) {
			throw new Exception("Property " + name + " of " + getName() + (property == null ? " does not exist" : " is read-only"));
		}
		property.setValue(value);
	}

	public EntityReferenceCollection getImplementedThingShapes() {
		return implementedThingShapes;
	}

	public void setImplementedThingShapes(EntityReferenceCollection shapes) {
		implementedThingShapes = shapes;
	}

	public TagCollection GetTags() {
		return tags;
	}

	public void AddTags(TagCollection tagsToAdd) {
		tagsToAdd.forEach(tag -> tags.AddTag(tag.getVocabulary(), tag.getVocabularyTerm()));
	}

	public void RemoveTags(TagCollection tagsToRemove) {
		tags.removeAll(tagsToRemove);
	}

	public boolean hasServiceDefinition(String serviceName) throws Exception {
		return findService(serviceName) != null;
	}

	public InfoTable processAPIServiceRequest(String serviceName, ValueCollection params) throws Exception {
		return processServiceRequest(serviceName, params);
	}

	/**
	 * Calls the service with the parameters bound by their annotated names (null where absent),
	 * as this Thing: "me" is set to it and not put back. A result of a service that returns no
	 * table comes in a one-row table with the field "result".
	 */
	public InfoTable processServiceRequest(String serviceName, ValueCollection params) throws Exception {
		Object[] service = findService(serviceName);
		if (service == null) {
			throw new Exception("There is no service " + serviceName + " on " + getName());
		}
		Method method = (Method) service[1];
		Class<?>[] types = method.getParameterTypes();
		Annotation[][] annotations = method.getParameterAnnotations();
		Object[] args = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			for (Annotation annotation : annotations[i]) {
				if (annotation instanceof ThingworxServiceParameter && params != null) {
					args[i] = params.getValue(((ThingworxServiceParameter) annotation).name());
				}
			}
			if (args[i] instanceof String && types[i] == JSONObject.class) {
				args[i] = new JSONObject((String) args[i]);
			} else if (args[i] == null && types[i] == boolean.class) {
				args[i] = false;
			}
		}
		ThreadLocalContext.setMeContext(this);
		Object result;
		try {
			method.setAccessible(true);
			result = method.invoke(service[0], args);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
		if (result instanceof InfoTable || InfoTable.class.isAssignableFrom(method.getReturnType()) || method.getReturnType() == void.class) {
			return (InfoTable) result;
		}
		ThingworxServiceResult resultDefinition = method.getAnnotation(ThingworxServiceResult.class);
		BaseTypes type = resultDefinition == null ? BaseTypes.STRING : BaseTypes.valueOf(resultDefinition.baseType());
		InfoTable table = new InfoTable();
		table.addField(new FieldDefinition("result", type));
		ValueCollection row = new ValueCollection();
		row.SetValue("result", result, type);
		table.addRow(row);
		return table;
	}

	/** The object and method of the service: the Thing's class first, then the implemented shapes. */
	private Object[] findService(String serviceName) throws Exception {
		List<Object> hosts = new ArrayList<>();
		hosts.add(this);
		for (EntityReference shapeReference : implementedThingShapes) {
			ThingShape shape = ThingShapeManager.getInstance().getEntity(shapeReference.getName());
			hosts.add(shape.getServiceHost());
		}
		for (Object host : hosts) {
			for (Class<?> cls = host.getClass(); cls != Object.class; cls = cls.getSuperclass()) {
				for (Method method : cls.getDeclaredMethods()) {
					ThingworxServiceDefinition definition = method.getAnnotation(ThingworxServiceDefinition.class);
					if (definition != null && definition.name().equals(serviceName)) {
						return new Object[] { host, method };
					}
				}
			}
		}
		return null;
	}

	/** A table of the given Things' names in the field "name". */
	public static InfoTable namesOf(Stream<Thing> things) {
		InfoTable names = new InfoTable();
		names.addField(new FieldDefinition("name", BaseTypes.STRING));
		things.forEach(thing -> {
			ValueCollection row = new ValueCollection();
			row.SetStringValue("name", thing.getName());
			names.addRow(row);
		});
		return names;
	}
}
