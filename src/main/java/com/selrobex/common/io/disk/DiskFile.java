/*
 * Opens the file read-write and reads or writes it at absolute positions through its FileChannel,
 * so calls share no file position. Typed reads allocate a buffer, fill it, then flip it for
 * decoding; typed writes fill a buffer and hand it to a loop that writes until nothing remains.
 * Bytes past the end of the file read as 0 rather than failing.
 */
package com.selrobex.common.io.disk;

import com.selrobex.common.io.Directory;
import com.selrobex.common.io.IOFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * An {@link IOFile} on the FileChannel of a file on disk.
 */
public class DiskFile implements IOFile {

	private final File mFile;

	private final FileChannel mChannel;

	public DiskFile(File theFile, IOFile.Mode theMode) throws IOException {
		mFile = theFile;
		// The file is opened "rw" whatever theMode is, and it is created if it does not exist.
		mChannel = new RandomAccessFile(theFile, "rw").getChannel();
	}

	public FileChannel getChannel() {
		return mChannel;
	}

	@Override
	public int readInt(long thePosition) throws IOException {
		// ByteBuffer defaults to big-endian, so this matches the byte order writeInt uses.
		return read(Integer.BYTES, thePosition).getInt();
	}

	@Override
	public long readLong(long thePosition) throws IOException {
		return read(Long.BYTES, thePosition).getLong();
	}

	@Override
	public void read(byte[] theData, long thePosition) throws IOException {
		read(theData, 0, theData.length, thePosition);
	}

	@Override
	public void read(byte[] theData, int theOffset, int theLength, long thePosition) throws IOException {
		read(ByteBuffer.wrap(theData, theOffset, theLength), thePosition);
	}

	private ByteBuffer read(int theLength, long thePosition) throws IOException {
		ByteBuffer aBuffer = ByteBuffer.allocate(theLength);
		read(aBuffer, thePosition);
		// flip moves the limit to the bytes filled and the position back to 0, so getInt or
		// getLong decodes from the first byte.
		return aBuffer.flip();
	}

	/**
	 * Fills the buffer; bytes past the end of the file read as 0.
	 */
	private void read(ByteBuffer theBuffer, long thePosition) throws IOException {
		long aPosition = thePosition;
		int aRead = 0;
		// A channel read can return fewer bytes than asked, and -1 at end of file ends the loop;
		// for an 8-byte read with 3 bytes left, the first read gives 3, the next -1, and the loop
		// below fills the other 5 bytes with 0.
		while (theBuffer.hasRemaining() && aRead >= 0) {
			aRead = mChannel.read(theBuffer, aPosition);
			aPosition += aRead;
		}
		while (theBuffer.hasRemaining()) {
			theBuffer.put((byte) 0);
		}
	}

	@Override
	public void writeInt(int theValue, long thePosition) throws IOException {
		// The absolute putInt leaves the buffer position at 0, so all 4 bytes stay remaining for
		// the write loop.
		write(ByteBuffer.allocate(Integer.BYTES).putInt(0, theValue), thePosition);
	}

	@Override
	public void writeLong(long theValue, long thePosition) throws IOException {
		write(ByteBuffer.allocate(Long.BYTES).putLong(0, theValue), thePosition);
	}

	@Override
	public void write(byte[] theData, long thePosition, int theOffset, int theLength) throws IOException {
		write(ByteBuffer.wrap(theData, theOffset, theLength), thePosition);
	}

	private void write(ByteBuffer theBuffer, long thePosition) throws IOException {
		long aPosition = thePosition;
		while (theBuffer.hasRemaining()) {
			// A channel write can take fewer bytes than remain, so the position moves by each
			// count until the buffer is empty; writing past the end grows the file.
			aPosition += mChannel.write(theBuffer, aPosition);
		}
	}

	@Override
	public long length() throws IOException {
		return mChannel.size();
	}

	/**
	 * Forces the written bytes to the disk.
	 */
	@Override
	public void flush() throws IOException {
		// false forces the content only, not metadata such as the modification time.
		mChannel.force(false);
	}

	@Override
	public void close() throws IOException {
		mChannel.close();
	}

	@Override
	public String toString() {
		return mFile.toString();
	}

	/**
	 * Opens the files of a {@link DiskDirectory}.
	 */
	public static class Factory {
		/**
		 * @param theLength the expected length, unused: the file grows as it is written
		 * @param theDirectory the directory of the file
		 */
		public DiskFile create(File theFile, IOFile.Mode theMode, long theLength, Directory theDirectory) throws IOException {
			return new DiskFile(theFile, theMode);
		}
	}
}
