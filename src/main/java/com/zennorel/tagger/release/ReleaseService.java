package com.zennorel.tagger.release;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * Music release service that provides the ability to search for releases and fetch detailed release
 * information.
 *
 */
public interface ReleaseService {

	/**
	 * Either term may be null or empty, but not both; implementations may return an empty list.
	 */
	List<SearchResult> searchReleases(String artist, String title) throws IOException, JSONException;
	
	/**
	 * Takes a result from searchReleases; its URI decides what is fetched.
	 */
	Release fetchRelease(SearchResult searchResult) throws IOException, JSONException;
	
}
