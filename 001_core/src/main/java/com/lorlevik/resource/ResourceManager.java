/*
 * Resolves resource URNs of the form provider:id and dispatches service calls to resource provider
 * Things. GetById splits a URN at its first ':' and forwards the id part to the GetById service of
 * the Thing named by the provider part. CallServiceByCriteria builds one parameter set from its
 * optional arguments, selects each ResourceProvider among all Things that passes the template and
 * shape tests, and appends their results into one table. The static URN helpers are also used
 * elsewhere to find a provider Thing from a URN.
 */
package com.lorlevik.resource;

import com.thingworx.entities.EntityReference;
import com.thingworx.metadata.annotations.ThingworxServiceDefinition;
import com.thingworx.metadata.annotations.ThingworxServiceParameter;
import com.thingworx.metadata.annotations.ThingworxServiceResult;
import com.thingworx.system.managers.ThingManager;
import com.thingworx.system.managers.ThingTemplateManager;
import com.thingworx.thingtemplates.ThingTemplate;
import com.thingworx.things.Thing;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * The resource manager Thing: resolves resource URNs ("provider:id") to their providers and calls
 * a service on every provider that matches a template and shapes.
 */
public class ResourceManager extends Thing {

	private static final long serialVersionUID = 1L;

	private static final char URN_SEPARATOR = ':';

	/**
	 * The id may itself contain ':' because splitting uses the first one: ("Defects", "a:b") gives
	 * "Defects:a:b", which splits back into "Defects" and "a:b"; a provider name containing ':'
	 * would not split back.
	 */
	public static String getUrn(String provider, String id) {
		return provider + URN_SEPARATOR + id;
	}

	/** The part before the first ':', or null when there is none. */
	public static String getProviderFromUrn(String urn) {
		// A null URN is treated like one without a separator, so it yields null instead of
		// throwing.
		int index = urn == null ? -1 : urn.indexOf(URN_SEPARATOR);
		return index < 0 ? null : urn.substring(0, index);
	}

	/** The part after the first ':', or null when there is none. */
	public static String getIdFromUrn(String urn) {
		int index = urn == null ? -1 : urn.indexOf(URN_SEPARATOR);
		// Everything after the first ':' is kept, so "P:a:b" gives "a:b" and "P:" gives the empty
		// string.
		return index < 0 ? null : urn.substring(index + 1);
	}

	@ThingworxServiceDefinition(name = "GetById", category = "PTC", description = "Gets a resource by its URN from its provider", isAllowOverride = false)
	@ThingworxServiceResult(name = "result", baseType = "INFOTABLE", description = "An InfoTable of the resource")
	public InfoTable GetById(
			@ThingworxServiceParameter(name = "id", baseType = "STRING", description = "The URN of the resource") String id) throws Exception {
		// Ids without ':' are rejected before any Thing lookup.
		String provider = getProviderFromUrn(id);
		if (provider == null) {
			throw new Exception("Not a resource URN: " + id);
		}
		Thing providerThing = ThingManager.getInstance().getEntity(provider);
		if (providerThing == null) {
			throw new Exception("There is no resource provider " + provider + " for the URN " + id);
		}
		// Only the local id is passed; the provider's other GetById parameters stay unset, so it
		// falls back to its own data shape.
		ValueCollection params = new ValueCollection();
		params.SetStringValue("id", getIdFromUrn(id));
		return providerThing.processServiceRequest("GetById", params);
	}

	/**
	 * Calls the service on every resource provider derived from the template and implementing all
	 * the shapes (a null criterion does not restrict) and returns all their rows.
	 */
	@ThingworxServiceDefinition(name = "CallServiceByCriteria", category = "PTC", description = "Calls a service on the resource providers that match the criteria", isAllowOverride = false)
	@ThingworxServiceResult(name = "result", baseType = "INFOTABLE", description = "The rows of all the providers' results")
	public InfoTable CallServiceByCriteria(
			@ThingworxServiceParameter(name = "serviceName", baseType = "STRING", description = "The service to call") String serviceName,
			@ThingworxServiceParameter(name = "thingTemplateName", baseType = "THINGTEMPLATENAME", description = "The template the providers derive from (optional)") String thingTemplateName,
			@ThingworxServiceParameter(name = "dataShapeName", baseType = "DATASHAPENAME", description = "Passed on to the service (optional)") String dataShapeName,
			@ThingworxServiceParameter(name = "thingShapes", baseType = "INFOTABLE", description = "The shapes the providers implement, in the field name (optional)") InfoTable thingShapes,
			@ThingworxServiceParameter(name = "dataShape", baseType = "INFOTABLE", description = "Passed on to the service (optional)") InfoTable dataShape,
			@ThingworxServiceParameter(name = "query", baseType = "QUERY", description = "Passed on to the service (optional)") JSONObject query,
			@ThingworxServiceParameter(name = "extraParams", baseType = "JSON", description = "Passed on to the service (optional)") JSONObject extraParams) throws Exception {
		// Each optional argument is added only when present, so absent arguments are not passed on
		// to the providers at all.
		ValueCollection params = new ValueCollection();
		if (dataShapeName != null) {
			params.SetValue("dataShapeName", dataShapeName, BaseTypes.DATASHAPENAME);
		}
		if (dataShape != null) {
			params.SetInfoTableValue("dataShape", dataShape);
		}
		if (query != null) {
			params.SetValue("query", query, BaseTypes.QUERY);
		}
		if (extraParams != null) {
			params.SetJSONValue("extraParams", extraParams);
		}
		// Shape names are read from the "name" column of each row; a null table leaves the set
		// empty, and an empty set is satisfied by every provider.
		Set<String> shapeNames = new HashSet<>();
		if (thingShapes != null) {
			thingShapes.getRows().forEach(row -> shapeNames.add(row.getStringValue("name")));
		}
		// Rows of each matching provider are appended in the order the Thing manager lists the
		// Things.
		InfoTable result = new InfoTable();
		// A copy, because the services may store Things while this runs.
		List<Thing> things = new ArrayList<>(ThingManager.getInstance().values());
		// Every provider gets the same serviceName and the same params object; an exception from
		// any provider's service ends the whole call.
		for (Thing thing : things) {
			if (thing instanceof ResourceProvider && isDerivedFrom(thing, thingTemplateName) && implementsAll(thing, shapeNames)) {
				result.addRowsFrom(thing.processServiceRequest(serviceName, params), true);
			}
		}
		return result;
	}

	/**
	 * A null template name lets every Thing pass; a Thing whose template cannot be found fails the
	 * test.
	 */
	private static boolean isDerivedFrom(Thing thing, String thingTemplateName) {
		if (thingTemplateName == null) {
			return true;
		}
		ThingTemplate template = ThingTemplateManager.getInstance().getEntity(thing.getThingTemplate());
		return template != null && template.isDerivedFrom(thingTemplateName);
	}

	/**
	 * True when the requested names are a subset of the Thing's implemented shapes: requested {A}
	 * against implemented {A, B} passes, {A, C} does not.
	 */
	private static boolean implementsAll(Thing thing, Set<String> shapeNames) {
		Set<String> implemented = new HashSet<>();
		for (EntityReference shape : thing.getImplementedThingShapes()) {
			implemented.add(shape.getName());
		}
		return implemented.containsAll(shapeNames);
	}
}
