/*
 * Mutable release that ReleaseHandler fills through public fields and callers read through
 * Release. The constructor creates empty image and track lists so the handler can append at once.
 * The getters return those same list objects, so a caller's changes show in the release. country
 * and description are never set by ReleaseHandler and stay null.
 */
package com.zennorel.tagger.net.amazon;

import com.zennorel.tagger.net.Image;
import com.zennorel.tagger.net.Release;
import com.zennorel.tagger.net.Track;

import java.util.ArrayList;
import java.util.List;

public class ReleaseImpl implements Release {
	public String title;
	public String artist;
	public String label;
	public String year;
	public String country;
	public String format;
	public String description;
	public List<Image> images;
	public List<Track> tracks;
	
	public ReleaseImpl() {
		images = new ArrayList<Image>();
		tracks = new ArrayList<Track>();
	}
	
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
	public List<Track> getTracks() {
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
	 * Starts with a separator and leaves out artist, country and description; the lists print
	 * through each element's toString.
	 */
	public String toString() {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append(", title=").append(title);
		sbuf.append(", format=").append(format);
		sbuf.append(", label=").append(label);
		sbuf.append(", year=").append(year);
		sbuf.append("\n\timages=").append(images);
		sbuf.append("\n\ttracks=").append(tracks);
		return sbuf.toString();
	}
	
}
