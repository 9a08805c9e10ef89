/*
 * Lists release tracks, each with a spinner for picking the local file it maps to. The spinner
 * offers "<keep>" first, then the sorted names of the files keyed in AlbumNet.fileTags. Choices go
 * into selections keyed by track title, and every holder created is kept in holders so one change
 * can recolor all rows. A row is white when it has no file, green when its file is chosen once,
 * and red when more than one title chose it. getView restores a recycled row's spinner and color
 * from selections.
 */
package com.zennorel.tagger;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennorel.tagger.release.Track;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class TrackAdapter extends ArrayAdapter<Track>
{
	/**
	 * Holds the views in a row.
	 */
	static final class TrackRowHolder
	{
		TextView trackView;
		TextView titleView;
		TextView durationView;
		Spinner spinner;
		ArrayAdapter<String> spinnerAdapter;
	}

	private Context context;
	/**
	 * Grows by one per inflated row and is never pruned, so recoloring walks every row made so
	 * far, including rows off screen.
	 */
	private Set<TrackRowHolder> holders = new HashSet<TrackRowHolder>();

	/**
	 * Maps each track title to the file name the user matched it to.
	 */
	HashMap<String, String> selections = new HashMap<String, String>();

	public TrackAdapter(Context context, List<Track> objects)
	{
		super(context, R.layout.track_listrow, objects);

		this.context = context;
	}

	@Override
	public final void clear()
	{
		super.clear();
		// Matches are dropped with the tracks, so a new track list starts with every row white.
		selections.clear();
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent)
	{
		LinearLayout itemView;
		final Track track = getItem(position);

		if (convertView == null)
		{
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = (LinearLayout) vi.inflate(R.layout.track_listrow, null);

			TrackRowHolder holder = new TrackRowHolder();
			holders.add(holder);

			holder.trackView = (TextView) itemView.findViewById(R.id.track);
			holder.titleView = (TextView) itemView.findViewById(R.id.title);
			holder.titleView.setTextColor(Color.WHITE);
			holder.durationView = (TextView) itemView.findViewById(R.id.duration);
			holder.spinner = (Spinner) itemView.findViewById(R.id.spinner);

			Button button = (Button) itemView.findViewById(R.id.spinner_button);
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					holder.spinner.performClick();
				}
			});

			holder.spinner.setOnItemSelectedListener(new OnItemSelectedListener()
			{
				boolean initialized = false;

				public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
				{
					// ignore the first selection made when the spinner is set up
					if (!initialized)
					{
						initialized = true;
						return;
					}

					// The key is the row's title text at selection time, so tracks with the same
					// title share one entry.
					String item = ((TextView) v).getText().toString();
					String text = holder.titleView.getText().toString();
					// Picking "<keep>" or an empty name removes the match instead of storing it.
					if (item.length() > 0 && !item.equals("<keep>"))
						selections.put(text, item);
					else
						selections.remove(text);

					for (TrackRowHolder h : holders)
					{
						// Example: if titles A and B both map to x.mp3, this returns 2 for each
						// and both turn red; A alone would return 1 and be green.
						int matching = countMatching(h.titleView.getText().toString());
						if (matching == 0)
							h.titleView.setTextColor(Color.WHITE);
						else if (matching == 1)
							h.titleView.setTextColor(Color.GREEN);
						else
							h.titleView.setTextColor(Color.RED);
					}
				}

				public void onNothingSelected(AdapterView<?> arg0)
				{
				}
			});

			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(context, R.layout.simple_spinner_item, new ArrayList<String>());
			spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			for (File f : AlbumNet.fileTags.keySet())
				spinnerAdapter.add(f.getName());
			// The comparator keeps "<keep>" at index 0 through the sort, which getView relies on
			// when it selects 0 for an unmatched track.
			spinnerAdapter.insert("<keep>", 0);

			Comparator<String> keepFirst = new Comparator<String>()
			{
				@Override
				public final int compare(String object1, String object2)
				{
					if (object1.equals("<keep>"))
						return -1;
					if (object2.equals("<keep>"))
						return 1;
					return object1.compareTo(object2);
				}
			};
			spinnerAdapter.sort(keepFirst);
			holder.spinnerAdapter = spinnerAdapter;
			holder.spinner.setAdapter(holder.spinnerAdapter);
			holder.spinner.setSelection(0);

			itemView.setTag(holder);
		}
		else
			itemView = (LinearLayout) convertView;

		TrackRowHolder holder = (TrackRowHolder) itemView.getTag();
		holder.trackView.setText(track.getPosition());
		holder.titleView.setText(track.getTitle());
		holder.durationView.setText(track.getLength());

		String text = track.getTitle();
		int matching = countMatching(text);
		// A recycled row still shows the previous track's choice and color, so both are set again
		// from this track's entry.
		if (matching == 0)
		{
			holder.titleView.setTextColor(Color.WHITE);
			holder.spinner.setSelection(0);
		}
		else if (matching == 1)
		{
			holder.titleView.setTextColor(Color.GREEN);
			// Finds the stored file name in this row's own spinner list to get the index to
			// select.
			int n = holder.spinnerAdapter.getPosition(selections.get(text));
			holder.spinner.setSelection(n);
		}
		else
		{
			holder.titleView.setTextColor(Color.RED);
			int n = holder.spinnerAdapter.getPosition(selections.get(text));
			holder.spinner.setSelection(n);
		}

		return itemView;
	}

	/**
	 * Counts how many tracks are matched to the same file as the given track.
	 */
	private int countMatching(String text)
	{
		// A title with no entry returns 0 without scanning; otherwise the count includes the title
		// itself, so a sole match gives 1.
		String selection = selections.get(text);
		int matches = 0;
		if (selection == null)
			return matches;

		for (String k : selections.keySet())
		{
			// Linear in the number of matched titles, and it runs once per holder on every user
			// selection.
			if (selection.equals(selections.get(k)))
				matches++;
		}

		return matches;
	}
}
