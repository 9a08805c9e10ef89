/*
 * Image built from the four attributes of a service image entry. uri serves the large size and
 * uri150 the medium one. Only the large size has dimensions, so every other getter returns null.
 */
package com.zennorel.tagger.net.discogs;

import com.zennorel.tagger.net.Image;

public class ImageImpl implements Image {

	public String uri;
	public String uri150;
	public String width;
	public String height;
	
	public String getLargeUri() {
		return uri;
	}

	public String getMediumUri() {
		return uri150;
	}

	public String getSmallUri() {
		return null;
	}

	public String getLargeHeight() {
		return height;
	}

	public String getLargeWidth() {
		return width;
	}

	public String getMediumHeight() {
		return null;
	}

	public String getMediumWidth() {
		return null;
	}

	public String getSmallHeight() {
		return null;
	}

	public String getSmallWidth() {
		return null;
	}

	
	
}
