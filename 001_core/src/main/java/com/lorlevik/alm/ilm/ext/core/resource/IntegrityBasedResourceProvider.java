/*
 * Resource provider that exposes CreateResources, FindResource, FindResources, UpdateResources and
 * DeleteResources, forwarding each to the matching Impl service on the same Thing. It returns an
 * empty InfoTable when no such service is defined. During entity initialization it gathers the
 * configuration tables declared by the classes of each implemented ThingShape and fills them from
 * the Thing's configuration data where names match. It then lets the superclass initialize, puts
 * those tables into configuration data and stores the Thing. During Thing initialization it runs
 * AdditionalInitialization if defined, logging any failure at error level before rethrowing it.
 */
package com.lorlevik.alm.ilm.ext.core.resource;

import com.lorlevik.resource.ResourceProvider;
import com.thingworx.common.utils.ConfigurationTableUtilities;
import com.thingworx.entities.EntityReference;
import com.thingworx.entities.collections.EntityReferenceCollection;
import com.thingworx.logging.LogUtilities;
import com.thingworx.metadata.ConfigurationTableDefinition;
import com.thingworx.metadata.annotations.ThingworxBaseTemplateDefinition;
import com.thingworx.metadata.annotations.ThingworxServiceParameter;
import com.thingworx.metadata.collections.ConfigurationTableDefinitionCollection;
import com.thingworx.system.managers.ThingManager;
import com.thingworx.system.managers.ThingShapeManager;
import com.thingworx.thingshape.ThingShape;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.ConfigurationTable;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ConfigurationTableCollection;
import com.thingworx.types.collections.ValueCollection;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Resource provider that delegates its services to the corresponding Impl services of the implemented shapes.
 *
 */
@ThingworxBaseTemplateDefinition(name = "PTC.Resource.ResourceProviderTemplate")
public class IntegrityBasedResourceProvider extends ResourceProvider{

	private static final long serialVersionUID = 122891217636224450L;
	private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(IntegrityBasedResourceProvider.class);
	
	
	@Override
	protected void initializeThing() throws Exception
	{
		super.initializeThing();
		// A failure in the hook is logged and then rethrown, so Thing initialization still fails
		// instead of continuing half-initialized.
		try{
			shapeInitialization();
		}catch(Exception e){
			logger.error("Failed to initialize ThingShape: " + e);
			throw e;
		}
	}
	
	private void shapeInitialization() throws Exception {
		 if(this.hasServiceDefinition("AdditionalInitialization")){
			 // The Thing is started before the hook is invoked, and the hook receives null
			 // parameters.
			 start();
			 this.processAPIServiceRequest("AdditionalInitialization", null);
		 }
	}
	
	/**
     * Initializes the entity and adds the configuration tables of the
     * implemented shapes, keeping their current values, then stores the Thing.
     */
	@Override
    public void initializeEntity() throws Exception 
    {
        // lets save original configuration table values for update later
        ConfigurationTableCollection externalConfigurationTables = getConfigurationTablesFromImplementedShapes();
        // Values are copied from getConfigurationData() before super.initializeEntity() runs. The
        // tables restored by the loop below therefore carry what the Thing held on entry, whatever
        // the superclass does meanwhile.
        updateConfigurationTableValues(externalConfigurationTables, getConfigurationData());
        
        super.initializeEntity();
        
        for (ConfigurationTable table : externalConfigurationTables.values()) 
        {
            // put replaces any table of the same name already in the configuration data, so the
            // shape tables with their saved rows take precedence.
            getConfigurationData().put(table.getName(), table);
        }
        // Persists the Thing through the model provider so the tables added above are part of the
        // stored entity.
        ThingManager.getInstance().getModelProvider().toStorage(this);
    }
	
	/**
     * Copies rows from tablesToUpdateFrom to tablesToUpdate where the key names match in the
     * two table collections.
     * 
     * @param tablesToUpdate the tables we are updating values for
     * @param tablesToUpdateFrom the tables where we are getting values from
     */
    private void updateConfigurationTableValues(ConfigurationTableCollection tablesToUpdate, ConfigurationTableCollection tablesToUpdateFrom) 
    {
        for (ConfigurationTable table : tablesToUpdate.values()) 
        {
            if (tablesToUpdateFrom.containsKey(table.getName())) 
            {
                // Rows are cleared first so rows from the freshly created table are not kept
                // beside the copied ones. Tables with no same-named source keep whatever rows
                // createFromDataShape gave them.
                table.removeAllRows();
                table.addRowsFrom(tablesToUpdateFrom.get(table.getName()), true);
            }
        }
    }
    
