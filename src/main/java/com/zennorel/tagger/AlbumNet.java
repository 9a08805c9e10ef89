/*
 * Searches MusicBrainzService for an album, lets the user pick one result, shows its tracks and
 * cover images, and collects which track titles and artwork to carry back. onCreate starts a
 * background search whose results fill the activity's list. Tapping a result starts a second
 * thread that fetches the full release and downloads up to eleven cover images into the static
 * artwork list. Both threads hand their outcome to the main thread through handler, which shows an
 * error alert or the album-content dialog (id 1), while the progress dialog (id 0) covers the
 * wait. The OK button writes selected titles into the static fileTags map and keeps or clears
 * artwork before finishing, so those two static fields are the activity's output.
 */
package com.zennorel.tagger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zennorel.AdManager;
import com.zennorel.tagger.release.CoverImage;
import com.zennorel.tagger.release.Release;
import com.zennorel.tagger.release.ReleaseService;
import com.zennorel.tagger.release.SearchResult;
import com.zennorel.tagger.release.Track;
import com.zennorel.tagger.release.musicbrainz.MusicBrainzService;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The activity's own list shows search results through adapter, while the album-content dialog has
 * a second list backed by trackAdapter.
 */
public class AlbumNet extends ListActivity
{
    /**
     * Created once by onCreateDialog(0) and shared by the search and the release fetch; its
     * message is set again after each showDialog(0).
     */
    private ProgressDialog progress;
    private Dialog dialog;
    private TextView artistView;
    private TextView labelView;
    private TextView releasedView;
    private TextView formatView;
    private TextView titleView;
    private Button backButton;
    private Button forwardButton;
    private Button okButton;
    private Button cancelButton;
    private CheckBox copyFieldsBox;
    private CheckBox copyArtworkBox;
    private LinearLayout buttonHolder;
    private ImageView coverView;
    private ListView list;
    /**
     * Holds the SearchResult rows of the activity list; trackAdapter holds the Track rows of the
     * chosen release, and its selections map feeds the OK button.
     */
    AlbumAdapter adapter;
    private TrackAdapter trackAdapter;
    Handler handler;
    ReleaseService searcher;
    /**
     * Set by the fetch thread before its UI callback runs; onPrepareDialog(1) reads it, and the
     * callback only calls showDialog(1) when it is non-null.
     */
    Release release;
    private Bitmap placeholderArt;
    /**
     * Keys are the files from Edit.tagsByFile; a value is the track title chosen for that file, or
     * null for none. Being public and static, the content is still there after finish() for other
     * code to read.
     */
    public static Map<File, String> fileTags = new HashMap<>();
    /**
     * Decoded cover images of the current release in download order, with index 0 shown first. It
     * is emptied whenever a new release is fetched or the user backs out, so a non-empty list
     * after finish means artwork was chosen for copying.
     */
    public static List<Bitmap>      artwork = new ArrayList<>();
    /**
     * Index into artwork of the image on coverView; reset to 0 in onPrepareDialog and kept within
     * 0..size-1 because updateArtButtons disables the button at either end.
     */
    private int  artIndex;
    /**
     * Written by the worker threads and by the progress dialog's cancel listener. searchDone turns
     * true once the first search returns and is never set back to false afterwards, so later
     * cancels during a release fetch only set cancelled; the workers check cancelled to drop their
     * result instead of posting it.
     */
    boolean cancelled, searchDone;
    SharedPreferences prefs;
    /**
     * Only looked up when ads are enabled and not removed; otherwise it stays null, and the
     * lifecycle methods check for that.
     */
    private AdView adView;


    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        
        Intent intent = getIntent ();
        final String artist = intent.getStringExtra ("artist");
        final String album = intent.getStringExtra ("album");
        // limit defaults to 10 and searchSite to the CoverArtArchive radio id when the caller
        // leaves them out; searchSite only chooses the site name shown in the title.
        final int    limit = intent.getIntExtra ("limit", 10);
        final int    searchSite = intent.getIntExtra ("searchSite", R.id.radio_covertartarchive);

