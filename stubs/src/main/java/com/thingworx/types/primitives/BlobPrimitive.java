/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.types.primitives;

import com.thingworx.types.BaseTypes;

import java.sql.Blob;

/** A BLOB value; made from text, it holds the text's bytes. */
public class BlobPrimitive extends BasePrimitive<Blob> {
	public BlobPrimitive(String value) {
		super(BaseTypes.BLOB, (Blob) BaseTypes.BLOB.convert(value));
	}
}
