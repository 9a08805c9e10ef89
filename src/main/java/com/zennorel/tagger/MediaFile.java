/*
 * Mutable record for one audio file: name, label, track number, length in seconds, backing File
 * and flags; toString returns the name.
 */
package com.zennorel.tagger;

import java.io.File;

public final class MediaFile
{
	public String name;
	public String label;
	public int trackNumber;
	public int lengthSeconds;
	public File file;
	public int flags;

	public MediaFile(String name, String label, int trackNumber, int lengthSeconds, File file)
	{
		this.name = name;
		this.label = label;
		this.trackNumber = trackNumber;
		this.lengthSeconds = lengthSeconds;
		this.file = file;
	}

	public String toString()
	{
		return name;
	}
}
