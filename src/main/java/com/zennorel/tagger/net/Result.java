/*
 * One search hit: a display title, a URI for lookup, and a summary.
 */
package com.zennorel.tagger.net;

public interface Result {
	
	public String getTitle();
	public String getUri();
	public String getSummary();

}
