/*
 * Runs the tag editing screen for the audio files chosen before it opens. onCreate builds three
 * tabs of fields, then a worker thread reads each file's tag with jaudiotagger and posts it to the
 * UI thread, where showTag fills the form for one file, or mergeTag and finishMerge gather the
 * values of all files into spinners. The mode comes from the file count and Start.sequential: one
 * file, many files edited together, or many files edited one at a time through a file spinner. OK
 * and Apply pass the target files to saveFiles, which runs applyFields on each tag off the UI
 * thread, commits it and then updates the media store. Menu actions rename files from tag values,
 * fill fields from file names through parseTagTemplate, or clear the form. Shared state lives in
 * the static maps tagsByFile and pendingRenames and in the instance cover and template maps, and
 * worker threads post their UI updates through handler.
 */
package com.zennorel.tagger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zennorel.AdManager;
import com.zennorel.tagger.storage.StorageFileHelper;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.datatype.Artwork;
import org.jaudiotagger.tag.id3.AbstractTag;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.tag.reference.GenreTypes;
import org.jaudiotagger.tag.reference.PictureTypes;

/**
 * A tab activity whose state lives in its fields and in two static maps; the static helpers below
 * take the activity as a parameter and read and write those fields directly, so they must run
 * against a live instance.
 */
public class Edit extends TabActivity {

	/**
	 * Target size in pixels for decoded cover bitmaps; onCreate resets it to the screen width
	 * divided by 2.5, so a 1080-pixel-wide screen gives 432.
	 */
	public static int	coverSize = 150;
	/**
	 * Tag values of each file that was read, keyed by file. onCreate clears it, the loading thread
	 * fills it, and applyFields replaces an entry after each save. Outside sequential mode its key
	 * set is the set that OK, Apply and the rename actions work on, so a file that failed to load
	 * is left out there.
	 */
	public static Map<File, TagFields>	tagsByFile = new HashMap<File, TagFields>();
	/**
	 * Old file to new file for each rename that succeeded; onCreate clears it and renameFiles
	 * fills it.
	 */
	public static Map<File, File>	pendingRenames = new HashMap<File, File>();

	/**
	 * Placeholders replaced in rename templates; renameFiles builds its value array in this same
	 * order, so an entry added here needs a value at the same index there.
	 */
	static final String templateKeywords[] = new String[] {
		"%title%",
		"%artist%",
		"%album%",
		"%year%",
		"%track%",
		"%0track%",
		"%00track%",
		"%genre%",
		"%comment%"
	};

	TextView	artistField;
	TextView	albumField;
	TextView	yearField;
	TextView	trackField;
	TextView	genreField;
	TextView	commentField;
	TextView	discNumberField;
	TextView	composerField;
	TextView	albumArtistField;
	/**
	 * Shows the selected cover's CoverInfo text, or the no-artwork label when there is no cover.
	 */
	TextView	coverLabel;
	TextView	codecField;
	TextView	encodingTypeField;
	TextView	sampleRateField;
	TextView	trackLengthField;
	TextView	bitrateField;
	TextView	channelsField;

	Spinner	fileSpinner;
	Spinner	titleSpinner;
	Spinner	artistSpinner;
	Spinner	albumSpinner;
	Spinner	yearSpinner;
	Spinner	trackSpinner;
	Spinner	genreSpinner;
	Spinner	commentSpinner;
	Spinner	discNumberSpinner;
	Spinner	composerSpinner;
	Spinner	albumArtistSpinner;

	ImageView	coverImage;
	private Button	nextButton;
	private Button	previousButton;
	private Button	addCoverButton;
	private Button	removeCoverButton;
	private Button	fetchCoverButton;
	/**
	 * The two check boxes only mirror their state into removeCover and copyCover, which
	 * applyFields reads on save.
	 */
	CheckBox	removeCoverCheckBox;
	CheckBox	copyCoverCheckBox;
	/**
	 * Shown when there is no cover, after a clear, or when a cover file cannot be loaded.
	 */
	Drawable	defaultCover;
	/**
	 * Mode label chosen in onCreate; showTag puts the file name in front of it for the window
	 * title.
	 */
	String	baseTitle;
	/**
	 * Decoded cover bitmaps by cover file, filled by loadCoverBitmap and emptied when it grows
	 * past ten entries.
	 */
	HashMap<File, Bitmap>	imageCache;
	private com.android.vending.licensing.d	licenseChecker;
	AndroidApp	app;
	/**
	 * Created by the first updateMediaLibrary call and reused by later saves; onDestroy
	 * disconnects it.
	 */
	MediaScannerConnection	mediaScanner;
	private AdView	adView;
	private InterstitialAd	interstitialAd;
	/**
	 * Document tree to write through, set from the app's persisted tree by checkStorageAccess or
	 * from a new grant in onActivityResult; when set, saveFiles writes files on removable storage
	 * through it.
	 */
	Uri	storageUri;
	StorageFileHelper	storage;
	/**
	 * Cache copy of the file being saved on removable storage; the save thread reassigns it for
	 * each such file.
	 */
	File	workingFile;
	/**
	 * Selected files keyed by absolute path. As a TreeMap it keeps one entry per path and makes
	 * loading run in path order, and the sequential file spinner maps its entries back to files
	 * through it.
	 */
	Map<String, File>	pathToFile;
	/**
	 * Covers read from the audio files: each key is the saved bitmap file, each value describes
	 * the artwork and the audio file it came from. Browsing order follows the TreeMap order of the
	 * cover files.
	 */
	Map<File, CoverInfo>	coverArtworks;
	Map<File, CoverInfo>	removedCovers;
	/**
	 * Covers added in this session from a picked image or a search; applyFields writes every one
	 * of them into each saved file, and only these can be removed with the remove button.
	 */
	Map<File, CoverInfo>	newCovers;
	/**
	 * Per-file values parsed from file names or taken from search titles, keyed by placeholder
	 * such as %title%; applyFields uses them only where the matching field reads <keep>.
	 */
	Map<File, Map<String, String>>	fileTemplateValues;
	/**
	 * Byte lengths of artworks already merged, so mergeTag keeps one cover per distinct data size
	 * across the files.
	 */
	List<Integer>	artworkSizes;
	int	fileCount;
	/**
	 * Shared by loading, saving, renaming and image loading; cancelling it sets cancelled, which
	 * only the loading loop checks.
	 */
	ProgressDialog	progressDialog;
	private LinearLayout	commonTab, extraTab, artworkTab;
	/**
	 * At most one of the three mode flags is true; with no selected files all three are false.
	 */
	boolean	sequentialMode;
	boolean	multipleFilesMode;
	boolean	singleFileMode;
	/**
	 * Set when the progress dialog is cancelled; the loading thread checks it before reading each
	 * file.
	 */
	boolean	cancelled;
	/**
	 * Mirrors the remove check box; when set, applyFields deletes the artwork of each saved file.
	 */
	boolean	removeCover;
	/**
	 * Mirrors the copy check box, which is shown only when many files are edited together; when
	 * set, applyFields copies covers of other files into each saved file.
	 */
	boolean	copyCover;
	/**
	 * Set after a successful save or rename; onDestroy then sends the media-mounted broadcast.
	 */
	boolean	mediaChanged;
	/**
	 * File currently shown in sequential mode; it is the only file saved, renamed or parsed in
	 * that mode.
	 */
	File	sequentialFile;
	/**
	 * Cover file now shown on the artwork tab, or null; saveFiles passes it to updateMediaLibrary
	 * as the album art.
	 */
	File	selectedCoverFile;
	TextView	fileNameLabel;
	TextView	titleField;
	/**
	 * Created with the activity on the main thread, so each Runnable posted from a worker thread
	 * runs on the UI thread, in posting order.
	 */
	Handler	handler = new Handler();

