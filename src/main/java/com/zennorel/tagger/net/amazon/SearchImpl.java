/*
 * Queries a web service for music items and turns its XML replies into results and releases. Both
 * methods build a parameter map, pass it to SignedRequestsHelper for a request URL, open an HTTP
 * connection asking for compressed data, unwrap the body by its Content-Encoding, and stream it
 * through a SAX parser. search feeds the body to SearchHandler and getRelease to ReleaseHandler; a
 * search result's uri is the ItemId that getRelease sends. Network, decoding and parse failures
 * propagate to the caller as exceptions.
 */
package com.zennorel.tagger.net.amazon;

import com.zennorel.tagger.net.Release;
import com.zennorel.tagger.net.Result;
import com.zennorel.tagger.net.Search;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SearchImpl implements Search {
	
	public SearchImpl() {
	}
	
	public List<Result> search(String artist, String album, int limit) throws Exception {
    	
		// Nulls become empty so the blank check and parameters below work; example: artist null
		// and album "  " give "   ", which trims to empty and throws.
		if (album == null) album = "";
		if (artist == null) artist = "";
    	if ((artist + " " + album).trim().equals(""))
    		throw new NullPointerException("Album or artist name need to be specified.");
    	
		String requestUrl = null;
        XMLReader xr = null;
        SearchHandler saxh = null;
        HashMap<String, String> params = new HashMap<String, String>();
        
        params.put("Operation", "ItemSearch");
        params.put("SearchIndex", "Music");
        // The album is sent as free Keywords, not as a title field.
        params.put("Artist", artist);
        params.put("Keywords", album);
        params.put("Condition", "All");
        params.put("MerchantId", "All");
        params.put("ResponseGroup", "Small");
        params.put("Version", "2011-08-01");
        params.put("AssociateTag", "YOUR_ASSOCIATE_TAG");
        
        SignedRequestsHelper helper;
        helper = new SignedRequestsHelper();
        // The string returned by sign is used as the request URL as it is.
        requestUrl = helper.sign(params);
        URL url = new URL(requestUrl);
		HttpURLConnection http = (HttpURLConnection) url.openConnection();
		// Only connecting is bounded, at 10000 ms (10 s); reading the reply has no timeout set
		// here.
		http.setConnectTimeout(10000);
		// Compression is only asked for; a plain reply is also handled below.
		http.setRequestProperty("Accept-Encoding", "gzip,deflate");
		InputStream is = http.getInputStream();
		String contentEncoding = http.getContentEncoding();
        // A null or other encoding leaves the stream as read; gzip and deflate, matched ignoring
        // case, are wrapped so the parser sees plain XML.
        if  (contentEncoding != null) {
            if  (contentEncoding.equalsIgnoreCase("gzip")) {
            	is = new GZIPInputStream(is);
            } else if (contentEncoding.equalsIgnoreCase("deflate")) {
            	is = new InflaterInputStream(is);
            }
        }

		xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		try {
			// Turning off external general and parameter entities keeps the parser from loading
			// files or URLs that the reply's DTD names.
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// parser does not support switching these features
		}
		// The limit passes to the handler, which stops adding results once it is reached while
		// still reading the whole reply.
		saxh = new SearchHandler(limit);
		xr.setContentHandler(saxh);
		try {
			// Handler exceptions, such as the invalid-request one, end parsing here and propagate
			// after the finally block runs.
			xr.parse(new InputSource(is));
		} finally {
			// The stream and connection are let go also when parsing fails.
			is.close();
			http.disconnect();
		}
		
		// An empty list when the reply had no Item.
		return saxh.getParsedData();
    }


	public Release getRelease(String uri) throws Exception {
		String requestUrl = null;
        XMLReader xr = null;
        ReleaseHandler saxh = null;
        HashMap<String, String> params = new HashMap<String, String>();
        
        params.put("Operation", "ItemLookup");
        // uri is the ASIN taken from a search result's getUri.
        params.put("ItemId", uri);
        params.put("Condition", "All");
        params.put("MerchantId", "All");
        // The handler reads the Tracks, ImageSets and ItemAttributes elements of the reply.
        params.put("ResponseGroup", "Tracks,Images,Medium");
        params.put("Version", "2011-08-01");
        params.put("AssociateTag", "YOUR_ASSOCIATE_TAG");
        
        
        SignedRequestsHelper helper;
        helper = new SignedRequestsHelper();
        requestUrl = helper.sign(params);
        URL url = new URL(requestUrl);
		HttpURLConnection http = (HttpURLConnection) url.openConnection();
		http.setRequestProperty("Accept-Encoding", "gzip,deflate");
		InputStream is = http.getInputStream();
		String contentEncoding = http.getContentEncoding();
        if  (contentEncoding != null) {
            if  (contentEncoding.equalsIgnoreCase("gzip")) {
            	is = new GZIPInputStream(is);
            } else if (contentEncoding.equalsIgnoreCase("deflate")) {
            	is = new InflaterInputStream(is);
            }
        }
		xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		try {
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// parser does not support switching these features
		}
		saxh = new ReleaseHandler();
		xr.setContentHandler(saxh);
		try {
			xr.parse(new InputSource(is));
		} finally {
			is.close();
			http.disconnect();
		}
		
		// null when the reply had no Item, since the handler creates the release only at an Item
		// start.
		Release release = saxh.getParsedData();
		
		return release;
	}
}
