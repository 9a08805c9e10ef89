/*
 * Mutable holder for seven tag values, all strings, including year and track, filled by the
 * constructor in title-to-comment order.
 */
package com.zennorel.tagger;

public final class TagFields
{
	public String title;
	public String artist;
	public String album;
	public String year;
	public String track;
	public String genre;
	public String comment;

	public TagFields(String title, String artist, String album, String year, String track, String genre, String comment)
	{
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.track = track;
		this.genre = genre;
		this.comment = comment;
	}
}
