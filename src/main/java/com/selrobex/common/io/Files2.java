package com.selrobex.common.io;

import java.io.File;
import java.io.IOException;

/**
 * <p>Utilities for files, beside Guava's Files.</p>
 */
public final class Files2 {

	private Files2() {
		throw new AssertionError();
	}

	/**
	 * Creates the directory and its parents unless it exists.
	 *
	 * @throws IOException if it is not a directory afterwards
	 */
	public static void createDirectory(File theDirectory) throws IOException {
		if (!theDirectory.mkdirs() && !theDirectory.isDirectory()) {
			throw new IOException("Cannot create directory " + theDirectory);
		}
	}
}
