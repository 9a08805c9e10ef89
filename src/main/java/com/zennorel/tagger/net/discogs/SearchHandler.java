/*
 * Parses a JSON search response into at most max Result objects, all inside the constructor. Each
 * entry in the results array becomes a ResultImpl whose summary joins its first format, its
 * country and its year. Entries that lack a title or a resource URL are dropped. Scanning stops
 * once the limit is reached.
 */
package com.zennorel.tagger.net.discogs;

import com.zennorel.tagger.net.Result;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchHandler {

	public List<Result>results=new ArrayList<Result>();
	
	public SearchHandler(int max, InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		String line;
		StringBuilder sb=new StringBuilder();
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		reader.close();
		JSONObject ob=new JSONObject(sb.toString());
		// getJSONArray throws when results is missing, unlike the opt calls used for each entry.
		JSONArray obresults=ob.getJSONArray("results");
		for (int j=0; j<obresults.length(); j++) {
			JSONObject r=obresults.getJSONObject(j);
			ResultImpl rr=new ResultImpl();
			rr.title=r.optString("title", "");
            rr.uri=r.optString("resource_url", "");
            rr.summary="";
            JSONArray format=r.optJSONArray("format");
			String country=r.optString("country", "");
			String year=r.optString("year", "");
			if (format!=null && format.length()>0) {
				// With format ["CD"], country UK and year 1999 the summary becomes Format: CD,
				// Country: UK, Year: 1999.
				rr.summary="Format: "+format.getString(0);
			}
			if (country.length()>0) {
				rr.summary+=", Country: "+country;
			}
			if (year.length()>0) {
				rr.summary+=", Year: "+year;
			}                   
			// Both defaults are empty strings, so a missing title or resource_url fails this test
			// and the entry is skipped.
			if (rr.title.length()>0 && rr.uri.length()>0) {
			   results.add(rr);
			}
			// Checked after each entry, so with max 2 the loop ends as soon as two valid entries
			// are collected and the rest are skipped.
			if (results.size()>=max) {
				break;
			}
			
		}
	}

	public List<Result>getParsedData() {
	    return this.results;
	}

			
}
