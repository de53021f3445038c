/*
 * Relationship provider base that forwards FindResource, FindResources and InflateFromRole to
 * services with an "Impl" suffix on the same Thing. During Thing initialization it runs an
 * AdditionalInitialization service when one is defined. Each entry point logs start and finish at
 * debug level around a private call. That call checks hasServiceDefinition, packs the arguments
 * into a ValueCollection under the parameter names the Impl service expects, and invokes it
 * through processAPIServiceRequest. A missing Impl service raises an Exception naming it. The
 * protected find helpers turn a DataShapeDefinition into an InfoTable before forwarding.
 */
package com.lorlevik.alm.ilm.ext.core.resource;

import com.lorlevik.resource.KeyBasedRelationshipResourceProvider;
import com.thingworx.data.util.InfoTableInstanceFactory;
import com.thingworx.logging.LogUtilities;
import com.thingworx.metadata.DataShapeDefinition;
import com.thingworx.metadata.annotations.ThingworxBaseTemplateDefinition;
import com.thingworx.metadata.annotations.ThingworxServiceDefinition;
import com.thingworx.metadata.annotations.ThingworxServiceParameter;
import com.thingworx.metadata.annotations.ThingworxServiceResult;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * BaseRelationshipResourceProvider is a base relationship resource provider that other relationship resources can extend from. 
 *
 */
@ThingworxBaseTemplateDefinition(name = "PTC.Resource.KeyBasedRelationshipResourceProviderTemplate")
public class BaseRelationshipResourceProvider extends KeyBasedRelationshipResourceProvider
{

	protected static final String ITEM = "item";
	protected static final String FIND_RESOURCE = "FindResource";
	protected static final String FIND_RESOURCES = "FindResources";
	/**
	 * Prefix for the Exception thrown when an Impl service is absent; the service name is appended
	 * directly after it.
	 */
	private static final String NO_SERVICE_MSG = "There is no service named ";
	/**
	 * Shared by the service annotation and the log prefix, so the logged name always matches the
	 * exposed service name.
	 */
	private static final String INFLATE_FROM_ROLE = "InflateFromRole";
	private static final long serialVersionUID = 122891217636224450L;
	private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(BaseRelationshipResourceProvider.class);
	
	@Override
	protected void initializeThing() throws Exception
	{
		super.initializeThing();
		// Runs after super.initializeThing() so the base provider is fully initialized before the
		// optional hook is called.
		shapeInitialization();
		
	}
	
	private void shapeInitialization() throws Exception {
		
		if(this.hasServiceDefinition("AdditionalInitialization")){
			// The Thing is started before the hook is invoked, and the hook receives null
			// parameters.
			start();
			this.processAPIServiceRequest("AdditionalInitialization", null);
		}
	}
	
	protected InfoTable findResource(String id, DataShapeDefinition dataShape) throws Exception{
		// The log prefix and the message are joined without a space. For a Thing named "P", this
		// logs "P: FindResourceService started".
		String methodName =  this.getName() + ": " + FIND_RESOURCE;
		logger.debug(methodName + "Service started");
		// The definition becomes an InfoTable because FindResourceImpl takes the data shape as an
		// INFOTABLE parameter, not as a definition.
		InfoTable resource = callFindResource(InfoTableInstanceFactory.createInfoTableFromDataShape(dataShape),id);
		logger.debug(methodName + "Service finished");
		return resource;
	}
	
	/**
	 * Parameter names "dataShape" and "id" must match FindResourceImpl's parameter names, or the
	 * Impl receives nothing under them. Unlike IntegrityBasedResourceProvider, a missing Impl
	 * throws rather than returning an empty table.
	 */
	private InfoTable callFindResource(InfoTable dataShape, String id) throws Exception{
		String serviceToInvoke = "FindResourceImpl";
		if(this.hasServiceDefinition(serviceToInvoke)){
			ValueCollection params = new ValueCollection();
			params.SetValue("dataShape", dataShape, BaseTypes.INFOTABLE);
			params.SetStringValue("id", id);
			return this.processAPIServiceRequest(serviceToInvoke, params);
		}else{
			throw new Exception(NO_SERVICE_MSG + serviceToInvoke);
		}
	}
	
