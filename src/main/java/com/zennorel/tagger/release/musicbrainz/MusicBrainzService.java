/*
 * Searches releases through the MusicBrainz JSON web service and fetches the chosen result's cover
 * art. Both calls open a connection with a 5000 ms limit, unwrap gzip or deflate bodies, and hand
 * the stream to a parser that reads it fully in its constructor before the connection is dropped.
 * fetchRelease expects a SearchResult whose URI points at cover art JSON, as the search parser
 * builds them.
 */
package com.zennorel.tagger.release.musicbrainz;

import com.zennorel.tagger.FileHelper;
import com.zennorel.tagger.release.Release;
import com.zennorel.tagger.release.ReleaseService;
import com.zennorel.tagger.release.SearchResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONException;

/**
 * Service which interacts with musicbrainz.org.  The service provides the following functionality:
 * 
 * 1) Searching of releases
 * 2) Fetching release information
 *
 */
public final class MusicBrainzService implements ReleaseService {

	@Override
	public final List<SearchResult> searchReleases(final String artist, final String title) throws IOException, JSONException {
		// A null term counts as empty; if both terms are empty or only whitespace, a
		// NullPointerException is raised instead of sending a query.
		String firstTerm = title != null ? title : "";
		String secondTerm = artist != null ? artist : "";
		if ((firstTerm + secondTerm).trim().isEmpty()) {
			throw new NullPointerException("Album or artist name need to be specified.");
		}
		
		String query = "";
		if (!firstTerm.isEmpty()) {
			query = "release%3A%22" + URLEncoder.encode(firstTerm, "UTF-8") + "%22";
		}
		if (!secondTerm.isEmpty()) {
			String artistQuery = "artist%3A%22" + URLEncoder.encode(secondTerm, "UTF-8") + "%22";
			if (query.isEmpty()) {
				query = artistQuery;
			} else {
				// Example: artist Foo Band and title Blue Sky give
				// artist%3A%22Foo+Band%22+AND+release%3A%22Blue+Sky%22, with the artist clause
				// always first.
				query = artistQuery + URLEncoder.encode(" AND ", "UTF-8") + query;
			}
		}

		HttpURLConnection connection = FileHelper.openFollowingRedirects("http://musicbrainz.org/ws/2/release/?fmt=json&query=" + query, 
				5000, "application/json");
		InputStream inStream = connection.getInputStream();
		String contentEncoding = connection.getContentEncoding();
		// Any other encoding value leaves the stream as received.
		if (contentEncoding != null) {
	        if (contentEncoding.equalsIgnoreCase("gzip")) {
	        	inStream = new GZIPInputStream(inStream);
	        } else if (contentEncoding.equalsIgnoreCase("deflate")) {
	        	inStream = new InflaterInputStream(inStream);
	        }
		}
		
		ReleaseSearchParser parser;
		try {
			parser = new ReleaseSearchParser(inStream);
		} finally {
			// Disconnect is safe only here because the parser has already read the whole stream,
			// or failed.
			connection.disconnect();
		}
		// The list holds at most six results, each with a thumbnail.
		return parser.releases;
	}

	@Override
	public final Release fetchRelease(final SearchResult release) throws IOException, JSONException {
		HttpURLConnection connection = FileHelper.openFollowingRedirects(release.getUri(), 5000, "application/json");
		InputStream inStream = connection.getInputStream();
		String contentEncoding = connection.getContentEncoding();
		if (contentEncoding != null) {
	        if (contentEncoding.equalsIgnoreCase("gzip")) {
	        	inStream = new GZIPInputStream(inStream);
	        } else if (contentEncoding.equalsIgnoreCase("deflate")) {
	        	inStream = new InflaterInputStream(inStream);
	        }
		}

		CoverArtParser parser;
		try {
			parser = new CoverArtParser(inStream);
		} finally {
			connection.disconnect();
		}
		ReleaseImpl result = parser.release;
		// The cover art JSON carries no names, so artist and title are copied from the search
		// result.
		result.artist = release.getArtist();
		result.title = release.getTitle();
		return result;
	}

}
