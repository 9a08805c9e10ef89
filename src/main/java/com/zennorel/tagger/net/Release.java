/*
 * Read-only view of a looked-up release: its text details plus lists of its images and tracks.
 */
package com.zennorel.tagger.net;

import java.util.List;

public interface Release {

	public String getTitle();
	public String getArtist();
	public String getLabel();
	public String getFormat();
	public String getYear();
	public String getCountry();
	public String getDescription();
	public List<Image> getImages();
	public List<Track> getTracks();
}