	protected InfoTable findResources(JSONObject query,DataShapeDefinition dataShape,JSONObject extraParams) throws Exception{
		String methodName =  this.getName() + ": " + FIND_RESOURCES;
		logger.debug(methodName + "Service started");
		InfoTable resources = callFindResources(query, InfoTableInstanceFactory.createInfoTableFromDataShape(dataShape), extraParams);
		logger.debug(methodName + "Service finished");
		return resources;
	}
	
	/**
	 * Both query and extraParams are passed typed as JSON, and the data shape is passed as an
	 * INFOTABLE. The names must match FindResourcesImpl's parameters.
	 */
	private InfoTable callFindResources(JSONObject query,InfoTable dataShape,JSONObject extraParams) throws Exception{
		String serviceToInvoke = "FindResourcesImpl";
		if(this.hasServiceDefinition(serviceToInvoke)){
			ValueCollection params = new ValueCollection();
			params.SetValue("query", query, BaseTypes.JSON);
			params.SetValue("dataShape", dataShape, BaseTypes.INFOTABLE);
			params.SetValue("extraParams", extraParams, BaseTypes.JSON);
			return this.processAPIServiceRequest(serviceToInvoke, params);
		}else{
			throw new Exception(NO_SERVICE_MSG + serviceToInvoke);
		}
	}
	
	/**
	 * Exposed as a platform service with isAllowOverride set, so the service can be overridden.
	 * The actual work is still delegated to InflateFromRoleImpl.
	 */
	@ThingworxServiceDefinition(name = INFLATE_FROM_ROLE, category = "PTC", description = "Equivalent to Get(), except that the resources for one role are provided as a starting point", isAllowOverride = true)
	@ThingworxServiceResult(name = "result", baseType = "INFOTABLE", description = "An InfoTable of relationship resources")
	public InfoTable InflateFromRole(@ThingworxServiceParameter(name = "fromRole", baseType = "STRING", description = "Name of role to inflate from") String fromRole,
									 @ThingworxServiceParameter(name = "fromRoleResources", baseType = "INFOTABLE", description = "Resources for role to inflate from") InfoTable fromRoleResources,
									 @ThingworxServiceParameter(name = "dataShapeName", baseType = "DATASHAPENAME", description = "Name of data shape to use for the result table") String dataShapeName, 
									 @ThingworxServiceParameter(name = "dataShape", baseType = "INFOTABLE", description = "Data shape passed on InfoTable to use in the result table") InfoTable dataShape,
									 @ThingworxServiceParameter(name = "query", baseType = "QUERY", description = "A query/filter object; filter fields must be present either in the mapping configuration or the provided data shape") JSONObject query,
									 @ThingworxServiceParameter(name = "extraParams", baseType = "JSON", description = "Optional parameters used by overriding methods, including OData") JSONObject extraParams)throws Exception
	{
		String methodName =  this.getName() + ": " + INFLATE_FROM_ROLE;
		logger.debug(methodName + "Service started");
		InfoTable resources = callInflateFromRole(fromRole, fromRoleResources, dataShapeName, dataShape, query, extraParams);
		logger.debug(methodName + "Service finished");
		return resources;
	}
	
	/**
	 * Here query is passed as BaseTypes.QUERY, matching the QUERY type declared on
	 * InflateFromRole, while callFindResources passes it as JSON. dataShapeName and dataShape are
	 * both forwarded unchanged for the Impl to choose from.
	 */
	private InfoTable callInflateFromRole(String fromRole, InfoTable fromRoleResources, String dataShapeName, InfoTable dataShape, JSONObject query, JSONObject extraParams) throws Exception{
		String serviceToInvoke = "InflateFromRoleImpl";
		if(this.hasServiceDefinition(serviceToInvoke)){
			ValueCollection params = new ValueCollection();
			params.SetValue("fromRole", fromRole, BaseTypes.STRING);
			params.SetValue("fromRoleResources", fromRoleResources, BaseTypes.INFOTABLE);
			params.SetValue("dataShapeName", dataShapeName, BaseTypes.DATASHAPENAME);
			params.SetValue("dataShape", dataShape, BaseTypes.INFOTABLE);
			params.SetValue("query", query, BaseTypes.QUERY);
			params.SetValue("extraParams", extraParams, BaseTypes.JSON);
			return this.processAPIServiceRequest(serviceToInvoke, params);
		}else{
			throw new Exception(NO_SERVICE_MSG + serviceToInvoke);
		}		
	}	
	
}
