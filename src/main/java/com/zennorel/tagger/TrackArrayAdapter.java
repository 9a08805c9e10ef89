/*
 * Lists Track results with position, title and duration, and lets the user match each track to an
 * audio file through a spinner on its row. Matches live in selectedTracks, keyed by track title
 * and holding a file name; picking "<keep>" or an empty name removes the match. getSelectedTracks
 * hands out that live map, and clear empties it together with the list. Title color shows how many
 * titles share the same file: white for none, green for exactly one, red for more. Each inflated
 * row's ViewHolder is kept in holders so that one selection can recolor all rows.
 */
package com.zennorel.tagger;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennorel.tagger.net.Track;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TrackArrayAdapter extends ArrayAdapter<Track> {
    private Context context;
    /**
     * Keyed by title, so two tracks with the same title share one entry and one match.
     */
    private HashMap<String, String> selectedTracks = new HashMap<String, String>();

    static class ViewHolder {
        TextView track;
        TextView title;
        TextView duration;
        Spinner spinner;
        ArrayAdapter<String> adapter;
        boolean selected;
    }

    /**
     * Gets one entry per inflated row; reused rows keep their holder, so this grows only with the
     * number of rows ever inflated.
     */
    private Set<ViewHolder> holders = new HashSet<ViewHolder>();

    /**
     * Puts "<keep>" ahead of any other name and orders the rest with case-sensitive
     * String.compareTo, so "B.mp3" sorts before "a.mp3".
     */
    private Comparator<String> sorter = new Comparator<String>() {
        @Override
        public int compare(String object1, String object2) {
            if (object1.equals("<keep>")) {
                return -1;
            } else if (object2.equals("<keep>")) {
                return 1;
            } else {
                return object1.compareTo(object2);
            }
        }
    };

    public TrackArrayAdapter(Context context, int textViewResourceId, List<Track> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
    }

    public HashMap<String, String> getSelectedTracks() {
        return selectedTracks;
    }

    @Override
    public void clear() {
        super.clear();
        selectedTracks.clear();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LinearLayout rowView;
        Track o = getItem(position);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = (LinearLayout) inflater.inflate(R.layout.track_listrow, null);
            final ViewHolder holder = new ViewHolder();
            holders.add(holder);
            holder.track = (TextView) rowView.findViewById(R.id.track);
            holder.title = (TextView) rowView.findViewById(R.id.title);
            holder.title.setTextColor(Color.WHITE);
            holder.duration = (TextView) rowView.findViewById(R.id.duration);
            holder.spinner = (Spinner) rowView.findViewById(R.id.spinner);
            // Crazy hack to make spinner listen to button clicks
            final Button spinnerButton = (Button) rowView.findViewById(R.id.spinner_button);
            spinnerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.spinner.performClick();
                }
            });
            holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                // Per row; the first callback follows the spinner's initial selection rather than
                // a user choice, so it must not change selectedTracks.
                boolean called = false;
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // ignore the first selection event
                    if (!called) {
                        called = true;
                        return;
                    }
                    String name = ((TextView) view).getText().toString();
                    // The title is read when the event fires, so a reused row edits the match for
                    // the track it shows now.
                    String key = holder.title.getText().toString();
                    if (name.length() > 0 && !name.equals("<keep>")) {
                        selectedTracks.put(key, name);
                    } else {
                        selectedTracks.remove(key);
                    }
                    // Example: with A and B both set to "01.mp3", both count 2 and turn red; an
                    // unmatched C counts 0 and stays white.
                    for (ViewHolder h : holders) {
                        int count = countTracksRefs(h.title.getText().toString());
                        if (count == 0) {
                            h.title.setTextColor(Color.WHITE);
                        } else if (count == 1) {
                            h.title.setTextColor(Color.GREEN);
                        } else {
                            h.title.setTextColor(Color.RED);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Each row gets its own list, so choices are not shared between spinners.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.simple_spinner_item, new ArrayList<String>());
            adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            // The file names come from AlbumNet.fileTags at inflation time, so each row's
            // choices stay fixed to the tracks present when that row was created.
            for (File file : AlbumNet.fileTags.keySet()) {
                adapter.add(file.getName());
            }
            adapter.insert("<keep>", 0);
            // The sorter keeps "<keep>" at index 0 after sorting, which is why selection 0 means
            // no match elsewhere in this class.
            adapter.sort(sorter);
            holder.adapter = adapter;
            holder.spinner.setAdapter(holder.adapter);
            holder.spinner.setSelection(0);
            rowView.setTag(holder);
        } else {
            rowView = (LinearLayout) convertView;
        }

        // fill in any details dynamically here
        final ViewHolder holder = (ViewHolder) rowView.getTag();
        holder.track.setText(o.getPosition());
        holder.title.setText(o.getTitle());
        holder.duration.setText(o.getDuration());

        // A bound row's spinner is set from selectedTracks, not from what the reused row last
        // displayed.
        String key = o.getTitle();
        int count = countTracksRefs(key);
        if (count == 0) {
            holder.title.setTextColor(Color.WHITE);
            holder.spinner.setSelection(0);
        } else if (count == 1) {
            holder.title.setTextColor(Color.GREEN);
            // Finds the matched file name in this row's own list; for count 2 or more the same
            // lookup runs, only the color differs.
            int p = holder.adapter.getPosition(selectedTracks.get(key));
            holder.spinner.setSelection(p);
        } else {
            holder.title.setTextColor(Color.RED);
            int p = holder.adapter.getPosition(selectedTracks.get(key));
            holder.spinner.setSelection(p);
        }

        return rowView;
    }

    /**
     * Returns how many titles map to the same file as key, counting key itself; 0 if key has no
     * match. Example: with {A→x, B→x, C→y}, A gives 2 and C gives 1, since every value is compared
     * with the one for key.
     */
    private int countTracksRefs(String key) {
        String name = selectedTracks.get(key);
        int count = 0;
        if (name == null) {
            return 0;
        }
        for (Iterator<String> iterator = selectedTracks.keySet().iterator(); iterator.hasNext(); ) {
            String c = iterator.next();
            String f = selectedTracks.get(c);
            if (name.equals(f)) {
                count++;
            }
        }
        return count;

    }

}
