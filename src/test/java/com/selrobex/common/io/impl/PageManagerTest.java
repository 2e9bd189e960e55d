/*
 * Checks PageManagerImpl in two setups: single pages in memory-mapped files, and linked
 * multi-pages. It covers pages persisting across close and reopen, freed IDs coming back from the
 * free list, repair adding missing pages, IDs running past the int range, and the object writer
 * reporting which values each page took. Each reopen builds a new manager on the same Directory.
 * Whatever is checked after a reopen, including the free list, therefore comes from what was
 * stored.
 */
package com.selrobex.common.io.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.FlushableByteWriter;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.ObjectWriter;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageByteWriter;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.disk.DiskFile;
import com.selrobex.common.io.mem.MemDirectory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PageManagerTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * Four pages of 64 bytes a file.
	 */
	private static PageManagerImpl mappedManager(Directory theDirectory) throws IOException {
		return new PageManagerImpl(theDirectory, "pages", new MemMappedPagedFile.Factory(), new SinglePage.Factory(), AbstractPagedFile.HEADER_SIZE + 4 * 64, 64);
	}

	/**
	 * Multi-pages of 64 bytes in files of 1024 bytes.
	 */
	private static PageManagerImpl multiPageManager(Directory theDirectory) throws IOException {
		return new PageManagerImpl(theDirectory, "pages", new PagedFileImpl.Factory(), new MultiPage.Factory(), 1024, 64);
	}

	@Test
	public void mappedPagesPersistAreReusedSpillAndRepair() throws IOException {
		Directory aDirectory = new DiskDirectory(mFolder.getRoot(), new DiskFile.Factory());
		PageManagerImpl aManager = mappedManager(aDirectory);
		// Five pages at four per file put page 4 in a second file, pages.1.
		for (int i = 0; i < 5; i++) {
			PageByteWriter aWriter = aManager.newPage().write();
			aWriter.writeLong(i * 11);
			aWriter.writeString("page " + i);
			aWriter.flush();
		}
		assertEquals(5, aManager.size());
		assertTrue(aDirectory.fileExists("pages.1"));

		aManager.freePage(2);
		// The freed ID is the next one handed out.
		assertEquals(2, aManager.newPage().getID());
		aManager.freePage(1);
		// Flush and close store the free list, which now holds page 1.
		aManager.flush();
		aManager.close();

		// The free list was stored on a new page 5, which is free as well.
		aManager = mappedManager(aDirectory);
		assertEquals(6, aManager.size());
		assertEquals(2, aManager.getFreePageCount());
		// Page 2 was freed and handed out again without being written, so its earlier bytes still
		// read back.
		for (int i : new int[] { 0, 2, 4 }) {
			ByteReader aReader = aManager.getPage(i).read();
			assertEquals(i * 11, aReader.readLong());
			assertEquals("page " + i, aReader.readString());
		}

		// Page 5 is the last page of the last file: nothing to repair, until page 6 is in use.
		assertFalse(aManager.repair(5));
		// Repairing page 6 grows the manager to 7 pages, and a second call finds nothing to do.
		assertTrue(aManager.repair(6));
		assertEquals(7, aManager.size());
		assertFalse(aManager.repair(6));

		// The temporary manager keeps its own pages, starting empty with IDs from 0.
		PageManager aTemp = aManager.createTempManager();
		assertEquals(0, aTemp.size());
		assertEquals(0, aTemp.newPage().getID());
		aTemp.close();
		aManager.close();
	}

	@Test
	public void multiPageDataSpansLinkedPages() throws IOException {
		MemDirectory aDirectory = new MemDirectory();
		PageManagerImpl aManager = multiPageManager(aDirectory);
		byte[] aData = new byte[200];
		for (int i = 0; i < aData.length; i++) {
			aData[i] = (byte) i;
		}
		Page aPage = aManager.newPage();
		PageByteWriter aWriter = aPage.write();
		aWriter.write(aData);
		aWriter.flush();
		// The 200 bytes take page 0 and four linked pages.
		assertEquals(5, aManager.size());
		assertArrayEquals(aData, read(aManager.getPage(0).read(), aData.length));

		// A shorter rewrite frees the pages it no longer needs.
		aWriter = aPage.write();
		aWriter.write(aData, 0, 10);
		aWriter.flush();
		// Only page 0 is still needed, so pages 1 to 4 are freed.
		assertEquals(4, aManager.getFreePageCount());
		aManager.close();

		aManager = multiPageManager(aDirectory);
		// The free count survives reopening.
		assertEquals(4, aManager.getFreePageCount());
		assertArrayEquals(Arrays.copyOf(aData, 10), read(aManager.getPage(0).read(), 10));
		aManager.close();
	}

	@Test
	public void pagesFreedFromAChainAreReusedWithoutTheirLinks() throws IOException {
		PageManagerImpl aManager = multiPageManager(new MemDirectory());
		byte[] aData = new byte[200];
		Arrays.fill(aData, (byte) 7);
		Page aPage = aManager.newPage();
		for (int aLength : new int[] { 200, 10 }) {
			PageByteWriter aWriter = aPage.write();
			aWriter.write(aData, 0, aLength);
			aWriter.flush();
		}

		// pages 1 to 4 come back from the free list; the first takes a new chain, the others one byte each
		List<Page> aReused = new ArrayList<Page>();
		for (int i = 0; i < 4; i++) {
			aReused.add(aManager.newPage());
			PageByteWriter aWriter = aReused.get(i).write();
			aWriter.write(aData, 0, i == 0 ? 200 : 1);
			aWriter.flush();
		}
		// The one-byte writes to the other reused pages must not disturb the first page's chain,
		// which still reads back all 200 bytes.
		assertArrayEquals(aData, read(aReused.get(0).read(), 200));
		// Every freed page was handed out again.
		assertEquals(0, aManager.getFreePageCount());
		aManager.close();
	}

	private static byte[] read(ByteReader theReader, int theLength) throws IOException {
		// The reader's length must equal the expected length before any bytes are read.
		assertEquals(theLength, theReader.length());
		byte[] aBytes = new byte[theLength];
		theReader.read(aBytes);
		return aBytes;
	}

	@Test
	public void pageIdsPassIntRangeInLaterFiles() throws IOException {
		MemDirectory aDirectory = new MemDirectory();
		for (int i = 0; i < 3; i++) {
			// The three page files exist before the manager is created.
			aDirectory.getFile("pages." + i, IOFile.Mode.READ_WRITE, 0);
		}
		// 1.5 billion pages a file: the first page of file 2 is page 3 billion.
		PageManagerImpl aManager = new PageManagerImpl(aDirectory, "pages", new PagedFileImpl.Factory(), new SinglePage.Factory(), AbstractPagedFile.HEADER_SIZE + 16L * 1_500_000_000, 16);
		long aID = aManager.newPage().getID();
		// 3 billion is above Integer.MAX_VALUE, so the ID must travel as a long through newPage
		// and getPage.
		assertEquals(3_000_000_000L, aID);
		assertEquals(aID, aManager.getPage(aID).getID());
		aManager.close();
	}

	@Test
	public void objectWriterReportsEachFilledPage() throws IOException {
		PageManagerImpl aManager = new PageManagerImpl(new MemDirectory(), "pages", new PagedFileImpl.Factory(), new SinglePage.Factory(), 1024, 32);
		// Each value is written as a 4-byte int into the page writer, and flush flushes that
		// writer.
		PageObjectWriterImpl<Integer> aWriter = new PageObjectWriterImpl<>(aManager, (FlushableByteWriter theBytes) -> new AbstractObjectWriter<Integer>() {
			@Override
			public void write(Integer theObject) throws IOException {
				theBytes.writeInt(theObject);
			}

			@Override
			public void flush() throws IOException {
				theBytes.flush();
			}
		});
		List<String> aPages = new ArrayList<>();
		// Records the page ID, the first and last value, and the count for each filled page.
		aWriter.listener((thePageID, theFirst, theLast, theCount) -> aPages.add(thePageID + ":" + theFirst + "-" + theLast + "x" + theCount));

		// A page holds 28 bytes, seven ints.
		for (int i = 1; i <= 10; i++) {
			aWriter.write(i);
		}
		aWriter.flush();
		// Seven ints fill page 0 with 1 to 7, and flush closes page 1 with 8 to 10.
		assertEquals(Arrays.asList("0:1-7x7", "1:8-10x3"), aPages);

		ByteReader aReader = aManager.getPage(1).read();
		// Page 1 holds three ints, 12 bytes, starting with 8.
		assertEquals(12, aReader.length());
		assertEquals(8, aReader.readInt());
		aManager.close();
	}
}
