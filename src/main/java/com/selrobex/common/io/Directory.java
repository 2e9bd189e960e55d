package com.selrobex.common.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * <p>A flat set of named files.</p>
 */
public interface Directory extends Closeable {

	/**
	 * @return whether the file existed
	 */
	boolean deleteFile(String theName) throws IOException;

	boolean fileExists(String theName) throws IOException;

	/**
	 * Opens the file, creating it if it does not exist.
	 *
	 * @param theLength the length expected, a sizing hint for the new file
	 */
	IOFile getFile(String theName, IOFile.Mode theMode, long theLength) throws IOException;

	String[] getFilenames() throws IOException;

	long getFileLength(String theName) throws IOException;

	/**
	 * Renames the file, replacing any file of the destination name.
	 */
	void moveFile(String theOrigin, String theDestination) throws IOException;

	void copyFile(String theOrigin, String theDestination) throws IOException;

	/**
	 * Returns a new, empty directory of the same kind.
	 */
	Directory getTemporary() throws IOException;

	/**
	 * Deletes every file of this directory.
	 */
	void clearFiles() throws IOException;

	/**
	 * Returns a file name that no file of this directory uses.
	 */
	String getTempFilename() throws IOException;
}
