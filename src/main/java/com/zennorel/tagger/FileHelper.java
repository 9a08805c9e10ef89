/*
 * Static helpers for the tagger: formatting sizes and durations, decoding bitmaps scaled down by a
 * power of two, turning text in a TextView into a link, reading and writing audio and album-art
 * rows through MediaStore, copying files, and fetching text over HTTP. The only shared state is
 * the static icon map, the format objects and one Random. queryAlbum can fill a TrackMetadata with
 * an album's id and art path, which insertAlbumArt and deleteAlbumArt read. The MediaStore helpers
 * other than queryAlbum catch failures and return null or 0 instead of throwing.
 */
package com.zennorel.tagger;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public final class FileHelper {
	/**
	 * Keys are lowercase extensions that include the leading dot, such as ".mp3". Values are
	 * drawable resource ids for the matching icon. The map is public and mutable.
	 */
	public static Map<String,Integer> mimeIcons = new HashMap<String,Integer>();
	private final static Random random = new Random();
	
	static {
		mimeIcons.put(".mp3", R.drawable.mime_audio);
		mimeIcons.put(".wav", R.drawable.mime_audio);
		mimeIcons.put(".ogg", R.drawable.mime_audio);
		mimeIcons.put(".wma", R.drawable.mime_audio);
		mimeIcons.put(".mp4", R.drawable.mime_audio);
		mimeIcons.put(".m4a", R.drawable.mime_audio);
		mimeIcons.put(".m4b", R.drawable.mime_audio);
		mimeIcons.put(".m4p", R.drawable.mime_audio);
		mimeIcons.put(".mpc", R.drawable.mime_audio);
		mimeIcons.put(".mp+", R.drawable.mime_audio);
		mimeIcons.put(".ape", R.drawable.mime_audio);
		mimeIcons.put(".flac", R.drawable.mime_audio);
		mimeIcons.put(".mid", R.drawable.mime_audio);
		mimeIcons.put(".txt", R.drawable.mime_txt);
		mimeIcons.put(".csv", R.drawable.mime_txt);
		mimeIcons.put(".htm", R.drawable.mime_txt);
		mimeIcons.put(".html",R.drawable.mime_txt);
		mimeIcons.put(".java",R.drawable.mime_txt);
		mimeIcons.put(".log", R.drawable.mime_txt);
		mimeIcons.put(".xml", R.drawable.mime_txt);
		mimeIcons.put(".mpg", R.drawable.mime_video);
		mimeIcons.put(".mpeg",R.drawable.mime_video);
		mimeIcons.put(".divx",R.drawable.mime_video);
		mimeIcons.put(".wmv", R.drawable.mime_video);
		mimeIcons.put(".png", R.drawable.image);
		mimeIcons.put(".jpg", R.drawable.image);
		mimeIcons.put(".jpeg",R.drawable.image);
		mimeIcons.put(".gif", R.drawable.image);
		mimeIcons.put(".bmp", R.drawable.image);
		mimeIcons.put(".jar", R.drawable.tgz);
		mimeIcons.put(".zip", R.drawable.tgz);
		mimeIcons.put(".rar", R.drawable.tgz);
		mimeIcons.put(".tar", R.drawable.tgz);
		mimeIcons.put(".gz",  R.drawable.tgz);
		mimeIcons.put(".apk", R.drawable.tar);
	}

	/**
	 * Always prints two decimals and at least one integer digit, so 0.5 prints as "0.50".
	 */
	public final static DecimalFormat sizeFormat = new DecimalFormat("#0.00");
	public final static DateFormat dateTimeFormat = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM);
	public final static DateFormat shortDateTimeFormat = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
	
	/**
	 * Divides by 1024 at most three times, so GB is the largest unit. Each step needs strictly
	 * more than 1024, so 1024 stays "1024.00 B". For example, 1536 becomes "1.50 KB", and
	 * 3221225472 becomes "3.00 GB".
	 */
	public static String formatSize(final long size) {
		double s = size;
		String suffix = " B";
		if( s > 1024d) {
			suffix = " KB";
			s = s / 1024d;
		}
		if( s > 1024d) {
			suffix = " MB";
			s = s / 1024d;
		}
		if( s > 1024d) {
			suffix = " GB";
			s = s / 1024d;
		}
		return sizeFormat.format(s) + suffix;
	}

	/**
	 * Treats duration as seconds and returns MM:SS. The hours are dropped by the modulo, so 3725
	 * gives "02:05". Minutes and seconds are zero-padded to two digits.
	 */
	public static String formatDuration(int duration) {
		if (duration == 0) {
			return "00:00";
	    }
		duration = duration % 3600;
		int min = duration / 60;
		int sec = duration % 60;
		return (min < 10 ? "0" : "") + min + ":" + (sec < 10 ? "0" : "") + sec;
	}

	/**
	 * Reads the image size first without allocating pixels. It then decodes again with the largest
	 * power-of-two sample size that keeps both sides at or above requiredSize. An image already
	 * smaller than requiredSize decodes at scale 1.
	 */
	public static Bitmap decodeSampledBytes(byte[] btmapData, int requiredSize) {
	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeByteArray(btmapData, 0, btmapData.length,options);
	    int scale = 1;
	    int width_tmp = options.outWidth, height_tmp = options.outHeight;
	    // Each pass halves both sides while both halves stay at or above requiredSize, and doubles
	    // scale, since the decoder takes a power of two. For 1000x800 with requiredSize 200, the
	    // sides go to 500x400 and then 250x200, so scale ends at 4.
	    while(true) {
	        if (width_tmp / 2 < requiredSize || height_tmp / 2 < requiredSize) {
	            break;
	        }
	        width_tmp /= 2;
	        height_tmp /= 2;
	        scale *= 2;
	    }

	    final BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
	    sampleOptions.inSampleSize = scale;
	    return BitmapFactory.decodeByteArray(btmapData, 0, btmapData.length, sampleOptions);
	}
	
	/**
	 * Opens the file twice because the bounds pass consumes the first stream. The sampling loop is
	 * the same as in decodeSampledBytes. Both streams are closed only after the second decode, and
	 * a close failure is ignored.
	 */
	public static Bitmap decodeSampledFile(File file, int requiredSize) throws FileNotFoundException {
	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    FileInputStream bounds = new FileInputStream(file);
	    BitmapFactory.decodeStream(bounds, null, options);
	    int scale = 1;
	    int width_tmp = options.outWidth, height_tmp = options.outHeight;
	    while(true) {
	        if (width_tmp / 2 < requiredSize
	                || height_tmp / 2 < requiredSize) {
	            break;
	        }
	        width_tmp /= 2;
	        height_tmp /= 2;
	        scale *= 2;
	    }

	    final BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
	    sampleOptions.inSampleSize = scale;
	    FileInputStream in = new FileInputStream(file);
	    Bitmap bitmap = BitmapFactory.decodeStream(in, null, sampleOptions);
	    try {
	        bounds.close();
	        in.close();
	    } catch (IOException e) {
	    }
	    return bitmap;
	}
	
	/**
	 * Takes the image size from the caller, because the stream is decoded only once and cannot be
	 * read again for the bounds.
	 */
	public static Bitmap decodeSampledStream(InputStream stream, int requiredSize, int outWidth, int outHeight) {
	    int scale = 1;
	    int width_tmp = outWidth, height_tmp = outHeight;
	    while(true) {
	        if (width_tmp / 2 < requiredSize
	                || height_tmp / 2 < requiredSize) {
	            break;
	        }
	        width_tmp /= 2;
	        height_tmp /= 2;
	        scale *= 2;
	    }

	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inSampleSize = scale;
	    return BitmapFactory.decodeStream(stream, null, options);
	}
	

	/**
	 * Adding a long and a double gives a double, so the name is the prefix followed by that
	 * number's decimal form. The bitmap is written as JPEG at quality 100 into the app's private
	 * file storage, and the method returns the File for that entry.
	 */
	public static File saveBitmap(Bitmap b, Context context, String prefix) throws IOException {
		String name = prefix + (System.currentTimeMillis() + Math.random());
		FileOutputStream fos = context.openFileOutput(name, Context.MODE_PRIVATE);
		b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		fos.flush();
		fos.close();
		return context.getFileStreamPath(name);
	}
	
	/**
	 * Marks the first occurrence of matchingText at or after index appendFrom as a link to url.
	 * When the link is clicked, the url is stored as the "clickedLink" analytics user property
	 * before the span opens it.
	 */
	public static void linkifyText(final Context context, TextView view, String matchingText, final String url, final int appendFrom) {
		final CharSequence cs = view.getText();
		final String text = cs.toString();

		final URLSpan span = new URLSpan(url) {
			@Override
			public final void onClick(View widget) {
				AndroidApp app = (AndroidApp)context.getApplicationContext();
				app.getAnalytics().setUserProperty("clickedLink", url);
				super.onClick(widget);
			}
		};
		
		// end is computed before the -1 check, but it is only used after the check passes.
		final int start = text.indexOf(matchingText, appendFrom);
		final int end = start + matchingText.length();
		if (start == -1)
			return;

		// A Spannable can take the span in place. Other text is copied into a SpannableString,
		// which must be set back on the view.
		if (cs instanceof Spannable) {
			((Spannable) cs).setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			final SpannableString s = SpannableString.valueOf(cs);
			s.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			view.setText(s);
		}
		
		// Without LinkMovementMethod, clicks never reach the URLSpan.
		MovementMethod m = view.getMovementMethod();
		if ((m == null) || !(m instanceof LinkMovementMethod)) {
			view.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
	
	/**
	 * Uses the last dot and lowercases the result, so "song.MP3" gives "mp3" and "a.tar.gz" gives
	 * "gz". Names with no dot, or ending in a dot, give "".
	 */
	public static String getExtension(String name) {
		String ext = "";
		int i = name.lastIndexOf(".");
		if(i >=0 && i < name.length() - 1) {
			ext = name.substring(i+1);
		}
		return ext.toLowerCase();
	}
	
	/**
	 * Returns "" when there is no usable extension, not the name itself. So "readme" and "file."
	 * both give "".
	 */
	public static String getNameWithoutExtension(String name) {
		int i = name.lastIndexOf(".");
		if(i >=0 && i < name.length() - 1) {
			return name.substring(0, i);
		}
		return "";
	}
	
	/**
	 * Looks up the MediaStore audio row whose file path equals path and returns its album id from
	 * the first row. The result is null when no row matches or anything throws, including a null
	 * cursor.
	 */
	public static String findAlbumId(Activity activity, String path) {
		try {
			String[] projection = new String[] { MediaStore.Audio.Media.ALBUM_ID  };
			String[] args = {path};
			Cursor c = activity.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.AudioColumns.DATA + "=?", args, null);
			if( c.moveToFirst() ) {			      
				return c.getString(0);
			}
		} catch(Exception ex) {
		}
		return null;
	}
	
	/**
	 * Returns the absolute path of a millisecond-named JPEG copy under "albumthumbs" on external
	 * storage, or null on any failure.
	 */
	private static String copyToAlbumThumbs(File file) {
		try {
			File albumDirs = new File(Environment.getExternalStorageDirectory(), "albumthumbs");
			albumDirs.mkdirs();
			File thumb = new File(albumDirs, System.currentTimeMillis() + ".jpg");
			
			copyFile(file, thumb);
			
			return thumb.getAbsolutePath();
		} catch(Throwable ex) {}
		return null;
	}
	
	/**
	 * After this call meta.albumArt holds the new thumb path, or null if the copy failed, and that
	 * value is what gets registered. Returns the inserted row's Uri, or null.
	 */
	public static Uri insertAlbumArt(Context context, File albumArt, TrackMetadata meta) {
		Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
		try {
			copyFile(albumArt, new File(meta.albumArt));
		} catch (Throwable e) {
			// overwriting the existing art is best effort only
		}
		
		// register a fresh copy under albumthumbs as the album's art
		meta.albumArt = copyToAlbumThumbs(albumArt);
		try {
		    ContentValues values = new ContentValues();
		    values.put("album_id", meta.albumId);
		    values.put("_data", meta.albumArt);
		    return context.getContentResolver().insert(sArtworkUri, values);
		} catch (Throwable e) {
			return null;
		}
	}
	
	/**
	 * Removes the art file and then the album's row at albumart/<albumId>. Returns the number of
	 * rows deleted, or 0 on any failure.
	 */
	public static int deleteAlbumArt(Context context, TrackMetadata meta) {
		Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
		try {
			new File(meta.albumArt).delete();
		} catch (Throwable e) {
			// deleting the file is best effort only
		}
		try {
			Uri albumArtUri = Uri.withAppendedPath(sArtworkUri, meta.albumId);
		    return context.getContentResolver().delete(albumArtUri,null, null);
		} catch (Throwable e) {
			return 0;
		}
	}
	
	public static TrackMetadata queryAlbum(Activity activity, String albumId) {
		String[] projection = new String[] {MediaStore.Audio.Albums.ARTIST, 
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ALBUM_ART};
		
		String[] args = {albumId};
		
		// The columns are read by position, so indices 0, 1 and 2 must stay in the projection's
		// order: artist, album, album art.
		Cursor c = activity.managedQuery(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.Albums._ID + "=?", args, MediaStore.Audio.Albums.ALBUM + " ASC");
		if(c != null && c.moveToFirst()) {
			TrackMetadata meta = new TrackMetadata();
			meta.albumId = albumId;
			meta.artist = c.getString(0);
			meta.album = c.getString(1);
			meta.albumArt = c.getString(2);
			return meta;
		}
		return null;
	}
	
	/**
	 * Creates dst if it is missing. FileOutputStream truncates an existing dst, so the old
	 * contents are replaced. Exactly inChannel.size() bytes are transferred starting at position
	 * 0.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		if(!dst.exists())
			dst.createNewFile();
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			inChannel = new FileInputStream(src).getChannel();
			outChannel = new FileOutputStream(dst).getChannel();
			outChannel.transferFrom(inChannel, 0, inChannel.size());
		} finally {
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}
	
	public static void writeStreamToFile(InputStream in, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);  
		byte[] buffer = new byte[24 * 1024];
		int i = -1;
		// Stops when read returns 0 or -1. Both streams are closed afterwards, also on an error.
		try {
			while((i = in.read(buffer)) > 0)  
				out.write(buffer, 0, i);  
		} finally {
			out.close();
			in.close();
		}
	}
	
	/**
	 * Sets album, artist, title, track and year on every MediaStore audio row whose file path
	 * equals path. Returns the number of rows updated, or 0 on failure.
	 */
	public static int updateTrackTags(Context context, String path, TagFields fields) {
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Media.ALBUM, fields.album);
			values.put(MediaStore.Audio.Media.ARTIST, fields.artist);
			values.put(MediaStore.Audio.Media.TITLE, fields.title);
			values.put(MediaStore.Audio.Media.TRACK, fields.track);
			values.put(MediaStore.Audio.Media.YEAR, fields.year);
			return context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.AudioColumns.DATA + "=?", new String[] {path});
		} catch(Throwable ex) {
		}
		return 0;
	}
	
	/**
	 * nextInt(100) yields 0 to 99, and 66 of those values are below 66, so this is true about two
	 * times in three.
	 */
	public static boolean isRandomHit() {
		return random.nextInt(100) < 66;
	}

	/**
	 * Each request sends gzip/deflate Accept-Encoding, a User-Agent and, if given, an Accept
	 * header. getResponseCode is what actually sends the request.
	 */
	public static HttpURLConnection openFollowingRedirects(final String uri, int timeout, String mimeTypes) throws IOException {
		URL url = new URL(uri);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();  
		connection.setInstanceFollowRedirects(true);
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
		connection.setRequestProperty("User-Agent", "AudioTagger/" + Start.versionName + " +http://www.developer.example");
		if(mimeTypes != null)
			connection.setRequestProperty("Accept", mimeTypes);
		int responseCode = connection.getResponseCode(); 
		
		// follow at most five redirects by hand
		int backoff = 0;
		// ++backoff is only evaluated for a redirect status, because of short-circuiting. After
		// five hops a sixth redirect response ends the loop, and that redirect connection is
		// returned. Later hops use a fixed 2000 ms timeout instead of the timeout argument.
		while((responseCode == HttpURLConnection.HTTP_MOVED_TEMP
			      || responseCode == HttpURLConnection.HTTP_MOVED_PERM
			      || responseCode == HttpURLConnection.HTTP_SEE_OTHER
			      || responseCode == 307) && ++backoff <= 5 ) {
			String location = connection.getHeaderField("Location");
			connection.disconnect();
			// A fresh connection inherits nothing, so every header and timeout has to be set
			// again.
			connection = (HttpURLConnection) new URL(location).openConnection();
			connection.setInstanceFollowRedirects(true);
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(2000);
			connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
			connection.setRequestProperty("User-Agent", "AudioTagger/" + Start.versionName + " +http://www.developer.example");
			if(mimeTypes != null)
				connection.setRequestProperty("Accept", mimeTypes);
			responseCode = connection.getResponseCode();
		}
		return connection;
	}
	
	/**
	 * Uses a 2000 ms timeout. The body is decoded as UTF-8 regardless of any charset the server
	 * declares.
	 */
	public static String fetchText(final String uri, String mimeTypes) throws IOException {
		HttpURLConnection c = openFollowingRedirects(uri,2000, mimeTypes);
		// The connection is let go on an error status or a failed read too.
		try {
			InputStream response = c.getInputStream();

			String contentEncoding = c.getContentEncoding();
		
			// Wraps the stream to inflate gzip or deflate bodies. Any other encoding is read as
			// is.
			if(contentEncoding != null) {
				if(contentEncoding.equalsIgnoreCase("gzip"))
					response = new GZIPInputStream(response);
				else if(contentEncoding.equalsIgnoreCase("deflate"))
					response = new InflaterInputStream(response);
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(response, "UTF-8"));
			StringBuilder builder = new StringBuilder();
			// readLine strips line endings, and "\n" is added after every line, so a non-empty
			// result always ends in a newline and CRLF becomes LF.
			for (String line = null; (line = reader.readLine()) != null;) {
				builder.append(line).append("\n");
			}
			reader.close();
			return builder.toString();
		} finally {
			c.disconnect();
		}
	}
	
}
