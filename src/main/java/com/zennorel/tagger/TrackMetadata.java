/*
 * Mutable holder for one track's text metadata and an album art string.
 */
package com.zennorel.tagger;

public final class TrackMetadata
{
	public String title;
	public String artist;
	public String album;
	public String genre;
	public String albumId;
	public String albumArt;
}
