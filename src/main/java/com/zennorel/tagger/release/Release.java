package com.zennorel.tagger.release;

import java.util.List;

/**
 * Represents a music release and all of its information.
 *
 */
public interface Release {

	/**
	 * All accessors may return null for fields the source left unset.
	 */
	String getTitle();
	
	String getArtist();
	
	String getLabel();

	String getFormat();
	
	String getCountry();
	
	String getYear();
	
	String getDate();
	
	List<CoverImage> getImages();
	
	List<Track> getTracks();
	
}
