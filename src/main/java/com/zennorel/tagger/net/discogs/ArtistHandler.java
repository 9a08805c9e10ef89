/*
 * Builds Artist objects from a SAX parse of an artist XML response. The parser calls startElement,
 * characters and endElement in document order. Artist, image and release tags create objects from
 * their attributes. Text-only tags fill fields of the artist or release opened most recently. Text
 * collects in one shared buffer that every start tag resets, so only innermost elements end with
 * their own text. Results are read through getParsedData once parsing is done.
 */
package com.zennorel.tagger.net.discogs;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ArtistHandler extends DefaultHandler {
	
	/**
	 * Cleared at document start, so a handler reused for another parse returns only the latest
	 * document's artists.
	 */
	private List<Artist>artists=new ArrayList<Artist>();
	/**
	 * Last artist opened; later image and release tags and the name tag attach to it, so an artist
	 * element must come before them.
	 */
	private Artist currentArtist;
	/**
	 * Last release opened; title, format, label and year text goes to it.
	 */
	private ReleaseImpl currentRelease;
	private String currentString;
	/**
	 * True between a start tag and the next end tag, so text between sibling elements is not
	 * collected.
	 */
	private boolean current=false;
	
	public ArtistHandler() {
		super();
	}

	public List<Artist>getParsedData() {
	    return this.artists;
	}

	@Override
	public void startDocument() throws SAXException {
		this.artists.clear();
	}

	@Override
	public void endDocument() throws SAXException {
	}

	public void startElement(String namespaceURI, String localName,
		                         String qName, 
		                         Attributes atts) throws SAXException {
		// Marks that the text up to the next tag belongs to this element.
		current=true;
		currentString="";
		String name;
		// localName is empty when the parser is not namespace aware, so the qualified name is used
		// instead.
		if (localName.length() > 0) {
	        name = localName;
	    } else {
	        name = qName;
	    }
		if (name.equals("resp")) {
			// A resp element whose stat attribute is fail aborts the whole parse with a
			// SAXException.
			if (atts.getValue("stat").equals("fail")) {
				throw new SAXException("Request failed. It's probable that daily request limit has been reached");
			}
		} else
		if (name.equals("artist")) {
			currentArtist=new Artist();
			artists.add(currentArtist);
		} else
		if (name.equals("image")) {
			ImageImpl img=new ImageImpl();
			img.uri=atts.getValue("uri");
			img.uri150=atts.getValue("uri150");
			img.width=atts.getValue("width");
			img.height=atts.getValue("height");
			currentArtist.images.add(img);
		} else
		if (name.equals("release")) {
			currentRelease=new ReleaseImpl();
			currentRelease.id=atts.getValue("id");
			currentRelease.status=atts.getValue("status");
			currentRelease.type=atts.getValue("type");
			currentArtist.releases.add(currentRelease);
		}
	}

	public void endElement(String namespaceURI, String localName,
            String qName) throws SAXException {
		current=false;
		String name;
		if (localName.length() > 0) {
	        name = localName;
	    } else {
	        name = qName;
	    }
		if (name.equals("name")) {
			// Keeps the first name seen for this artist; later name elements inside it are
			// ignored.
			if (currentArtist.name==null) currentArtist.name=currentString;
		} else
		if (name.equals("title")) {
			currentRelease.title=currentString;
		} else
		if (name.equals("format")) {
			currentRelease.format=currentString;
		} else
		if (name.equals("label")) {
			currentRelease.label=currentString;
		} else
		if (name.equals("year")) {
			currentRelease.year=currentString;
		}
		// Cleared so text after this end tag does not carry over into the next element.
		currentString="";
	}

	public void characters(char[] ch, int start, int length) {
		// the parser may hand one text over in several chunks, so each is appended
		if (current) {
		    currentString+=new String(ch, start, length);	
		}
	}
	
}
