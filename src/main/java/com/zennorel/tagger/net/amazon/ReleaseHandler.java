/*
 * Builds one release from an item lookup reply as a SAX handler. startElement raises flags for the
 * enclosing elements and creates the release, its images and its tracks. endElement clears those
 * flags and stores the gathered text into whichever object the flags select, while characters
 * gathers that text. The flags, the current image and track, and the text buffer are state shared
 * between the callbacks, so the handler relies on the parser's start, text, end order.
 * getParsedData is read once parsing has finished.
 */
package com.zennorel.tagger.net.amazon;

import com.zennorel.tagger.net.Release;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ReleaseHandler extends DefaultHandler {
	
    /**
     * Replaced by a fresh instance at each Item start, so after parsing it holds only the last
     * Item, or null if the reply had none.
     */
    private ReleaseImpl release;
    private ImageImpl currentImage;
    private TrackImpl currentTrack;
    private boolean inTracks;
    private boolean inSmallImage, inMediumImage, inLargeImage;
    private boolean inImageSets;
    private boolean inImageSet;
    private boolean inRequest, inItems, inItem, inItemAttributes;
    /**
     * True only between a start tag and the next end tag, so text after a child closes, such as a
     * parent's trailing whitespace, is dropped.
     */
    private boolean current;
    private String currentString;
	
	public Release getParsedData() {
        return this.release;
    }
	
	public void startDocument() throws SAXException {
    }

    public void endDocument() throws SAXException {
    }
	
	public void startElement(String namespaceURI, 
            String localName,
            String qName, 
            Attributes atts) throws SAXException {
    	// Marks that the text up to the next tag belongs to this element; characters collects it.
    	current = true;
    	// Cleared so a parent's text before this child, such as indentation, does not leak into
    	// the child's value.
    	currentString = "";
    	String name;
    	// Namespace-aware parsers fill localName; otherwise it is empty and qName carries the
    	// element name.
    	if (localName.length() > 0) name = localName;
		else name = qName;
    	
    	if (name.equals("Items")) {
			inItems = true;
		} else if (name.equals("Request")) {
			inRequest = true;
		} else if (name.equals("Item")) {
			inItem = true;
			release = new ReleaseImpl();
		} else if (name.equals("ItemAttributes")) {
			inItemAttributes = true;
		} else if (name.equals("SmallImage")) {
			inSmallImage = true;
		} else if (name.equals("MediumImage")) {
			inMediumImage = true;
		} else if (name.equals("LargeImage")) {
			inLargeImage = true;
		} else if (name.equals("Tracks")) {
			inTracks = true;
		} else if (name.equals("ImageSets")) {
			inImageSets = true;
		} else if (name.equals("ImageSet")) {
			inImageSet = true;
			// One image holds the small, medium and large sizes of its set.
			currentImage = new ImageImpl();
			// Added at its start, so images keep the order of the ImageSet elements in the reply.
			release.images.add(currentImage);
		} else if (name.equals("Track") && inTracks) {
			currentTrack = new TrackImpl();
			// The position comes from the Number attribute, not the element text; getValue gives
			// null when that attribute is absent.
			currentTrack.position = atts.getValue("Number");
			release.tracks.add(currentTrack);
		} else if (name.equals("ItemLookupErrorResponse")) {
			// An error reply aborts parsing; the exception leaves through xr.parse to the caller
			// of getRelease.
			throw new SAXException("Corrupted Request");
		}
	}
	
	public void endElement(String namespaceURI, 
            String localName,
            String qName) throws SAXException {
		current = false;
    	String name;
    	if (localName.length() > 0) name = localName;
		else name = qName;
    	
    	if (name.equals("Items")) {
			inItems = false;
		} else if (name.equals("Request")) {
			inRequest = false;
		} else if (name.equals("Item")) {
			inItem = false;
		} else if (name.equals("ItemAttributes")) {
			inItemAttributes = false;
		} else if (name.equals("SmallImage")) {
			inSmallImage = false;
		} else if (name.equals("MediumImage")) {
			inMediumImage = false;
		} else if (name.equals("LargeImage")) {
			inLargeImage = false;
		} else if (name.equals("Tracks")) {
			inTracks = false;
		} else if (name.equals("ImageSets")) {
			inImageSets = false;
		} else if (name.equals("ImageSet")) {
			inImageSet = false;
		} else if (name.equals("URL") && inImageSet) {
			// URL, Height and Width go onto the current ImageSet's image, by size.
			if (inSmallImage) {
				// Example: ImageSet, SmallImage, URL "u" sets smallUri to "u"; a SmallImage
				// directly under Item leaves inImageSet false and is skipped.
				currentImage.smallUri = currentString;
			} else if (inMediumImage) {
				currentImage.mediumUri = currentString;
			} else if (inLargeImage) {
				currentImage.largeUri = currentString;
			}
		} else if (name.equals("Height") && inImageSet) {
			if (inSmallImage) {
				currentImage.smallHeight = currentString;
			} else if (inMediumImage) {
				currentImage.mediumHeight = currentString;
			} else if (inLargeImage) {
				currentImage.largeHeight = currentString;
			}
		} else if (name.equals("Width") && inImageSet) {
			if (inSmallImage) {
				currentImage.smallWidth = currentString;
			} else if (inMediumImage) {
				currentImage.mediumWidth = currentString;
			} else if (inLargeImage) {
				currentImage.largeWidth = currentString;
			}
			
		} else if (name.equals("Artist") && inItemAttributes) {
			// Artist and Creator both write artist, so whichever closes later within the item
			// wins.
			release.artist = currentString;
		} else if (name.equals("Creator") && inItemAttributes) {
			release.artist = currentString;
		} else if (name.equals("Binding") && inItemAttributes) {
			release.format = currentString;
		} else if (name.equals("Label") && inItemAttributes) {
			release.label = currentString;
		} else if (name.equals("ReleaseDate") && inItemAttributes) {
			// The full ReleaseDate text is stored unparsed in year.
			release.year = currentString;
		} else if (name.equals("Title") && inItemAttributes) {
			release.title = currentString;
		} else if (name.equals("Track") && inTracks) {
			// A Track outside Tracks is ignored at both ends, so currentTrack here is always the
			// one its start created.
			currentTrack.title = currentString;
		} else if (name.equals("IsValid") && inItems && inRequest) {
			// Only the IsValid inside Items and Request is checked; the exact text False aborts
			// parsing, and any other value passes.
			if (currentString.equals("False")) {
				throw new SAXException("Invalid Request");
			}
		
			
		}
		currentString = "";
	}
	
	// The parser may hand one text over in several chunks, so each is appended
	public void characters(char[] ch, int start, int length) {
		// Example: "Abbey" and " Road" arriving in two calls give "Abbey Road".
		if (current) {
		    currentString += new String(ch, start, length);
		}
	}
	
}
