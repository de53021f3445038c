package com.lorlevik.infrastructure;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the URLs by which the platform serves its entities.
 */
public class TWXURLUtils {

	private static final String MEDIA_ENTITIES_PATH = "/Thingworx/MediaEntities/";

	/** The URL of the media entity; with encode, the name is URL-encoded (a space as %20). */
	public static String getMediaEntityURL(String name, boolean encode) throws UnsupportedEncodingException {
		// URLEncoder writes a space as '+', form encoding; the replace turns "c d.txt" into
		// "c%20d.txt" for the path.
		return MEDIA_ENTITIES_PATH + (encode ? URLEncoder.encode(name, "UTF-8").replace("+", "%20") : name);
	}
}
