/*
 * Turns an item search reply into a list of results, one per Item up to a limit, as a SAX handler.
 * startElement sets flags for the enclosing elements and creates a result at each Item; endElement
 * clears them and copies the gathered text into the current result; characters gathers the text
 * between tags. getParsedData returns the list once parsing has finished.
 */
package com.zennorel.tagger.net.amazon;

import com.zennorel.tagger.net.Result;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SearchHandler extends DefaultHandler {
	
    /**
     * Filled in document order and holds at most resultLimit entries, none if the limit is zero or
     * negative.
     */
    public List<Result> results;
    /**
     * The result for the Item being parsed; it still receives fields when the list is already
     * full.
     */
    private com.zennorel.tagger.net.discogs.ResultImpl result;
    private boolean inItems, inItem, inItemAttributes;
    private boolean current;
    private String currentString;
	private boolean inRequest;
	public int resultLimit;
	
	/**
	 * Example: with limit 2 and five Items, only the first two results are kept.
	 */
	public SearchHandler(int limit) {
		this.results = new ArrayList<Result>();
		resultLimit = limit;
	}
	
	/**
	 * With Integer.MAX_VALUE as the limit, every Item is collected.
	 */
	public SearchHandler() {
		this(Integer.MAX_VALUE);
	}
	
	public List<Result> getParsedData() {
        return this.results;
    }
	
	public void startDocument() throws SAXException 
    {
    }
	
    public void endDocument() throws SAXException {

    }
    
    public void startElement(String namespaceURI, 
            String localName,
            String qName, 
            Attributes atts) throws SAXException {
    	
    	current = true;
    	// Cleared so a parent's text before this child, such as indentation, does not leak into
    	// the child's value.
    	currentString = "";
    	String name;
    	if (localName.length() > 0) name = localName;
		else name = qName;
    	
    	if (name.equals("Items")) {
			inItems = true;
		} else if (name.equals("Request")) {
			inRequest = true;
		} else if (name.equals("Item")) {
			inItem = true;
			result = new com.zennorel.tagger.net.discogs.ResultImpl();
			// Items beyond the limit are still parsed but not collected
			if (results.size() < resultLimit) {
				results.add(result);
			}
		} else if (name.equals("ItemAttributes")) {
			inItemAttributes = true;
		} else if (name.equals("ItemLookupErrorResponse")) {
			throw new SAXException("Corrupted Request");
		}
	}

	public void endElement(String namespaceURI, 
                         String localName,
                         String qName) throws SAXException
    {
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
		} else if (name.equals("ASIN") && inItem) {
			// The ASIN becomes the uri, which SearchImpl.getRelease later sends as ItemId.
			result.uri = currentString;
		} else if (name.equals("Artist") && inItemAttributes && inItem) {
			// Artist or Creator sets the title and Title then appends to it; example: Artist "X"
			// then Title "Y" gives "X - Y".
			result.title = currentString;
		} else if (name.equals("Creator") && inItemAttributes && inItem) {
			result.title = currentString;
		} else if (name.equals("Title") && inItemAttributes && inItem) {
			result.title += " - " + currentString;
		} else if (name.equals("Manufacturer") && inItemAttributes && inItem) {
			// The Manufacturer text becomes the summary.
			result.summary = currentString;
		} else if (name.equals("IsValid") && inItems && inRequest) {
			// Only the IsValid inside Items and Request is checked; the exact text False aborts
			// parsing.
			if (currentString.equals("False")) {
				throw new SAXException("Invalid Request");
			}
		
		}
		currentString = "";
    }
    
    public void characters(char[] ch, int start, int length) {
    	// The parser may hand one text over in several chunks, so each is appended.
    	if (current) {
		    currentString += new String(ch, start, length);
		}
	}
	
}
