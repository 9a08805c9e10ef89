/*
 * One search hit as SearchHandler builds it: a title, the release's resource URL, and a one-line
 * summary of format, country and year.
 */
package com.zennorel.tagger.net.discogs;

import com.zennorel.tagger.net.Result;

public class ResultImpl implements Result {

	public String title;
	public String uri;
	public String summary;

	public String getSummary() {
		return summary;
	}

	public String getTitle() {
		return title;
	}

	public String getUri() {
		return uri;
	}

	public String toString() {
		StringBuffer sb=new StringBuffer();
		sb.append(", title=").append(title).
		append(", uri=").append(uri).
		append(", summary=").append(summary);
		return sb.toString();
	}
	
}
