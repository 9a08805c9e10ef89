/*
 * Turns a MusicBrainz release search JSON document into search results, parsing it entirely inside
 * the constructor. For each release it builds a cover art archive URL from the release id and
 * makes a network request for that release's small thumbnail. Releases without a thumbnail are
 * skipped; the rest get a title, the first credited artist and a summary of format, country and
 * date.
 */
package com.zennorel.tagger.release.musicbrainz;

import android.util.Log;

import com.zennorel.tagger.FileHelper;
import com.zennorel.tagger.release.SearchResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses release search results from a JSON stream.
 *
 */
public final class ReleaseSearchParser extends DefaultHandler {

	public List<SearchResult> releases = new ArrayList<SearchResult>();
	
	public ReleaseSearchParser(final InputStream inputStream) throws IOException, JSONException {
		final BufferedReader reading = 
				new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reading.readLine()) != null) {
        	sb.append(line).append("\n");
        }
        reading.close();
        
		JSONObject jobj = new JSONObject(sb.toString());
		final JSONArray releaseArray = jobj.getJSONArray("releases");
		for (int i = 0; i < releaseArray.length(); i++) {
			final JSONObject releaseObj = releaseArray.getJSONObject(i);
			final SearchResultImpl release = new SearchResultImpl();
			release.uri = "http://coverartarchive.org/release/" + releaseObj.optString("id", "");
			// One blocking request per release, so a long result list means many sequential
			// fetches.
			release.thumbnailUrl = fetchThumbnail(release.uri);
			if (release.thumbnailUrl != null) {
				release.title = releaseObj.optString("title", "");
				JSONArray artists = releaseObj.getJSONArray("artist-credit");
				if (artists.length() > 0) {
					release.artist = artists.getJSONObject(0).getJSONObject("artist").optString("name", "");
				}
				release.summary = "";
				// Only the first medium's format is used; a release without a media entry throws
				// JSONException.
				String format = releaseObj.getJSONArray("media").getJSONObject(0).optString("format", "");
				String country = releaseObj.optString("country", "");
				String date = releaseObj.optString("date", "");
				if (format != null && format.length() > 0) {
					release.summary = "Format: " + format;
					release.format = format;
				}
				if (country.length() > 0) {
					// Example: format CD and country GB give the summary Format: CD, Country: GB.
					release.summary += ", Country: " + country;
					release.country = country;
				}
				if (date.length() > 0) {
					release.summary += ", Date: " + date;
					release.date = date;
				}
				if (release.title.length() > 0 && release.uri.length() > 0) {
					releases.add(release);
				}
				// Stop after six results.
				if (releases.size() >= 6) {
					// Only added results count toward the limit, so skipped releases do not use it
					// up.
					break;
				}
			}
		}
	}
	
	/**
	 * Returns the small thumbnail of the first listed image, or null after logging when the fetch,
	 * the parsing or any key lookup fails, including on an empty image list.
	 */
	private static String fetchThumbnail(final String uri) {
		try {
			final String json = FileHelper.fetchText(uri, "application/json");
			final JSONObject jobj = new JSONObject(json);

			return jobj.getJSONArray("images").getJSONObject(0).getJSONObject("thumbnails")
					.getString("small");
		} catch (Exception ex) {
			Log.e("foo", "" + ex.getMessage());
			return null;
		}
	}

}
