/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.vocabularies;

import com.thingworx.common.RESTAPIConstants;
import com.thingworx.common.exceptions.InvalidRequestException;
import com.thingworx.entities.RootEntity;

import java.util.LinkedHashSet;
import java.util.Set;

/** A model tag vocabulary: a named set of terms. */
public class Vocabulary extends RootEntity {
	private final Set<String> terms = new LinkedHashSet<>();

	/** Returns the term; a term that is not there throws with STATUS_NOT_FOUND. */
	public String GetVocabularyTerm(String term) throws InvalidRequestException {
		if (!terms.contains(term)) {
			throw new InvalidRequestException("Vocabulary " + getName() + " has no term " + term, RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		return term;
	}

	public void AddVocabularyTerm(String term) {
		terms.add(term);
	}
}
