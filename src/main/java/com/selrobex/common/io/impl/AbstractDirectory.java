package com.selrobex.common.io.impl;

import com.selrobex.common.io.Directory;

import java.io.IOException;
import java.util.UUID;

/**
 * Implements the parts of a {@link Directory} that follow from its other methods.
 */
public abstract class AbstractDirectory implements Directory {

	/**
	 * The size of the blocks that files of this directory grow by, 0 where files grow by themselves.
	 */
	private final int mBlockSize;

	protected AbstractDirectory() {
		this(0);
	}

	protected AbstractDirectory(int theBlockSize) {
		mBlockSize = theBlockSize;
	}

	public int getBlockSize() {
		return mBlockSize;
	}

	@Override
	public void clearFiles() throws IOException {
		for (String aName : getFilenames()) {
			deleteFile(aName);
		}
	}

	@Override
	public String getTempFilename() throws IOException {
		return "temp-" + UUID.randomUUID();
	}
}
