/*
 * Shows each File as a list row with a type icon, its name truncated by the "ellipsize"
 * preference, and a checkable second text holding the size of plain files. The truncation mode is
 * read from the default shared preferences in the constructor and replaced by a listener whenever
 * that key changes, so rows bound afterwards use the new mode. Inflated rows are reused: a
 * ViewHolder set as the row's tag caches the child views and the position the row currently shows.
 * When the context is a FileChooser, tapping the check toggles the ListView's checked state and
 * calls its updateButtons.
 */
package com.zennorel.tagger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils.TruncateAt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class MyArrayAdapter extends ArrayAdapter<File> {
    /**
     * Defaults to MIDDLE when the preference is unset; TruncateAt.valueOf throws
     * IllegalArgumentException if the stored string is not the name of an enum constant.
     */
    private TruncateAt ellipsize;

    // extra views in each row
    static class ViewHolder {
        /**
         * Rewritten on every bind, so the click listener made once per inflated row always toggles
         * the item the row shows now, not the one it was created for.
         */
        int pos;
        TextView text;
        CheckedTextView check;
        TextView dummy;
    }

    /**
     * Held in a field so it stays reachable as long as the adapter, since SharedPreferences keeps
     * only weak references to registered listeners.
     */
    private OnSharedPreferenceChangeListener prefListener = new OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("ellipsize")) {
                ellipsize = TruncateAt.valueOf(sharedPreferences.getString("ellipsize", TruncateAt.MIDDLE.name()));
            }
        }
    };

    public MyArrayAdapter(Context context, int textViewResourceId, List<File> objects) {
        super(context, textViewResourceId, objects);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ellipsize = TruncateAt.valueOf(prefs.getString("ellipsize", TruncateAt.MIDDLE.name()));
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        LinearLayout rowView;
        final File o = getItem(position);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null root, so the row is not attached here; the ListView adds the
            // returned view itself.
            rowView = (LinearLayout) inflater.inflate(R.layout.listrow, null);
            final ViewHolder holder = new ViewHolder();
            holder.text = (TextView) rowView.findViewById(R.id.listrow_text1);
            holder.check = (CheckedTextView) rowView.findViewById(R.id.listrow_text2);
            holder.dummy = (TextView) rowView.findViewById(R.id.dummy_text);
            if (getContext() instanceof FileChooser) {
                holder.check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ListView lview = (ListView) parent;
                        lview.setItemChecked(holder.pos, !((CheckedTextView) v).isChecked());
                        ((FileChooser) getContext()).updateButtons();
                    }
                });
            }
            rowView.setTag(holder);
        } else {
            rowView = (LinearLayout) convertView;
        }

        // fill in any details dynamically here
        final ViewHolder holder = (ViewHolder) rowView.getTag();
        TextView text = holder.text;
        CheckedTextView check = holder.check;
        // Both visibilities are reset on every bind because a reused row may last have shown a
        // directory.
        check.setVisibility(View.VISIBLE);
        TextView dummy = holder.dummy;
        dummy.setVisibility(View.GONE);
        holder.pos = position;

        // default to "unknown" icon
        Drawable icon = rowView.getResources().getDrawable(R.drawable.unknown);
        String ext = "";
        // The extension keeps its dot and is lower-cased, e.g. "Song.MP3" gives ".mp3", matching
        // the keys looked up in Utils.TYPE_ICON; a name with no dot keeps "" and so the unknown
        // icon.
        if (o.getName().lastIndexOf(".") > -1) {
            ext = o.getName().substring(o.getName().lastIndexOf(".")).toLowerCase();
        }
        if (o.isDirectory()) {
            icon = rowView.getResources().getDrawable(R.drawable.folder);

            // In a FileChooser a directory keeps its check visible with empty text and also shows
            // the dummy view; anywhere else its check is hidden.
            if (getContext() instanceof FileChooser) {
                dummy.setVisibility(View.VISIBLE);
            } else {
                check.setVisibility(View.GONE);
            }
        } else if (Utils.TYPE_ICON.containsKey(ext)) {
            // set icon using extension
            icon = rowView.getResources().getDrawable(Utils.TYPE_ICON.get(ext));
        }

        // set the icon for left of cell
        icon.setBounds(text.getCompoundDrawables()[0].getBounds());
        // The new icon copies the bounds of the left drawable already on the text view, because
        // setCompoundDrawables draws nothing without bounds; the layout must therefore supply a
        // left drawable.
        text.setCompoundDrawables(icon, null, null, null);
        text.setEllipsize(ellipsize);

        text.setText(o.getName());

        if (o.isDirectory()) {
            check.setText("");
        } else {
            // Only plain files show a size; a directory's check text is blanked so a reused file
            // row does not leave its size behind.
            check.setText(Utils.formatSize(o.length()));
        }

        check.setChecked(((ListView) parent).isItemChecked(position));

        return rowView;
    }

}
