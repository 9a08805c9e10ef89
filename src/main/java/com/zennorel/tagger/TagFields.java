package com.zennorel.tagger;

public final class TagFields
{
	public String title;
	public String artist;
	public String album;
	public String year;
	public String comment;
	public String trackNumber;
	public String composer;

	/**
	 * Every field is kept as text, including the year and the track number.
	 */
	public TagFields(String title, String artist, String album, String year, String comment, String trackNumber, String composer)
	{
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.comment = comment;
		this.trackNumber = trackNumber;
		this.composer = composer;
	}
}
