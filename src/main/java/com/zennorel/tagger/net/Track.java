/*
 * One track of a release: its duration, position and title, all as strings.
 */
package com.zennorel.tagger.net;

public interface Track {

	public String getDuration();
	public String getPosition();
	public String getTitle();
}
