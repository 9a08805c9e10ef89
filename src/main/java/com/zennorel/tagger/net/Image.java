/*
 * One image offered in small, medium and large sizes, each with its own URI, height and width as
 * strings.
 */
package com.zennorel.tagger.net;

public interface Image {
	
	public String getLargeUri();
	public String getMediumUri();
	public String getSmallUri();
	public String getLargeHeight();
	public String getLargeWidth();
	public String getMediumHeight();
	public String getMediumWidth();
	public String getSmallHeight();
	public String getSmallWidth();

}
