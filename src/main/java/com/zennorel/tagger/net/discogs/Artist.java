/*
 * Holds one artist parsed from an XML artist response: its name, plus the images and releases that
 * ArtistHandler attaches while reading.
 */
package com.zennorel.tagger.net.discogs;

import com.zennorel.tagger.net.Image;
import com.zennorel.tagger.net.Release;

import java.util.ArrayList;
import java.util.List;

public class Artist {

	public String name;
	public List<Image>images=new ArrayList<Image>();
	public List<Release>releases=new ArrayList<Release>();
	
	@Override
	public String toString() {
		return "name="+name+"\n\timages="+images+"\n\ttreleases="+releases;
	}
	
}
