/*
 * Reads a whole JSON release document from a stream and maps it onto one ReleaseImpl, all inside
 * the constructor, so getParsedData only returns the result. Scalar fields use optString, which
 * yields an empty string when a key is absent. For labels, artists and formats only the first
 * entry is used. All images and tracklist entries are copied in order.
 */
package com.zennorel.tagger.net.discogs;

import com.zennorel.tagger.net.Release;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseHandler {

	private ReleaseImpl release;
	
	
	public ReleaseHandler(InputStream is) throws Exception {
		// The body is decoded as UTF-8, and closing the reader also closes the caller's stream.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		String line;
		StringBuilder sb=new StringBuilder();
		while ((line = reader.readLine()) != null) {
			// readLine drops line terminators; appending a newline keeps tokens from adjacent
			// lines from running together.
			sb.append(line).append("\n");
		}
		reader.close();
		JSONObject ob = new JSONObject(sb.toString());
		release=new ReleaseImpl();
		release.id=ob.optString("id");
		release.status=ob.optString("status");
		release.title=ob.optString("title");
		release.year=ob.optString("year");
		release.country=ob.optString("country");
		// Each list is checked for null and for emptiness, so a missing or empty array leaves the
		// field null instead of failing.
		JSONArray labels=ob.optJSONArray("labels");
		if (labels!=null && labels.length()>0) {
			JSONObject label=labels.optJSONObject(0);
			release.label=label.optString("name");
		}
		JSONArray artists=ob.optJSONArray("artists");
		if (artists!=null && artists.length()>0) {
			JSONObject artist=artists.optJSONObject(0);
			release.artist=artist.optString("name");
		}
		JSONArray formats=ob.optJSONArray("formats");
		if (formats!=null && formats.length()>0) {
			JSONObject format=formats.optJSONObject(0);
			release.format=format.optString("name");
			JSONArray descriptions=format.optJSONArray("descriptions");
			if (descriptions!=null && descriptions.length()>0) {
				// Only the first description is kept, e.g. descriptions ["LP","Album"] gives LP.
				release.description=descriptions.optString(0);
			}
		}
		JSONArray images=ob.optJSONArray("images");
		if (images!=null) {
			for (int k=0; k<images.length(); k++) {
				JSONObject image=images.optJSONObject(k);
				ImageImpl img=new ImageImpl();
				img.uri=image.optString("uri");
				img.uri150=image.optString("uri150");
				img.width=image.optString("width");
				img.height=image.optString("height");
				release.images.add(img);
			}
		}
		JSONArray tracks=ob.optJSONArray("tracklist");
		if (tracks!=null) {
			for (int k=0; k<tracks.length(); k++) {
				JSONObject track=tracks.optJSONObject(k);
				TrackImpl trackImpl=new TrackImpl();
				trackImpl.position=track.optString("position");
				trackImpl.title=track.optString("title");
				trackImpl.duration=track.optString("duration");
				release.tracks.add(trackImpl);
			}
		}
	}

	public Release getParsedData() {
	    return this.release;
	}

	
}
