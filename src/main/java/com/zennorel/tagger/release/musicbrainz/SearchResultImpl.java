/*
 * Mutable search result filled directly by the parser. format, date and country have no getters in
 * the interface and repeat parts of summary; toString lists only title, uri and summary.
 */
package com.zennorel.tagger.release.musicbrainz;

import com.zennorel.tagger.release.SearchResult;

public final class SearchResultImpl implements SearchResult {

	public String title;
	public String uri;
	public String summary;
	/**
	 * Null marks a release with no thumbnail, though the parser never keeps such entries.
	 */
	public String thumbnailUrl;
	public String artist;
	public String format;
	public String date;
	public String country;
	
	public SearchResultImpl() {
	}

	@Override
	public final String getThumbnailUrl() {
		return thumbnailUrl;
	}

	@Override
	public final String getTitle() {
		return title;
	}

	@Override
	public final String getUri() {
		return uri;
	}

	@Override
	public final String getSummary() {
		return summary;
	}

	@Override
	public final String getArtist() {
		return artist;
	}
	
	@Override
	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(", title=").append(title)
		.append(", uri=").append(uri)
		.append(", summary=").append(summary);
		return buffer.toString();
	}

}