    /**
     * Get all configuration tables from implemented shapes
     * 
     * @return collection of empty configuration tables built from the shapes' definitions
     * @throws ClassNotFoundException
     * @throws Exception
     */
    private ConfigurationTableCollection getConfigurationTablesFromImplementedShapes() throws ClassNotFoundException, Exception 
    {
        EntityReferenceCollection implementedShapes = this.getImplementedThingShapes();
        ConfigurationTableCollection externalConfigurationTables = new ConfigurationTableCollection();
        for (EntityReference shapeReference : implementedShapes) {
            // Each implemented shape is looked up by name. Its Java class is loaded with
            // Class.forName so its configuration table definitions can be read from that class. A
            // class that cannot be loaded raises ClassNotFoundException and aborts entity
            // initialization.
            ThingShape shape = ThingShapeManager.getInstance().getEntity(shapeReference.getName());
            ConfigurationTableDefinitionCollection shapeConfigurationTableDefinitionCollection = ConfigurationTableUtilities
                    .loadConfigurationTableDefinitions(Class.forName(shape.getClassName()));

            for (ConfigurationTableDefinition table : shapeConfigurationTableDefinitionCollection.values()) {
                // Name, data shape, multi-row flag and ordinal are carried over from the
                // definition, and the description is copied separately just after.
                ConfigurationTable factoredTable = ConfigurationTable.createFromDataShape(table.getName(), table.getDataShape(), table.isMultiRow(),
                        table.getOrdinal());
                factoredTable.setDescription(table.getDescription());
                // Keyed by table name, so if two shapes declare tables with the same name, the one
                // met later in the loop replaces the earlier one.
                externalConfigurationTables.put(factoredTable.getName(), factoredTable);
            }
        }
        return externalConfigurationTables;
    }
    
	/**
	 * Wraps callCreateResources. Any exception is logged at debug level and rethrown unchanged.
	 * The log prefix uses ":" without a space, for example "P:CreateResourcesService started",
	 * unlike FindResources, which uses ": ".
	 */
	public InfoTable CreateResources(@ThingworxServiceParameter(name = "objects",baseType = "INFOTABLE",description = "a table of objects to update") InfoTable objects,
									 @ThingworxServiceParameter(name = "dataShape",baseType = "INFOTABLE",description = "InfoTable that contains the DataShape") InfoTable dataShape,
									 @ThingworxServiceParameter(name = "extraParams",baseType = "JSON",description = "Optional parameters passed to ResourceProvider service calls") JSONObject extraParams) throws Exception
	{
		String methodName =  this.getName() + ":" + "CreateResources";
		logger.debug(methodName + "Service started");
		InfoTable result = null;
		try{
			result = callCreateResources(objects,dataShape,extraParams);
		}catch(Exception e){
			logger.debug(methodName + e);
			throw e;
		}
		logger.debug(methodName + "Service finished");
		return result;
	}
	
	
	/**
	 * When no CreateResourcesImpl is defined the caller gets a new empty InfoTable, not an
	 * exception. BaseRelationshipResourceProvider throws in the same situation.
	 */
	private InfoTable callCreateResources(InfoTable objects,InfoTable dataShape,JSONObject extraParams) throws Exception{
		String serviceToInvoke = "CreateResourcesImpl";
		if(this.hasServiceDefinition(serviceToInvoke)){
			ValueCollection params = new ValueCollection();
			// Parameter names "dataShape", "objects" and "extraParams" must match
			// CreateResourcesImpl's parameters. The order they are set in does not matter because
			// they are looked up by name.
			params.SetValue("dataShape", dataShape, BaseTypes.INFOTABLE);
			params.SetValue("objects", objects, BaseTypes.INFOTABLE);
			params.SetValue("extraParams", extraParams, BaseTypes.JSON);
			return this.processAPIServiceRequest(serviceToInvoke, params);
		}
		else return new InfoTable();
	}
	
	public InfoTable FindResource(@ThingworxServiceParameter(name = "dataShape",baseType = "INFOTABLE",description = "The shape of the item") InfoTable dataShape, 
								  @ThingworxServiceParameter(name = "id", baseType = "STRING",description = "The id of the item which we want to find") String id) throws Exception
	{
		
		String methodName =  this.getName() + ":" + "FindResource";
		logger.debug(methodName + "Service started");
		InfoTable resource = null;
		try{
			// The data shape arrives here already as an InfoTable and is passed through, unlike
			// the relationship base, which builds it from a DataShapeDefinition.
			resource = callFindResource(dataShape,id);
		}catch(Exception e){
			logger.debug(methodName + e);
			throw e;
		}
		logger.debug(methodName + "Service finished");
		return resource;
	}
	
	/**
	 * Forwards the InfoTable data shape and the id string to FindResourceImpl, or returns an empty
	 * InfoTable if that service is absent.
	 */
	private InfoTable callFindResource(InfoTable dataShape, String id) throws Exception{
		String serviceToInvoke = "FindResourceImpl";
		if(this.hasServiceDefinition(serviceToInvoke)){
			ValueCollection params = new ValueCollection();
			params.SetValue("dataShape", dataShape, BaseTypes.INFOTABLE);
			params.SetStringValue("id", id);
			return this.processAPIServiceRequest(serviceToInvoke, params);
		}
		else return new InfoTable();
	}
	
