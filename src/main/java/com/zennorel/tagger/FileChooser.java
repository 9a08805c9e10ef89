/*
 * Shows a browsable, multi-select list of the files under external storage, or the results of a
 * search when the starting intent carries the "search" extra. Marked audio files are handed to
 * Edit through the static selectedFiles list. Listing and searching run on background threads,
 * which post their results through handler so that the adapter, history and buttons change on the
 * UI thread. navigateTo keeps a history of canonical directories, which the back and forward
 * buttons walk by looking up currentDir in it. Rename and delete start from the context or options
 * menu behind a confirmation dialog, and deletion runs in DeleteFilesTask on its own thread.
 */
package com.zennorel.tagger;

import filestats.FileStats;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.zennorel.AdManager;
import com.zennorel.tagger.storage.StorageFileHelper;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jaudiotagger.audio.SupportedFileFormat;

public class FileChooser extends ListActivity  implements OnSharedPreferenceChangeListener{
	
	/**
	 * Static, so every instance of the activity shares it. It holds the directory whose entries
	 * are listed. The back and forward buttons find their place in history by looking this value
	 * up.
	 */
	private static File currentDir;
	
	/**
	 * Root of the home button and of every search. onCreate or a preference change replaces it
	 * with the "homeDir" preference, but only when that path is an existing directory.
	 */
	public static File homeDir;
	
	/**
	 * The canonical form makes the equals checks against history and homeDir match paths reached
	 * by different routes. If canonicalization throws, the raw storage path is kept.
	 */
	static
	{
		currentDir = Environment.getExternalStorageDirectory();
		try {
			currentDir = currentDir.getCanonicalFile();
		} catch (Exception e1) {
		}
		homeDir = currentDir;
	}
	
	/**
	 * navigateTo treats any directory named ".." as a request for the parent of currentDir, so
	 * this File is never listed itself.
	 */
	public static File upDir = new File("..");
	
	/**
	 * Visited directories in visiting order, with no duplicates. historyIndex is the position of
	 * currentDir after each listing finishes.
	 */
	private LinkedList<File> history = new LinkedList<File>();
	private int historyIndex;
	
	
	private Button forwardButton;
	private Button backButton;
	private Button processButton;
	private Button upButton;
	private Button homeButton;
	
	
	/**
	 * Created in onCreateDialog for dialog ids 1 and 0, so both are null until showDialog has run
	 * once with that id.
	 */
	private ProgressDialog listingProgressDialog;
	private ProgressDialog searchProgressDialog;
	
	//Search data
	private boolean searchMode;
	/**
	 * Taken from the "searchText" intent extra. hasSearchText is true only in search mode with
	 * non-empty text, and it switches searchFiles from collecting matching files to collecting the
	 * folders that hold them.
	 */
	private String searchText;
	private boolean hasSearchText;
	/**
	 * Copy of the last sorted results, so that back can restore the list after a folder has been
	 * entered from it.
	 */
	private List<File> searchResults;
	private boolean browsingSearchResults;
	/**
	 * Set when the search dialog is cancelled and read by searchFiles on the search thread, which
	 * returns what it has found so far.
	 */
	private boolean searchCancelled;
	
	private AdView adView;
	private InterstitialAd interstitialAd;
	
	/**
	 * Package-visible because DeleteFilesTask removes deleted entries from it.
	 */
	ArrayAdapter<File> fileAdapter;
	
	
	/**
	 * Static and replaced just before Edit is started with request code 1000.
	 */
	public static List<File> selectedFiles = new ArrayList<File>();
	
	
	
	/**
	 * Built while the activity is constructed, so runnables posted from the listing, search and
	 * delete threads run on that thread's looper.
	 */
	Handler handler=new Handler();
	private AndroidApp app;
	/**
	 * Used on Lollipop and later for files on removable storage, both here in renameFile and in
	 * DeleteFilesTask.
	 */
	StorageFileHelper fileHelper;
	
	/**
	 * Directories always sort before files. Within a group the order follows Start.sortOrder. Callers
	 * catch the possible exception from Collections.sort and keep the unsorted order.
	 */
	public static Comparator<File> fileComparator = new Comparator<File>(){
		
		
		@Override
		public int compare(File object1, File object2) {
			// Mixed pair: the directory always wins. Example: (dir, file) returns -1 and (file,
			// dir) returns 1, whatever the sort order.
			if((object1.isDirectory() && object2.isFile())
					||
				(object1.isFile() && object2.isDirectory()))
			{
				return object1.isDirectory()?-1:1;
			}
			
			// Same kind. A sortOrder that matches none of the three keys leaves 0, and the stable
			// Collections.sort then keeps the listing order.
			int compareResult = 0;
			if(Start.sortOrder == Start.sortByName){
				// By name the order is ascending and ignores case, so "a.mp3" and "B.mp3" sort as
				// a, then B.
				compareResult = object1.getName().compareToIgnoreCase(object2.getName());
			}else if(Start.sortOrder == Start.sortBySize){
				//Size
				compareResult = Long.compare(FileStats.size(object1), FileStats.size(object2));
			}else if(Start.sortOrder == Start.sortByDate){
				// Ascending, so older entries come first; by size the smaller ones come first.
				compareResult = Long.compare(FileStats.lastModified(object1), FileStats.lastModified(object2));
			}
			return compareResult;
		}
	};
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The cast requires the application class declared for the app to be AndroidApp.
        app=(AndroidApp) getApplicationContext();
        
