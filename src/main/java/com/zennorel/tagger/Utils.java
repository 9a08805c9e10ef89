/*
 * Static helpers for a tag-editing app on Android: dialogs, size and duration formatting, scaled
 * bitmap decoding, file-name parsing, stripping audio tags through jaudiotagger, and MediaStore
 * lookups and updates for songs and album art. The album-art helpers work as a chain: getAlbumId
 * maps a file path to an album id, getAlbumData loads that album's row into an AlbumData, and
 * setNewAlbumArt or deleteArtwork then change both the art file on disk and the album-art provider
 * row. Most MediaStore helpers swallow every exception and return null or 0, so callers must treat
 * those values as failure.
 */
package com.zennorel.tagger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.jaudiotagger.audio.SupportedFileFormat;
import org.jaudiotagger.audio.asf.AsfFileWriter;
import org.jaudiotagger.audio.flac.FlacFileWriter;
import org.jaudiotagger.audio.generic.AudioFileWriter;
import org.jaudiotagger.audio.ogg.OggFileWriter;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.ID3v1Tag;
import org.jaudiotagger.tag.id3.ID3v22Tag;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;

public class Utils {
  /**
   * Maps a lowercase extension, including its leading dot, to a drawable id; getFileExtension
   * returns the extension without the dot, so a lookup needs the dot added back.
   */
  public static Map<String, Integer> TYPE_ICON = new HashMap<String, Integer>();

  static {
    TYPE_ICON.put(".mp3", R.drawable.mime_audio);
    TYPE_ICON.put(".wav", R.drawable.mime_audio);
    TYPE_ICON.put(".ogg", R.drawable.mime_audio);
    TYPE_ICON.put(".wma", R.drawable.mime_audio);
    TYPE_ICON.put(".mp4", R.drawable.mime_audio);
    TYPE_ICON.put(".m4a", R.drawable.mime_audio);
    TYPE_ICON.put(".m4b", R.drawable.mime_audio);
    TYPE_ICON.put(".m4p", R.drawable.mime_audio);
    TYPE_ICON.put(".mpc", R.drawable.mime_audio);
    TYPE_ICON.put(".mp+", R.drawable.mime_audio);
    TYPE_ICON.put(".ape", R.drawable.mime_audio);
    TYPE_ICON.put(".flac", R.drawable.mime_audio);
    TYPE_ICON.put(".mid", R.drawable.mime_audio);
    TYPE_ICON.put(".txt", R.drawable.mime_txt);
    TYPE_ICON.put(".csv", R.drawable.mime_txt);
    TYPE_ICON.put(".htm", R.drawable.mime_txt);
    TYPE_ICON.put(".html", R.drawable.mime_txt);
    TYPE_ICON.put(".java", R.drawable.mime_txt);
    TYPE_ICON.put(".log", R.drawable.mime_txt);
    TYPE_ICON.put(".xml", R.drawable.mime_txt);
    TYPE_ICON.put(".mpg", R.drawable.mime_video);
    TYPE_ICON.put(".mpeg", R.drawable.mime_video);
    TYPE_ICON.put(".divx", R.drawable.mime_video);
    TYPE_ICON.put(".wmv", R.drawable.mime_video);
    TYPE_ICON.put(".png", R.drawable.image);
    TYPE_ICON.put(".jpg", R.drawable.image);
    TYPE_ICON.put(".jpeg", R.drawable.image);
    TYPE_ICON.put(".gif", R.drawable.image);
    TYPE_ICON.put(".bmp", R.drawable.image);
    TYPE_ICON.put(".jar", R.drawable.tgz);
    TYPE_ICON.put(".zip", R.drawable.tgz);
    TYPE_ICON.put(".rar", R.drawable.tgz);
    TYPE_ICON.put(".tar", R.drawable.tgz);
    TYPE_ICON.put(".gz", R.drawable.tgz);
    TYPE_ICON.put(".apk", R.drawable.tar);
  }

  /**
   * Used by formatSize; always shows two decimals, for example 1.5 as "1.50".
   */
  public final static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#0.00");
  public final static DateFormat SHORT_DATE_FORMAT = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
  public final static DateFormat MEDIUM_DATE_FORMAT = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

  /**
   * Resolves both string resources and delegates to the String overload.
   */
  public static AlertDialog showOKAlert(final Context context, int title, int msg) {
    return showOKAlert(context, context.getString(title), context.getString(msg));
  }

