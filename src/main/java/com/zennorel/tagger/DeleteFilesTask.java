package com.zennorel.tagger;

import android.app.ProgressDialog;
import android.os.Build;
import android.widget.Toast;

import com.zennorel.tagger.storage.StorageFileHelper;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Deletes a list of files or folders off the main thread, then reports on the owner's handler and
 * removes the rows.
 */
final class DeleteFilesTask implements Runnable 
{
	/**
	 * Outer field
	 */
	final FileChooser owner;
	
	final ProgressDialog progress;
	
	final List<File> files;
	
	DeleteFilesTask(final FileChooser owner, final List<File> checkedFiles, final ProgressDialog progress)
	{
		this.owner = owner;
		this.files = checkedFiles;
		this.progress = progress;
	}
	
	/**
	 * Deletes recursively a folder (and it's children)
	 */
	private boolean deleteRecursively(File file) {
			// A child that cannot be deleted stops the walk and leaves the folder in place. A
			// folder that cannot be listed gets no walk, and only its own delete is tried.
			if(file.isDirectory())
			{
				String[] children = file.list();
				for(int i=0; children != null && i<children.length; i++)
				{
					boolean success = deleteRecursively(new File(file, children[i]));
					if(!success)
					{
						return false;
					}
				}
				
			}
			return file.delete();
	}
	
	public final void run() 
	{
		boolean removed = false;
		boolean all = true;
		try{
		// removed holds the result for one file; all is false once any file was not removed.
		for (Iterator<File> iter = files.iterator(); iter.hasNext();) {
			File file = iter.next();
				
			
				if( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
						&&
						StorageFileHelper.isRemovable(file)
					)
				{
					 removed = owner.fileHelper.deleteFile(file);
					
				}
				else
				{
					removed = false;
				}
				
				
				// If the storage helper fails or does not apply, plain recursive deletion is
				// tried.
				if(!removed)removed = deleteRecursively(file);
				all &= removed;
				

			}
		
		final boolean allRemoved = all;
		
		owner.handler.post(new Runnable()
		{
			public void run()
			{
				progress.dismiss();
				String message = allRemoved?
					owner.getString(R.string.message_deleting_file_success)
					:
					owner.getString(R.string.message_deleting_file_failed);
				Toast.makeText(owner, message, Toast.LENGTH_LONG).show();
				
				if(allRemoved)
				{
					for(Iterator<File> iter = files.iterator(); iter.hasNext();)
					{
						File f = iter.next();
						// Rows are removed only when the reported result is success. Otherwise the
						// list keeps every row, even ones that were deleted.
						owner.fileAdapter.remove(f);
					}

					owner.fileAdapter.notifyDataSetChanged();
					owner.getListView().clearChoices();
				}
				
			}
		});
		
		}catch(Exception e){
			
			// Any exception ends the whole batch. The dialog is still dismissed and a failure
			// message is shown.
			owner.handler.post(new Runnable()
			{
				public void run()
				{
					progress.dismiss();

					String message =  owner.getString(R.string.message_deleting_file_failed);
					
					Toast.makeText(owner, message, Toast.LENGTH_LONG).show();
				}
			});
				
			}
		

		
	
	}
}
