/*
 * Implements Search against the Discogs HTTP API. search builds a release query from the artist
 * and album names, fetches it and hands the body to SearchHandler. getRelease fetches a release
 * URI and hands the body to ReleaseHandler. Both ask for gzip or deflate encoding and unwrap the
 * stream to match the Content-Encoding the server reports.
 */
package com.zennorel.tagger.net.discogs;

import com.zennorel.tagger.Start;
import com.zennorel.tagger.net.Release;
import com.zennorel.tagger.net.Result;
import com.zennorel.tagger.net.Search;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class SearchImpl implements Search {


	public List<Result> search(String artistName, String albumTitle,
			int maxResults) throws Exception {
		if (albumTitle==null) albumTitle="";
		if (artistName==null) artistName="";
		// Null names become empty first, so a NullPointerException with a message is raised only
		// when both names are blank, before any request is made.
		if ((artistName+albumTitle).trim().equals("")) throw new NullPointerException("Album or artist name need to be specified.");
		// Each non-empty name becomes a URL-encoded query parameter, e.g. artist Pink Floyd gives
		// &artist=Pink+Floyd; an empty name adds nothing.
		if (albumTitle.length()>0) {
			albumTitle="&release_title="+URLEncoder.encode(albumTitle, "UTF-8");
		}
		if (artistName.length()>0) {
			artistName="&artist="+URLEncoder.encode(artistName, "UTF-8");
		}
		// per_page asks the server for maxResults entries, and SearchHandler caps its list at the
		// same count.
		URL url = new URL("http://api.discogs.com/database/search?type=release"+artistName+albumTitle+"&f=json&per_page="+maxResults);
		HttpURLConnection http = (HttpURLConnection)url.openConnection();
		// Connection attempts give up after 10 seconds.
		http.setConnectTimeout(10000);
		http.setRequestProperty("Accept-Encoding", "gzip,deflate");
		http.setRequestProperty("User-Agent", "AudioTagger/"+Start.versionName+" +http://www.vendor-site.example");
		InputStream is=http.getInputStream();
		String ce = http.getContentEncoding();
		// Without a Content-Encoding header, or with any other encoding, the body is read as is.
		if (ce != null) {  
            if (ce.equalsIgnoreCase("gzip")) {
                is=new GZIPInputStream(is);
            } else if (ce.equalsIgnoreCase("deflate")) {
            	is=new InflaterInputStream(is);
            }
        }
    	SearchHandler handler=new SearchHandler(maxResults, is);
		return handler.getParsedData();
	}


	public Release getRelease(String uri) throws Exception {
		URL url = new URL(uri);
		HttpURLConnection http = (HttpURLConnection)url.openConnection();
		http.setRequestProperty("Accept-Encoding", "gzip,deflate");
		http.setRequestProperty("User-Agent", "AudioTagger/"+Start.versionName+" +http://www.vendor-site.example");
		InputStream is=http.getInputStream();
		String ce = http.getContentEncoding();
		if (ce != null) {  
            if (ce.equalsIgnoreCase("gzip")) {
                is=new GZIPInputStream(is);
            } else if (ce.equalsIgnoreCase("deflate")) {
            	is=new InflaterInputStream(is);
            }
        }
		ReleaseHandler handler=new ReleaseHandler(is);
		Release release=handler.getParsedData();
		return release;
	}

	
}
