/*
 * Checks SegmentedFile implementations over a FileChannel. Values written through buffers in
 * several segments must survive flush, close and reopen. A buffer taken before its segment is
 * evicted must still be readable afterwards. Memory is capped at one or two segments, so touching
 * three segments forces eviction.
 */
package com.selrobex.common.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SegmentedFileTest {

	private static final int SEGMENT_SIZE = 16;

	private static final int PAGE = 4096;

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * Lets check open the same configuration twice, once to write and once to read back.
	 */
	private interface Opener {
		SegmentedFile open(FileChannel theChannel) throws IOException;
	}

	@Test
	public void buffersAcrossSegmentsReadBackAfterReopen() throws IOException {
		// Segments start after 8 bytes; two are kept mapped, so the third evicts and unmaps the first.
		check(mFolder.newFile(), 8, theChannel -> SegmentedFileBuilder.newBuilder().file(theChannel).fileOffset(8).segmentSize(SEGMENT_SIZE).maxMemory(2 * SEGMENT_SIZE).build());
		// One segment is kept, then two: an evicted segment is written back, flush writes the ones kept.
		check(mFolder.newFile(), 0, theChannel -> new OffHeapSegmentedFile(SegmentedFileBuilder.newBuilder().file(theChannel).segmentSize(SEGMENT_SIZE).maxMemory(SEGMENT_SIZE)));
		check(mFolder.newFile(), 0, theChannel -> new OffHeapSegmentedFile(SegmentedFileBuilder.newBuilder().file(theChannel).segmentSize(SEGMENT_SIZE).maxMemory(2 * SEGMENT_SIZE)));
	}

	@Test
	public void buffersStayValidAfterTheirSegmentIsEvicted() throws IOException {
		// One segment of a memory page is kept, so segment 1 evicts segment 0 and segment 2, past the
		// end, evicts segment 1.
		checkEvicted(SegmentedFileBuilder.newBuilder().file(channel(mFolder.newFile())).segmentSize(PAGE).maxMemory(PAGE).build());
		checkEvicted(new OffHeapSegmentedFile(SegmentedFileBuilder.newBuilder().file(channel(mFolder.newFile())).segmentSize(PAGE).maxMemory(PAGE)));
	}

	/**
	 * Writes 7 through a buffer in segment 0, loads segments 1 and 2, then reads aFirst again
	 * after segment 0 has been evicted. Segment 2 lies past the end of the file and reads as 0.
	 */
	private static void checkEvicted(SegmentedFile theFile) throws IOException {
		ByteBuffer aFirst = theFile.getBuffer(0, 8);
		aFirst.putLong(0, 7);
		theFile.getBuffer(PAGE);
		ByteBuffer aSecond = theFile.getBuffer(2 * PAGE, 8);
		assertEquals(0, aSecond.getLong(0));
		aSecond.putLong(0, 8);
		assertEquals(7, aFirst.getLong(0));
		theFile.close();
	}

	private static void check(File theFile, int theFileOffset, Opener theOpener) throws IOException {
		SegmentedFile aFile = theOpener.open(channel(theFile));
		for (int i = 0; i < 3; i++) {
			// Each long starts 4 bytes into segment i, so every write lands in a different
			// segment; with a file offset of 8, i = 2 writes at 8 + 32 + 4 = 44.
			aFile.getBuffer(theFileOffset + i * SEGMENT_SIZE + 4, 8).putLong(0, 100 + i);
		}
		aFile.flush();
		aFile.close();

		// The file is reopened on a fresh channel, so the values must come from the file and not
		// from memory kept by the first instance.
		aFile = theOpener.open(channel(theFile));
		for (int i = 0; i < 3; i++) {
			assertEquals(100 + i, aFile.getBuffer(theFileOffset + i * SEGMENT_SIZE + 4).getLong(0));
		}
		aFile.close();
	}

	private static FileChannel channel(File theFile) throws IOException {
		// Without CREATE the file must already exist, which TemporaryFolder.newFile ensures.
		return FileChannel.open(theFile.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE);
	}
}
