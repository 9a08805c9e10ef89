/*
 * Track filled by ReleaseHandler: position from the Number attribute, title from the element text;
 * duration is never set there and stays null.
 */
package com.zennorel.tagger.net.amazon;

import com.zennorel.tagger.net.Track;

public class TrackImpl implements Track {
	
	public String duration;
	public String position;
	public String title;
	
	public TrackImpl() {
	}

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
		return "title=" + title + ", position=" + position + ", duration" + duration;
	}
	
}