	public InfoTable FindResources(@ThingworxServiceParameter(name = "query",baseType = "JSON",description = "Query object in which to performe the search") JSONObject query, 
								   @ThingworxServiceParameter(name = "dataShape",baseType = "INFOTABLE",description = "The shape of the item") InfoTable dataShape, 
								   @ThingworxServiceParameter(name = "extraParams",baseType = "JSON",description = "(extra parameteres.In order to supply the number of items.") JSONObject extraParams) throws Exception
	{
		// This prefix has a space after the colon, for example "P: FindResourcesService started".
		String methodName =  this.getName() + ": " + "FindResources";
		logger.debug(methodName + "Service started");
		InfoTable resources = null;
		try{
			resources = callFindResources(query, dataShape, extraParams);
		}catch(Exception e){
			logger.debug(methodName + e);
			throw e;
		}
		logger.debug(methodName + "Service finished");
		return resources;
	}
	
	/**
	 * query and extraParams are both forwarded typed as JSON. An absent FindResourcesImpl yields
	 * an empty InfoTable.
	 */
	private InfoTable callFindResources(JSONObject query, InfoTable dataShape, JSONObject extraParams) throws Exception{
		String serviceToInvoke = "FindResourcesImpl";
		if(this.hasServiceDefinition(serviceToInvoke)){
			ValueCollection params = new ValueCollection();
			params.SetValue("query", query, BaseTypes.JSON);
			params.SetValue("dataShape", dataShape, BaseTypes.INFOTABLE);
			params.SetValue("extraParams", extraParams, BaseTypes.JSON);
			return this.processAPIServiceRequest(serviceToInvoke, params);
		}
		else return new InfoTable();
	}
	
	public InfoTable UpdateResources(@ThingworxServiceParameter(name = "objects",baseType = "INFOTABLE",description = "Objects to performe the update on") InfoTable objects, 
									 @ThingworxServiceParameter(name = "dataShape",baseType = "INFOTABLE",description = "The shape of the item") InfoTable dataShape, 
									 @ThingworxServiceParameter(name = "extraParams",baseType = "JSON",description = "(Optional extra parameteres") JSONObject extraParams) throws Exception
	{
		
		String methodName =  this.getName() + ":" + "UpdateResources";
		logger.debug(methodName + "Service started");
		InfoTable updatedResources = null;
		try{
			// Exceptions from the Impl are logged at debug level only and rethrown, so callers see
			// the original exception.
			updatedResources = callUpdateResources(objects, dataShape, extraParams);
		}catch(Exception e){
			logger.debug(methodName + e);
			throw e;
		}
		logger.debug(methodName + "Service finished");
		return updatedResources;
	}
	
	/**
	 * Forwards objects, dataShape and extraParams by name to UpdateResourcesImpl, or returns an
	 * empty InfoTable when it is not defined.
	 */
	private InfoTable callUpdateResources(InfoTable objects, InfoTable dataShape, JSONObject extraParams) throws Exception{
		String serviceToInvoke = "UpdateResourcesImpl";
		if(this.hasServiceDefinition(serviceToInvoke)){
			ValueCollection params = new ValueCollection();
			params.SetValue("objects", objects, BaseTypes.INFOTABLE);
			params.SetValue("dataShape", dataShape, BaseTypes.INFOTABLE);
			params.SetValue("extraParams", extraParams, BaseTypes.JSON);
			return this.processAPIServiceRequest(serviceToInvoke, params);
		}
		else return new InfoTable();
	}
	
	/**
	 * Delete takes only the objects table. No data shape or extra parameters reach
	 * DeleteResourcesImpl.
	 */
	public InfoTable DeleteResources(@ThingworxServiceParameter(name = "objects",baseType = "INFOTABLE",description = "Objects to performe the delete operation on") InfoTable objects) throws Exception
	{
		String methodName =  this.getName() + ":" + "DeleteResources";
		logger.debug(methodName + "Service started");
		InfoTable result = null;
		try{
			result = callDeleteResources(objects);
		}catch(Exception e){
			logger.debug(methodName + e);
			throw e;
		}
		logger.debug(methodName + "Service finished");
		return result;
	}
	
	/**
	 * Only "objects" is passed, matching DeleteResourcesImpl's single parameter. A missing Impl
	 * returns an empty InfoTable.
	 */
	private InfoTable callDeleteResources(InfoTable objects) throws Exception{
		String serviceToInvoke = "DeleteResourcesImpl";
		if(this.hasServiceDefinition(serviceToInvoke)){
			ValueCollection params = new ValueCollection();
			params.SetValue("objects", objects, BaseTypes.INFOTABLE);
			return this.processAPIServiceRequest(serviceToInvoke, params);
		}
		else return new InfoTable();
	}
	

}