        fileHelper = new StorageFileHelper(app );
        
        
        setContentView(R.layout.chooser);
        // Long-pressing a row builds the menu in onCreateContextMenu, and the choice is handled in
        // onContextItemSelected.
        registerForContextMenu(getListView());
        
        try {
			// This resets the shared static directory, so a new instance starts at the storage
			// root rather than where an earlier instance stopped browsing.
			currentDir = Environment.getExternalStorageDirectory().getCanonicalFile();
		} catch (Exception e1) {
		}
       
        //Listen for changes in preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FileChooser.this);
        // Unregistered in onDestroy; until then, homeDir changes reach onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(FileChooser.this);
        
        // The default is the storage root. A valid preference moves both the start directory and
        // home; a missing or non-directory path leaves both at the root.
        String homeDirStr = prefs.getString("homeDir", currentDir.getAbsolutePath());
        File prefHomeDir = new File(homeDirStr);
        if(prefHomeDir.exists() && prefHomeDir.isDirectory()){
        	currentDir = prefHomeDir;
        	homeDir = prefHomeDir;
        }
        
        
        Intent intent = getIntent();
        searchMode = intent.getBooleanExtra("search", false);
        searchText = intent.getStringExtra("searchText");
        // Extras missing from the intent leave searchMode false and searchText null, so
        // hasSearchText is false as well.
        hasSearchText = searchMode && (searchText!=null) && searchText.length()>0;
        
        
        
        // The checked positions in this mode make up the selection that getCheckedFiles reads.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        
        // Starts empty. navigateTo or showSearchResults fills it later.
        fileAdapter = new FileListAdapter(this, new ArrayList<File>());
        setListAdapter( fileAdapter );
        
