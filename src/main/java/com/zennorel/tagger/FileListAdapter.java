/*
 * Renders each File as a ListView row with an icon chosen by folder or lowercase extension, a name
 * ellipsized per the "ellipsize" preference, and a checkable text showing the file size. The
 * constructor reads the preference once, and a listener registered with the default shared
 * preferences keeps it current. Checked state lives in the parent ListView, not in the rows. When
 * the context is a FileChooser, tapping the check toggles that state at the row's stored position
 * and asks the chooser to update its buttons.
 */
package com.zennorel.tagger;

import filestats.FileStats;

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

public final class FileListAdapter extends ArrayAdapter<File>
{
	/**
	 * Holds the views in a row.
	 */
	static final class FileRowHolder
	{
		TextView nameView;
		CheckedTextView checkBox;
		TextView sizeView;
		/**
		 * Rewritten on every getView, so the click listener, made once per inflated row, toggles
		 * the position the recycled row shows now.
		 */
		int position;
	}

	private OnSharedPreferenceChangeListener preferenceListener = new OnSharedPreferenceChangeListener()
	{
		@Override
		public final void onSharedPreferenceChanged(SharedPreferences prefs, String key)
		{
			if (key.equals("ellipsize"))
			{
				// The MIDDLE default applies only when the key is absent; TruncateAt.valueOf
				// throws IllegalArgumentException for a stored string that is not a constant name.
				ellipsize = TruncateAt.valueOf(prefs.getString("ellipsize", TruncateAt.MIDDLE.name()));
			}
		}
	};

	private TruncateAt ellipsize;

	public FileListAdapter(Context context, List<File> fileList)
	{
		super(context, R.layout.listrow, fileList);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		ellipsize = TruncateAt.valueOf(prefs.getString("ellipsize", TruncateAt.MIDDLE.name()));

		// The listener is kept in a field because SharedPreferences holds registered listeners
		// only weakly.
		prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
	}

	@Override
	public final View getView(final int position, View convertView, final ViewGroup parent)
	{
		LinearLayout itemView;
		final File file = getItem(position);

		if (convertView == null)
		{
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = (LinearLayout) vi.inflate(R.layout.listrow, null);

			FileRowHolder rowHolder = new FileRowHolder();
			rowHolder.nameView = (TextView) itemView.findViewById(R.id.listrow_text1);
			rowHolder.checkBox = (CheckedTextView) itemView.findViewById(R.id.listrow_text2);
			rowHolder.sizeView = (TextView) itemView.findViewById(R.id.dummy_text);

			if (getContext() instanceof FileChooser)
			{
				rowHolder.checkBox.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public final void onClick(View v)
					{
						ListView listView = (ListView) parent;
						// Inverts the ListView's current state rather than the view's own, at the
						// holder's current position.
						listView.setItemChecked(rowHolder.position, !((CheckedTextView) v).isChecked());
						((FileChooser) getContext()).updateButtons();
					}
				});
			}

			itemView.setTag(rowHolder);
		}
		else
			itemView = (LinearLayout) convertView;

		FileRowHolder rowHolder = (FileRowHolder) itemView.getTag();
		TextView nameView = rowHolder.nameView;
		CheckedTextView checkBox = rowHolder.checkBox;
		// Both visibilities are reset here because a recycled row may have had one hidden while it
		// showed a directory.
		checkBox.setVisibility(View.VISIBLE);
		TextView sizeView = rowHolder.sizeView;
		sizeView.setVisibility(View.GONE);
		rowHolder.position = position;

		Drawable icon = itemView.getResources().getDrawable(R.drawable.unknown);
		String ext = "";
		// For a name with no dot ext stays "", and for "a.MP3" it becomes ".mp3", dot included,
		// matching the mimeIcons keys.
		if (file.getName().lastIndexOf(".") >= 0)
		{
			ext = file.getName().substring(file.getName().lastIndexOf(".")).toLowerCase();
		}

		if (file.isDirectory())
		{
			icon = itemView.getResources().getDrawable(R.drawable.folder);
			if (getContext() instanceof FileChooser)
				sizeView.setVisibility(View.VISIBLE);
			else
				checkBox.setVisibility(View.GONE);
		}
		else if (FileHelper.mimeIcons.containsKey(ext))
			icon = itemView.getResources().getDrawable(FileHelper.mimeIcons.get(ext));

		// setCompoundDrawables does not size drawables, so bounds are copied from the left
		// drawable the row layout already defines.
		icon.setBounds(nameView.getCompoundDrawables()[0].getBounds());
		nameView.setCompoundDrawables(icon, null, null, null);
		nameView.setEllipsize(ellipsize);
		nameView.setText(file.getName());

		if (file.isDirectory())
			checkBox.setText("");
		else
			checkBox.setText(FileHelper.formatSize(FileStats.size(file)));

		ListView listView = (ListView) parent;
		// Taking check state from the ListView keeps it right when rows are recycled.
		checkBox.setChecked(listView.isItemChecked(position));

		return itemView;
	}
}
