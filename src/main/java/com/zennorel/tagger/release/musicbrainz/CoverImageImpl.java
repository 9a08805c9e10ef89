/*
 * Plain mutable holder for one cover image; parsers set the public fields directly and the getters
 * return them as they are, null when never set.
 */
package com.zennorel.tagger.release.musicbrainz;

import com.zennorel.tagger.release.CoverImage;

public final class CoverImageImpl implements CoverImage {

	public String largeThumbnail;
	public String smallThumbnail;
	public String imageId;
	public String imageUrl;
	
	public CoverImageImpl() {
	}

	@Override
	public final String getLargeThumbnail() {
		return largeThumbnail;
	}

	@Override
	public final String getSmallThumbnail() {
		return smallThumbnail;
	}

	@Override
	public final String getImageId() {
		return imageId;
	}

	@Override
	public final String getImageUrl() {
		return imageUrl;
	}

}
