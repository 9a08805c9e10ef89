package com.zennorel.tagger;

// Holds the data of one album
public class AlbumData {
    public String albumId;
    public String name;
    public String artist;
    public String albumArtPath;

}
