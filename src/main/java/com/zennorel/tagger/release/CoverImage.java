package com.zennorel.tagger.release;

/**
 * Represents a cover image for a release.  A CoverImage may have large and small thumbnails.
 *
 */
public interface CoverImage {

	/**
	 * Identifier of the image; may be null when the source does not supply one.
	 */
	String getImageId();
	
	String getImageUrl();
	
	String getSmallThumbnail();
	
	String getLargeThumbnail();

}
