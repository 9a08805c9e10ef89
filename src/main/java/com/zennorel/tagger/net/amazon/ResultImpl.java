/*
 * Search hit holding uri, title and summary in public fields that the getters return unchanged.
 */
package com.zennorel.tagger.net.amazon;

import com.zennorel.tagger.net.Result;

public class ResultImpl implements Result {
	
	public String uri;
	public String title;
	public String summary;
	
	
	public ResultImpl() {
		
	}

	public String getSummary() {
		return summary;
	}

	public String getTitle() {
		return title;
	}

	public String getUri() {
		return uri;
	}
	
	/**
	 * Begins with a comma separator; unset fields print as null.
	 */
	public String toString() {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append(", title=").append(title);
		sbuf.append(", uri=").append(uri);
		sbuf.append(", summary=").append(summary);
		return sbuf.toString();
	}
	
}
