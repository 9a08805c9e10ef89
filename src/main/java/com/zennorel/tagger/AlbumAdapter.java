package com.zennorel.tagger;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennorel.tagger.release.SearchResult;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class AlbumAdapter extends ArrayAdapter<SearchResult>
{
	/**
	 * Holds the views in a row.
	 */
	static final class AlbumRowHolder
	{
		TextView title;
		TextView artist;
		TextView duration;
		ImageView cover;
	}

	final class ImageCache
	{
		/**
		 * Insertion order makes the first key the oldest entry, which is the one evicted once the
		 * size passes 50. Loader threads write it while the UI thread reads it, so access is
		 * synchronized.
		 */
		final Map<String, Drawable> images = Collections.synchronizedMap(new LinkedHashMap<String, Drawable>());

		/**
		 * Returns null when the download or decoding fails; failures are not cached, so a later
		 * row tries the same url again.
		 */
		final Drawable loadImage(String url)
		{
			if (images.containsKey(url))
				return images.get(url);

			try {
				HttpParams httpParameters = new BasicHttpParams();
				// Both the connect and read timeouts are 10000 ms, so a stalled server blocks the
				// loader thread for up to ten seconds per phase.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
				HttpConnectionParams.setSoTimeout(httpParameters, 10000);
				HttpClient client = new DefaultHttpClient(httpParameters);
				HttpGet httpGet = new HttpGet(url);
				Drawable d = Drawable.createFromStream(client.execute(httpGet).getEntity().getContent(), "src");
				// Shutting the manager down closes the response and its connection.
				client.getConnectionManager().shutdown();
				if (d != null)
				{
					synchronized (images)
					{
						images.put(url, d);
						// keep at most 50 images, dropping the oldest
						if (images.size() > 50)
							images.remove(images.keySet().iterator().next());
					}
				}
				return d;
			} catch (Throwable t) {
				return null;
			}
		}
	}

	private ImageCache imageCache = new ImageCache();

	public AlbumAdapter(Context context, List<SearchResult> resultList)
	{
		super(context, R.layout.album_listrow, resultList);
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent)
	{
		LinearLayout itemView;
		final SearchResult searchResult = getItem(position);

		if (convertView == null)
		{
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = (LinearLayout) vi.inflate(R.layout.album_listrow, null);

			AlbumRowHolder rowHolder = new AlbumRowHolder();
			rowHolder.title = (TextView) itemView.findViewById(R.id.text1);
			rowHolder.artist = (TextView) itemView.findViewById(R.id.text2);
			rowHolder.duration = (TextView) itemView.findViewById(R.id.text3);
			rowHolder.cover = (ImageView) itemView.findViewById(R.id.image);

			itemView.setTag(rowHolder);
		}
		else
			itemView = (LinearLayout) convertView;

		AlbumRowHolder rowHolder = (AlbumRowHolder) itemView.getTag();
		// The title view is given the artist and the artist view the title.
		rowHolder.title.setText(searchResult.getArtist());
		rowHolder.artist.setText(searchResult.getTitle());
		rowHolder.duration.setText(searchResult.getSummary());

		if (searchResult.getThumbnailUrl() != null)
		{
			final ImageView cover = rowHolder.cover;
			final String url = searchResult.getThumbnailUrl();
			// The row's current url: a load that ends after the row shows another result is dropped.
			cover.setTag(url);
			// A cache hit is shown at once, without starting a thread.
			if (imageCache.images.containsKey(url))
			{
				cover.setVisibility(View.VISIBLE);
				cover.setImageDrawable(imageCache.images.get(url));
			}
			else
			{
				// loads the image in the background and shows it on the UI thread; until then a
				// recycled row shows no cover
				cover.setImageDrawable(null);
				final Handler handler = new Handler() {
					public void handleMessage(Message msg) {
						if (!url.equals(cover.getTag()))
							return;
						cover.setVisibility(View.VISIBLE);
						// msg.obj can be null when loading failed, which leaves the cover empty
						// but visible.
						cover.setImageDrawable((Drawable) msg.obj);
					}
				};

				new Thread()
				{
					public void run()
					{
						Drawable d = imageCache.loadImage(url);
						Message msg = handler.obtainMessage(1, d);
						handler.sendMessage(msg);
					}
				}.start();

			}
		}
		else
		{
			// Rows without a thumbnail url hide the cover, so a recycled row does not keep the
			// previous image.
			rowHolder.cover.setTag(null);
			rowHolder.cover.setVisibility(View.GONE);
		}

		return itemView;
	}
}
