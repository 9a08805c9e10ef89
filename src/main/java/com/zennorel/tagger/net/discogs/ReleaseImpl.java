/*
 * Mutable Release filled field by field, by ArtistHandler from XML attributes and text and by
 * ReleaseHandler from JSON. Getters return the fields directly, and the image and track lists are
 * the same lists the handlers add to. Fields a handler never sets stay null, e.g. country,
 * description and artist for releases built by ArtistHandler.
 */
package com.zennorel.tagger.net.discogs;

import com.zennorel.tagger.net.Image;
import com.zennorel.tagger.net.Release;
import com.zennorel.tagger.net.Track;

import java.util.ArrayList;
import java.util.List;

public class ReleaseImpl implements Release {

	public String id;
	public String status;
	public String type;
	public String title;
	public String format;
	public String label;
	public String year;
	public String country;
	public String description;
	public String artist;
	/**
	 * Created empty so the handlers can add entries without a null check.
	 */
	public List<Image>images=new ArrayList<Image>();
	public List<Track>tracks=new ArrayList<Track>();
	
	public String getFormat() {
		return format;
	}

	public List<Image> getImages() {
		return images;
	}

	public String getLabel() {
		return label;
	}

	public String getTitle() {
		return title;
	}

	public List<Track>getTracks() {
		return tracks;
	}

	public String getYear() {
		return year;
	}

	public String getArtist() {
		return artist;
	}

	public String getCountry() {
		return country;
	}
	
	public String getDescription() {
		return description;
	}
	
	/**
	 * Leaves out country, description and artist.
	 */
	public String toString() {
		StringBuffer sb=new StringBuffer();
		sb.append("id=").append(id).append(", status=").append(status).
		append(", type=").append(type).append(", title=").append(title).
		append(", format=").append(format).append(", label=").append(label).append(", year=").append(year).
		append("\n\timages=").append(images).
		append("\n\ttracks=").append(tracks);
		return sb.toString();
	}
	
}
