package com.lorlevik.infrastructure.cpm;

import com.lorlevik.resource.ResourceManager;
import com.thingworx.system.managers.ThingManager;
import com.thingworx.things.Thing;

/**
 * Helpers for resources: the provider Thing a URN names and the connector a provider uses.
 */
public class CPMResourceUtils {

	/** The Thing named by the provider part of the URN. */
	public static Thing getResourceProvider(String urn) throws Exception {
		String providerName = ResourceManager.getProviderFromUrn(urn);
		Thing provider = ThingManager.getInstance().getEntity(providerName);
		if (provider == null) {
			// Fails here with a message naming both the provider and the URN rather than returning
			// a null Thing.
			throw new Exception("There is no resource provider Thing " + providerName + " for the URN " + urn);
		}
		return provider;
	}

	/** The Connector of the provider's Resource Provider Configuration, or null when unset. */
	public static String getConnectorName(Thing provider) {
		Object connector = provider.getConfigurationData().getValue("Resource Provider Configuration", "Connector");
		// Any configured value comes back in its string form; only a missing value gives null.
		return connector == null ? null : connector.toString();
	}
}
