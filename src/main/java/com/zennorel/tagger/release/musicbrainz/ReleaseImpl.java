/*
 * Mutable release record filled field by field through its public members, with getters that
 * expose those members directly. Both lists start empty in the constructor, so getImages and
 * getTracks do not return null unless a caller reassigns the fields, and callers receive the live
 * lists rather than copies.
 */
package com.zennorel.tagger.release.musicbrainz;

import com.zennorel.tagger.release.CoverImage;
import com.zennorel.tagger.release.Release;
import com.zennorel.tagger.release.Track;

import java.util.ArrayList;
import java.util.List;

public final class ReleaseImpl implements Release {

	/**
	 * id, status and type have no getters and appear only in toString.
	 */
	public String id;
	public String status;
	public String type;
	
	public String title;
	public String artist;
	
	public String format;
	public String label;
	public String country;
	public String year;
	public String date;	
	
	public List<CoverImage> images;
	public List<Track> tracks;

	public ReleaseImpl() {
		this.images = new ArrayList<CoverImage>();
		this.tracks = new ArrayList<Track>();
	}

	@Override
	public final String getFormat() {
		return format;
	}

	@Override
	public final List<CoverImage> getImages() {
		return images;
	}

	@Override
	public final String getLabel() {
		return label;
	}

	@Override
	public final String getTitle() {
		return title;
	}

	@Override
	public final List<Track> getTracks() {
		return tracks;
	}

	@Override
	public final String getYear() {
		return year;
	}

	@Override
	public final String getArtist() {
		return artist;
	}

	@Override
	public final String getCountry() {
		return country;
	}

	@Override
	public final String getDate() {
		return date;
	}

	@Override
	public final String toString() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append("id=").append(id)
		.append(", status=").append(status)
		.append(", type=").append(type)
		.append(", title=").append(title)
		.append(", format=").append(format)
		.append(", label=").append(label)
		.append(", year=").append(year)
		.append("\n\timages=").append(images)
		.append("\n\ttracks=").append(tracks);
		return buffer.toString();
	}
}
