package com.selrobex.common.io.mem;

import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.impl.AbstractDirectory;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.util.Arrays;

/**
 * An {@link IOFile} held in a byte array that grows by the directory's block size. Closing it
 * keeps the data, so the directory can hand it out again.
 */
public class MemFile implements IOFile {

	private final String mName;

	private final int mBlockSize;

	private byte[] mData = new byte[0];

	/**
	 * One past the last byte written.
	 */
	private int mLength;

	/**
	 * @param theLength the expected length, unused: the file grows as it is written
	 */
	public MemFile(String theName, IOFile.Mode theMode, int theLength, AbstractDirectory theDirectory) {
		this(theName, theDirectory.getBlockSize());
	}

	private MemFile(String theName, int theBlockSize) {
		mName = theName;
		mBlockSize = Math.max(1, theBlockSize);
	}

	/**
	 * Does nothing: every read and write names its own position, so there is no position to move.
	 */
	public void setPosition(long thePosition) {
	}

	/**
	 * Returns a file of the same name holding a copy of the data.
	 */
	public MemFile copy() {
		MemFile aCopy = new MemFile(mName, mBlockSize);
		aCopy.mData = mData.clone();
		aCopy.mLength = mLength;
		return aCopy;
	}

	@Override
	public int readInt(long thePosition) throws IOException {
		byte[] aBytes = new byte[Ints.BYTES];
		read(aBytes, thePosition);
		return Ints.fromByteArray(aBytes);
	}

	@Override
	public long readLong(long thePosition) throws IOException {
		byte[] aBytes = new byte[Longs.BYTES];
		read(aBytes, thePosition);
		return Longs.fromByteArray(aBytes);
	}

	@Override
	public void read(byte[] theData, long thePosition) throws IOException {
		read(theData, 0, theData.length, thePosition);
	}

	@Override
	public void read(byte[] theData, int theOffset, int theLength, long thePosition) throws IOException {
		// Bytes past the end read as 0.
		int aCount = (int) Math.max(0, Math.min(theLength, mLength - thePosition));
		System.arraycopy(mData, (int) Math.min(thePosition, mLength), theData, theOffset, aCount);
		Arrays.fill(theData, theOffset + aCount, theOffset + theLength, (byte) 0);
	}

	@Override
	public void writeInt(int theValue, long thePosition) throws IOException {
		write(Ints.toByteArray(theValue), thePosition, 0, Ints.BYTES);
	}

	@Override
	public void writeLong(long theValue, long thePosition) throws IOException {
		write(Longs.toByteArray(theValue), thePosition, 0, Longs.BYTES);
	}

	@Override
	public void write(byte[] theData, long thePosition, int theOffset, int theLength) throws IOException {
		int aEnd = Ints.checkedCast(thePosition + theLength);
		if (aEnd > mData.length) {
			// At least doubled, so a file written in order is not copied once per block.
			int aCapacity = Math.max(aEnd, mData.length * 2);
			mData = Arrays.copyOf(mData, (aCapacity + mBlockSize - 1) / mBlockSize * mBlockSize);
		}
		System.arraycopy(theData, theOffset, mData, (int) thePosition, theLength);
		mLength = Math.max(mLength, aEnd);
	}

	@Override
	public long length() {
		return mLength;
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}

	@Override
	public String toString() {
		return mName;
	}
}