  /**
   * The dialog is shown at once; the "ok" button has no listener, so pressing it just dismisses
   * the dialog.
   */
  public static AlertDialog showOKAlert(final Context context, final String title, final String msg) {
    return new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
        .setPositiveButton("ok",null)
        .show();
  }

  /**
   * Divides by 1024 at most three times, so GB is the largest unit. The checks are strictly
   * greater than, so exactly 1024 stays "1024.00 B", while 1536 becomes "1.50 KB".
   */
  public static String formatSize(long size) {
    String suffix = " B";
    double length = size;

    if (length > 1024) {
      length = length / 1024;
      suffix = " KB";
    }
    if (length > 1024) {
      length = length / 1024;
      suffix = " MB";
    }
    if (length > 1024) {
      length = length / 1024;
      suffix = " GB";
    }
    return DECIMAL_FORMAT.format(length) + suffix;
  }

  /**
   * Hours are dropped by the modulo 3600, so 3725 seconds gives "02:05" and not "1:02:05".
   */
  public static String formatSeconds(int secsIn) {
    String ret = "";
    if (secsIn == 0) {
      ret = "00:00";
    } else {
      int minutes = (secsIn % 3600) / 60;
      int seconds = secsIn % 60;
      ret = (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }
    return ret;
  }

  /**
   * The first decode pass only reads the image bounds into o, so no pixels are allocated before
   * the sample size is chosen.
   */
  public static Bitmap decodeBytes(byte[] bytes, int targetSize) {
    // Decode image size
    BitmapFactory.Options o = new BitmapFactory.Options();
    o.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);

    // Find the correct scale value.
    int width_tmp = o.outWidth, height_tmp = o.outHeight;
    int scale = 1;
    // Doubles once for each time both sides can be halved while staying at or above targetSize,
    // since the decoder takes a power of two. Example: 1000x800 with target 100 halves to 500x400,
    // 250x200 and 125x100, then stops because 62 < 100, giving scale 8.
    while (true) {
      if (width_tmp / 2 < targetSize || height_tmp / 2 < targetSize) {
        break;
      }
      width_tmp /= 2;
      height_tmp /= 2;
      scale *= 2;
    }

    // Decode with inSampleSize
    BitmapFactory.Options o2 = new BitmapFactory.Options();
    o2.inSampleSize = scale;
    Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o2);
    return b;
  }



  /**
   * Same scaling as decodeBytes, but the file is opened twice: once for the bounds pass and once
   * for the real decode. Both streams are closed before returning.
   */
  public static Bitmap decodeFile(File f, int size) throws FileNotFoundException {
    //decode image size
    BitmapFactory.Options o = new BitmapFactory.Options();
    o.inJustDecodeBounds = true;
    FileInputStream bounds = new FileInputStream(f);
    BitmapFactory.decodeStream(bounds, null, o);

    //Find the correct scale value.
    int width_tmp = o.outWidth, height_tmp = o.outHeight;
    int scale = 1;
    while (true) {
      if (width_tmp / 2 < size || height_tmp / 2 < size) {
        break;
      }
      width_tmp /= 2;
      height_tmp /= 2;
      scale *= 2;
    }

    //decode with inSampleSize
    BitmapFactory.Options o2 = new BitmapFactory.Options();
    o2.inSampleSize = scale;
    FileInputStream in = new FileInputStream(f);
    Bitmap b = BitmapFactory.decodeStream(in, null, o2);
    try {
      bounds.close();
      in.close();
    } catch (IOException e) {
    }
    return b;
  }

  /**
   * Has no bounds pass; width and height come from the caller, so the stream is read only once, by
   * the final decode.
   */
  public static Bitmap decodeStream(InputStream is, int size, int width, int height) throws Throwable {
    int width_tmp = width, height_tmp = height;
    int scale = 1;
    while (true) {
      if (width_tmp / 2 < size || height_tmp / 2 < size) {
        break;
      }
      width_tmp /= 2;
      height_tmp /= 2;
      scale *= 2;
    }

    //decode with inSampleSize
    BitmapFactory.Options o2 = new BitmapFactory.Options();
    o2.inSampleSize = scale;
    Bitmap b = BitmapFactory.decodeStream(is, null, o2);
    return b;
  }

  /**
   * Writes the bitmap as a JPEG at quality 100 into the app's private files directory under a name
   * made unique by getUniqueString, then returns the File for that name.
   */
  public static File encode(Bitmap b, final Context c, String seedName) throws Exception {
    String name = getUniqueString(seedName);

    FileOutputStream fos = c.openFileOutput(name, Context.MODE_PRIVATE);
    b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
    fos.flush();
    fos.close();
    return c.getFileStreamPath(name);
  }

  static public String getUniqueString(String seedName) {
    // The millisecond count plus a random double is a double, so the suffix is that double's
    // string form, which for current-millis values uses exponent notation.
    return (seedName + (System.currentTimeMillis() + Math.random()));
  }

  /**
   * Turns only the first occurrence of pattern at or after testStart into a link to scheme; if
   * there is none, the view is left unchanged.
   */
  static public void linkify(TextView view, String pattern, String scheme, int testStart) {
    CharSequence text = view.getText();
    String string = text.toString();
    URLSpan span = new URLSpan(scheme);
    int start = string.indexOf(pattern, testStart);
    int end = start + pattern.length();
    if (start == -1) return;
    // A Spannable text can take the span in place; any other text is copied into a
    // SpannableString, which must then be set back on the view.
    if (text instanceof Spannable) {
      ((Spannable) text).setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    } else {
      SpannableString s = SpannableString.valueOf(text);
      s.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      view.setText(s);
    }
    MovementMethod m = view.getMovementMethod();
    // Without LinkMovementMethod the URLSpan is drawn but does not react to taps.
    if (m == null || !(m instanceof LinkMovementMethod)) {
      view.setMovementMethod(LinkMovementMethod.getInstance());
    }
  }

  /**
   * Uses the last dot, so "archive.tar.gz" gives "gz". A name with no dot, or one ending in a dot,
   * gives "".
   */
  public static String getFileExtension(final String filename) {
    String result = "";
    int index = filename.lastIndexOf(".");
    int flen = filename.length();
    if (index > -1 && index < (flen - 1)) {
      result = filename.substring(index + 1);
    }
    return result.toLowerCase();
  }

  /**
   * Returns "" rather than the whole name when there is no usable extension, so "README" gives ""
   * while "song.mp3" gives "song".
   */
  public static String getFileBase(final String filename) {
    String result = "";
    int index = filename.lastIndexOf(".");
    int flen = filename.length();
    if (index > -1 && index < (flen - 1)) {
      result = filename.substring(0, index);
    }
    return result;
  }

  /**
   * Compares the lowercase, dot-less extension with the suffix of every jaudiotagger
   * SupportedFileFormat.
   */
  public static boolean isSupportedAudio(File f) {
    String ext = getFileExtension(f.getName());
    for (SupportedFileFormat s : SupportedFileFormat.values()) {
      if (s.getFilesuffix().equals(ext)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Runs two queries: the audio row whose _data equals filePath gives its album key, then the
   * album with that key gives its ALBUM_ART path. managedQuery ties both cursors to the activity's
   * lifecycle. Any exception, including a null cursor, yields null.
   */
  public static String getThumbnailPath(Activity ctx, String filePath) {
    String ret = null;
    try {
      String[] proj = {MediaStore.Audio.Media.ALBUM_KEY,};
      String where = " _data=?";
      String[] args = {filePath};
      Cursor cursor = ctx.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, where, args, null);
      String albumKey = null;
      if (cursor.moveToFirst()) {
        albumKey = cursor.getString(0);
      }
      if (albumKey == null) return null;

      String[] proj1 = {MediaStore.Audio.Albums.ALBUM_ART,};
      String where1 = " album_key=?";
      String[] args1 = {albumKey};
      Cursor cursor1 = ctx.managedQuery(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, proj1, where1, args1, null);
      if (cursor1.moveToFirst()) {
        ret = cursor1.getString(0);
      }
    } catch (Exception e) {
    }
    return ret;
  }

  /**
   * MP3 tags are deleted in place: the ID3v2 tag matching the detected version, then any ID3v1
   * tag. The "rws" mode writes content and metadata synchronously.
   */
  public static boolean removeTags(File f) throws Exception {
    if (f.getName().toLowerCase().endsWith(".mp3")) {
      byte version = AbstractID3v2Tag.getV2VersionIfExists(f);
      RandomAccessFile rf = new RandomAccessFile(f, "rws");
      try {
        if (version == 2) {
          new ID3v22Tag().delete(rf);
        } else if (version == 3) {
          new ID3v23Tag().delete(rf);
        } else if (version == 4) {
          new ID3v24Tag().delete(rf);
        }
        new ID3v1Tag().delete(rf);
      } finally {
        rf.close();
      }
    } else {
      // OGG, FLAC and WMA get a matching writer chosen by extension. For any other extension both
      // files are still opened but nothing is deleted, and the method still returns true.
      AudioFileWriter tagWriter = null;

      if (f.getName().toLowerCase().endsWith(".ogg")) {
        tagWriter = new OggFileWriter();
      } else if (f.getName().toLowerCase().endsWith(".flac")) {
        tagWriter = new FlacFileWriter();
      } else if (f.getName().toLowerCase().endsWith(".wma")) {
        tagWriter = new AsfFileWriter();
      }
      RandomAccessFile rf = new RandomAccessFile(f, "rws");
      File tmp = new File(f.getAbsolutePath()+".tmp" + new Random(123456).nextLong());
      // The name is the same each time, so a copy left by an earlier run is removed first.
      tmp.delete();
      RandomAccessFile rfTemp = new RandomAccessFile(tmp, "rws");

      if(tagWriter!=null){
        tagWriter.delete(rf, rfTemp);
      }

      try {
        rf.close();
        rfTemp.close();
      } catch (Exception e) {

      }
      // The writer puts the file without its tags in tmp, which then replaces the original.
      if (tmp.length() > 0) {
        f.delete();
        tmp.renameTo(f);
      } else {
        tmp.delete();
      }
    }
    return true;
  }

  /**
   * Copies everything after the ID3v2 tag (start is its size) into a temp file, replaces the
   * original with it, then strips any trailing ID3v1 tag from the result.
   */
  public static void removeMP3Tags(File f) throws Exception {
    long start = AbstractID3v2Tag.getV2TagSizeIfExists(f);
    File tmpFile = new File(f.getAbsolutePath() + ".tmp" + new Random(12345).nextLong());
    FileInputStream fis = new FileInputStream(f);
    FileOutputStream fos = new FileOutputStream(tmpFile);
    fis.skip(start);
    byte[] buffer = new byte[4096];
    int read = fis.read(buffer);
    while (read != -1) {
      fos.write(buffer, 0, read);
      read = fis.read(buffer);
    }
    fis.close();
    fos.close();
    // The original must be deleted before the rename so the temp file can take its name.
    f.delete();
    tmpFile.renameTo(f);

    RandomAccessFile rfile = new RandomAccessFile(f, "rws");
    new ID3v1Tag().delete(rfile);
    rfile.close();
  }

  /**
   * Logs every column of every row at the uri under tag "foo", ending with a marker line;
   * moveToFirst handles the first row and the while loop the rest.
   */
  public static void printData(Activity ctx, Uri uri) {
    String[] proj = {"*",};
    Cursor cursor = ctx.managedQuery(uri, proj, null, null, null);
    Log.i("foo", uri.toString());
    if (cursor.moveToFirst()) {
      for (int i1 = 0; i1 < cursor.getColumnCount(); i1++) {
        Log.i("foo", cursor.getColumnName(i1) + "=" + cursor.getString(i1));
      }
      while (cursor.moveToNext()) {
        for (int i1 = 0; i1 < cursor.getColumnCount(); i1++) {
          Log.i("foo", cursor.getColumnName(i1) + "=" + cursor.getString(i1));
        }
      }
    }
    Log.i("foo", "------------------------------------------END");
  }

  /**
   * Looks up the album id of the audio row whose DATA column equals filePath; returns null if
   * there is no match or the query throws.
   */
  public static String getAlbumId(Activity ctx, String filePath) {
    String ret = null;
    try {
      String[] proj = {MediaStore.Audio.Media.ALBUM_ID,};
      String where = MediaStore.Audio.Media.DATA+"=?";
      String[] args = {filePath};
      Cursor cursor = ctx.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, where, args, null);
      if (cursor.moveToFirst()) {
        ret = cursor.getString(0);
      }
    } catch (Exception e) {
    }
    return ret;
  }

  /**
   * Copies image into an "albumthumbs" folder on external storage under a millisecond-based .jpg
   * name and returns that path, or null on any failure.
   */
  private static String createAlbumArtThumb(File image) {
    String ret = null;
    try {
      File albumthumbs = new File(Environment.getExternalStorageDirectory(), "albumthumbs");
      albumthumbs.mkdirs();
      File file = new File(albumthumbs, System.currentTimeMillis() + ".jpg");
      copyFile(image, file);
      ret = file.getAbsolutePath();
    } catch (Throwable e) {
    }
    return ret;
  }

  /**
   * Takes two steps: it overwrites the file at the album's current art path, failing quietly if
   * that path is null or unwritable, then makes a fresh copy and registers it. Mutates
   * data.albumArtPath to the new copy's path, or to null if the copy failed.
   */
  public static Uri setNewAlbumArt(Context ctx, File image, AlbumData data) {
    Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
    Uri ret = null;
    try { // overwrite the old artwork file with the new image
      copyFile(image, new File(data.albumArtPath));
    } catch (Throwable e) {
    }
    data.albumArtPath = createAlbumArtThumb(image);

    try {
      ContentValues values = new ContentValues();
      // The inserted row links the album id to the new file; the returned Uri is null if the
      // insert throws.
      values.put(MediaStore.Audio.Albums.ALBUM_ID, data.albumId);
      values.put("_data", data.albumArtPath);
      ContentResolver res = ctx.getContentResolver();
      ret = res.insert(sArtworkUri, values);
    } catch (Throwable e) {

    }
    return ret;
  }

  /**
   * Deletes the art file, then the provider row at albumart/<albumId>. Returns the number of rows
   * deleted, which is 0 on failure.
   */
  public static int deleteArtwork(Context ctx, AlbumData data) {
    Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
    try {
      new File(data.albumArtPath).delete();
    } catch (Throwable e) {
    }
    int ret = 0;
    try {
      ContentResolver res = ctx.getContentResolver();
      ret = res.delete(Uri.withAppendedPath(sArtworkUri, data.albumId), null, null);
    } catch (Throwable e) {
    }
    return ret;
  }

  /**
   * Returns null when no album row has this _ID; otherwise fills an AlbumData with the artist,
   * name and art path, in projection order.
   */
  public static AlbumData getAlbumData(Activity ctx, String albumId) {
    String[] projection = {
        MediaStore.Audio.Albums.ARTIST,
        MediaStore.Audio.Albums.ALBUM,
        MediaStore.Audio.Albums.ALBUM_ART,
    };
    String where = MediaStore.Audio.Albums._ID+"=?";
    String[] args = {albumId};
    Cursor cursor = ctx.managedQuery(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, where, args, MediaStore.Audio.AlbumColumns.ALBUM + " ASC");
    if (cursor != null && cursor.moveToFirst()) {
      AlbumData data = new AlbumData();
      data.albumId = albumId;
      data.artist = cursor.getString(0);
      data.name = cursor.getString(1);
      data.albumArtPath = cursor.getString(2);
      return data;
    }
    return null;
  }

  /**
   * FileOutputStream truncates an existing destination, so it is fully replaced. One transferFrom
   * call copies source.size() bytes from the start.
   */
  public static void copyFile(File sourceFile, File destFile) throws IOException {
    if (!destFile.exists()) {
      destFile.createNewFile();
    }

    FileChannel source = null;
    FileChannel destination = null;

    try {
      source = new FileInputStream(sourceFile).getChannel();
      destination = new FileOutputStream(destFile).getChannel();
      destination.transferFrom(source, 0, source.size());
    } finally {
      if (source != null) {
        source.close();
      }
      if (destination != null) {
        destination.close();
      }
    }
  }

  /**
   * Updates every MediaStore audio row whose DATA equals path with the five tag fields; returns
   * the number of rows changed, or 0 if anything throws.
   */
  public static int setNewSongData(Context ctx, String path, MetaInfo tagInfo) {
    int ret = 0;
    try {
      ContentValues values = new ContentValues();
      values.put(MediaStore.Audio.AudioColumns.ALBUM, tagInfo.album);
      values.put(MediaStore.Audio.AudioColumns.ARTIST, tagInfo.artist);
      values.put(MediaStore.Audio.AudioColumns.TITLE, tagInfo.title);
      values.put(MediaStore.Audio.AudioColumns.TRACK, tagInfo.track);
      values.put(MediaStore.Audio.AudioColumns.YEAR, tagInfo.year);
      ContentResolver res = ctx.getContentResolver();
      ret = res.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.AudioColumns.DATA+"=?", new String[]{path});
    } catch (Throwable e) {
    }
    return ret;
  }

  /**
   * Converts screen height from pixels to density-independent units, for example 1920 px at
   * density 3.0 gives 640.
   */
  public static float getDIPHeight(final Activity ctx) {
    DisplayMetrics metrics = new DisplayMetrics();
    ctx.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    return metrics.heightPixels / metrics.density;
  }

}
