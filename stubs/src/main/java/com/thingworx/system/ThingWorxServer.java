/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.system;

import com.thingworx.datashape.DataShape;
import com.thingworx.entities.collections.EntityReferenceCollection;
import com.thingworx.metadata.FieldDefinition;
import com.thingworx.resources.entities.EntityServices;
import com.thingworx.system.managers.DataShapeManager;
import com.thingworx.system.managers.MediaEntityManager;
import com.thingworx.system.managers.ModelTagManager;
import com.thingworx.system.managers.ThingManager;
import com.thingworx.system.managers.ThingShapeManager;
import com.thingworx.system.managers.ThingTemplateManager;
import com.thingworx.thingshape.ThingShape;
import com.thingworx.thingtemplates.ThingTemplate;
import com.thingworx.things.Thing;
import com.thingworx.types.BaseTypes;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The server. Starting it clears every entity and imports each metadata.xml on the class path, as
 * the platform does with installed extensions: data shapes, shapes, templates, then Things, which
 * are initialized, enabled and started.
 */
public class ThingWorxServer {
	private static final ThingWorxServer INSTANCE = new ThingWorxServer();
	private boolean running;

	public static ThingWorxServer getInstance() {
		return INSTANCE;
	}

	public boolean isRunning() {
		return running;
	}

	public void start() throws Exception {
		ThingManager.getInstance().clear();
		ThingShapeManager.getInstance().clear();
		ThingTemplateManager.getInstance().clear();
		DataShapeManager.getInstance().clear();
		ModelTagManager.getInstance().clear();
		MediaEntityManager.getInstance().clear();
		List<Element> entities = new ArrayList<>();
		for (URL url : Collections.list(getClass().getClassLoader().getResources("metadata.xml"))) {
			try (InputStream in = url.openStream()) {
				NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement().getChildNodes();
				for (int i = 0; i < nodes.getLength(); i++) {
					if (nodes.item(i) instanceof Element) {
						entities.add((Element) nodes.item(i));
					}
				}
			}
		}
		running = true;
		for (String kind : new String[] { "DataShape", "ThingShape", "ThingTemplate", "Thing" }) {
			for (Element entity : entities) {
				if (entity.getTagName().equals(kind)) {
					importEntity(entity);
				}
			}
		}
	}

	private void importEntity(Element entity) throws Exception {
		String name = entity.getAttribute("name");
		switch (entity.getTagName()) {
			case "DataShape":
				DataShape dataShape = new DataShape();
				dataShape.setName(name);
				NodeList fields = entity.getElementsByTagName("FieldDefinition");
				for (int i = 0; i < fields.getLength(); i++) {
					Element field = (Element) fields.item(i);
					dataShape.addFieldDefinition(new FieldDefinition(field.getAttribute("name"), BaseTypes.valueOf(field.getAttribute("baseType"))));
				}
				DataShapeManager.getInstance().addEntity(dataShape);
				break;
			case "ThingShape":
				Class<?> shapeClass = Class.forName(entity.getAttribute("className"));
				ThingShape shape = ThingShape.class.isAssignableFrom(shapeClass)
						? (ThingShape) shapeClass.getDeclaredConstructor().newInstance() : new ThingShape();
				shape.setName(name);
				shape.setClassName(shapeClass.getName());
				ThingShapeManager.getInstance().addEntity(shape);
				break;
			case "ThingTemplate":
				ThingTemplateManager.getInstance().addEntity(new ThingTemplate(name,
						emptyToNull(entity.getAttribute("baseThingTemplate")), emptyToNull(entity.getAttribute("className"))));
				break;
			default:
				new EntityServices().CreateThing(name, "", null, entity.getAttribute("thingTemplate"));
				Thing thing = ThingManager.getInstance().getEntity(name);
				EntityReferenceCollection shapes = new EntityReferenceCollection();
				for (String shapeName : entity.getAttribute("implementedShapes").split(",")) {
					if (!shapeName.isEmpty()) {
						shapes.addMember(ThingShapeManager.getInstance().getEntity(shapeName));
					}
				}
				thing.setImplementedThingShapes(shapes);
				new EntityServices().initializeEntity();
				thing.EnableThing();
				thing.RestartThing();
		}
	}

	private static String emptyToNull(String value) {
		return value.isEmpty() ? null : value;
	}
}
