/*
 * Searches by artist and album, then fetches one release by its URI.
 */
package com.zennorel.tagger.net;

import java.util.List;

public interface Search {
	
	public List<Result> search(String artist, String album, int limit) throws Exception;
	public Release getRelease(String uri) throws Exception;
}