        // The search and every later release fetch go through this one service instance.
        searcher = new MusicBrainzService ();

        setContentView (R.layout.album_results);
        String site = (searchSite == R.id.radio_covertartarchive) ? "CoverArtArchive.com" : "Amazon";
        setTitle (getString (R.string.label_album_net_title, site));

        // Created on the main thread, so runnables posted to it from the worker threads run on the
        // main thread, where dialogs and adapters may be touched.
        handler = new Handler ();

        // Static state from an earlier run of this activity would otherwise carry over, so artwork
        // is emptied and fileTags is rebuilt with one null entry per file being edited.
        artwork.clear ();
        
        fileTags.clear ();
        for (File key: Edit.tagsByFile.keySet ())
            fileTags.put (key, null);
        
        ListView list = getListView ();
        list.setChoiceMode (ListView.CHOICE_MODE_NONE);
        
        adapter = new AlbumAdapter (this, new ArrayList<SearchResult> ());
        setListAdapter (adapter);
        
        // Shown on the cover view whenever a release has no downloaded artwork.
        placeholderArt = BitmapFactory.decodeResource (getResources (), R.drawable.image_big);
        prefs = PreferenceManager.getDefaultSharedPreferences (this);

        // On first use showDialog(0) calls onCreateDialog(0) synchronously, so progress is
        // non-null by the next line.
        showDialog (0);
        progress.setMessage (getString (R.string.message_fetching_results));
        // Runs the network search off the main thread; its result reaches the UI only through
        // handler.
        Thread thread = new Thread ("search thread")
        {
            @Override
            public void run ()
            {
                // Both flags are reset before the network call, so a cancel from an earlier run
                // cannot suppress this result.
                cancelled = false;
                searchDone = false;
                
                Exception error = null;
                List<SearchResult> results = null;
                try
                {
                    results = searcher.searchReleases (artist, album);
                }
                catch (Exception e)
                {
                    error = e;
                }
                
                // searchDone is set before cancelled is checked: from here on, the progress cancel
                // listener only marks the result as dropped instead of asking whether to abort the
                // search.
                searchDone = true;
                // When the user confirmed cancellation, the result is discarded without touching
                // the UI.
                if (cancelled)
                    return;
                
                final Exception ee = error;
                final List<SearchResult> res = results;
                
                // Outcome handling runs on the main thread; any exception raised while updating
                // the UI is swallowed rather than crashing the activity.
                handler.post (new Runnable ()
                                        {
                                            public void run ()
                                            {
                                                try
                                                {
                                                    if (ee != null)
                                                    {
                                                        String msg = ee.getMessage ();
                                                        if (msg == null)
                                                            msg = "Error";
                                                        else
                                                            msg = msg.replaceAll("http://[^\\s]+", "[url]");
                                                        AlertDialog.Builder alert = new AlertDialog.Builder (AlbumNet.this)
                                                                                                .setTitle (R.string.message_error_fetching_album_data_title)
                                                                                                .setMessage (msg);
                                                        // With no results to show, confirming the error also
                                                        // closes the activity.
                                                        alert.setPositiveButton (R.string.button_ok, new DialogInterface.OnClickListener ()
                                                                                        {
                                                                                            public void onClick (DialogInterface dlg, int which)
                                                                                            {
                                                                                                dlg.dismiss ();
                                                                                                finish ();
                                                                                            }
                                                                                        });
                                                        // The progress dialog is closed before the alert
                                                        // appears so the two don't stack.
                                                        dismissDialog (0);
                                                        alert.show ();
                                                    }
                                                    else if (res == null || res.isEmpty ())
                                                    {
                                                        // A null list and an empty list both end here, with
                                                        // an alert whose OK button also finishes the
                                                        // activity.
                                                        AlertDialog.Builder alert = new AlertDialog.Builder (AlbumNet.this)
                                                                                            .setTitle (R.string.message_empty_album_data_title)
                                                                                            .setMessage (R.string.message_empty_album_data);
                                                        alert.setPositiveButton (R.string.button_ok, new DialogInterface.OnClickListener ()
                                                                                        {
                                                                                            public void onClick (DialogInterface dlg, int which)
                                                                                            {
                                                                                                dlg.dismiss ();
                                                                                                finish ();
                                                                                            }
                                                                                        });
                                                        dismissDialog (0);
                                                        alert.show ();
                                                    }
                                                    else
                                                    {
                                                        // The results replace any existing rows and become
                                                        // visible once the progress dialog is gone.
                                                        adapter.clear ();
                                                        for (SearchResult val: res)
                                                            adapter.add (val);
                                                        adapter.notifyDataSetChanged ();
                                                        dismissDialog (0);
                                                    }
                                                }
                                                catch (Exception e)
                                                {
                                                    // ignored
                                                }
                                            }
                                        });
            }
        };
        thread.start ();