        processButton = (Button)findViewById(R.id.chooser_process);
        // All buttons start disabled until updateButtons runs after the first listing or search.
        processButton.setEnabled(false);
        processButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				List<File> markedFiles = getCheckedFiles();
				// Marked folders add only their direct supported children. If nothing remains
				// after expansion, a toast is shown and Edit is not started.
				selectedFiles = expandToAudioFiles(markedFiles);
				if( selectedFiles.size() == 0 )
				{
					Toast.makeText(FileChooser.this, R.string.message_selection_empty, Toast.LENGTH_LONG).show();
				}
				else
				{
					// Choices are cleared before Edit starts, so the list comes back unmarked and
					// updateButtons disables the process button.
					getListView().clearChoices();
					fileAdapter.notifyDataSetChanged();
					updateButtons();
					Intent intent = new Intent(FileChooser.this, Edit.class);
					
					// Request code 1000 makes onActivityResult replay Edit.pendingRenames onto the
					// list.
					startActivityForResult(intent, 1000);
				}
				
			}
        });
        
        backButton = (Button)findViewById(R.id.chooser_back);
        backButton.setEnabled(false);
        backButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if(!searchMode){	
				try{
					// Steps one entry before currentDir. At the first entry this is get(-1), and
					// if currentDir is missing from history it is get(-2). Both throw
					// IndexOutOfBoundsException, so the click does nothing. fromHistory true keeps
					// the forward entries.
					File previous = history.get(history.indexOf(currentDir)-1);
					navigateTo(previous, true, false);
				}catch(IndexOutOfBoundsException e){
					//ignore cannot navigate back, doing nothing.
				}
				}else{
					// In search mode, back only leaves a folder entered from the results, by
					// reshowing the saved searchResults.
					if(browsingSearchResults){
						//back to search result
						showSearchResults(searchResults);						
					}else{
						//can't go back from search result list
					}
				}
				
			}});
        
        forwardButton = (Button)findViewById(R.id.chooser_forward);
        forwardButton.setEnabled(false);
        forwardButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				try{
					// Steps one entry after currentDir. At the last entry get(size) throws, and
					// the click is ignored.
					File next = history.get(history.indexOf(currentDir)+1);
					navigateTo(next, true, false);
				}catch(IndexOutOfBoundsException e){
					//ignore cannot navigate forward, doing nothing.
				}
				
			}});
        
        
        homeButton = (Button)findViewById(R.id.chooser_home);
        homeButton.setEnabled(false);
        homeButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// fromHistory is false, so once home is listed, every history entry after it is
				// dropped.
				navigateTo(homeDir, false, false);
				
			}});
        
        upButton = (Button)findViewById(R.id.chooser_up);
        upButton.setEnabled(false);
        upButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				navigateTo(upDir, false, false);
			}});
        
        
        
        if(searchMode)
        {
        	
        	// showDialog creates searchProgressDialog at once through onCreateDialog, so the
        	// posted runnable below can call isShowing on it.
        	showDialog(0);
            new Thread(){		

            	@Override
    			public void run() {
            		// The whole tree under homeDir is walked on this thread. A cancelled search
            		// returns partial results.
            		final List<File> results = findMatchingFiles(searchText);
            		//sort files
            		try{
            			Collections.sort(results, fileComparator);
            		}catch(Throwable t){}
            		
            		// Copied for the back button before anything is posted.
            		searchResults = new ArrayList<File>(results);
            		
            		// When the activity is already finishing, nothing is posted, so the list and
            		// dialogs are left alone.
            		if( ! isFinishing())
            		{
            			handler.post(new Runnable(){
							public void run() 
            				{
							
            					// With no results, the activity closes after the alert, whether
            					// the user presses OK or cancels it.
            					if(results.isEmpty())
            					{
            						if( searchProgressDialog.isShowing())
            						{
            							dismissDialog(0);
            						}
            						AlertDialog.Builder builder = new AlertDialog.Builder(FileChooser.this)
			            				.setTitle(R.string.message_searching_no_results_title)
            							.setMessage(R.string.message_searching_no_results);
            				            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener(){
            				
											public void onClick(DialogInterface dialog, int which) {
            									finish();
            								}
            							});
            							builder.setOnCancelListener(new OnCancelListener(){

											@Override
											public void onCancel(DialogInterface dialog) {
												finish();
												
											}});
            										
			            				builder.show();
		            				}
									else
									{
				            			showSearchResults(results);
				            			if(searchProgressDialog.isShowing()){
				            				dismissDialog(0);
				            			}
									}
								
								}
							});
	            			};
            		
            		
            			}
				
            	}.start();	
        }
        else
        {
        	// Browse mode lists the start directory. This first listing is also what puts it into
        	// history.
        	navigateTo(currentDir, false, false);
        }
        
        // Start.initialize is called only while Start.initialized is false.
        if( ! Start.initialized)
        		{
        	Start.initialize(this);
        	}
       
        updateAds();
        
    }

	/**
	 * The banner is set up on every call. The interstitial is created once and then kept while ads
	 * are enabled and not removed; otherwise it is set to null, and onActivityResult then skips
	 * it. adView is only looked up in the enabled case, so the pause, resume and destroy hooks
	 * touch it only then.
	 */
	private void updateAds() {
		AdManager.setUpBannerAd(this);
		if(Start.adsEnabled && !Start.adsRemoved){
			if(interstitialAd == null){
				interstitialAd = AdManager.createInterstitialAd(this);
			}
			
			adView = (AdView) findViewById(R.id.adView);
		}else{
			interstitialAd = null;
		}
	}
	
	/**
	 * The ad setup is redone here because the activity handles the configuration change itself
	 * rather than being recreated.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateAds();
	}
	
	
	/**
	 * The back key follows the back button while that button is enabled. Otherwise it closes the
	 * activity.
	 */
	public void onBackPressed() {
		if(backButton.isEnabled())
		{
			backButton.performClick();
		}
		else
		{
			finish();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		// Id 0 is the cancelable search dialog. Cancelling it sets searchCancelled, which stops
		// searchFiles at its next entry. Id 1 is the listing dialog, which cannot be cancelled.
		// Any other id gets null.
		if(id==0)
		{
		
			//searching...
			
			
			searchProgressDialog = new ProgressDialog(this);
			searchProgressDialog.setTitle(R.string.message_searching_audio_title);
			searchProgressDialog.setMessage( getString(R.string.message_searching_audio) );
			searchProgressDialog.setIndeterminate(true);
            searchProgressDialog.setCancelable(true);
            searchProgressDialog.setOnCancelListener(new OnCancelListener(){

				public void onCancel(DialogInterface dialog) {
					searchCancelled = true;
					
				}});
            
            return searchProgressDialog;
            
		}
		else if(id==1)
		{
			//listing progress dialog
			listingProgressDialog = new ProgressDialog(this);
			listingProgressDialog.setTitle(R.string.message_listing_audio_title);
			listingProgressDialog.setMessage( getString(R.string.message_listing_audio) );
			listingProgressDialog.setIndeterminate(true);
            listingProgressDialog.setCancelable(false);
            
            return listingProgressDialog; 
			
		}
		return null;
		
	}

	/**
	 * Lists only the direct children of folder, without recursion. A file is kept when its
	 * lower-cased name ends in "." plus a suffix from SupportedFileFormat; for example, "Song.MP3"
	 * matches "mp3". Subfolders are never returned.
	 */
	private static List<File> listSupportedFiles(File folder)
	{
		
			List<File> files = listChildren( folder);
				List<File> audioFiles = new ArrayList<File>();
				for (File file : files) {
					if(file.isFile())
					{
						SupportedFileFormat[] formats = SupportedFileFormat.values();
						for (SupportedFileFormat f : formats)
						{
							if(file.getName().toLowerCase().endsWith( "."+f.getFilesuffix()))
							{
								audioFiles.add(file);
							}
						}
					}
				}
	
				return audioFiles;
		
	}
	
	
	/**
	 * Walks the tree depth first. Each entry is tested against the filter before its subfolder is
	 * searched, so a folder's own results come before those of its subfolders. A folder that
	 * cannot be listed adds nothing.
	 */
	private List<File> searchFiles(File dir, FilenameFilter filter) 
	{
		List<File> allFiles = new ArrayList<File>();
		File[] files = null;
		try
		{
			files = dir.listFiles();
		}
		catch(Throwable ttt){}
		if(files==null)
		{
			return allFiles;
		}
		for (File file : files) 
		{
			if(searchCancelled)
			{
				return allFiles;
			}
			if(filter.accept(dir, file.getName()))
			{
				// With search text, every matching entry is collected. Without it, the folder
				// holding the match is added instead, so the results are folders holding audio.
				// Example: a/x.mp3 and a/y.ogg add only "a".
				if(hasSearchText)
				{
					allFiles.add(file);
				}
				else
				{
					// Each folder is examined by exactly one call, so this check within that call
					// is enough to add the folder only once.
					if(!allFiles.contains(dir))
					{
						allFiles.add(dir);
					}
				}
			}
			
			// The walk goes into every subfolder, whether or not its name passed the filter.
			if(file.isDirectory())
			{
				List<File> list = searchFiles(file, filter);
				allFiles.addAll(list);
			}
		}
		
		
	return allFiles;

	}


	/**
	 * Returns an empty list for a non-directory or for a folder whose listing fails or is null.
	 * Entries named "." or ".." are skipped.
	 */
	private static ArrayList<File> listChildren(File folder)
	{
		ArrayList<File> children = new ArrayList<File>();
		if(!folder.isDirectory())
		{
			return children;
		}
		File[] childrenArray = null;
		try{
			childrenArray = folder.listFiles();
		}catch(Throwable ttt){}
		if(childrenArray!=null)
			for (File file : childrenArray ) {
				if	(	(! file.getName().equals("."))
						&&(! file.getName().equals(".."))
					)
				{
					children.add(file);
				}
			}
		
		
		return children;
	}
	
	
	/**
	 * Sets browsingSearchResults, so back and the context menu treat the list as a folder opened
	 * from the results. The listing holds only the folder's supported files, not its subfolders.
	 */
	private void enterSearchDirectory(File dir)
	{
		if(!dir.isDirectory())
		{
			return;
		}
		browsingSearchResults = true;
		navigateTo(dir, false, true);
	}
	
	
	/**
	 * A null dir means relist currentDir, and a non-directory is ignored. The canonical path keeps
	 * history free of duplicates for the same folder; if canonicalization throws, the raw dir is
	 * used.
	 */
	private void navigateTo(File dir, boolean fromHistory, boolean supportedOnly) {
		
		if(dir == null){
			dir = currentDir;
		}
		
		if(!dir.isDirectory()){
			return;
		}
		try{
		if(dir.getName().equals(".."))
		{  
			// At the file system root, a ".." request only shows a toast; the listing and history
			// stay as they are.
			if(currentDir.getParentFile()==null)
			{
				Toast.makeText(this, "top level reached", Toast.LENGTH_SHORT).show();
				return;
			}
			else
			{
				currentDir = currentDir.getParentFile().getCanonicalFile();
			}
		}
		else
		{
			currentDir = dir.getCanonicalFile();
		}
		
		}catch(Exception e){
			currentDir = dir;
		}
		
		// Choices and entries are cleared at once, so stale rows cannot be picked while the thread
		// lists.
		getListView().clearChoices();
		fileAdapter.clear();
			
		// This dialog cannot be cancelled, and it stays up until the posted runnable dismisses it.
		showDialog(1);
		final File listDir = dir;
		new Thread("Listing Thread"){
			public void run()
			{
				final List<File> files;
				
				// The supportedOnly branch lists the argument as given. The other two branches
				// list currentDir as set above.
				if(supportedOnly ){
					files = FileChooser.listSupportedFiles(listDir);
				}
				else if(Start.audioFilesOnly)
				{
					files = listSupportedOrDirectories(currentDir);
				}
				else
				{
					files = listChildren(currentDir);
				}
					//Sort files
				try{
					Collections.sort(files, fileComparator);
				}catch(Throwable t){}

					// The adapter, title and history are updated only inside this posted runnable.
					handler.post(new Runnable(){

						public void run() {
			
							for (File file : files) 
							{
								fileAdapter.add(file);
							}
							fileAdapter.notifyDataSetChanged();
							setTitle( currentDir.getAbsolutePath() );
							
							//manage history etc.
							
							if(!history.contains(currentDir)){
								
								if(history.size()>historyIndex){
									history.add(historyIndex+1, currentDir);
								}else{
								
									history.add(currentDir);
								}
							}
							historyIndex = history.indexOf(currentDir);
							
							if(!fromHistory){
								//clear forward part of history
								while(! history.getLast().equals(currentDir)){
									history.removeLast();
								}
							}
							
							updateButtons();
							
							
							
							// The check covers a dialog that is no longer showing.
							if(listingProgressDialog.isShowing()){
								dismissDialog(1);
							}

						}
						});


			}
		}.start();
		
		
		
	
	}

	/**
	 * Recomputes all five buttons from the mode, currentDir, history, the checked rows and
	 * homeDir. It is called after every listing, search display, check change and home change.
	 */
	public void updateButtons()
	{
		//up
		upButton.setEnabled(	!searchMode
								&& (currentDir.getParent()!=null)
								);
		//back
		if(searchMode == false){
		// In browse mode, back is enabled unless currentDir is the first history entry. In search
		// mode, it is enabled only inside a folder entered from the results.
		backButton.setEnabled(  !history.isEmpty()
								&& ! history.getFirst().equals(currentDir));
		}else{
			backButton.setEnabled(  browsingSearchResults );
		}

		//foward
		forwardButton.setEnabled(	!searchMode 
									&& !history.isEmpty()
									&& ! history.getLast().equals(currentDir));
		
		//process
		processButton.setEnabled( getCheckedFiles().size() > 0);
		
		// Home is disabled in search mode and while currentDir already equals homeDir.
		homeButton.setEnabled(!searchMode && !currentDir.equals(homeDir));
		
	}
	

	/**
	 * The item ids come from onCreateContextMenu. The row is looked up from the menu info
	 * position, so the action applies to the long-pressed entry and not to the marked rows.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final File file = (File) getListView().getItemAtPosition(info.position);
		
		switch(item.getItemId()) {
		
		  case 0: //unmark
		    getListView().setItemChecked(info.position, false);updateButtons();
		    break;
		  case 1: //mark
			  getListView().setItemChecked(info.position, true);updateButtons();
		    break;
		  case 3: //process file/directory
			    // A folder with no supported direct children only shows a toast. A single file
			    // goes to Edit whatever its extension.
			    if( file.isDirectory() && FileChooser.listSupportedFiles(file).size() == 0)
			    {
			    	Toast.makeText(FileChooser.this, R.string.message_directory_empty, Toast.LENGTH_LONG).show();
			    }
	            else
	            {
	            	if(file.isDirectory()){
	            		selectedFiles = FileChooser.listSupportedFiles(file);
	            	}else{
	            		// A fixed-size one-element list.
	            		selectedFiles = Arrays.asList(new File[]{file});
	            	}
	            	getListView().clearChoices();
	        		fileAdapter.notifyDataSetChanged();
	        		updateButtons();
	        		Intent intent = new Intent(FileChooser.this, Edit.class);
	            	startActivityForResult(intent, 1000);
	            }
		    break;
		  case 4: //Delete file
			  String filename = file.getName();
			  String message = getString(R.string.message_deleting_file_confirm, filename);
			  Builder builder = new AlertDialog.Builder(this)
            	.setTitle(R.string.message_deleting_file_title)
            	.setMessage(message);
			  builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener(){
 
				public void onClick(DialogInterface dialog, int which) {
					deleteFiles( Arrays.asList(new File[]{file}));
				}
				  
			  });
			  builder.setNegativeButton(R.string.button_cancel, null);
			  builder.show();
			  break;
		  case 5:{
        	// The dialog starts with the current name, and OK passes the edited text to
        	// renameFile.
        	int messageId = file.isDirectory()?
        			R.string.message_rename_input_dir:
        				R.string.message_rename_input_file;
	            
	        	builder = new AlertDialog.Builder(this)
	            	.setTitle(R.string.message_rename_input_title)
	            	.setMessage(messageId);
	            final EditText input = new EditText(this);
	            input.setSingleLine();
	            input.setText(file.getName());
	            builder.setView(input);
	            
	            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener(){
	
					public void onClick(DialogInterface dialog, int which) {
						renameFile(file,  input.getText().toString());
						
					}});
	            builder.setNegativeButton(R.string.button_cancel, null);
				builder.show();
		        break;}
		  case 6:{
			  Intent intent = new Intent();
			  intent.setAction(Intent.ACTION_VIEW);
			  MimeTypeMap mime = MimeTypeMap.getSingleton();
			  String ext = FileHelper.getExtension(file.getName());
			  if(mime.hasExtension(ext))
			  {
				  
				  intent.setDataAndType(Uri.fromFile(file),mime.getMimeTypeFromExtension(ext));
			  
			  
			  }
			  else
			  {
				  intent.setDataAndType(Uri.fromFile(file), "*/*");
			  }
			  try{
			  	startActivity(intent);
			  }catch(Exception e){
	           	Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
	           }
	          break;}
		  case 8:{
			//im search mode
			  File parent = file.getParentFile();
			  // Opens the result's folder as a filtered listing, and back then returns to the
			  // result list.
			  enterSearchDirectory(parent);
			  break;
		  }
		}
		return true;
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
   	 	File file = (File) getListView().getItemAtPosition(info.position);
   	 	// Rows named ".." get no menu at all.
   	 	if( ! file.getName().equals(".."))
        {
 
        	
        	menu.add(0, 3, 0, R.string.cmenu_process);
           
            // Items after "process" take increasing order values, so they appear in the order they
            // are added.
            int order  = 1; 
            // "Go to parent" is offered only on a text-search result list, not inside a folder
            // opened from it.
            if(hasSearchText && !browsingSearchResults)
            {
            	menu.add(0, 8, order++, R.string.cmenu_go_to_parent);
            }
           
            if(file.isFile())
            {
            	menu.add(0, 6, order++, R.string.cmenu_open);
            }
            
            // Mark or unmark is chosen from the row's current checked state, so only one of the
            // two appears.
            if( getListView().isItemChecked(info.position))
    		{
    			menu.add(0, 0, order++, R.string.cmenu_unmark);
    		}
    		else
    		{
    			 menu.add(0, 1, order++, R.string.cmenu_mark);
    		}
            
            menu.add(0, 5, order++, R.string.cmenu_rename);
            menu.add(0, 4, order++, R.string.cmenu_delete);
           
            
        	
        	
        	
        	
        }
   	 
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

	    // These ids are separate from the context menu ids and are handled in
	    // onOptionsItemSelected.
	    menu.add(0, 6, 0, R.string.menu_select_all).setIcon(R.drawable.ic_menu_mark);
	    
	    menu.add(0, 1, 1, R.string.menu_rename).setIcon(android.R.drawable.ic_menu_edit);
	    menu.add(0, 2, 2, R.string.menu_delete).setIcon(android.R.drawable.ic_menu_delete);
	    menu.add(0, 3, 3, R.string.menu_refresh).setIcon(android.R.drawable.ic_menu_rotate);
	    menu.add(0, 5, 4, R.string.pref_preferences).setIcon(android.R.drawable.ic_menu_preferences);
	    menu.add(0, 4, 5, R.string.menu_about).setIcon(android.R.drawable.ic_menu_info_details);

	    return true;
	}
	
	

	public boolean onOptionsItemSelected(MenuItem item) {
		//selection
			final List<File> checkedFiles = getCheckedFiles();
		
		switch (item.getItemId()) {

		    case 1: //Rename
		    		// Rename needs exactly one checked entry. More than one shows a warning, and
		    		// none asks the user to select something.
		    		if(checkedFiles.size()>1)
		    		{
		    			Toast.makeText(this, R.string.message_rename_warning, Toast.LENGTH_LONG).show();
		    		}
		    		else if (checkedFiles.size()==1)
		    		{
		    			final File file = checkedFiles.get(0);
		    			Builder builder;
		            	int message = file.isDirectory()?
		            			R.string.message_rename_input_dir:
		            				R.string.message_rename_input_file;
		                
		            	builder = new AlertDialog.Builder(this)
			            	.setTitle(R.string.message_rename_input_title)
			            	.setMessage(message);
		                final EditText input = new EditText(this);
		                input.setSingleLine();
		                input.setText(file.getName());
		                builder.setView(input);
		                
		                builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener(){
		
							public void onClick(DialogInterface dialog, int which) {
								renameFile(file,  input.getText().toString());
								
							}});
		                builder.setNegativeButton(R.string.button_cancel, null);
						builder.show();
		    		}
		    		else{
		                Toast.makeText(this, R.string.message_rename_select_something, Toast.LENGTH_LONG).show();
		            }
		    	break;
		    case 2: //Delete
		    		String message;
		            if( checkedFiles.size() > 0)
		            {
		            	String filename;
		            	// A single entry is named in the confirmation; several get a generic
		            	// message.
		            	if(checkedFiles.size() == 1)
		            	{
		            		 File file = checkedFiles.get(0);
		            		filename = file.getName();
		            		message = getString(R.string.message_deleting_file_confirm, filename);
		            	}
		            	else
		            	{
		            		message = getString(R.string.message_deleting_files_confirm);
		            	}
		            	
		            	Builder builder = new AlertDialog.Builder(this)
		            	.setTitle(R.string.message_deleting_file_title)
		            	.setMessage(message);
		            
		            	builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener(){

							public void onClick(DialogInterface dialog, int which) {
								deleteFiles(checkedFiles);
							}
		            	});
		            	builder.setNegativeButton(R.string.button_cancel, null);
		            
		            	builder.show();
		            
		            }
		            else{
		                Toast.makeText(this, R.string.message_deleting_select_something, Toast.LENGTH_LONG).show();
		            }
		    	break;
		    case 3: //Refresh
		    		// In search mode, the search runs again but shows no empty-results dialog. In
		    		// browse mode, currentDir is relisted, with fromHistory false.
		    		if(searchMode)
		        {
		        	
		        	showDialog(0);
		            new Thread(){		
		
		            	public void run() {
		            		final List<File> results = findMatchingFiles(searchText);
		            		
		            		//sort results
		            		try{
		            			Collections.sort(results, fileComparator);
		            		}catch(Throwable t){}
		            		
		            		searchResults = new ArrayList<File>(results);
		            		
		            		if( ! isFinishing())
		            		{
		            			handler.post(new Runnable(){
								
									public void run() {
		            			
									
		            					showSearchResults(results);
		            					if(searchProgressDialog.isShowing()){
		            						dismissDialog(0);
		            					}
				            		}
		            			});
		            		
		            		
		            		}
		            	}
				
		            }.start();	
		            }	
		        	
		        	else{
		        	
			        	navigateTo(currentDir, false, false);
			        }
		    		break;
		    case 4: //About
		    	Start.showAbout(this);
		        break;
		    case 5: //Preferenecs
		        Intent intent = new Intent(this, Preferences.class);
		        startActivityForResult(intent, 1001);
		        break;
		    case 6: // Select all
		    		ListView list = getListView();
		    		// Toggles: files are checked when fewer than half the rows are checked, and
		    		// unchecked otherwise. Example: 7 rows give 7/2 = 3, so 2 checked means check
		    		// all files, and 3 checked means uncheck them. Folders are never changed.
		    		boolean check = (getCheckedFiles().size() < (getListAdapter().getCount()/2) );
		    		for(int i=0; i<getListAdapter().getCount(); i++)
		    		{
		    			if(((File) list.getItemAtPosition(i)).isFile())
		    			{
		    				list.setItemChecked(i, check);
		    			}
		    		}
		    		updateButtons();
		    		break;

		    default:
		}
		return true;
	}
	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		File file = (File) l.getItemAtPosition(position);
		// The click has already toggled the folder's check in multiple-choice mode, so it is
		// cleared before the folder is opened.
		if(file.isDirectory())
		{
			
			l.setItemChecked(position, false);
			
			if(searchMode)
			{
				enterSearchDirectory(file);
			}
			else{
				navigateTo(file, false, false);
			}
		}
		else
		{
			// For a file, the list has already toggled the check. Its state is set again
			// unchanged, and the adapter and buttons are refreshed to match it.
			l.setItemChecked(position, l.isItemChecked(position));
			fileAdapter.notifyDataSetChanged();
			updateButtons();
		}
		
	}
	
	
	private List<File> getCheckedFiles()
    {
    	
    	// getCheckedItemPositions can hold false entries for rows that were unchecked, so only
    	// true values are taken. The keys come in ascending position order.
    	List<File> checkedFiles = new ArrayList<File>();
    	ListAdapter adapter = getListView().getAdapter();
        SparseBooleanArray positions = getListView().getCheckedItemPositions();
     
        for(int i=0; i<positions.size(); i++)
        {
            if(positions.valueAt(i))
            {
                int pos = positions.keyAt(i);
                File file = (File)(adapter.getItem(pos));
                checkedFiles.add(file);
            }
        }
        
    	return checkedFiles;
    }

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	
		
		// After preferences, a loaded interstitial is shown only when FileHelper.isRandomHit() is
		// true. One that is not loaded yet starts loading, and a loaded one with no hit is left as
		// it is.
		if(requestCode == 1001 ) //From preferences
		{
			
			if(interstitialAd!= null && interstitialAd.isLoaded() && FileHelper.isRandomHit())
			{
				interstitialAd.show();
		    }else if(interstitialAd!= null && !interstitialAd.isLoaded()) 
		    {
		    	AdManager.loadInterstitialAd(interstitialAd);
		    }
		}
		else if(requestCode == 1000) //From Edit
		{
			// Each entry maps an old file to its new file. The new file takes the old one's
			// position in the adapter and in searchResults, and entries not shown in the list are
			// skipped.
			Iterator<Map.Entry<File, File>> iterator = Edit.pendingRenames.entrySet().iterator();
			while(iterator.hasNext()){
				Map.Entry<File, File> renamed = iterator.next();
				int pos = fileAdapter.getPosition(renamed.getKey());
				
				if(pos >= 0){
					fileAdapter.insert(renamed.getValue(), pos);
					fileAdapter.remove(renamed.getKey());
					
				}
				
				if(searchResults != null)
				{
            		int index = searchResults.indexOf(renamed.getKey());
            		if (index >= 0) 
            		{
            			searchResults.remove(index);
            			searchResults.add(index, renamed.getValue());
            		}
				}
					
				
			}
			fileAdapter.notifyDataSetChanged();
		}
		
		
	}
	
	public void onPause() {
		// The ad pauses before super.onPause, and it resumes after super.onResume.
		if(adView!=null)
        {
        	adView.pause();
        }
		super.onPause();
	}



	public void onResume() {
		super.onResume();
		if(adView!=null)
        {
        	adView.resume();
        }
	}
    
	protected void onDestroy() {
		if(adView!=null)
        {
        	adView.destroy();
        }
		try{
			// Anything thrown here is swallowed, so super.onDestroy always runs.
			PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		}catch(Throwable t){}
		super.onDestroy();
	}


	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
		// Only the "homeDir" key is handled, and only an existing directory is accepted.
		// currentDir stays the same; only the state of the home button changes.
		if(key != null && key.equals("homeDir")){
			String homeStr = sharedPreferences.getString("homeDir", null);
			if(homeStr != null)
			{
				File homeFile = new File(homeStr);
				if(homeFile.isDirectory() && homeFile.exists())
				{
					homeDir = homeFile;
					
					updateButtons();
				}
			}
		}
		
	}
	

	
	
	private void showSearchResults(List<File> results) {
		
        		
                // Clearing browsingSearchResults means the result list is the top of search mode,
                // so back is disabled there.
                browsingSearchResults = false;
                
                getListView().clearChoices();
                fileAdapter.clear();
                
                for(File file: results){
                	fileAdapter.add(file);
                }
                
                fileAdapter.notifyDataSetChanged();
                
                // The title shows the number of results, for example "3" for a three-item list.
                setTitle(getString(R.string.label_search_results, Integer.valueOf(results.size()).toString()));
                updateButtons();
	}

	/**
	 * Expand marked directories to the supported audio files they contain.
	 */
	static List<File> expandToAudioFiles(List<File> markedFiles) {
		// A marked file is kept only if its suffix is supported, and a marked folder adds its
		// supported direct children. Example: [x.mp3, notes.txt, Album] with Album holding a.flac
		// and Sub gives [x.mp3, a.flac].
		List<File> audioFiles = new ArrayList<File>();
		
		for(File file: markedFiles){
			if(file.isFile()){
				SupportedFileFormat[] formats = SupportedFileFormat.values();
				
				for (SupportedFileFormat f : formats)
				{
					if(file.getName().toLowerCase().endsWith( "."+f.getFilesuffix()))
					{
						audioFiles.add(file);
					}
				}
			}else{
				audioFiles.addAll(FileChooser.listSupportedFiles(file));
			}
			
		}
		
		return audioFiles;
	}

	/**
	 * Do the search as specified by searchText
	 */
	private List<File> findMatchingFiles(String searchText) {
			// The search always starts at homeDir. The flag is reset afterwards, so a cancel
			// during one search does not stop the next one.
			SearchFilter filter = new SearchFilter(this, searchText);
           	List<File> results = searchFiles(homeDir, filter);
           	searchCancelled = false;
           	return results;
	}

	/**
	 * List the subdirectories and supported audio files of a directory
	 */
	static List<File> listSupportedOrDirectories(File dir) 
	{
		// Keeps every child that is not a file, plus files with a supported suffix. This is the
		// listing used when Start.audioFilesOnly is set.
		List<File> children = listChildren(dir);
		List<File> result = new ArrayList<File>();
		for(File child: children)
		{
			if(child.isFile())
			{
				SupportedFileFormat[] formats = SupportedFileFormat.values();
				
				for (SupportedFileFormat f : formats)
				{
					if(child.getName().toLowerCase().endsWith( "."+f.getFilesuffix()))
					{
						result.add(child);
					}
				}
			}
			else
			{
					result.add(child);
			}
			
		}
		return result;
		
	}

	/**
	 * Rename a file
	 */
	private void renameFile(File file, String newName) {
		
		// The comparison is exact, so a change of case alone counts as a new name.
		if(file.getName().equals(newName)){
			Toast.makeText(FileChooser.this, R.string.message_rename_same_names, Toast.LENGTH_LONG).show();
		}
		else{
			String oldname = file.getName();
			boolean renamed = false;
			
			String successMessage = "";
			String failedMessage = "";
			String failedExistMessage = "";
			
			if (file.isDirectory()) {
				successMessage = getString(R.string.message_renaming_dir_success, oldname);
				failedMessage = getString(R.string.message_renaming_dir_failed, oldname);
				failedExistMessage = getString(R.string.message_renaming_dir_failed_exist, oldname);
			}else{
				successMessage = getString(R.string.message_renaming_file_success, oldname);
					failedMessage = getString(R.string.message_renaming_file_failed, oldname);
					failedExistMessage = getString(R.string.message_renaming_file_failed_exist, oldname);
			}
			
			// kept when renaming throws
			String message = failedExistMessage; 
			
				// The new file stays in the same parent folder, under the name as typed.
				final File newFile = new File( file.getParentFile(), newName);
				try{
					// A file or folder that already has the new name is not replaced. A change of
					// case alone goes on, since the card may not tell the two names apart.
					if (newFile.exists() && !newName.equalsIgnoreCase(oldname))
						throw new IOException(failedExistMessage);
					// On removable storage from Lollipop on, a plain renameTo is tried first, then
					// a copy through fileHelper followed by deleting the original. If the copy
					// works but the delete fails, renamed stays false.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
							&& StorageFileHelper.isRemovable(file)) {
						
						renamed = file.renameTo(newFile);
						if (!renamed) {
							boolean success = fileHelper.copyFile(file, newFile);
							if (success) {
								renamed = fileHelper.deleteFile(file);
								
							}
						}
						
					}

					// Covers other storage and every failed attempt above.
					if (!renamed)
						renamed = file.renameTo(newFile);
					
					// If the name exists or renameTo throws, message keeps the "already exists" text
					// set above.
					message = renamed?successMessage:failedMessage;
				}catch(Exception e){
					renamed=false;
				}
	
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				// The new file takes the old one's position, so the list order stays the same.
				if(renamed){
					int index = fileAdapter.getPosition(file);
					fileAdapter.insert(newFile, index);
					fileAdapter.remove(file);
					fileAdapter.notifyDataSetChanged();
					
				}
			
			
		}
		
		
		
		
	}

	/**
	 * Delete the files in a background operation.
	 */
	private void deleteFiles(List<File> checkedFiles) {
		
	
		// A single file is named in the progress message; several get a generic one.
		String deletingMessage = "";
		if( checkedFiles.size() == 1){
			String filename = checkedFiles.get(0).getName();
			deletingMessage = getString(R.string.message_deleting_file, filename);
			}else{
			deletingMessage = getString(R.string.message_deleting_files);
			}
			// The dialog is indeterminate and cannot be cancelled. DeleteFilesTask dismisses it
			// through handler when it finishes or fails.
			ProgressDialog deleteProgress = ProgressDialog.show(this, "", deletingMessage, true);
			new Thread(new DeleteFilesTask(this, checkedFiles, deleteProgress)).start();
			
		
	}
    
}