	/**
	 * Sets the flag that makes onDestroy send the media broadcast; it returns true in every case.
	 */
	static boolean markMediaChanged(Edit edit) {
		edit.mediaChanged = true;
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (AndroidApp) getApplicationContext();
		storage = new StorageFileHelper(app);
		mediaChanged = false;
		Intent intent = getIntent();
		// A launch whose intent has an action replaces the selection with the single file at the
		// intent's data path; a failure there leaves an empty selection.
		if (intent.getAction() != null) {
			try {
				licenseChecker = Start.createLicenseChecker(this);
				FileChooser.selectedFiles = Arrays.asList(new File(intent.getData().getPath()));
			} catch (Exception e) {
				FileChooser.selectedFiles.clear();
			}
		}
		// Deletes every file in the app's files directory at each start; a missing listing or a
		// failed delete is swallowed.
		try {
			for (File f : this.getFilesDir().listFiles()) {
				f.delete();
			}
		} catch (Throwable t) {
		}

		// The static maps outlive the activity, so they are cleared here before this session's
		// files are read.
		pendingRenames.clear();
		pathToFile = new TreeMap<String, File>();
		tagsByFile.clear();
		coverArtworks = new TreeMap<File, CoverInfo>();
		removedCovers = new TreeMap<File, CoverInfo>();
		newCovers = new TreeMap<File, CoverInfo>();
		artworkSizes = new ArrayList<Integer>();
		imageCache = new HashMap<File, Bitmap>();
		fileTemplateValues = new HashMap<File, Map<String,String>>();

		defaultCover = getResources().getDrawable(R.drawable.image_big);

		// Sorting with FileChooser.fileComparator happens only for fewer than 50 files, and a
		// comparator failure leaves the list as it was; either way pathToFile below orders the
		// files by path for loading.
		if (FileChooser.selectedFiles != null && FileChooser.selectedFiles.size() < 50) {
			try {
				Collections.sort(FileChooser.selectedFiles, FileChooser.fileComparator);
			} catch (Throwable t) {
			}
		}
		for (File f : FileChooser.selectedFiles) {
			pathToFile.put(f.getAbsolutePath(), f);
		}
		// fileCount counts distinct paths, so the same file selected twice counts once.
		fileCount = pathToFile.size();
		// For example, three files with Start.sequential set give sequentialMode, three files
		// without it give multipleFilesMode, and one file gives singleFileMode whatever
		// Start.sequential is.
		sequentialMode = Start.sequential && fileCount > 1;
		multipleFilesMode = !Start.sequential && fileCount > 1;
		singleFileMode = fileCount == 1;

		setContentView(R.layout.main);

		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		// Cancelling only sets the flag; the loading thread stops before its next file, and files
		// already read stay in the form.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cancelled = true;
			}
		});

		final TabHost tabHost = getTabHost();
		final LayoutInflater inflater = (LayoutInflater) tabHost.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A request for Common inflates all three tab layouts at once and keeps them in fields, so
		// the Extra and Artwork requests only return views made here.
		TabHost.TabContentFactory tabContentFactory = new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				if (tag.equals("Common")) {
					commonTab = (LinearLayout) inflater.inflate(R.layout.edit1, null);
					extraTab = (LinearLayout) inflater.inflate(R.layout.edit2, null);
					artworkTab = (LinearLayout) inflater.inflate(R.layout.edit3, null);
					return commonTab;
				}
				if (tag.equals("Extra")) {
					return extraTab;
				}
				return artworkTab;
			}
		};

		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		// height is the screen height in scaled units; for example 1280 pixels at scaledDensity
		// 2.0 gives 640, which keeps the icons. Tabs lose their icons below 480, or at exactly 480
		// when ads are enabled.
		int height = (int) (metrics.heightPixels / metrics.scaledDensity);
		coverSize = (int) (metrics.widthPixels / 2.5);
		boolean noIcons = ((height <= 480 && Start.adsEnabled) || height < 480);

		TabHost.TabSpec commonTabSpec = 
			tabHost.newTabSpec("Common");
		if (noIcons) {
			commonTabSpec.setIndicator(getString(R.string.label_tab_common));
		} else {
			commonTabSpec.setIndicator(getString(R.string.label_tab_common), getResources().getDrawable(R.drawable.tab_common));
		}
		commonTabSpec.setContent(tabContentFactory);
		// Adding the first tab makes it current, which calls the factory for Common and so
		// inflates all three layouts before the findViewById calls below.
		tabHost.addTab(commonTabSpec);

		TabHost.TabSpec extraTabSpec = tabHost.newTabSpec("Extra");
		if (noIcons) {
			extraTabSpec.setIndicator(getString(R.string.label_tab_extra));
		} else {
			extraTabSpec.setIndicator(getString(R.string.label_tab_extra), getResources().getDrawable(R.drawable.tab_extra));
		}
		extraTabSpec.setContent(tabContentFactory);
		tabHost.addTab(extraTabSpec);

		TabHost.TabSpec artworkTabSpec = tabHost.newTabSpec("Artwork");
		if (noIcons) {
			artworkTabSpec.setIndicator(getString(R.string.label_tab_artwork));
		} else {
			artworkTabSpec.setIndicator(getString(R.string.label_tab_artwork), getResources().getDrawable(R.drawable.tab_artwork));
		}
		artworkTabSpec.setContent(tabContentFactory);
		tabHost.addTab(artworkTabSpec);

		if (noIcons) {
			// Without icons the three tab indicators are set to 39 density-independent pixels
			// high, converted to pixels with the display density.
			int sz = (int)(39 * metrics.density);
			tabHost.getTabWidget().getChildAt(0).getLayoutParams().height = sz;
			tabHost.getTabWidget().getChildAt(1).getLayoutParams().height = sz;
			tabHost.getTabWidget().getChildAt(2).getLayoutParams().height = sz;
		}

		tabHost.setCurrentTab(0);

		// The title names the mode: sequential or multiple files when more than one file is
		// selected, otherwise single file.
		baseTitle = getString(fileCount > 1 ? (sequentialMode ? R.string.label_sequential_mode : R.string.label_multiple_files_mode) : R.string.label_single_file_mode);
		setTitle(baseTitle);

		///////////////////////////////
		//
		// Common Tab
		//
		///////////////////////////////

		fileNameLabel = (TextView) commonTab.findViewById(R.id.file_name);
		fileSpinner = (Spinner) commonTab.findViewById(R.id.file_spinner);
		Button fileSpinnerButton = (Button) commonTab.findViewById(R.id.file_spinner_button);
		// In sequential mode the file name label gives way to a spinner of absolute paths, filled
		// by showTag as each file loads, from which another file can be picked.
		if (sequentialMode) {
			fileNameLabel.setVisibility(View.GONE);
			TableRow.LayoutParams params = (TableRow.LayoutParams)fileNameLabel.getLayoutParams();
			params.span = 0;
			fileNameLabel.setLayoutParams(params);
			fileSpinner.setVisibility(View.VISIBLE);
			fileSpinnerButton.setVisibility(View.VISIBLE);
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, new ArrayList<String>());
			adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			fileSpinner.setAdapter(adapter);
			fileSpinnerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fileSpinner.performClick();
				}
			});

			fileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				// A Spinner reports its initial selection once after layout; this flag skips that
				// first call so the file shown is not read again. The same flag in the listeners
				// below keeps the initial selection from overwriting the fields.
				boolean	initialized = false;
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					if (!initialized) {
						initialized = true;
						return;
					}
					// The spinner lists absolute paths, so pathToFile turns the chosen entry back
					// into a File; an unknown path is ignored.
					final File file = pathToFile.get(adapter.getItem(arg2));
					if (file == null) {
						return;
					}
					// Set at once, before the read finishes, so OK and Apply target the newly
					// chosen file even while its tag is still loading.
					sequentialFile = file;
					// read the selected file off the UI thread, then show its tag
					new Thread() {
						public void run() {
							try {
								AudioFile audioFile = AudioFileIO.read(file);
								final Tag tag = getOrCreateTag(audioFile);
								final AudioHeader header = audioFile.getAudioHeader();
								handler.post(new Runnable() {
									public void run() {
										showTag(Edit.this, file, tag, header);
									}
								});
							} catch (Throwable t) {
								// A file that cannot be read is logged and reported, and the form
								// keeps the previous file's values.
								Log.e("foo", t.getMessage(), t);
								FirebaseCrash.report(t);
							}
						}
					}.start();
				}
		
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}

		titleField = (TextView) commonTab.findViewById(R.id.title);
		titleSpinner = (Spinner) commonTab.findViewById(R.id.title_spinner);
		Button titleSpinnerButton = (Button) commonTab.findViewById(R.id.title_spinner_button);
		// With one file shown at a time the value spinner button is hidden and the text field
		// takes its column with span 2; otherwise the spinner lists the values found across the
		// files and picking one copies it into the field.
		if (singleFileMode || sequentialMode) {
			titleSpinnerButton.setVisibility(View.GONE);
			TableRow.LayoutParams params = (TableRow.LayoutParams)titleField.getLayoutParams();
			params.span = 2;
			titleField.setLayoutParams(params);
		} else {
			// The adapter starts empty; mergeTag fills it with placeholders and values while files
			// load.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			titleSpinner.setAdapter(adapter);
			titleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				boolean	initialized = false;
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					if (!initialized) {
						initialized = true;
						return;
					}
					String selection = titleSpinner.getSelectedItem().toString();
					if (selection == null) {
						return;
					}
					// Drops a parenthesised tail together with the character before it: "Intro
					// (2)" has '(' at 6 and becomes "Intro". A '(' at index 0 leaves the text
					// whole.
					int pos = selection.indexOf('(');
					if (pos > 0) {
						selection = selection.substring(0, pos - 1);
					}
					titleField.setText(selection);
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			titleSpinnerButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					titleSpinner.performClick();
				}
			});
		}

		artistField = (EditText) commonTab.findViewById(R.id.artist);
		artistSpinner = (Spinner) commonTab.findViewById(R.id.artist_spinner);
		Button artistSpinnerButton = (Button) commonTab.findViewById(R.id.artist_spinner_button);
		if (singleFileMode || sequentialMode) {
			artistSpinnerButton.setVisibility(View.GONE);
			TableRow.LayoutParams params = (TableRow.LayoutParams)artistField.getLayoutParams();
			params.span = 2;
			artistField.setLayoutParams(params);
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			artistSpinner.setAdapter(adapter);
			artistSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				boolean	initialized = false;
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					if (!initialized) {
						initialized = true;
						return;
					}
					String selection = artistSpinner.getSelectedItem().toString();
					if (selection == null) {
						return;
					}
					// Same trimming as the title spinner, so a listed artist with a bracketed tail
					// is copied without it.
					int pos = selection.indexOf('(');
					if (pos > 0) {
						selection = selection.substring(0, pos - 1);
					}
					artistField.setText(selection);
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
	
			});
			artistSpinnerButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					artistSpinner.performClick();
				}
			});
		}
		
		albumField = (EditText) commonTab.findViewById(R.id.album);
		albumSpinner = (Spinner) commonTab.findViewById(R.id.album_spinner);
		Button albumSpinnerButton = (Button) commonTab.findViewById(R.id.album_spinner_button);
		if (singleFileMode || sequentialMode) {
			albumSpinnerButton.setVisibility(View.GONE);
			TableRow.LayoutParams params = (TableRow.LayoutParams)albumField.getLayoutParams();
			params.span = 2;
			albumField.setLayoutParams(params);
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			albumSpinner.setAdapter(adapter);
			albumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				boolean	initialized = false;
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					if (!initialized) {
						initialized = true;
						return;
					}
					String selection = albumSpinner.getSelectedItem().toString();
					if (selection == null) {
						return;
					}
					// Same trimming as the title spinner.
					int pos = selection.indexOf('(');
					if (pos > 0) {
						selection = selection.substring(0, pos - 1);
					}
					albumField.setText(selection);
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			albumSpinnerButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					albumSpinner.performClick();
				}
			});
		}

		yearField = (EditText) commonTab.findViewById(R.id.year);
		yearSpinner = (Spinner) commonTab.findViewById(R.id.year_spinner);
		Button yearSpinnerButton = (Button) commonTab.findViewById(R.id.year_spinner_button);
		if (singleFileMode || sequentialMode) {
			yearSpinnerButton.setVisibility(View.GONE);
			TableRow.LayoutParams params = (TableRow.LayoutParams)yearField.getLayoutParams();
			params.span = 2;
			yearField.setLayoutParams(params);
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			yearSpinner.setAdapter(adapter);
			yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				boolean	initialized = false;
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					if (!initialized) {
						initialized = true;
						return;
					}
					String selection = yearSpinner.getSelectedItem().toString();
					if (selection == null) {
						return;
					}
					yearField.setText(selection);
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
	
			});
			yearSpinnerButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					yearSpinner.performClick();
				}
			});
		}

		trackField = (EditText) commonTab.findViewById(R.id.track);
		trackSpinner = (Spinner) commonTab.findViewById(R.id.track_spinner);
		Button trackSpinnerButton = (Button) commonTab.findViewById(R.id.track_spinner_button);
		if (singleFileMode || sequentialMode) {
			trackSpinnerButton.setVisibility(View.GONE);
			TableRow.LayoutParams params = (TableRow.LayoutParams)trackField.getLayoutParams();
			params.span = 2;
			trackField.setLayoutParams(params);
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			trackSpinner.setAdapter(adapter);
			trackSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				boolean	initialized = false;
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					if (!initialized) {
						initialized = true;
						return;
					}
					String selection = trackSpinner.getSelectedItem().toString();
					if (selection == null) {
						return;
					}
					trackField.setText(selection);
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
	
			});
			trackSpinnerButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					trackSpinner.performClick();
				}
			});
		}

		genreField = (EditText)commonTab.findViewById(R.id.genre);
		genreSpinner = (Spinner)commonTab.findViewById(R.id.genre_spinner);
		Button genreSpinnerButton = (Button) commonTab.findViewById(R.id.genre_spinner_button);
		// The genre spinner appears in every mode. It holds the library's genre names sorted, with
		// <blank> first; with several files <keep> goes ahead of it, so <keep> is at 0 and <blank>
		// at 1.
		List<String> genreList = new ArrayList<String>(GenreTypes.getInstanceOf().getAlphabeticalValueList());
		Collections.sort(genreList);
		genreList.add(0, "<blank>");
		if (fileCount > 1) {
			genreList.add(0, "<keep>");
		}
		ArrayAdapter<String> genreAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, genreList);
		genreAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genreSpinner.setAdapter(genreAdapter);
		genreSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			boolean	initialized = false;
			public void onItemSelected(AdapterView<?> parent, View adapter, int pos, long id) {
				if (!initialized) {
					initialized = true;
					return;
				}
				String selection = genreSpinner.getSelectedItem().toString();
				if (selection == null) {
					return;
				}
				genreField.setText(selection);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		genreSpinnerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				genreSpinner.performClick();
			}
		});

		commentField = (EditText) commonTab.findViewById(R.id.comment);
		commentSpinner = (Spinner) commonTab.findViewById(R.id.comment_spinner);
		Button commentSpinnerButton = (Button) commonTab.findViewById(R.id.comment_spinner_button);
		if (singleFileMode || sequentialMode) {
			commentSpinnerButton.setVisibility(View.GONE);
			TableRow.LayoutParams params = (TableRow.LayoutParams)commentField.getLayoutParams();
			params.span = 2;
			commentField.setLayoutParams(params);
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			commentSpinner.setAdapter(adapter);
			commentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				boolean	initialized = false;
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					if (!initialized) {
						initialized = true;
						return;
					}
					String selection = commentSpinner.getSelectedItem().toString();
					if (selection == null) {
						return;
					}
					commentField.setText(selection);
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
	
			});
			commentSpinnerButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					commentSpinner.performClick();
				}
			});
		}

		// Each tab carries its own OK, Apply and Cancel. OK closes the screen once saving is done
		// and Apply stays; in sequential mode only the shown file is saved, otherwise the files in
		// tagsByFile.
		Button okButton = (Button) commonTab.findViewById(R.id.ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveFiles(Edit.this, sequentialMode ? Arrays.asList(sequentialFile) : tagsByFile.keySet(), true);
			}
		});
		Button applyButton = (Button) commonTab.findViewById(R.id.apply);
		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveFiles(Edit.this, sequentialMode ? Arrays.asList(sequentialFile) : tagsByFile.keySet(), false);
			}
		});
		Button cancelButton = (Button) commonTab.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		///////////////////////////////
		//
		// Extra Tab
		//
		///////////////////////////////

		discNumberField = (EditText) extraTab.findViewById(R.id.disc_number);
		discNumberSpinner = (Spinner) extraTab.findViewById(R.id.disc_number_spinner);
		Button discNumberSpinnerButton = (Button) extraTab.findViewById(R.id.disc_number_spinner_button);
		if (singleFileMode || sequentialMode) {
			discNumberSpinnerButton.setVisibility(View.GONE);
			TableRow.LayoutParams params = (TableRow.LayoutParams)discNumberField.getLayoutParams();
			params.span = 2;
			discNumberField.setLayoutParams(params);
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			discNumberSpinner.setAdapter(adapter);
			discNumberSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				boolean	initialized = false;
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					if (!initialized) {
						initialized = true;
						return;
					}
					String selection = discNumberSpinner.getSelectedItem().toString();
					if (selection == null) {
						return;
					}
					discNumberField.setText(selection);
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
	
			});
			discNumberSpinnerButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					discNumberSpinner.performClick();
				}
			});
		}

		composerField = (EditText) extraTab.findViewById(R.id.composer);
		composerSpinner = (Spinner) extraTab.findViewById(R.id.composer_spinner);
		Button composerSpinnerButton = (Button) extraTab.findViewById(R.id.composer_spinner_button);
		if (singleFileMode || sequentialMode) {
			composerSpinnerButton.setVisibility(View.GONE);
			TableRow.LayoutParams params = (TableRow.LayoutParams)composerField.getLayoutParams();
			params.span = 2;
			composerField.setLayoutParams(params);
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			composerSpinner.setAdapter(adapter);
			composerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				boolean	initialized = false;
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					if (!initialized) {
						initialized = true;
						return;
					}
					String selection = composerSpinner.getSelectedItem().toString();
					if (selection == null) {
						return;
					}
					composerField.setText(selection);
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
	
			});
			composerSpinnerButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					composerSpinner.performClick();
				}
			});
		}

		albumArtistField = (EditText) extraTab.findViewById(R.id.album_artist);
		albumArtistSpinner = (Spinner) extraTab.findViewById(R.id.album_artist_spinner);
		Button albumArtistSpinnerButton = (Button) extraTab.findViewById(R.id.album_artist_spinner_button);
		if (singleFileMode || sequentialMode) {
			albumArtistSpinnerButton.setVisibility(View.GONE);
			TableRow.LayoutParams params = (TableRow.LayoutParams)albumArtistField.getLayoutParams();
			params.span = 2;
			albumArtistField.setLayoutParams(params);
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			albumArtistSpinner.setAdapter(adapter);
			albumArtistSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				boolean	initialized = false;
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					if (!initialized) {
						initialized = true;
						return;
					}
					String selection = albumArtistSpinner.getSelectedItem().toString();
					if (selection == null) {
						return;
					}
					albumArtistField.setText(selection);
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
	
			});
			albumArtistSpinnerButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					albumArtistSpinner.performClick();
				}
			});
		}

		TextView formatLabel = (TextView) extraTab.findViewById(R.id.label_format);
		// Format details describe one file, so they are hidden while many files are edited
		// together; INVISIBLE keeps their space in the layout.
		formatLabel.setVisibility(multipleFilesMode ? View.INVISIBLE : View.VISIBLE);
		codecField = (TextView) extraTab.findViewById(R.id.format);
		codecField.setVisibility(multipleFilesMode ? View.INVISIBLE : View.VISIBLE);

		TextView encodingTypeLabel = (TextView) extraTab.findViewById(R.id.label_encoding_type);
		encodingTypeLabel.setVisibility(multipleFilesMode ? View.INVISIBLE : View.VISIBLE);
		encodingTypeField = (TextView) extraTab.findViewById(R.id.encoding_type);
		encodingTypeField.setVisibility(multipleFilesMode ? View.INVISIBLE : View.VISIBLE);

		TextView sampleRateLabel = (TextView) extraTab.findViewById(R.id.label_sample_rate);
		sampleRateLabel.setVisibility(multipleFilesMode ? View.INVISIBLE : View.VISIBLE);
		sampleRateField = (TextView) extraTab.findViewById(R.id.sample_rate);
		sampleRateField.setVisibility(multipleFilesMode ? View.INVISIBLE : View.VISIBLE);

		TextView trackLengthLabel = (TextView) extraTab.findViewById(R.id.label_track_length);
		trackLengthLabel.setVisibility(multipleFilesMode ? View.INVISIBLE : View.VISIBLE);
		trackLengthField = (TextView) extraTab.findViewById(R.id.track_length);
		trackLengthField.setVisibility(multipleFilesMode ? View.INVISIBLE : View.VISIBLE);

		TextView bitRateLabel = (TextView) extraTab.findViewById(R.id.label_bit_rate);
		bitRateLabel.setVisibility(multipleFilesMode ? View.INVISIBLE : View.VISIBLE);
		bitrateField = (TextView) extraTab.findViewById(R.id.bit_rate);
		bitrateField.setVisibility(multipleFilesMode ? View.INVISIBLE : View.VISIBLE);

		TextView channelsLabel = (TextView) extraTab.findViewById(R.id.label_channels);
		channelsLabel.setVisibility(multipleFilesMode ? View.INVISIBLE : View.VISIBLE);
		channelsField = (TextView) extraTab.findViewById(R.id.channels);
		channelsField.setVisibility(multipleFilesMode ? View.INVISIBLE : View.VISIBLE);

		// The Extra tab's buttons repeat the Common tab's actions.
		okButton = (Button) extraTab.findViewById(R.id.ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveFiles(Edit.this, sequentialMode ? Arrays.asList(sequentialFile) : tagsByFile.keySet(), true);
			}
		});
		applyButton = (Button) extraTab.findViewById(R.id.apply);
		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveFiles(Edit.this, sequentialMode ? Arrays.asList(sequentialFile) : tagsByFile.keySet(), false);
			}
		});
		cancelButton = (Button) extraTab.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		///////////////////////////////
		//
		// Artwork Tab
		//
		///////////////////////////////

		removeCoverCheckBox = (CheckBox) artworkTab.findViewById(R.id.album_cover_remove);
		removeCoverCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				removeCover = isChecked;
			}
			
		});
		copyCoverCheckBox = (CheckBox) artworkTab.findViewById(R.id.album_cover_copy);
		copyCoverCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				copyCover = isChecked;
			}
		});
		// Copying covers between files needs several files open together, so the box is hidden in
		// the other modes.
		if (singleFileMode || sequentialMode) {
			copyCoverCheckBox.setVisibility(View.INVISIBLE);
		}
		coverImage = (ImageView) artworkTab.findViewById(R.id.cover_image);
		// Tapping the cover opens the same image picker as the add button; the choice returns to
		// onActivityResult with request code 1003.
		coverImage.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, 1003);
			}
		});
		coverLabel = (TextView) artworkTab.findViewById(R.id.cover_label);
		previousButton = (Button) artworkTab.findViewById(R.id.cover_previous);
		previousButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Covers are browsed as the file covers followed by the new covers, each group in
				// TreeMap order; at index 0, or with no cover selected, nothing moves.
				List<File> covers = new ArrayList<File>(coverArtworks.keySet());
				covers.addAll(newCovers.keySet());
				int pos = covers.indexOf(selectedCoverFile);
				if (pos < 1) {
					return;
				}
				selectedCoverFile = covers.get(--pos);
				try {
					coverImage.setImageBitmap(loadCoverBitmap(Edit.this, selectedCoverFile));
				} catch (FileNotFoundException e) {
					coverImage.setImageDrawable(defaultCover);
				}
				// The label comes from newCovers when the file is there, otherwise from
				// coverArtworks.
				coverLabel.setText((newCovers.containsKey(selectedCoverFile) ? newCovers.get(selectedCoverFile) : coverArtworks.get(selectedCoverFile)).toString());
				updateCoverButtons();
			}
		});
		nextButton = (Button) artworkTab.findViewById(R.id.cover_next);
		nextButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<File> covers = new ArrayList<File>(coverArtworks.keySet());
				covers.addAll(newCovers.keySet());
				int pos = covers.indexOf(selectedCoverFile);
				// Stops at the last cover; with no selected cover, indexOf gives -1 and the first
				// cover is chosen.
				if (pos + 1 >= covers.size()) {
					return;
				}
				selectedCoverFile = covers.get(++pos);
				try {
					coverImage.setImageBitmap(loadCoverBitmap(Edit.this, selectedCoverFile));
				} catch (FileNotFoundException e) {
					coverImage.setImageDrawable(defaultCover);
				}
				coverLabel.setText((newCovers.containsKey(selectedCoverFile) ? newCovers.get(selectedCoverFile) : coverArtworks.get(selectedCoverFile)).toString());
				updateCoverButtons();
			}
		});
		fetchCoverButton = (Button) artworkTab.findViewById(R.id.cover_fetch);
		fetchCoverButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showSearchDialog(Edit.this);
			}
		});
		removeCoverButton = (Button) artworkTab.findViewById(R.id.cover_remove);
		removeCoverButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedCoverFile == null) {
					return;
				}
				// Only a new cover can be removed; covers read from the files stay in
				// coverArtworks. After removal the first remaining cover, if any, is shown.
				newCovers.remove(selectedCoverFile);
				imageCache.remove(selectedCoverFile);
				List<File> covers = new ArrayList<File>(coverArtworks.keySet());
				covers.addAll(newCovers.keySet());
				if (covers.isEmpty()) {
					selectedCoverFile = null;
					coverImage.setImageDrawable(defaultCover);
					coverLabel.setText(R.string.label_no_artwork);
				} else {
					selectedCoverFile = covers.get(0);
					try {
						coverImage.setImageBitmap(loadCoverBitmap(Edit.this, selectedCoverFile));
					} catch (FileNotFoundException e) {
						coverImage.setImageDrawable(defaultCover);
					}
					coverLabel.setText((newCovers.containsKey(selectedCoverFile) ? newCovers.get(selectedCoverFile) : coverArtworks.get(selectedCoverFile)).toString());
				}
				updateCoverButtons();
			}
		});
		addCoverButton = (Button) artworkTab.findViewById(R.id.cover_add);
		addCoverButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, 1003);
			}
		});
		// The Artwork tab's buttons repeat the Common tab's actions.
		okButton = (Button) artworkTab.findViewById(R.id.ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveFiles(Edit.this, sequentialMode ? Arrays.asList(sequentialFile) : tagsByFile.keySet(), true);
			}
		});
		applyButton = (Button) artworkTab.findViewById(R.id.apply);
		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveFiles(Edit.this, sequentialMode ? Arrays.asList(sequentialFile) : tagsByFile.keySet(), false);
			}
		});
		cancelButton = (Button) artworkTab.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Tells jaudiotagger it runs on Android before any file is read.
		TagOptionSingleton.getInstance().setAndroid(true);

		// Without a licence the licence flow starts and onCreate returns before the loading
		// thread, the soft-input mode and the ad slots are set up, so the form stays empty.
		if (!Start.licensed) {
			Start.startLicensing(this);
			return;
		}
		progressDialog.setTitle(R.string.message_progress_loading_files_title);
		progressDialog.setMessage("");
		progressDialog.show();
		new Thread() {
			public void run() {
				// Runs on a worker thread in pathToFile order; a cancelled dialog stops the loop
				// before the next file, and a failing file is logged, reported and left out of
				// tagsByFile.
				for (final File file : pathToFile.values()) {
					if (cancelled) {
						break;
					}
					try {
						AudioFile audioFile = AudioFileIO.read(file);
						final Tag tag = getOrCreateTag(audioFile);
						final AudioHeader header = audioFile.getAudioHeader();
						tagsByFile.put(file, new TagFields(tag.getFirst(FieldKey.TITLE), tag.getFirst(FieldKey.ARTIST),
								tag.getFirst(FieldKey.ALBUM), tag.getFirst(FieldKey.YEAR), tag.getFirst(FieldKey.TRACK),
								tag.getFirst(FieldKey.GENRE), tag.getFirst(FieldKey.COMMENT)));
						// in sequential mode only the first file is shown, the rest just go to the file spinner
						final boolean display = !sequentialMode || sequentialFile == null;
						// The first file read becomes the shown sequential file; later files only
						// get added to the file spinner.
						if (sequentialMode && sequentialFile == null) {
							sequentialFile = file;
						}
						// Each file's tag goes to the UI thread: merged into the spinners when
						// many files are edited together, shown otherwise, where a null tag only
						// adds the file to the sequential spinner.
						handler.post(new Runnable() {
							public void run() {
								if (multipleFilesMode) {
									mergeTag(Edit.this, file.getName(), tag, file);
								} else {
									showTag(Edit.this, file, display ? tag : null, header);
								}
							}
						});
					} catch (Throwable t) {
						Log.e("foo", t.getMessage(), t);
						FirebaseCrash.report(t);
					}
				}
				// Runs on the worker thread after the loop; any request for storage access it
				// makes is posted to the UI thread.
				checkStorageAccess(Edit.this);
				// Posted after every per-file Runnable, so the handler runs finishMerge only when
				// all merges are done, and the dialog closes after it.
				handler.post(new Runnable() {
					public void run() {
						if (multipleFilesMode) {
							finishMerge(Edit.this);
						}
						progressDialog.dismiss();
					}
				});
			}
		}.start();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		this.updateAdSlots();
	}

	/**
	 * Sets up the banner on each call and creates the interstitial once; with ads disabled or
	 * removed the interstitial is dropped, so the result handlers skip it.
	 */
	private void updateAdSlots() {
        AdManager.setUpBannerAd(this);
		if (!Start.adsEnabled || Start.adsRemoved) {
			interstitialAd = null;
		} else {
			if (interstitialAd == null) {
				interstitialAd = AdManager.createInterstitialAd(this);
			}
	        adView = (AdView) this.findViewById(R.id.adView);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateAdSlots();
	}

	/**
	 * Adds value to the spinner's ArrayAdapter on the UI thread unless it is already listed; the
	 * add is posted even when called from the UI thread, so the item appears after the current
	 * callback returns.
	 */
	private void addSpinnerItem(final Spinner spinner, final String value) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ArrayAdapter<String> adapter = (ArrayAdapter<String>)spinner.getAdapter();
				int pos = adapter.getPosition(value);
				if (pos == -1) {
					adapter.add(value);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Splits a file's base name into placeholder values using the literal text between the
	 * template's placeholders. It returns an empty map when the template has no placeholder or a
	 * separator is missing from the value, and an exception leaves the entries found so far.
	 * Example: template "%track% - %title%" and value "01 - Intro" give separators [" - "] and
	 * keywords [%track%, %title%]; the separator is found at 2, so %track% = 01, and the remaining
	 * Intro goes to %title% after the loop.
	 */
	private static Map<String, String> parseTagTemplate(String template, String value) {
		Map<String, String> rv = new HashMap<String, String>();
		try {
			Pattern keywordPattern = Pattern.compile("%track%|%title%|%artist%|%album%|%genre%|%comment%|%year%+");
			String values[] = template.split("%track%|%title%|%artist%|%album%|%genre%|%comment%|%year%+");
			List<String> v = new ArrayList<String>();
			// Empty pieces, such as the one before a leading placeholder, are dropped so that only
			// real separators remain.
			for (String s : values) {
				if (s.length() > 0) {
					v.add(s);
				}
			}
			values = v.toArray(new String[0]);
			Matcher keywordMatcher = keywordPattern.matcher(template);
			List<String> keywords = new ArrayList<String>();
			while (keywordMatcher.find()) {
				keywords.add(keywordMatcher.group());
			}
			if (keywords.isEmpty()) {
				return rv;
			}
			for (String val  : values) {
				if (!value.contains(val)) {
					return rv;
				}
			}
			// Each pass cuts the value at the first occurrence of the next separator; the text
			// before it goes to the next unused placeholder and the text after it is kept for the
			// following pass.
			for (int i = 0; i < values.length; i++) {
				// A separator no longer found in what is left of the value is skipped.
				if (!value.contains(values[i])) {
					continue;
				}
				int index = value.indexOf(values[i]);
				String rest;
				// A separator at the very start of the value has no keyword text before it, so it
				// is only skipped, and no keyword is used up.
				if (index == 0) {
					value = value.substring(values[i].length());
					continue;
				} else {
					String before = value.substring(0, index);
					rest = value.substring(before.length() + values[i].length());
					value = before;
				}
				if (!keywords.isEmpty()) {
					rv.put(keywords.remove(0), value);
				}
				value = rest;
			}
			// Text after the last separator goes to the next unused placeholder, as when the
			// template ends in a placeholder.
			if (!keywords.isEmpty() && value.length() > 0) {
				rv.put(keywords.remove(0), value);
			}
		} catch (Exception e) {
		}
		return rv;
	}

	/**
	 * Recomputes the artwork buttons from the cover lists and the selection: add is enabled in
	 * every case, remove only for a new cover, and previous and next by the selected cover's
	 * position in the combined list.
	 */
	final void updateCoverButtons() {
		nextButton.setEnabled(false);
		previousButton.setEnabled(false);
		addCoverButton.setEnabled(true);
		removeCoverButton.setEnabled(false);
		if (selectedCoverFile != null && newCovers.containsKey(selectedCoverFile)) {
			removeCoverButton.setEnabled(true);
		}
		List<File> covers = new ArrayList<File>(coverArtworks.keySet());
		covers.addAll(newCovers.keySet());
		if (!covers.isEmpty() && selectedCoverFile != null) {
			int pos = covers.indexOf(selectedCoverFile);
			if (pos < covers.size() - 1) {
				nextButton.setEnabled(true);
			}
			if (pos > 0) {
				previousButton.setEnabled(true);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids pick the action in onOptionsItemSelected: 3 tag to file name, 4 file name to
		// tag, 2 clear, 0 preferences, 1 about; the third argument sets the menu order.
		menu.add(0, 3, 0, R.string.menu_tag_to_filename).setIcon(R.drawable.ic_mp_repeat_off_btn);
		menu.add(0, 4, 1, R.string.menu_filename_to_tag).setIcon(R.drawable.ic_mp_repeat_off_btn2);
		menu.add(0, 2, 2, multipleFilesMode ? R.string.menu_remove_tags : R.string.menu_remove_tag)
				.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(0, 0, 3, R.string.pref_preferences).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, 1, 4, R.string.menu_about).setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == 3) {
			// The name is only for the dialog text; with many files edited together a general
			// message is used and name stays empty.
			String name = "";
			if (sequentialMode) {
				name = sequentialFile.getName();
			} else if (singleFileMode) {
				// In single-file mode the name comes from the first key of tagsByFile, the file
				// that loaded.
				name = tagsByFile.keySet().iterator().next().getName();
			}
			String message = multipleFilesMode ? getString(R.string.message_rename_tags_to_filenames)
					: getString(R.string.message_rename_tag_to_filename, name);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.message_rename_tag_to_filename_title).setMessage(message);
			LinearLayout layout = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.tag_to_filename, null);
			builder.setView(layout);
			final EditText renameEdit = (EditText) layout.findViewById(R.id.rename_edit);
			// The typed template goes to renameFiles, which fills its placeholders from each
			// file's own tag.
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					renameFiles(Edit.this, renameEdit.getText().toString());
				}
			});
			final Spinner keywordSpinner = (Spinner) layout.findViewById(R.id.keyword_spinner);
			keywordSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				boolean	initialized = false;

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					if (!initialized) {
						initialized = true;
						return;
					}
					// insert the chosen keyword at the cursor, replacing any selection
					CharSequence text = ((TextView) view).getText();
					int selectionStart = renameEdit.getSelectionStart();
					int selectionEnd = renameEdit.getSelectionEnd();
					renameEdit.getText().replace(Math.min(selectionStart, selectionEnd),
							Math.max(selectionStart, selectionEnd), text, 0, text.length());
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			((Button) layout.findViewById(R.id.keyword_spinner_button)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					keywordSpinner.performClick();
				}
			});
			builder.setNegativeButton(R.string.button_cancel, null);
			builder.show();
			return true;
		}
		if (itemId == 4) {
			// As in the rename dialog, the name is used only for the single-file title and the
			// preview.
			String name = "";
			if (sequentialMode) {
				name = sequentialFile.getName();
			} else if (singleFileMode) {
				name = tagsByFile.keySet().iterator().next().getName();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if (multipleFilesMode) {
				builder.setTitle(R.string.message_rename_filenames_to_tag_title);
			} else {
				builder.setTitle(getString(R.string.message_rename_filename_to_tag_title, name));
			}
			LinearLayout layout = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.filename_to_tag, null);
			builder.setView(layout);
			final EditText templateEdit = (EditText) layout.findViewById(R.id.rename_edit);
			final Spinner keywordSpinner = (Spinner) layout.findViewById(R.id.keyword_spinner);
			keywordSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				boolean	initialized = false;

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					if (!initialized) {
						initialized = true;
						return;
					}
					// insert the chosen keyword at the cursor, replacing any selection
					CharSequence text = ((TextView) view).getText();
					int selectionStart = templateEdit.getSelectionStart();
					int selectionEnd = templateEdit.getSelectionEnd();
					templateEdit.getText().replace(Math.min(selectionStart, selectionEnd),
							Math.max(selectionStart, selectionEnd), text, 0, text.length());
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			((Button) layout.findViewById(R.id.keyword_spinner_button)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					keywordSpinner.performClick();
				}
			});
			final TextView proofText = (TextView) layout.findViewById(R.id.proof_text);
			// baseName is the shown file's name without its extension; with many files name is
			// empty and no preview is parsed.
			final String baseName = FileHelper.getNameWithoutExtension(name);
			// The preview parses the template against this file's base name and lists each
			// placeholder with its value; it is a HashMap, so the order of entries can vary. With
			// many files a fixed hint is shown, since there is no single name to parse.
			if (multipleFilesMode) {
				proofText.setText(R.string.message_rename_filename_to_tag_check_spinner);
			} else {
				Map<String, String> values = parseTagTemplate(templateEdit.getText().toString(), baseName);
				StringBuffer buffer = new StringBuffer();
				for (Map.Entry<String, String> entry : values.entrySet()) {
					buffer.append(entry.getKey());
					buffer.append(" = ");
					buffer.append(entry.getValue());
					buffer.append(", ");
				}
				proofText.setText(buffer);
			}
			// The preview is recomputed after each edit of the template.
			templateEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable editable) {
					if (!multipleFilesMode) {
						Map<String, String> values = parseTagTemplate(editable.toString(), baseName);
						StringBuffer buffer = new StringBuffer();
						for (Map.Entry<String, String> entry : values.entrySet()) {
							buffer.append(entry.getKey());
							buffer.append(" = ");
							buffer.append(entry.getValue());
							buffer.append(", ");
						}
						proofText.setText(buffer);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
			// Parses each target file's own base name and keeps the result in fileTemplateValues
			// for applyFields. With many files the values go into the spinners and the field is
			// set to <keep>, so each file receives its own value on save; otherwise the field
			// takes the value directly.
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Collection<File> collection = tagsByFile.keySet();
					for (File file : sequentialMode ? Arrays.asList(sequentialFile) : collection) {
						String fileBaseName = FileHelper.getNameWithoutExtension(file.getName());
						Map<String, String> values = parseTagTemplate(templateEdit.getText().toString(), fileBaseName);
						// Stored in every mode, but used on save only where the matching field
						// reads <keep>.
						fileTemplateValues.put(file, values);
						for (Map.Entry<String, String> entry : values.entrySet()) {
							if (entry.getKey().equals("%title%")) {
								if (multipleFilesMode) {
									addSpinnerItem(titleSpinner, entry.getValue());
									titleField.setText("<keep>");
									continue;
								}
								titleField.setText(entry.getValue());
								continue;
							}
							if (entry.getKey().equals("%artist%")) {
								if (multipleFilesMode) {
									addSpinnerItem(artistSpinner, entry.getValue());
									artistField.setText("<keep>");
									continue;
								}
								artistField.setText(entry.getValue());
								continue;
							}
							if (entry.getKey().equals("%album%")) {
								if (multipleFilesMode) {
									addSpinnerItem(albumSpinner, entry.getValue());
									albumField.setText("<keep>");
									continue;
								}
								albumField.setText(entry.getValue());
								continue;
							}
							if (entry.getKey().equals("%track%")) {
								if (multipleFilesMode) {
									addSpinnerItem(trackSpinner, entry.getValue());
									trackField.setText("<keep>");
									continue;
								}
								trackField.setText(entry.getValue());
								continue;
							}
							if (entry.getKey().equals("%genre%")) {
								if (multipleFilesMode) {
									addSpinnerItem(genreSpinner, entry.getValue());
									genreField.setText("<keep>");
									continue;
								}
								genreField.setText(entry.getValue());
								continue;
							}
							if (entry.getKey().equals("%year%")) {
								if (multipleFilesMode) {
									addSpinnerItem(yearSpinner, entry.getValue());
									yearField.setText("<keep>");
									continue;
								}
								yearField.setText(entry.getValue());
								continue;
							}
							if (entry.getKey().equals("%comment%")) {
								if (multipleFilesMode) {
									addSpinnerItem(commentSpinner, entry.getValue());
									commentField.setText("<keep>");
									continue;
								}
								commentField.setText(entry.getValue());
							}
						}
					}
				}
			});
			builder.setNegativeButton(R.string.button_cancel, null);
			builder.show();
			return true;
		}
		if (itemId == 2) {
			// Clears the form and the cover lists only; nothing is written until OK or Apply,
			// where applyFields deletes each tag field whose text is empty.
			titleField.setText("");
			artistField.setText("");
			albumField.setText("");
			yearField.setText("");
			trackField.setText("");
			genreField.setText("");
			commentField.setText("");
			discNumberField.setText("");
			composerField.setText("");
			albumArtistField.setText("");
			newCovers.clear();
			coverArtworks.clear();
			coverImage.setImageDrawable(defaultCover);
			coverLabel.setText(R.string.label_no_artwork);
			selectedCoverFile = null;
			updateCoverButtons();
			return true;
		}
		if (itemId == 0) {
			// The return from preferences arrives in onActivityResult as request code 1004.
			startActivityForResult(new Intent(this, Preferences.class), 1004);
			return true;
		}
		if (itemId == 1) {
			Start.showAbout(this);
			return true;
		}
		return false;
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	protected void onDestroy() {
		coverArtworks.clear();
		newCovers.clear();
		imageCache.clear();
		if (licenseChecker != null) {
			licenseChecker.a();
		}
		if (mediaScanner != null && mediaScanner.isConnected()) {
			mediaScanner.disconnect();
		}
		if (mediaChanged) {
			try {
				sendBroadcast(new Intent("android.intent.action.MEDIA_MOUNTED",
						Uri.parse("file://" + Environment.getExternalStorageDirectory())));
			} catch (Exception e) {
			}
		}
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 1002) {
			if (resultCode == RESULT_OK) {
				// Stores the granted tree and keeps permission to read and write it after
				// restarts; saveFiles then writes files on removable storage through storageUri.
				Uri uri = storageUri = intent.getData();
				getContentResolver().takePersistableUriPermission(uri,
						Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				return;
			}
		} else if (requestCode == 1003) {
			if (resultCode == RESULT_OK) {
				final Uri data = intent.getData();
				// The last path segment labels the progress dialog and names the saved bitmap
				// file.
				final String lastPathSegment = data.getLastPathSegment();
				progressDialog.setMessage(lastPathSegment);
				progressDialog.setTitle(R.string.message_loading_image_title);
				progressDialog.show();
				// Decoding runs on a worker thread and the stream is closed even when decoding
				// throws. Data that does not decode as an image gives a null bitmap and a toast.
				new Thread() {
					public void run() {
						try {
							InputStream in = getContentResolver().openInputStream(data);
							final Bitmap bitmap;
							try {
								bitmap = BitmapFactory.decodeStream(in);
							} finally {
								in.close();
							}
							if (bitmap == null) {
								handler.post(new Runnable() {
									public void run() {
										progressDialog.dismiss();
										Toast.makeText(Edit.this, R.string.message_error_loading_artwork, Toast.LENGTH_LONG).show();
									}
								});
								return;
							}
							// The decoded image is saved to a file, which becomes the cover's key
							// in newCovers and is shown and selected; it is recorded as "Cover
							// (front)" with MIME type image/png.
							final File file = FileHelper.saveBitmap(bitmap, Edit.this, lastPathSegment);
							final CoverInfo info = new CoverInfo("Cover (front)", "image/png", bitmap.getWidth(), bitmap.getHeight(), file);
							newCovers.put(file, info);
							handler.post(new Runnable() {
								public void run() {
									coverImage.setImageBitmap(bitmap);
									coverLabel.setText(info.toString());
									selectedCoverFile = file;
									updateCoverButtons();
									progressDialog.dismiss();
								}
							});
						} catch (final Throwable t) {
							handler.post(new Runnable() {
								public void run() {
									progressDialog.dismiss();
									Toast.makeText(Edit.this, getString(R.string.message_error_unexpected, t.getMessage()), Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				}.start();
				return;
			}
		} else if (requestCode == 1004) {
			// Back from preferences, a loaded interstitial is shown when FileHelper.isRandomHit
			// returns true; one that has not loaded is loaded for a later return.
			if (interstitialAd != null && interstitialAd.isLoaded() && FileHelper.isRandomHit()) {
				interstitialAd.show();
				return;
			}
			if (interstitialAd != null && !interstitialAd.isLoaded()) {
				AdManager.loadInterstitialAd(interstitialAd);
				return;
			}
		} else if (requestCode == 1001) {
			try {
				if (interstitialAd != null && interstitialAd.isLoaded() && FileHelper.isRandomHit()) {
					interstitialAd.show();
				} else if (interstitialAd != null && !interstitialAd.isLoaded()) {
					AdManager.loadInterstitialAd(interstitialAd);
				}
				boolean shown = false;
				// Each bitmap left in AlbumNet.artwork by the search becomes a new cover, and only
				// the first is shown and selected. The shared list is cleared afterwards so the
				// same results are not added twice.
				for (Bitmap bitmap : AlbumNet.artwork) {
					File file = FileHelper.saveBitmap(bitmap, this, bitmap.toString());
					CoverInfo info = new CoverInfo("Cover (front)", "image/png", bitmap.getWidth(), bitmap.getHeight(), file);
					newCovers.put(file, info);
					if (!shown) {
						shown = true;
						coverImage.setImageBitmap(bitmap);
						coverLabel.setText(info.toString());
						selectedCoverFile = file;
					}
				}
				AlbumNet.artwork.clear();
				updateCoverButtons();
				// AlbumNet.fileTags holds a title per file, and null titles are skipped. With many
				// files each title is stored as that file's %title% template value and offered in
				// the spinner, with the field at <keep>; otherwise each title overwrites the
				// field.
				for (Map.Entry<File, String> entry : AlbumNet.fileTags.entrySet()) {
					if (entry.getValue() != null) {
						if (multipleFilesMode) {
							Map<String, String> values = fileTemplateValues.get(entry.getKey());
							if (values == null) {
								Map<String, String> newValues = new HashMap<String, String>();
								newValues.put("%title%", entry.getValue());
								fileTemplateValues.put(entry.getKey(), newValues);
							} else {
								values.put("%title%", entry.getValue());
							}
							addSpinnerItem(titleSpinner, entry.getValue());
							titleField.setText("<keep>");
							continue;
						}
						titleField.setText(entry.getValue());
					}
				}
				return;
			} catch (Exception e) {
				Log.e("foo", e.getMessage(), e);
				FirebaseCrash.report(e);
				return;
			}
		}
	}

	/**
	 * Reading and saving both go through this step, so the tag edited on save has the same ID3
	 * version as the one shown; the replacement is set on the AudioFile, so commit writes it.
	 */
	static Tag getOrCreateTag(AudioFile file) {
		Tag tag = file.getTagOrCreateAndSetDefault();
		// ID3 tags other than v2.3 are converted to v2.3
		if (tag instanceof AbstractTag && !(tag instanceof ID3v23Tag)) {
			ID3v23Tag converted = new ID3v23Tag((AbstractTag) tag);
			file.setTag(converted);
			tag = converted;
		}
		return tag;
	}

	/**
	 * Fills the form from one file's tag and audio header on the UI thread. The file is first
	 * listed in the sequential spinner or named on the label, and a null tag stops there. The
	 * cover lists are rebuilt from the tag's artworks, and the last one that decodes is shown and
	 * selected.
	 */
	static void showTag(Edit edit, File file, Tag tag, AudioHeader header) {
		if (edit.sequentialMode) {
			ArrayAdapter<String> adapter = (ArrayAdapter<String>) edit.fileSpinner.getAdapter();
			if (adapter.getPosition(file.getAbsolutePath()) == -1) {
				adapter.add(file.getAbsolutePath());
			}
		} else {
			edit.fileNameLabel.setText(file.getName());
		}
		if (tag != null) {
			edit.setTitle(file.getName() + " - " + edit.baseTitle);
			edit.titleField.setText(tag.getFirst(FieldKey.TITLE));
			edit.artistField.setText(tag.getFirst(FieldKey.ARTIST));
			edit.albumField.setText(tag.getFirst(FieldKey.ALBUM));
			edit.yearField.setText(tag.getFirst(FieldKey.YEAR));
			String track = tag.getFirst(FieldKey.TRACK);
			// A track value of the text "null" is shown as empty.
			edit.trackField.setText(track.equals("null") ? "" : track);
			String genre = tag.getFirst(FieldKey.GENRE);
			edit.genreField.setText(genre);
			// Keeps the genre spinner in step with the genre text field.
			edit.genreSpinner.setSelection(((ArrayAdapter<String>) edit.genreSpinner.getAdapter()).getPosition(genre));
			edit.commentField.setText(tag.getFirst(FieldKey.COMMENT));
			edit.discNumberField.setText(tag.getFirst(FieldKey.DISC_NO));
			edit.composerField.setText(tag.getFirst(FieldKey.COMPOSER));
			edit.albumArtistField.setText(tag.getFirst(FieldKey.ALBUM_ARTIST));
			// Header values are shown on a best-effort basis: a failure leaves the remaining
			// labels as they were, while the tag values stay shown.
			try {
				edit.codecField.setText(header.getFormat());
				edit.encodingTypeField.setText(header.getEncodingType());
				edit.sampleRateField.setText(header.getSampleRateAsNumber() + " Hz");
				edit.trackLengthField.setText(FileHelper.formatDuration(header.getTrackLength()));
				edit.bitrateField.setText(header.getBitRateAsNumber() + " kbps" + (header.isVariableBitRate() ? " VBR" : ""));
				edit.channelsField.setText(header.getChannels());
			} catch (Throwable t) {
			}
			// Covers of the previously shown file, including unsaved new ones, are dropped before
			// this file's artworks are read.
			edit.coverArtworks.clear();
			edit.newCovers.clear();
			List<Artwork> artworkList = tag.getArtworkList();
			if (artworkList != null && !artworkList.isEmpty()) {
				try {
					Iterator<Artwork> iterator = artworkList.iterator();
					Bitmap bitmap = null;
					File coverFile = null;
					CoverInfo info = null;
					while (iterator.hasNext()) {
						Artwork artwork = iterator.next();
						// Each artwork is decoded scaled toward coverSize; data that does not
						// decode gives a toast and is skipped.
						Bitmap scaledImage = FileHelper.decodeSampledBytes(artwork.getBinaryData(), coverSize);
						if (scaledImage == null) {
							Toast.makeText(edit, R.string.message_error_loading_artwork, Toast.LENGTH_LONG).show();
							continue;
						}
						// Each artwork is saved to a file, and that file becomes the key of
						// coverArtworks. audioFile in CoverInfo records which audio file the
						// artwork came from.
						coverFile = FileHelper.saveBitmap(scaledImage, edit, file.getName());
						String pictureType = PictureTypes.getInstanceOf().getValueForId(artwork.getPictureType());
						info = new CoverInfo(pictureType, artwork.getMimeType(), scaledImage.getWidth(), scaledImage.getHeight(), file);
						// binaryLength keeps the original data size, which applyFields compares
						// against other files' artworks when copying covers.
						info.binaryLength = artwork.getBinaryData().length;
						edit.coverArtworks.put(coverFile, info);
						bitmap = scaledImage;
					}
					if (bitmap != null) {
						edit.coverImage.setImageBitmap(bitmap);
						edit.selectedCoverFile = coverFile;
						edit.coverLabel.setText(info.toString());
					}
				} catch (Throwable t) {
					// A failure while decoding, such as running out of memory, requests garbage
					// collection and shows the error; covers saved before it stay in
					// coverArtworks, but none is shown by this call.
					System.gc();
					Toast.makeText(edit, edit.getString(R.string.message_error_unexpected, t.getMessage()), Toast.LENGTH_LONG).show();
				}
			}
			edit.updateCoverButtons();
		}
	}

	/**
	 * Reads, updates and commits each file on a background thread, then updates the media library.
	 * A file on removable storage, once a document tree is kept, is committed in a working copy in
	 * the cache folder that is then written back through the tree.
	 * The progress dialog is dismissed and the new covers, now saved, are dropped on the UI
	 * thread, and the activity is closed when finishAfter is set. A failing file shows a toast and
	 * does not stop the others.
	 */
	static void saveFiles(final Edit edit, final Collection<File> files, final boolean finishAfter) {
		edit.progressDialog.setTitle(R.string.message_progress_saving_files_title);
		edit.progressDialog.setMessage("");
		edit.progressDialog.show();
		new Thread() {
			public void run() {
				for (File file : files) {
					try {
						// onCard needs both a granted tree and a file on removable storage;
						// otherwise the file is edited in place.
						boolean onCard = edit.storageUri != null && StorageFileHelper.isRemovable(file);
						if (onCard) {
							// The cache copy has the same name as the original file.
							edit.workingFile = new File(edit.getCacheDir(), file.getName());
							FileHelper.copyFile(file, edit.workingFile);
						}
						AudioFile audioFile = AudioFileIO.read(onCard ? edit.workingFile : file);
						Tag tag = getOrCreateTag(audioFile);
						applyFields(edit, tag, file);
						// commit writes into the file that was read, which is the cache copy when
						// onCard.
						audioFile.commit();
						if (onCard) {
							// A failed copy back throws, so a toast is shown and the cache copy is
							// not deleted.
							if (!edit.storage.copyFile(edit.workingFile, file)) {
								throw new IOException("Error writing file to " + file.getParent());
							}
							edit.workingFile.delete();
						}
						markMediaChanged(edit);
					} catch (final Throwable t) {
						Log.e("foo", t.getMessage(), t);
						edit.handler.post(new Runnable() {
							public void run() {
								Toast.makeText(edit, edit.getString(R.string.message_error_unexpected, t.getMessage()), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				// Runs on the save thread after the last file, when tagsByFile already holds the
				// values applyFields wrote.
				updateMediaLibrary(edit, files, edit.selectedCoverFile, tagsByFile);
				edit.handler.post(new Runnable() {
					public void run() {
						edit.progressDialog.dismiss();
						edit.newCovers.clear();
						edit.updateCoverButtons();
						if (finishAfter) {
							edit.finish();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Returns a cover file's decoded bitmap through imageCache. When the cache holds more than ten
	 * bitmaps it is emptied before the new one goes in, so it holds at most eleven; the twelfth
	 * distinct miss starts again from one entry. A missing file throws, and callers show
	 * defaultCover.
	 */
	static Bitmap loadCoverBitmap(Edit edit, File file) throws FileNotFoundException {
		Bitmap bitmap;
		if (edit.imageCache.containsKey(file)) {
			bitmap = edit.imageCache.get(file);
		} else {
			bitmap = FileHelper.decodeSampledFile(file, coverSize);
			if (edit.imageCache.size() > 10) {
				edit.imageCache.clear();
			}
			edit.imageCache.put(file, bitmap);
		}
		return bitmap;
	}

	/**
	 * Opens a dialog with artist and album filled in and, on OK, starts AlbumNet for a result with
	 * request code 1001. The limit and site choices are saved to the default preferences on each
	 * change and restored next time. Returns true in every case.
	 */
	static boolean showSearchDialog(final Edit edit) {
		String artist = edit.artistField.getText().toString();
		String album = edit.albumField.getText().toString();
		// With many files the fields read <keep>, so the first spinner entry that is not a
		// placeholder is used instead; if there is none, the field text stays.
		if (edit.multipleFilesMode) {
			SpinnerAdapter artistAdapter = edit.artistSpinner.getAdapter();
			for (int i = 0; i < artistAdapter.getCount(); i++) {
				String item = artistAdapter.getItem(i).toString();
				if (!item.equals("<keep>") && !item.equals("<blank>")) {
					artist = item;
					break;
				}
			}
			SpinnerAdapter albumAdapter = edit.albumSpinner.getAdapter();
			for (int i = 0; i < albumAdapter.getCount(); i++) {
				String item = albumAdapter.getItem(i).toString();
				if (!item.equals("<keep>") && !item.equals("<blank>")) {
					album = item;
					break;
				}
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(edit).setTitle(R.string.label_search_initial_dialog_title);
		LinearLayout layout = (LinearLayout) ((LayoutInflater) edit.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.search_alert, null);
		builder.setView(layout);
		final TextView artistView = (TextView) layout.findViewById(R.id.artist);
		artistView.setText(artist);
		final TextView albumView = (TextView) layout.findViewById(R.id.album);
		albumView.setText(album);
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(edit);
		final Spinner limitSpinner = (Spinner) layout.findViewById(R.id.limit_search_spinner);
		// Restores the saved limit index, 0 when none was saved.
		limitSpinner.setSelection(preferences.getInt("searchLimitIndex", 0));
		limitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				preferences.edit().putInt("searchLimitIndex", pos).commit();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		final RadioGroup radioGroup = (RadioGroup) layout.findViewById(R.id.radio_group);
		// Restores the saved site, falling back to a fixed radio button id when none was saved.
		radioGroup.check(preferences.getInt("searchSite", R.id.radio_covertartarchive));
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				preferences.edit().putInt("searchSite", checkedId).commit();
			}
		});
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(edit, AlbumNet.class);
				intent.putExtra("artist", artistView.getText().toString());
				intent.putExtra("album", albumView.getText().toString());
				intent.putExtra("limit", limitSpinner.getSelectedItemPosition());
				// The search parameters travel as intent extras; its results come back through
				// AlbumNet.artwork and AlbumNet.fileTags.
				intent.putExtra("searchSite", radioGroup.getCheckedRadioButtonId());
				edit.startActivityForResult(intent, 1001);
			}
		});
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.show();
		return true;
	}

	/**
	 * Adds one file's tag values to the value spinners, leaving each field except genre at <keep>,
	 * and adds its covers to coverArtworks. The first call puts the <keep> and <blank>
	 * placeholders at positions 0 and 1 of each spinner and resets the cover state; later calls
	 * add only values not yet listed. finishMerge runs after the last call to resolve the
	 * placeholders.
	 */
	static void mergeTag(Edit edit, String name, Tag tag, File file) {
		edit.fileNameLabel.setText(name);
		edit.titleField.setText("<keep>");
		ArrayAdapter<String> titleAdapter = (ArrayAdapter<String>) edit.titleSpinner.getAdapter();
		String title = tag.getFirst(FieldKey.TITLE);
		// the first merged file adds the <keep> and <blank> entries
		boolean firstFile = titleAdapter.getPosition("<keep>") == -1;
		if (firstFile) {
			titleAdapter.insert("<keep>", 0);
			titleAdapter.insert("<blank>", 1);
		}
		// Empty values are not listed, and each value is listed once.
		if (!title.equals("") && titleAdapter.getPosition(title) == -1) {
			titleAdapter.add(title);
		}
		edit.artistField.setText("<keep>");
		ArrayAdapter<String> artistAdapter = (ArrayAdapter<String>) edit.artistSpinner.getAdapter();
		String artist = tag.getFirst(FieldKey.ARTIST);
		if (firstFile) {
			artistAdapter.insert("<keep>", 0);
			artistAdapter.insert("<blank>", 1);
		}
		if (!artist.equals("") && artistAdapter.getPosition(artist) == -1) {
			artistAdapter.add(artist);
		}
		edit.albumField.setText("<keep>");
		ArrayAdapter<String> albumAdapter = (ArrayAdapter<String>) edit.albumSpinner.getAdapter();
		String album = tag.getFirst(FieldKey.ALBUM);
		if (firstFile) {
			albumAdapter.insert("<keep>", 0);
			albumAdapter.insert("<blank>", 1);
		}
		if (!album.equals("") && albumAdapter.getPosition(album) == -1) {
			albumAdapter.add(album);
		}
		edit.yearField.setText("<keep>");
		ArrayAdapter<String> yearAdapter = (ArrayAdapter<String>) edit.yearSpinner.getAdapter();
		String year = tag.getFirst(FieldKey.YEAR);
		if (firstFile) {
			yearAdapter.insert("<keep>", 0);
			yearAdapter.insert("<blank>", 1);
		}
		if (!year.equals("") && yearAdapter.getPosition(year) == -1) {
			yearAdapter.add(year);
		}
		edit.trackField.setText("<keep>");
		ArrayAdapter<String> trackAdapter = (ArrayAdapter<String>) edit.trackSpinner.getAdapter();
		String track = tag.getFirst(FieldKey.TRACK);
		if (firstFile) {
			trackAdapter.insert("<keep>", 0);
			trackAdapter.insert("<blank>", 1);
		}
		if (track != null && !track.equals("") && trackAdapter.getPosition(track) == -1) {
			trackAdapter.add(track);
		}
		String genre = tag.getFirst(FieldKey.GENRE);
		ArrayAdapter<String> genreAdapter = (ArrayAdapter<String>) edit.genreSpinner.getAdapter();
		// Genres go in at 2, after the genre list's placeholders, and the field shows the last
		// non-empty genre merged; finishMerge turns it into <keep>.
		if (genre != null && genre.length() > 0) {
			edit.genreField.setText(genre);
			if (genreAdapter.getPosition(genre) == -1) {
				genreAdapter.insert(genre, 2);
			}
		}
		edit.commentField.setText("<keep>");
		ArrayAdapter<String> commentAdapter = (ArrayAdapter<String>) edit.commentSpinner.getAdapter();
		String comment = tag.getFirst(FieldKey.COMMENT);
		if (firstFile) {
			commentAdapter.insert("<keep>", 0);
			commentAdapter.insert("<blank>", 1);
		}
		if (comment != null && !comment.equals("") && commentAdapter.getPosition(comment) == -1) {
			commentAdapter.add(comment);
		}
		edit.discNumberField.setText("<keep>");
		ArrayAdapter<String> discNumberAdapter = (ArrayAdapter<String>) edit.discNumberSpinner.getAdapter();
		String discNumber = tag.getFirst(FieldKey.DISC_NO);
		if (firstFile) {
			discNumberAdapter.insert("<keep>", 0);
			discNumberAdapter.insert("<blank>", 1);
		}
		if (!discNumber.equals("") && discNumberAdapter.getPosition(discNumber) == -1) {
			discNumberAdapter.add(discNumber);
		}
		edit.composerField.setText("<keep>");
		ArrayAdapter<String> composerAdapter = (ArrayAdapter<String>) edit.composerSpinner.getAdapter();
		String composer = tag.getFirst(FieldKey.COMPOSER);
		if (firstFile) {
			composerAdapter.insert("<keep>", 0);
			composerAdapter.insert("<blank>", 1);
		}
		if (!composer.equals("") && composerAdapter.getPosition(composer) == -1) {
			composerAdapter.add(composer);
		}
		edit.albumArtistField.setText("<keep>");
		ArrayAdapter<String> albumArtistAdapter = (ArrayAdapter<String>) edit.albumArtistSpinner.getAdapter();
		String albumArtist = tag.getFirst(FieldKey.ALBUM_ARTIST);
		if (firstFile) {
			albumArtistAdapter.insert("<keep>", 0);
			albumArtistAdapter.insert("<blank>", 1);
		}
		if (!albumArtist.equals("") && albumArtistAdapter.getPosition(albumArtist) == -1) {
			albumArtistAdapter.add(albumArtist);
		}
		// The first file resets the cover state left from any earlier listing.
		if (firstFile) {
			edit.coverArtworks.clear();
			edit.newCovers.clear();
			edit.artworkSizes.clear();
		}
		List<Artwork> artworkList = tag.getArtworkList();
		if (artworkList != null && !artworkList.isEmpty()) {
			try {
				Iterator<Artwork> iterator = artworkList.iterator();
				Bitmap bitmap = null;
				CoverInfo info = null;
				File coverFile = null;
				while (iterator.hasNext()) {
					Artwork artwork = iterator.next();
					int length = artwork.getBinaryData().length;
					// artworks of the same data size are taken as duplicates
					if (!edit.artworkSizes.contains(length)) {
						edit.artworkSizes.add(length);
						Bitmap scaledImage = FileHelper.decodeSampledBytes(artwork.getBinaryData(), coverSize);
						if (scaledImage == null) {
							Toast.makeText(edit, R.string.message_error_loading_artwork, Toast.LENGTH_LONG).show();
							continue;
						}
						coverFile = FileHelper.saveBitmap(scaledImage, edit, file.getName());
						String pictureType = PictureTypes.getInstanceOf().getValueForId(artwork.getPictureType());
						info = new CoverInfo(pictureType, artwork.getMimeType(), scaledImage.getWidth(), scaledImage.getHeight(), file);
						info.binaryLength = artwork.getBinaryData().length;
						edit.coverArtworks.put(coverFile, info);
						bitmap = scaledImage;
					}
				}
				// Only the first cover merged overall is shown; later files do not change the
				// selection.
				if (bitmap != null && edit.selectedCoverFile == null) {
					edit.coverImage.setImageBitmap(bitmap);
					edit.coverLabel.setText(info.toString());
					edit.selectedCoverFile = coverFile;
				}
			} catch (Throwable t) {
				System.gc();
				Toast.makeText(edit, edit.getString(R.string.message_error_unexpected, t.getMessage()), Toast.LENGTH_LONG).show();
			}
		}
		edit.updateCoverButtons();
	}

	/**
	 * Tidies the spinners once every file has been merged. A spinner with two entries holds only
	 * its placeholders, so no file had a value; <keep> is removed, <blank> selected and the field
	 * emptied. A spinner with values leaves the field at <keep>, so each file keeps its own value
	 * on save.
	 */
	static void finishMerge(Edit edit) {
		if (tagsByFile.size() == 1) {
			// When only one file loaded, its name replaces the last merged name on the label.
			edit.fileNameLabel.setText(tagsByFile.keySet().iterator().next().getName());
		}
		// a spinner holding only <keep> and one value means all files agree
		ArrayAdapter<String> titleAdapter = (ArrayAdapter<String>) edit.titleSpinner.getAdapter();
		// Example: three files without a year leave <keep> and <blank>, count 2, so the year field
		// becomes empty; files with years 1999 and 2001 give count 4 and the field stays <keep>.
		if (titleAdapter.getCount() == 2) {
			titleAdapter.remove("<keep>");
			edit.titleSpinner.setSelection(0);
			edit.titleField.setText("");
		}
		ArrayAdapter<String> artistAdapter = (ArrayAdapter<String>) edit.artistSpinner.getAdapter();
		if (artistAdapter.getCount() == 2) {
			artistAdapter.remove("<keep>");
			edit.artistSpinner.setSelection(0);
			edit.artistField.setText("");
		}
		ArrayAdapter<String> albumAdapter = (ArrayAdapter<String>) edit.albumSpinner.getAdapter();
		if (albumAdapter.getCount() == 2) {
			albumAdapter.remove("<keep>");
			edit.albumSpinner.setSelection(0);
			edit.albumField.setText("");
		}
		ArrayAdapter<String> yearAdapter = (ArrayAdapter<String>) edit.yearSpinner.getAdapter();
		if (yearAdapter.getCount() == 2) {
			yearAdapter.remove("<keep>");
			edit.yearSpinner.setSelection(0);
			edit.yearField.setText("");
		}
		ArrayAdapter<String> trackAdapter = (ArrayAdapter<String>) edit.trackSpinner.getAdapter();
		if (trackAdapter.getCount() == 2) {
			trackAdapter.remove("<keep>");
			edit.trackSpinner.setSelection(0);
			edit.trackField.setText("");
		}
		ArrayAdapter<String> commentAdapter = (ArrayAdapter<String>) edit.commentSpinner.getAdapter();
		if (commentAdapter.getCount() == 2) {
			commentAdapter.remove("<keep>");
			edit.commentSpinner.setSelection(0);
			edit.commentField.setText("");
		}
		// A non-empty genre field means some file had a genre, so <keep> makes each file keep its
		// own genre; an empty field is left empty.
		if (edit.genreField.getText().toString().length() > 0) {
			edit.genreField.setText("<keep>");
		}
		ArrayAdapter<String> discNumberAdapter = (ArrayAdapter<String>) edit.discNumberSpinner.getAdapter();
		if (discNumberAdapter.getCount() == 2) {
			discNumberAdapter.remove("<keep>");
			edit.discNumberSpinner.setSelection(0);
			edit.discNumberField.setText("");
		}
		ArrayAdapter<String> composerAdapter = (ArrayAdapter<String>) edit.composerSpinner.getAdapter();
		if (composerAdapter.getCount() == 2) {
			composerAdapter.remove("<keep>");
			edit.composerSpinner.setSelection(0);
			edit.composerField.setText("");
		}
		ArrayAdapter<String> albumArtistAdapter = (ArrayAdapter<String>) edit.albumArtistSpinner.getAdapter();
		if (albumArtistAdapter.getCount() == 2) {
			albumArtistAdapter.remove("<keep>");
			edit.albumArtistSpinner.setSelection(0);
			edit.albumArtistField.setText("");
		}
	}

	/**
	 * Decides from the first file in tagsByFile whether the user must grant a document tree. Only
	 * a removable, non-writable location with no persisted tree opens the system picker, posted to
	 * the UI thread and answered in onActivityResult as 1002; the storage kind is also recorded as
	 * an analytics user property.
	 */
	static void checkStorageAccess(final Edit edit) {
		edit.storageUri = edit.app.getPersistedTreeUri();
		Iterator<File> iterator = tagsByFile.keySet().iterator();
		boolean writable = false;
		boolean secondary;
		if (iterator.hasNext()) {
			File file = iterator.next();
			secondary = StorageFileHelper.isRemovable(file);
			if (secondary) {
				writable = StorageFileHelper.isWritable(file);
			}
		} else {
			secondary = false;
		}
		edit.app.getAnalytics().setUserProperty("savelocation", secondary ? "secondary" : "primary");
		if (!writable && secondary && edit.storageUri == null) {
			// ask the user to grant access to the secondary storage
			edit.handler.post(new Runnable() {
				public void run() {
					edit.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 1002);
				}
			});
		}
	}

	/**
	 * Writes the form into one file's tag. For each text field, <keep> leaves the tag value, or
	 * uses the file's parsed template value for the seven common fields; an empty field or <blank>
	 * deletes the field; other text is set. Then covers are removed, copied or added, and the
	 * resulting values are recorded in tagsByFile.
	 */
	static void applyFields(final Edit edit, Tag tag, File file) throws IOException, FieldDataInvalidException {
		Map<String, String> templateValues = edit.fileTemplateValues.get(file);
		String title = edit.titleField.getText().toString();
		// Matching is case-insensitive, so <KEEP> and <Blank> work as placeholders too.
		if (!title.equalsIgnoreCase("<keep>")) {
			if (!title.equals("") && !title.equalsIgnoreCase("<blank>")) {
				tag.setField(FieldKey.TITLE, title);
			} else {
				tag.deleteField(FieldKey.TITLE);
			}
		} else if (templateValues != null && templateValues.containsKey("%title%")) {
			tag.setField(FieldKey.TITLE, templateValues.get("%title%"));
		}
		String artist = edit.artistField.getText().toString();
		if (!artist.equalsIgnoreCase("<keep>")) {
			if (!artist.equals("") && !artist.equalsIgnoreCase("<blank>")) {
				tag.setField(FieldKey.ARTIST, artist);
			} else {
				tag.deleteField(FieldKey.ARTIST);
			}
		} else if (templateValues != null && templateValues.containsKey("%artist%")) {
			tag.setField(FieldKey.ARTIST, templateValues.get("%artist%"));
		}
		String album = edit.albumField.getText().toString();
		if (!album.equalsIgnoreCase("<keep>")) {
			if (!album.equals("") && !album.equalsIgnoreCase("<blank>")) {
				tag.setField(FieldKey.ALBUM, album);
			} else {
				tag.deleteField(FieldKey.ALBUM);
			}
		} else if (templateValues != null && templateValues.containsKey("%album%")) {
			tag.setField(FieldKey.ALBUM, templateValues.get("%album%"));
		}
		String year = edit.yearField.getText().toString();
		if (!year.equalsIgnoreCase("<keep>")) {
			if (!year.equals("") && !year.equalsIgnoreCase("<blank>")) {
				// An invalid year shows a toast and leaves the tag's year as it was; the other
				// fields are still written.
				try {
					tag.setField(FieldKey.YEAR, year);
				} catch (NumberFormatException e) {
					edit.handler.post(new Runnable() {
						public void run() {
							Toast.makeText(edit, "Invalid year", Toast.LENGTH_LONG).show();
						}
					});
				}
			} else {
				tag.deleteField(FieldKey.YEAR);
			}
		} else if (templateValues != null && templateValues.containsKey("%year%")) {
			// A template year that cannot be set is dropped without a message.
			try {
				tag.setField(FieldKey.YEAR, templateValues.get("%year%"));
			} catch (Exception e) {
			}
		}
		String track = edit.trackField.getText().toString();
		if (!track.equalsIgnoreCase("<keep>")) {
			if (!track.equals("") && !track.equalsIgnoreCase("<blank>")) {
				try {
					// Any failure to set the track shows a toast and keeps the old track.
					tag.setField(FieldKey.TRACK, track);
				} catch (Exception e) {
					edit.handler.post(new Runnable() {
						public void run() {
							Toast.makeText(edit, "Invalid track number", Toast.LENGTH_LONG).show();
						}
					});
				}
			} else {
				tag.deleteField(FieldKey.TRACK);
			}
		} else if (templateValues != null && templateValues.containsKey("%track%")) {
			try {
				tag.setField(FieldKey.TRACK, templateValues.get("%track%"));
			} catch (Exception e) {
			}
		}
		String genre = edit.genreField.getText().toString();
		if (!genre.equalsIgnoreCase("<keep>")) {
			if (!genre.equals("") && !genre.equalsIgnoreCase("<blank>")) {
				tag.setField(FieldKey.GENRE, genre);
			} else {
				tag.deleteField(FieldKey.GENRE);
			}
		} else if (templateValues != null && templateValues.containsKey("%genre%")) {
			tag.setField(FieldKey.GENRE, templateValues.get("%genre%"));
		}
		String comment = edit.commentField.getText().toString();
		if (!comment.equalsIgnoreCase("<keep>")) {
			if (!comment.equals("") && !comment.equalsIgnoreCase("<blank>")) {
				tag.setField(FieldKey.COMMENT, comment);
			} else {
				tag.deleteField(FieldKey.COMMENT);
			}
		} else if (templateValues != null && templateValues.containsKey("%comment%")) {
			tag.setField(FieldKey.COMMENT, templateValues.get("%comment%"));
		}
		// Disc number, composer and album artist have no template fallback: <keep> just leaves
		// them.
		String discNumber = edit.discNumberField.getText().toString();
		if (!discNumber.equalsIgnoreCase("<keep>")) {
			if (!discNumber.equals("") && !discNumber.equalsIgnoreCase("<blank>")) {
				try {
					tag.setField(FieldKey.DISC_NO, discNumber);
				} catch (NumberFormatException e) {
					edit.handler.post(new Runnable() {
						public void run() {
							Toast.makeText(edit, "Invalid disc number", Toast.LENGTH_LONG).show();
						}
					});
				}
			} else {
				tag.deleteField(FieldKey.DISC_NO);
			}
		}
		String composer = edit.composerField.getText().toString();
		if (!composer.equalsIgnoreCase("<keep>")) {
			if (!composer.equals("") && !composer.equalsIgnoreCase("<blank>")) {
				tag.setField(FieldKey.COMPOSER, composer);
			} else {
				tag.deleteField(FieldKey.COMPOSER);
			}
		}
		String albumArtist = edit.albumArtistField.getText().toString();
		if (!albumArtist.equalsIgnoreCase("<keep>")) {
			if (!albumArtist.equals("") && !albumArtist.equalsIgnoreCase("<blank>")) {
				tag.setField(FieldKey.ALBUM_ARTIST, albumArtist);
			} else {
				tag.deleteField(FieldKey.ALBUM_ARTIST);
			}
		}
		// When the remove box is ticked the copy box is ignored; all artwork is deleted and the
		// read covers are forgotten, though the new covers below are still added.
		if (edit.removeCover) {
			tag.deleteArtworkField();
			edit.coverArtworks.clear();
			edit.removedCovers.clear();
		} else if (edit.copyCover) {
			// copy artworks from other files unless an artwork of the same data size is already there
			for (File coverFile : edit.coverArtworks.keySet()) {
				// A cover is copied only into files other than the one it came from, and skipped
				// when the file already has an artwork with the same byte length.
				if (!edit.coverArtworks.get(coverFile).audioFile.equals(file)) {
					List<Artwork> artworkList = tag.getArtworkList();
					boolean found = false;
					for (Artwork artwork : artworkList) {
						if (artwork.getBinaryData().length == edit.coverArtworks.get(coverFile).binaryLength) {
							found = true;
							break;
						}
					}
					if (!found) {
						// The artwork is built from the saved cover file and given the cover type
						// recorded when it was read.
						Artwork artwork = Artwork.createArtworkFromFile(coverFile);
						artwork.setPictureType(PictureTypes.getInstanceOf().getIdForValue(edit.coverArtworks.get(coverFile).coverType));
						tag.addField(artwork);
					}
				}
			}
		}
		// Covers added this session go into every file saved, even when it already has them.
		// saveFiles clears newCovers once saved, so pressing Apply again does not add them again.
		for (File coverFile : edit.newCovers.keySet()) {
			Artwork artwork = Artwork.createArtworkFromFile(coverFile);
			artwork.setPictureType(PictureTypes.getInstanceOf().getIdForValue(edit.newCovers.get(coverFile).coverType));
			tag.addField(artwork);
		}
		// tagsByFile receives the values as they stand in the tag after editing, which
		// updateMediaLibrary then writes to the media store.
		TagFields tags = new TagFields(tag.getFirst(FieldKey.TITLE), tag.getFirst(FieldKey.ARTIST), tag.getFirst(FieldKey.ALBUM),
				tag.getFirst(FieldKey.YEAR), tag.getFirst(FieldKey.TRACK), tag.getFirst(FieldKey.GENRE),
				tag.getFirst(FieldKey.COMMENT));
		tagsByFile.put(file, tags);
	}

	/**
	 * Updates media store entries in place for files it already knows, using the values from
	 * fieldsByFile.
	 * The other files are passed to the media scanner. The scanner connection is created once per
	 * activity and disconnected in onDestroy.
	 */
	static void updateMediaLibrary(final Edit edit, Collection<File> files, File coverFile, Map<File, TagFields> fieldsByFile) {
		final List<File> filesToScan = new ArrayList<File>();
		for (File audioFile : files) {
			// Files the media store knows by canonical path are updated in place; the rest are
			// collected for the scanner. A failure on one file is swallowed and the loop goes on.
			try {
				String canonicalPath = audioFile.getCanonicalPath();
				if (FileHelper.findAlbumId(edit, canonicalPath) == null) {
					filesToScan.add(audioFile);
					continue;
				}
				FileHelper.updateTrackTags(edit, canonicalPath, fieldsByFile.get(audioFile));
				TrackMetadata entry = FileHelper.queryAlbum(edit, FileHelper.findAlbumId(edit, canonicalPath));
				// FileHelper.deleteAlbumArt runs for each known entry before the selected cover,
				// when there is one, is inserted.
				FileHelper.deleteAlbumArt(edit, entry);
				// coverFile is the selected cover, and it is set as album art for each updated entry.
				if (coverFile != null) {
					FileHelper.insertAlbumArt(edit.getApplicationContext(), coverFile, entry);
				}
			} catch (Throwable t) {
			}
		}
		if (edit.mediaScanner == null) {
			// The client captures this call's filesToScan, so its connect callback scans the files
			// of the call that created it.
			edit.mediaScanner = new MediaScannerConnection(edit, new MediaScannerConnection.MediaScannerConnectionClient() {
				public void onMediaScannerConnected() {
					for (File f : filesToScan) {
						edit.mediaScanner.scanFile(f.getAbsolutePath(), null);
					}
				}

				public void onScanCompleted(String path, Uri uri) {
				}
			});
		}
		if (!edit.mediaScanner.isConnected()) {
			edit.mediaScanner.connect();
		} else {
			// A connection made by an earlier call scans this call's files here.
			for (File f : filesToScan) {
				edit.mediaScanner.scanFile(f.getAbsolutePath(), null);
			}
		}
	}

	/**
	 * Turns '/' and the platform separator into '_' so a tag value cannot put the renamed file in
	 * another folder: AC/DC becomes AC_DC. Null stays null.
	 */
	private static String replaceSeparators(String value) {
		if (value == null) {
			return null;
		}
		return value.replace('/', '_').replace(File.separatorChar, '_');
	}

	/**
	 * Renames each target file on a worker thread to the template filled from its own tag, keeping
	 * the extension. Sequential mode renames only the shown file; otherwise a copy of tagsByFile's
	 * keys is walked. A failing file is logged and skipped, and the dialog closes after the last
	 * file.
	 */
	static void renameFiles(final Edit edit, final String template) {
		edit.progressDialog.setTitle(R.string.message_renaming_files);
		edit.progressDialog.setMessage("");
		edit.progressDialog.show();
		new Thread() {
			public void run() {
				Collection<File> files = edit.sequentialMode ? Arrays.asList(edit.sequentialFile) : new ArrayList<File>(tagsByFile.keySet());
				for (File file : files) {
					try {
						// The tag is read as stored in the file, without the ID3 conversion used
						// when editing.
						Tag tag = AudioFileIO.read(file).getTagOrCreateAndSetDefault();
						String track = tag.getFirst(FieldKey.TRACK);
						String track2 = track;
						// Left-pads the track with zeros: track 7 gives 07 and 007, track 12 gives
						// 12 and 012, and an empty track gives 00 and 000.
						while (track2.length() < 2) {
							track2 = "0" + track2;
						}
						String track3 = track;
						while (track3.length() < 3) {
							track3 = "0" + track3;
						}
						// values in the order of templateKeywords
						String[] values = new String[] {
							tag.getFirst(FieldKey.TITLE),
							tag.getFirst(FieldKey.ARTIST),
							tag.getFirst(FieldKey.ALBUM),
							tag.getFirst(FieldKey.YEAR),
							track,
							track2,
							track3,
							tag.getFirst(FieldKey.GENRE),
							tag.getFirst(FieldKey.COMMENT)
						};
						String name = template;
						for (int i = 0; i < templateKeywords.length; i++) {
							// Each placeholder is replaced wherever it occurs; text that matches
							// no placeholder is kept as written.
							name = name.replace(templateKeywords[i], replaceSeparators(values[i]));
						}
						String fileName = file.getName();
						// The extension is taken from the last dot of the current name: a.b.mp3
						// keeps .mp3, and a name without a dot gets none. Example: template
						// %0track% - %title% with track 3 and title Intro renames song.mp3 to 03 -
						// Intro.mp3.
						int dot = fileName.lastIndexOf('.');
						File renamed = new File(file.getParentFile(), name + (dot >= 0 ? fileName.substring(dot) : ""));
						// A template that yields the current name leaves the file untouched. A name
						// that another file has is skipped, so that file is not replaced, unless only
						// the case differs. A failed rename is not recorded.
						if (!renamed.equals(file) && (!renamed.exists() || renamed.getName().equalsIgnoreCase(fileName))
								&& file.renameTo(renamed)) {
							// Only successful renames are recorded and mark the media as changed.
							pendingRenames.put(file, renamed);
							markMediaChanged(edit);
						}
					} catch (Throwable t) {
						Log.e("foo", t.getMessage(), t);
					}
				}
				edit.handler.post(new Runnable() {
					public void run() {
						edit.progressDialog.dismiss();
					}
				});
			}
		}.start();
	}
}
