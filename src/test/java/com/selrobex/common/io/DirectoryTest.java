/*
 * Runs one scenario against both the disk-backed and the in-memory Directory, so the two must
 * agree on lengths, names and bytes. The scenario writes, renames, copies, deletes and rereads
 * files, then clears and closes the directory.
 */
package com.selrobex.common.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.disk.DiskFile;
import com.selrobex.common.io.mem.MemDirectory;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectoryTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@Test
	public void diskAndMemoryDirectoriesManageFiles() throws IOException {
		check(new DiskDirectory(mFolder.newFolder("dir"), new DiskFile.Factory()));
		check(new MemDirectory());
	}

	private static void check(Directory theDirectory) throws IOException {
		IOFile aFile = theDirectory.getFile("a", IOFile.Mode.READ_WRITE, 16);
		aFile.writeLong(-3, 4);
		// Bytes 2 and 3 land at positions 12 and 13, after the long at 4 to 11, so the file is 14
		// bytes long.
		aFile.write(new byte[] { 1, 2, 3 }, 12, 1, 2);
		aFile.close();
		theDirectory.getFile("b", IOFile.Mode.READ_WRITE, 16).close();
		assertEquals(14, theDirectory.getFileLength("a"));
		assertEquals(0, theDirectory.getFileLength("b"));

		theDirectory.moveFile("a", "c");
		// The copy is made from the renamed file, so d carries what was written to a.
		theDirectory.copyFile("c", "d");
		assertTrue(theDirectory.deleteFile("b"));
		String[] aNames = theDirectory.getFilenames();
		Arrays.sort(aNames);
		assertArrayEquals(new String[] { "c", "d" }, aNames);
		assertFalse(theDirectory.fileExists("a"));

		IOFile aCopy = theDirectory.getFile("d", IOFile.Mode.READ_WRITE, 16);
		byte[] aBytes = new byte[4];
		// Reads 3 bytes from position 11 into slots 1 to 3: first the last byte of -3 in
		// big-endian order (0xFD, read as -3), then 2 and 3, while slot 0 stays 0.
		aCopy.read(aBytes, 1, 3, 11);
		assertEquals(-3, aCopy.readLong(4));
		assertArrayEquals(new byte[] { 0, -3, 2, 3 }, aBytes);
		// bytes past the end read as 0
		aCopy.read(aBytes, 1_000_000);
		// Every slot is overwritten with 0, including those just filled.
		assertArrayEquals(new byte[4], aBytes);
		aCopy.close();

		theDirectory.clearFiles();
		assertEquals(0, theDirectory.getFilenames().length);
		theDirectory.close();
	}
}
