/*
 * Reads a cover art JSON document and keeps at most two images from it: the first one marked
 * front, placed first, and the first one marked back after it. All the work happens in the
 * constructor, which reads the stream to the end and closes it, so the result is ready in release
 * once construction returns.
 */
package com.zennorel.tagger.release.musicbrainz;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses cover art archive metadata from a JSON stream.
 *
 */
public final class CoverArtParser extends DefaultHandler {

	/**
	 * Only its images are filled here; artist and title are set afterwards by the service.
	 */
	ReleaseImpl release;
	
	public CoverArtParser(final InputStream inputStream) throws IOException, JSONException {
		final BufferedReader reading = 
				new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reading.readLine()) != null) {
        	sb.append(line).append("\n");
        }
        reading.close();
        
        JSONObject jobj = new JSONObject(sb.toString());
		release = new ReleaseImpl();
		
		// Read the cover images.
		final JSONArray images = jobj.optJSONArray("images");
		boolean foundFront = false;
		boolean foundBack = false;
		// The loop ends early once both a front and a back image have been found.
		for (int i = 0; i < images.length() && (!foundFront || !foundBack); i++) {
			final JSONObject cover = images.optJSONObject(i);
			// An image flagged both front and back is taken as front only, because the back test
			// sits in the else branch.
			if (cover.optBoolean("front", false) && !foundFront) {
				final CoverImageImpl image = new CoverImageImpl();
				image.largeThumbnail = cover.getJSONObject("thumbnails").optString("large", null);
				image.smallThumbnail = cover.getJSONObject("thumbnails").optString("small", null);
				// Inserting at index 0 keeps the front image first even when a back image was
				// added earlier.
				release.images.add(0, image);
				foundFront = true;
			} else if (cover.optBoolean("back", false) && !foundBack) {
				final CoverImageImpl image = new CoverImageImpl();
				image.largeThumbnail = cover.getJSONObject("thumbnails").optString("large", null);
				image.smallThumbnail = cover.getJSONObject("thumbnails").optString("small", null);
				release.images.add(image);
				foundBack = true;
			}
		}
	}

}
