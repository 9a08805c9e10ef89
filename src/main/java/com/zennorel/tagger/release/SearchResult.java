/*
 * Read-only view of one release search hit and its thumbnail.
 */
package com.zennorel.tagger.release;

/**
 * Represents a search result.
 *
 */
public interface SearchResult {

	String getTitle();
	
	String getArtist();

	String getUri();
	
	String getSummary();
	
	String getThumbnailUrl();

}
