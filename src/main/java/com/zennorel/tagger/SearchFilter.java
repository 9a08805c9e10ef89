package com.zennorel.tagger;

import java.io.File;
import java.io.FilenameFilter;

import org.jaudiotagger.audio.SupportedFileFormat;

/**
 * Name filter for searchFiles. The name must contain the search text, ignoring case, when text is
 * given, and must end in "." and a supported suffix.
 */
final class SearchFilter implements FilenameFilter 
{
	public final boolean accept(File dir, String name)
	{
		name = name.toLowerCase();
		
		if(searchText != null && searchText.length() > 0)
		{
			String searchLC = searchText.toLowerCase();
			if(! name.contains(searchLC))
			{
				return false;
			}
		}
		
		//return appropriate files
		SupportedFileFormat[] formats = SupportedFileFormat.values();				
		for (SupportedFileFormat f : formats)
		{
			if(name.endsWith( "."+f.getFilesuffix()))
			{
				return true;
			}
		}
		
		return false;
	}

	final String searchText;
	
	/**
	 *  outer field
	 */
	final FileChooser chooser;

	SearchFilter(final FileChooser fileChooser, String searchText)
	{
		this.chooser = fileChooser;
		this.searchText = searchText;
	}
}
