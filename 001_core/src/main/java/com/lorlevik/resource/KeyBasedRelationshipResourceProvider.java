/*
 * Adapts the provider's public services to two abstract lookups for relationships joined by key
 * fields. FindResource and FindResources resolve the caller's data shape table, falling back to
 * GetResourceDataShape when none is given, and pass its DataShapeDefinition on to findResource or
 * findResources, which subclasses implement. Each of the three write services throws, so these
 * relationships can only be read through this class.
 */
package com.lorlevik.resource;

import com.thingworx.metadata.DataShapeDefinition;
import com.thingworx.metadata.annotations.ThingworxConfigurationTableDefinition;
import com.thingworx.metadata.annotations.ThingworxConfigurationTableDefinitions;
import com.thingworx.metadata.annotations.ThingworxDataShapeDefinition;
import com.thingworx.metadata.annotations.ThingworxFieldDefinition;
import com.thingworx.types.InfoTable;

import org.json.JSONObject;

/**
 * A read-only provider of relationships whose two roles are joined by key fields: finds them
 * through findResource and findResources, and refuses to create, update or delete them.
 */
@ThingworxConfigurationTableDefinitions(tables = {
	@ThingworxConfigurationTableDefinition(name = "Relationship Configuration", description = "The roles of the relationship and the key field of each",
			isMultiRow = true, ordinal = 2, dataShape = @ThingworxDataShapeDefinition(fields = {
				@ThingworxFieldDefinition(name = "Role", baseType = "TAGS", description = "The role; its first tag's term names it"),
				@ThingworxFieldDefinition(name = "Keys", baseType = "INFOTABLE", description = "The key fields of the role; the first row's Name is its relationship field") }))
})
public abstract class KeyBasedRelationshipResourceProvider extends ResourceProvider {

	private static final long serialVersionUID = 1L;

	// Implemented by subclasses; FindResource has already resolved the definition, so an
	// implementation called through it does not have to handle a missing data shape table.
	protected abstract InfoTable findResource(String id, DataShapeDefinition dataShape) throws Exception;

	// Receives query and extraParams unchanged from FindResources; either may be null when the
	// caller passed none.
	protected abstract InfoTable findResources(JSONObject query, DataShapeDefinition dataShape, JSONObject extraParams) throws Exception;

	@Override
	public InfoTable FindResource(InfoTable dataShape, String id) throws Exception {
		// A null table means the caller gave no shape, so the shape built from the attribute
		// mapping, one field per mapping row, is used instead.
		return findResource(id, (dataShape == null ? GetResourceDataShape() : dataShape).getDataShape());
	}

	@Override
	public InfoTable FindResources(JSONObject query, InfoTable dataShape, JSONObject extraParams) throws Exception {
		// Same fallback as FindResource: the attribute mapping's shape stands in for a missing
		// table before the definition is taken from it.
		return findResources(query, (dataShape == null ? GetResourceDataShape() : dataShape).getDataShape(), extraParams);
	}

	@Override
	public InfoTable CreateResources(InfoTable objects, InfoTable dataShape, JSONObject extraParams) throws Exception {
		// Thrown rather than returned, so the service call fails with a message naming this Thing
		// and the refused action.
		throw readOnly("created");
	}

	@Override
	public InfoTable UpdateResources(InfoTable objects, InfoTable dataShape, JSONObject extraParams) throws Exception {
		throw readOnly("updated");
	}

	@Override
	public InfoTable DeleteResources(InfoTable objects) throws Exception {
		throw readOnly("deleted");
	}

	// Builds the exception without throwing it, so each write service can throw it in one
	// statement; for a provider named Rel, deleting gives "The key-based relationships of Rel are
	// read-only and cannot be deleted".
	private Exception readOnly(String action) {
		return new Exception("The key-based relationships of " + getName() + " are read-only and cannot be " + action);
	}
}
