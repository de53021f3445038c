/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.types;

import java.util.Objects;

/** A tag: a term of a vocabulary. */
public class TagLink {
	private final String vocabulary;
	private final String vocabularyTerm;

	public TagLink(String vocabulary, String vocabularyTerm) {
		this.vocabulary = vocabulary;
		this.vocabularyTerm = vocabularyTerm;
	}

	public String getVocabulary() {
		return vocabulary;
	}

	public String getVocabularyTerm() {
		return vocabularyTerm;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof TagLink && vocabulary.equals(((TagLink) other).vocabulary) && Objects.equals(vocabularyTerm, ((TagLink) other).vocabularyTerm);
	}

	@Override
	public int hashCode() {
		return Objects.hash(vocabulary, vocabularyTerm);
	}

	@Override
	public String toString() {
		return vocabulary + ":" + vocabularyTerm;
	}
}
