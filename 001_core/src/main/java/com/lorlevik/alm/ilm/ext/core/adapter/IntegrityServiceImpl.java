/*
 * Declares the abstract shape whose subclasses supply the Impl services for create, find-one,
 * find-many, update and delete, plus an initialization hook and a configuration check. It also
 * gives them helpers bound to the thread's current "me" Thing. The helpers read the connector name
 * from that Thing's configuration and resolve it to a Thing. They run a service on another Thing
 * and put the caller's context back afterwards. They make sure a model-tag vocabulary and term
 * exist before tagging the current Thing.
 */
package com.lorlevik.alm.ilm.ext.core.adapter;

import com.thingworx.common.RESTAPIConstants;
import com.thingworx.common.exceptions.InvalidRequestException;
import com.thingworx.resources.entities.EntityServices;
import com.thingworx.system.managers.ModelTagManager;
import com.thingworx.system.managers.ThingManager;
import com.thingworx.things.Thing;
import com.thingworx.thingshape.ThingShape;
import com.thingworx.types.InfoTable;
import com.thingworx.types.TagCollection;
import com.thingworx.types.collections.ValueCollection;
import com.thingworx.vocabularies.Vocabulary;
import com.thingworx.webservices.context.ThreadLocalContext;

import org.json.JSONObject;

/**
 * Abstract definition of the resource services an implementation provides, with helpers that run in the current Thing context.
 *
 */
public abstract class IntegrityServiceImpl extends ThingShape
{
	private static final long serialVersionUID = 1L;
    
	public abstract void AdditionalInitialization() throws Exception;
	public abstract InfoTable CreateResourcesImpl(InfoTable objects, InfoTable dataShape, JSONObject extraParams) throws Exception;
	public abstract InfoTable DeleteResourcesImpl(InfoTable objects) throws Exception;
	public abstract InfoTable FindResourceImpl(InfoTable dataShape, String id) throws Exception;
	public abstract InfoTable FindResourcesImpl(JSONObject query, InfoTable dataShape, JSONObject extraParams) throws Exception;
	public abstract InfoTable UpdateResourcesImpl(InfoTable objects, InfoTable dataShape, JSONObject extraParams) throws Exception;
	protected abstract void validateResourceProviderConfiguration() throws Exception;
	
	protected Thing me(){
		return (Thing)ThreadLocalContext.getMeContext();
	}
	
	protected void restoreMe(Thing me){
		ThreadLocalContext.setMeContext(me);
	}
	
	/**
	 * The caller's me context is captured before the call. The finally block restores it whether
	 * the service returns or throws, so later me() calls in the caller still see the original
	 * Thing. The target is started first if it is not running.
	 */
	protected InfoTable runThingServiceAndRestoreContext(Thing thing,String methodName,ValueCollection params) throws Exception{	
		Thing me = me();
		if(!thing.isRunning())
			thing.start();
		try{
			return thing.processServiceRequest(methodName, params);
		}finally{
			restoreMe(me);
		}
	}
	
	protected String getConnectorName(){
		// Reads the "Connector" field of the "Resource Provider Configuration" table on the
		// current me Thing. The cast means a non-String value fails with ClassCastException.
		return (String)me().getConfigurationData().getValue("Resource Provider Configuration", "Connector");
	}
	
	protected Thing getConnector(){
		// Resolves the connector by name through ThingManager, so the result depends on what
		// getConnectorName returns.
		return ThingManager.getInstance().getEntity(getConnectorName());
	}
	
	/**
	 * The vocabulary is created when ModelTagManager has none by that name and is then fetched
	 * again, so existingVocabulary refers to the stored entity.
	 */
	protected void setModelTag(String vocabulary,String description, String term) throws Exception {	
		// Ensure model tags are defined
		ModelTagManager modelTagManager = ModelTagManager.getInstance();
		Vocabulary existingVocabulary = modelTagManager.getEntity(vocabulary);
		if(existingVocabulary == null){
			EntityServices entityServices = new EntityServices();
            entityServices.CreateModelTagVocabulary(vocabulary, description, null, false);
            existingVocabulary = modelTagManager.getEntity(vocabulary);
		}
		try{
		    // throws NOT_FOUND when the term is missing
			existingVocabulary.GetVocabularyTerm(term);
		}catch(InvalidRequestException invalidRequestException){
			// Only a NOT_FOUND status adds the term. An InvalidRequestException with any other
			// status is caught without action, and the tag is still added below.
			if(RESTAPIConstants.StatusCode.STATUS_NOT_FOUND.equals(invalidRequestException.getStatusCode())){
				existingVocabulary.AddVocabularyTerm(term);
			}
		}
		
		// set the tag on the current Thing
        TagCollection tagsToAdd = new TagCollection();
        tagsToAdd.AddTag(vocabulary,term);
		// The tag is the vocabulary/term pair, applied to whatever Thing is the current me context
		// at this point.
		me().AddTags(tagsToAdd);
	}
	
}
