/*
 * Stand-in for the host platform's API (com.thingworx), written from this repository's callers.
 */
package com.thingworx.types;

import java.util.ArrayList;
import java.util.List;

/** A list of tags. */
public class TagCollection extends ArrayList<TagLink> {
	private static final long serialVersionUID = 1L;

	public void AddTag(String vocabulary, String term) {
		TagLink tag = new TagLink(vocabulary, term);
		if (!contains(tag)) {
			add(tag);
		}
	}

	public List<String> GetTerms(String vocabulary) {
		List<String> terms = new ArrayList<>();
		forEach(tag -> {
			if (tag.getVocabulary().equals(vocabulary)) {
				terms.add(tag.getVocabularyTerm());
			}
		});
		return terms;
	}
}
