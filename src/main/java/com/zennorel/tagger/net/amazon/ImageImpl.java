/*
 * Mutable holder behind Image whose public fields ReleaseHandler fills while parsing. It sets the
 * URI, height and width of each size from element text, and the getters return those strings
 * unchanged. Any size the reply lacks keeps null fields.
 */
package com.zennorel.tagger.net.amazon;

import com.zennorel.tagger.net.Image;

public class ImageImpl implements Image {

	public String largeHeight;
	public String largeWidth;
	public String mediumHeight;
	public String mediumWidth;
	public String smallHeight;
	public String smallWidth;
	
	public String largeUri;
	public String mediumUri;
	public String smallUri;
	
	
	public ImageImpl() {
	}

	public String getLargeUri() {
		return largeUri;
	}
	public String getMediumUri() {
		return mediumUri;
	}
	public String getSmallUri() {
		return smallUri;
	}
	public String getLargeHeight() {
		return largeHeight;
	}
	public String getLargeWidth() {
		return largeWidth;
	}
	public String getMediumHeight() {
		return mediumHeight;
	}
	public String getMediumWidth() {
		return mediumWidth;
	}
	public String getSmallHeight() {
		return smallHeight;
	}
	public String getSmallWidth() {
		return smallWidth;
	}
	
}
