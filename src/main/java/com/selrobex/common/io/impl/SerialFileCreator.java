package com.selrobex.common.io.impl;

import com.selrobex.common.io.Directory;
import com.selrobex.common.io.IOFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Keeps a series of files name.0, name.1 … in a {@link Directory}, opened in order of their
 * numbers.
 */
public class SerialFileCreator {

	/**
	 * What happens to the files of the series already in the directory.
	 */
	public enum DirectoryMode {
		/**
		 * All are deleted.
		 */
		CLEAR,
		/**
		 * The files numbered from 0 without a gap are kept; those after a gap are deleted.
		 */
		KEEP_FIRSTS_ORDERED
	}

	private final Directory mDirectory;

	private final String mName;

	private final IOFile.Mode mMode;

	private final long mLength;

	private final List<IOFile> mFiles = new ArrayList<>();

	public SerialFileCreator(Directory theDirectory, String theName, DirectoryMode theDirectoryMode, IOFile.Mode theMode, long theLength) throws IOException {
		mDirectory = theDirectory;
		mName = theName;
		mMode = theMode;
		mLength = theLength;
		reload(theDirectoryMode);
	}

	/**
	 * Opens the files of the series found in the directory again, after applying theDirectoryMode.
	 */
	public void reload(DirectoryMode theDirectoryMode) throws IOException {
		mFiles.clear();
		if (theDirectoryMode == DirectoryMode.KEEP_FIRSTS_ORDERED) {
			while (mDirectory.fileExists(name(mFiles.size()))) {
				mFiles.add(mDirectory.getFile(name(mFiles.size()), mMode, mLength));
			}
		}

		// The rest of the series, all of it when clearing, is deleted.
		Pattern aSeries = Pattern.compile(Pattern.quote(mName) + "\\.\\d+");
		for (String aName : mDirectory.getFilenames()) {
			if (aSeries.matcher(aName).matches() && Long.parseLong(aName.substring(mName.length() + 1)) >= mFiles.size()) {
				mDirectory.deleteFile(aName);
			}
		}
	}

	private String name(int theIndex) {
		return mName + "." + theIndex;
	}

	public IOFile[] getFiles() {
		return mFiles.toArray(new IOFile[0]);
	}

	/**
	 * Creates and opens the file after the last one.
	 */
	public IOFile next() throws IOException {
		IOFile aFile = mDirectory.getFile(name(mFiles.size()), mMode, mLength);
		mFiles.add(aFile);
		return aFile;
	}

	public Directory getDirectory() {
		return mDirectory;
	}
}
