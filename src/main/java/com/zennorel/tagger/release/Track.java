package com.zennorel.tagger.release;

/**
 * Represents a track on a music release.
 *
 */
public interface Track {

	/**
	 * Position and length are kept as text, exactly as given by the source.
	 */
	String getPosition();
	
	String getLength();

	String getTitle();
	
}
