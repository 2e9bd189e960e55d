/*
 * Keeps named in-memory files in a hash map, so creating, finding, renaming, copying, deleting and
 * listing files only change map entries. getFile returns the stored file rewound to position 0, or
 * creates and registers a new one. Closing releases nothing; entries stay until deleted or
 * cleared.
 */
package com.selrobex.common.io.mem;

import com.selrobex.common.io.Directory;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.impl.AbstractDirectory;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

/**
 * A {@link Directory} whose files are held in memory
 */
public class MemDirectory extends AbstractDirectory {

	private final Map<String, MemFile> mFiles = Maps.newHashMap();

	/**
	 * 256 * 1024 = 262,144 bytes.
	 */
	private static final int DEFAULT_SIZE = 256 * 1024;

	/**
	 * Default constructor, uses a default block size
	 */
	public MemDirectory() {
		super(DEFAULT_SIZE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws IOException {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean deleteFile(String theName) throws IOException {
		return mFiles.remove(theName) != null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean fileExists(String theName) throws IOException {
		return mFiles.containsKey(theName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getFileLength(String theName) throws IOException {
		MemFile aFile = mFiles.get(theName);
		if (aFile != null) {
			return aFile.length();
		}
		// An unknown name is an error here, while fileExists just returns false.
		throw new IOException("File not found: " + theName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getFilenames() throws IOException {
		return mFiles.keySet().toArray(new String[mFiles.size()]);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MemFile getFile(String theName, IOFile.Mode theMode, long theLength) throws IOException {

		if (mFiles.containsKey(theName)) {
			MemFile aFile = mFiles.get(theName);
			// The same instance is handed out on every call, so rewinding also moves the position
			// seen by earlier callers; mode and length are ignored for an existing file.
			aFile.setPosition(0);
			return aFile;
		}
		else {
			MemFile aFile = new MemFile(theName, theMode, (int)theLength, this);
			mFiles.put(theName, aFile);
			return aFile;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void moveFile(String theOrigin, String theDestination) throws IOException {
		if (mFiles.containsKey(theOrigin)) {
			// remove hands back the stored instance, so the file object keeps its identity and
			// replaces any file already at the destination.
			mFiles.put(theDestination, mFiles.remove(theOrigin));
		}
		else {
			throw new IOException(theOrigin + " not found");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void copyFile(String theOrigin, String theDestination) throws IOException {
		if (mFiles.containsKey(theOrigin)) {
			// The copy overwrites any existing destination entry.
			mFiles.put(theDestination, mFiles.get(theOrigin).copy());
		}
		else {
			throw new IOException(theOrigin + " not found");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Directory getTemporary() throws IOException {
		// Each call gives a fresh, empty directory that shares no files with this one.
		return new MemDirectory();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clearFiles() throws IOException {
		mFiles.clear();
	}
}
