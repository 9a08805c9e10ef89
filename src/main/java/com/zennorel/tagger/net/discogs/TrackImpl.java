/*
 * One tracklist entry that ReleaseHandler fills with the position, title and duration strings from
 * the JSON; the getters return them unchanged.
 */
package com.zennorel.tagger.net.discogs;

import com.zennorel.tagger.net.Track;

public class TrackImpl implements Track {

	public String title;
	public String position;
	public String duration;
	
	public String getDuration() {
		return duration;
	}

	public String getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String toString() {
		return "title="+title+", position="+position+", duration"+duration;
	}
	
}