        // Runs after setContentView because setupAds looks up the banner view in that layout.
        setupAds ();
    }

    /**
     * AdManager.setUpBannerAd is always called; the AdView is only fetched when Start.adsEnabled
     * is true and Start.adsRemoved is false.
     */
    private void setupAds ()
    {
        AdManager.setUpBannerAd (this);
        if (Start.adsEnabled && !Start.adsRemoved)
            adView = (AdView) findViewById (R.id.adView);
    }

    /**
     * Called instead of a restart for the changes the activity declares it handles, so the ad
     * setup is repeated here.
     */
    @Override
    public void onConfigurationChanged (Configuration newConfig)
    {
        super.onConfigurationChanged (newConfig);
        setupAds ();
    }

    /**
     * Fetches the full release for the tapped result on a worker thread, downloads its cover
     * images, then shows an error alert or the album-content dialog. Unlike the search-failure
     * alerts, these alerts leave the activity open so another result can be tapped.
     */
    @Override
    protected void onListItemClick (final ListView l, View v, int position, long id)
    {
        final SearchResult item = (SearchResult)l.getItemAtPosition (position);
        
        showDialog (0);
        progress.setMessage (getString (R.string.message_fetching_release));
        Thread thread = new Thread ("search thread")
        {
            @Override
            public void run ()
            {
                // Only cancelled is reset here. searchDone stays true from the first search, so
                // cancelling this progress dialog sets cancelled without the abort prompt.
                cancelled = false;
                
                Exception error = null;
                Release release = null;
                try
                {
                    release = searcher.fetchRelease (item);
                }
                catch (Exception e)
                {
                    error = e;
                }
                
                // cancelled is checked only here, right after fetchRelease returns; a cancel
                // during the image downloads below does not stop the post.
                if (cancelled)
                    return;

                final Exception ee = error;
                final Release rel = release;

                // Stored in the field before the post so onPrepareDialog(1) sees it; a null here
                // leads to the empty-release alert.
                AlbumNet.this.release = release;
                // Title mappings from a previously viewed release are discarded before the new
                // downloads start. The images are collected here and replace artwork on the main
                // thread, so a thread still running from an earlier tap cannot mix in its own.
                final List<Bitmap> images = new ArrayList<> ();

                for (File key: fileTags.keySet ())
                    fileTags.put (key, null);
                
                if (rel != null)
                {
                    // count goes up after every image, failed ones included, and the loop breaks
                    // once it passes 10. Images 1 to 10 leave count at 1 to 10, and the 11th makes
                    // it 11 and stops the loop, so at most 11 images are tried.
                    int count = 0;
                    for (CoverImage img: rel.getImages ())
                    {
                        HttpURLConnection conn = null;
                        try
                        {
                            // The preference is read again for each image. When it is set, the
                            // small thumbnail is decoded directly and the image URL and id values
                            // are not used.
                            boolean smaller = prefs.getBoolean ("downloadSmallerArt", false);
                            String url = smaller ? img.getSmallThumbnail () : img.getLargeThumbnail ();
                            if (url != null)
                            {
                                conn = (HttpURLConnection)new URL (url).openConnection ();
                                // 5 * 1000 milliseconds gives a five-second limit on establishing
                                // the connection.
                                conn.setConnectTimeout(5 * 1000);
                                InputStream stream = conn.getInputStream ();
                                Bitmap bitmap = null;
                                String imageUrl = smaller ? null : img.getImageUrl ();
                                String imageId = smaller ? null : img.getImageId ();
                                // Without both values the stream is decoded at full size by
                                // BitmapFactory. With both, getImageUrl() and getImageId() are
                                // parsed as ints and passed with Edit.coverSize to
                                // FileHelper.decodeSampledStream. A value that is not a decimal
                                // int throws NumberFormatException, which the handler below logs,
                                // skipping that image.
                                if (imageUrl == null || imageId == null)
                                    bitmap = BitmapFactory.decodeStream(stream);
                                else
                                {
                                    int width = Integer.parseInt (imageUrl);
                                    int height = Integer.parseInt (imageId);
                                    bitmap = FileHelper.decodeSampledStream (stream, Edit.coverSize, width, height);
                                }
                                // A null bitmap from undecodable data is skipped, so artwork can
                                // hold fewer images than getImages() returned.
                                if (bitmap != null)
                                    images.add (bitmap);
                                stream.close ();
                            }
                        }
                        catch (Throwable t)
                        {
                            // Catching Throwable also covers errors such as OutOfMemoryError while
                            // decoding, so one failing image only loses that image and the loop
                            // continues.
                            Log.e ("foo", t.getMessage (), t);
                        }
                        finally
                        {
                            // The connection is let go also when an image fails.
                            if (conn != null)
                                conn.disconnect ();
                        }
                        if (++count > 10)
                            break;
                    }
                }                    
                
                // The post happens whether or not the downloads succeeded; only an exception from
                // fetchRelease or a null release leads to an alert.
                handler.post (new Runnable ()
                        {
                            public void run ()
                            {
                                artwork.clear ();
                                artwork.addAll (images);
                                try
                                {
                                    if (ee != null)
                                    {
                                        String msg = ee.getMessage ();
                                        if (msg == null)
                                            msg = "Error";
                                        else
                                            msg = msg.replaceAll("http://[^\\s]+", "[url]");
                                        AlertDialog.Builder alert = new AlertDialog.Builder (AlbumNet.this)
                                                                            .setTitle (R.string.message_error_fetching_release_data_title)
                                                                            .setMessage (msg);
                                        // Unlike the search error, OK here only closes the alert
                                        // and leaves the result list in place for another choice.
                                        alert.setPositiveButton (R.string.button_ok, new DialogInterface.OnClickListener ()
                                                            {
                                                                public void onClick (DialogInterface dlg, int which)
                                                                {
                                                                    dlg.dismiss ();
                                                                }
                                                            });
                                        dismissDialog (0);
                                        alert.show ();
                                    }
                                    else if (AlbumNet.this.release == null)
                                    {
                                        // Reached with no exception but a null release; the
                                        // message names the tapped result's title.
                                        AlertDialog.Builder alert = new AlertDialog.Builder (AlbumNet.this)
                                                                            .setTitle (R.string.message_empty_release_data_title)
                                                                            .setMessage (getString (R.string.message_empty_release_data, item.getTitle ()));
                                        alert.setPositiveButton (R.string.button_ok, new DialogInterface.OnClickListener ()
                                                            {
                                                                public void onClick (DialogInterface dlg, int which)
                                                                {
                                                                    dlg.dismiss ();
                                                                }
                                                            });
                                        dismissDialog (0);
                                        alert.show ();
                                    }
                                    else
                                    {
                                        // The progress dialog is closed first. showDialog(1)
                                        // creates the content dialog on first use and then runs
                                        // onPrepareDialog, which fills it from release and
                                        // artwork.
                                        dismissDialog (0);
                                        showDialog (1);
                                    }
                                }
                                catch (Exception e)
                                {
                                    // ignored
                                }
                            }
                        });
            }
        };
        thread.start ();
    }
    
    /**
     * Both buttons start disabled and are re-enabled only when a neighbouring image exists. With
     * three images and artIndex 0, back stays disabled and forward is enabled; at artIndex 2 only
     * back is enabled. With zero or one image the holder is hidden with INVISIBLE, so it still
     * takes up its space.
     */
    private void updateArtButtons ()
    {
        backButton.setEnabled (false);
        forwardButton.setEnabled (false);
        if (artwork.size () <= 1)
            buttonHolder.setVisibility (View.INVISIBLE);
        else
        {
            buttonHolder.setVisibility (View.VISIBLE);
            if (artIndex > 0)
                backButton.setEnabled (true);
            if (artIndex < (artwork.size () - 1))
                forwardButton.setEnabled (true);
        }
    }
    
    /**
     * Runs every time a managed dialog is shown, unlike onCreateDialog, so dialog 1 is refilled
     * from the current release on each showing. It relies on the views and trackAdapter that
     * onCreateDialog(1) set up, which the framework always calls first.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog (id, dialog);
        if (id == 1)    // Album content
        {
            titleView.setText (release.getArtist ());
            artistView.setText (release.getTitle ());
            // Each text line starts with its label string and a space, then appends only the parts
            // that are non-null.
            String value = getString (R.string.label_label) + " ";
            if (release.getLabel () != null)
                value += release.getLabel ();
            labelView.setText (value);
            
            // Year is followed by a comma and a space, then the country, each only when non-null.
            // A null year with country GB therefore gives the label, a space and GB.
            value = getString (R.string.label_released) + " ";
            if (release.getYear () != null)
                value += release.getYear () + ", ";
            if (release.getCountry () != null)
                value += release.getCountry ();
            
            // Format and date are joined the same way, but the comma goes before the date, so
            // format CD with no date shows just CD after the label.
            String value2 = getString (R.string.label_format) + " ";
            if (release.getFormat () != null)
                value2 += release.getFormat ();
            if (release.getDate () != null)
                value2 += ", " + release.getDate ();
            
            releasedView.setText (value);
            formatView.setText (value2);
            
            if (artwork.isEmpty ())
                coverView.setImageBitmap (placeholderArt);
            else
                coverView.setImageBitmap (artwork.get (0));

            // The track list is rebuilt on every showing so rows from a previously viewed release
            // don't remain.
            trackAdapter.clear ();
            for (Track val: release.getTracks ())
                trackAdapter.add (val);
            trackAdapter.notifyDataSetChanged ();
            
            // Each showing starts at the first image, which is the one just placed on coverView.
            artIndex = 0;
            updateArtButtons ();
        }
    }

    /**
     * The framework calls this once per id, the first time showDialog uses it, and reuses the
     * returned dialog afterwards. Id 0 is the shared progress dialog and id 1 the album-content
     * dialog, whose views are kept in fields for onPrepareDialog; any other id yields null.
     */
    @Override
    protected Dialog onCreateDialog (int id)
    {
        if (id == 0)    // Simple progress
        {
            progress = new ProgressDialog (this);
            // Handles the back key on the progress dialog. Once the first search has finished, it
            // only marks the running fetch as cancelled. While that search is still running, it
            // asks for confirmation: confirming sets cancelled and finishes the activity, while
            // the negative button only closes the prompt, and the search result is still posted
            // later.
            progress.setOnCancelListener (new DialogInterface.OnCancelListener ()
                                {
                                    public void onCancel (DialogInterface dialog)
                                    {
                                        if (searchDone)
                                            cancelled = true;
                                        else
                                        {
                                            AlertDialog.Builder alert = new AlertDialog.Builder (AlbumNet.this)
                                                                                    .setTitle (R.string.message_search_aborted_title)
                                                                                    .setMessage (R.string.message_search_aborted);
                                            alert.setPositiveButton (R.string.button_ok, new DialogInterface.OnClickListener ()
                                                                                {
                                                                                    public void onClick (DialogInterface dlg, int which)
                                                                                    {
                                                                                        cancelled = true;
                                                                                        dlg.dismiss ();
                                                                                        finish ();
                                                                                    }
                                                                                });
                                            alert.setNegativeButton (R.string.button_cancel, new DialogInterface.OnClickListener ()
                                                                                                    {
                                                                                                        public void onClick (DialogInterface dlg, int which)
                                                                                                        {
                                                                                                            dlg.dismiss ();
                                                                                                        }
                                                                                                    });
                                            alert.show ();
                                        }
                                    }
                                });
            return progress;
        }
        else if (id == 1)   // Album content
        {
            dialog = new Dialog (this);
            dialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
            dialog.setContentView (R.layout.album_content);
            // Sized to fill the screen in both directions once its content is set.
            dialog.getWindow ().setLayout (LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            
            buttonHolder = (LinearLayout) dialog.findViewById (R.id.button_holder);

            // The back and forward handlers move artIndex by one without bounds checks of their
            // own; they rely on updateArtButtons having disabled the button at either end.
            backButton = (Button) dialog.findViewById (R.id.back);
            backButton.setOnClickListener (new View.OnClickListener ()
                            {
                                public void onClick (View view)
                                {
                                    artIndex--;
                                    coverView.setImageBitmap (artwork.get (artIndex));
                                    updateArtButtons ();
                                }
                            });
            forwardButton = (Button) dialog.findViewById (R.id.forward);
            forwardButton.setOnClickListener (new View.OnClickListener ()
                            {
                                public void onClick (View view)
                                {
                                    artIndex++;
                                    coverView.setImageBitmap (artwork.get (artIndex));
                                    updateArtButtons ();
                                }
                            });

            
            okButton = (Button) dialog.findViewById (R.id.ok);
            okButton.setOnClickListener (new View.OnClickListener ()
                            {
                                public void onClick (View view)
                                {
                                    // All mappings are cleared first, so only titles selected in
                                    // this dialog survive.
                                    dismissDialog (1);
                                    for (File key: fileTags.keySet ())
                                        fileTags.put (key, null);
                                    Set<Map.Entry<String, String>> entries = null;
                                    if (copyFieldsBox.isChecked ())
                                    {
                                        // selections maps a track title (key) to a file name
                                        // (value). Each title goes to the first fileTags key whose
                                        // bare name matches: title Intro with name 01.mp3 sets the
                                        // value of a key such as music/01.mp3 to Intro. Files
                                        // sharing a name in different folders get the title only
                                        // once, on whichever key the iteration meets first.
                                        entries = trackAdapter.selections.entrySet ();
                                        for (Map.Entry<String,String> en: entries)
                                        {
                                            String title = en.getKey ();
                                            String fileName = en.getValue ();
                                            for (File key: fileTags.keySet ())
                                            {
                                                if (key.getName ().equals (fileName))
                                                {
                                                    fileTags.put (key, title);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // Clearing artwork here means no images are handed back;
                                    // otherwise the downloaded list stays in the static field
                                    // after finish.
                                    if (!copyArtworkBox.isChecked ())
                                        artwork.clear ();
                                    finish ();
                                }
                            });
            
            // Closes the content dialog and drops its images, but keeps the activity and its
            // result list open for another choice; fileTags was already reset to nulls when the
            // release was fetched.
            cancelButton = (Button) dialog.findViewById (R.id.cancel);
            cancelButton.setOnClickListener (new View.OnClickListener ()
                            {
                                public void onClick (View view)
                                {
                                    dismissDialog (1);
                                    artwork.clear ();
                                }
                            });

            titleView = (TextView) dialog.findViewById (R.id.text0);
            artistView = (TextView) dialog.findViewById (R.id.text1);
            labelView = (TextView) dialog.findViewById (R.id.text2);
            releasedView = (TextView) dialog.findViewById (R.id.text3);
            formatView = (TextView) dialog.findViewById (R.id.text4);
            
            coverView = (ImageView)dialog.findViewById (R.id.image);
            // Shows the image at artIndex enlarged in a cancelable alert. It does nothing when
            // artwork is empty, since coverView then holds the placeholder.
            coverView.setOnClickListener (new View.OnClickListener ()
                            {
                                public void onClick (View view)
                                {
                                    if (!artwork.isEmpty ())
                                    {
                                        AlertDialog.Builder builder = new AlertDialog.Builder (AlbumNet.this);
                                        builder.setTitle (R.string.label_album_cover_dialog_title);
                                        builder.setCancelable (true);
                                        builder.setNegativeButton ("Close", new DialogInterface.OnClickListener ()
                                                        {
                                                            public void onClick (DialogInterface dialog, int id)
                                                            {
                                                                dialog.cancel ();
                                                            }
                                                        });
                                        ImageView image = new ImageView (AlbumNet.this);
                                        image.setImageBitmap (artwork.get (artIndex));
                                        builder.setView (image);
                                        builder.show ();
                                    }
                                }
                            });
            
            // This ListView belongs to the dialog and is separate from the activity's own list.
            list = (ListView) dialog.findViewById (R.id.list);
            list.setChoiceMode (ListView.CHOICE_MODE_NONE);
            
            // Created once with the dialog; onPrepareDialog refills it on each showing.
            trackAdapter = new TrackAdapter (this, new ArrayList<Track> ());
            list.setAdapter (trackAdapter);
            
            copyFieldsBox = (CheckBox) dialog.findViewById (R.id.copy_fields);
            copyArtworkBox = (CheckBox) dialog.findViewById (R.id.copy_artwork);
            
            // Cancelling the content dialog with the back key discards both the title mappings and
            // the images.
            dialog.setOnCancelListener (new DialogInterface.OnCancelListener ()
                                {
                                    public void onCancel (DialogInterface dialog)
                                    {
                                        for (File key: fileTags.keySet ())
                                            fileTags.put (key, null);
                                        artwork.clear ();
                                    }
                                });
            return dialog;
        }
        return null;
    }
    
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        super.onCreateOptionsMenu (menu);
        // Item ids come from base++, which gives 0 for preferences and 1 for about, matching the
        // cases in onOptionsItemSelected.
        int base = 0;
        menu.add (0, base++, 0, R.string.pref_preferences).setIcon (android.R.drawable.ic_menu_preferences);
        menu.add (0, base++, 0, R.string.menu_about).setIcon (android.R.drawable.ic_menu_info_details);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem menuItem)
    {
        int item = menuItem.getItemId ();
        switch (item)
        {
            case 0:
                startActivity (new Intent (AlbumNet.this, Preferences.class));
                break;
            case 1:
                Start.showAbout (this);
                break;
        }
        
        // Every selection reports itself handled, including ids that match no case.
        return true;
    }

    @Override
    public void onPause ()
    {
        // The banner is paused before the activity pauses and resumed after it resumes; both calls
        // are skipped while adView is null because ads are off.
        if (adView != null)
            adView.pause ();
        super.onPause();
    }

    @Override
    public void onResume ()
    {
        super.onResume ();
        if (adView != null)
            adView.resume ();
    }

    @Override
    /** Called before the activity is destroyed. */
    protected void onDestroy ()
    {
        // The banner is released before super.onDestroy, and this is skipped when no banner was
        // looked up.
        if (adView != null)
            adView.destroy ();
        super.onDestroy ();
    }
}
