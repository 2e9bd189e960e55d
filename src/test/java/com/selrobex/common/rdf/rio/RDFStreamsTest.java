/*
 * Tests that RDFStreams builders read RDF from single files of each format, from gzip and zip
 * archives, from folders and from open streams, and compares what is parsed with RDFTestData's
 * expected sets. A shared helper parses a builder into one StatementCollector and turns the result
 * into a set through quads, so each assertion compares sets with no order. Further tests check
 * that contexts are set per given file or folder, that a file whose name gives no format is
 * refused, and, on Linux, that parsed files are no longer held open by the process.
 */
package com.selrobex.common.rdf.rio;

import static com.selrobex.common.rdf.RDFTestData.copy;
import static com.selrobex.common.rdf.RDFTestData.nt;
import static com.selrobex.common.rdf.RDFTestData.quads;
import static com.selrobex.common.rdf.RDFTestData.rdf;
import static com.selrobex.common.rdf.RDFTestData.ttl;
import static com.selrobex.common.rdf.RDFTestData.union;
import static com.selrobex.common.rdf.model.Values.uri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openrdf.model.Statement;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.UnsupportedRDFormatException;
import org.openrdf.rio.helpers.StatementCollector;

public class RDFStreamsTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * Every stream the builder yields is parsed into the same collector, so statements from
	 * several files or entries end up in one collection; as a Set, the result ignores order and
	 * collapses equal statements.
	 */
	private static Set<Statement> parse(final RDFStreamBuilder theBuilder) throws Exception {
		StatementCollector aCollector = new StatementCollector();
		theBuilder.parse(aCollector);
		return quads(aCollector.getStatements());
	}

	@Test
	public void forFileParsesEachFormatArchivesAndFolders() throws Exception {
		File aDir = mFolder.newFolder("data");
		File aTtl = copy("data.ttl", aDir);
		File aRdf = copy("data.rdf", aDir);
		// data.nt goes to the root, not into the folder, so the folder's N-Triples statements
		// reach it only through the gzip copy.
		File aNt = copy("data.nt", mFolder.getRoot());

		File aGz = new File(aDir, "data.nt.gz");
		// The gzip holds the same N-Triples bytes, so reading it is expected to give nt(null),
		// with the format taken from the inner name data.nt.
		try (GZIPOutputStream aOut = new GZIPOutputStream(new FileOutputStream(aGz))) {
			Files.copy(aNt.toPath(), aOut);
		}
		File aZip = mFolder.newFile("data.zip");
		// The zip is written to the root, outside the folder, and its entries sit under an in/
		// path; the expected union of ttl and rdf means each entry is read in the format of its
		// own name.
		try (ZipOutputStream aOut = new ZipOutputStream(new FileOutputStream(aZip))) {
			for (File aFile : new File[] { aTtl, aRdf }) {
				aOut.putNextEntry(new ZipEntry("in/" + aFile.getName()));
				Files.copy(aFile.toPath(), aOut);
				aOut.closeEntry();
			}
		}
		// a file of no known format inside a folder is skipped
		Files.write(new File(aDir, "notes.txt").toPath(), "not rdf".getBytes());

		assertEquals(ttl(null), parse(RDFStreams.forFile(aTtl)));
		assertEquals(nt(null), parse(RDFStreams.forFile(aNt)));
		assertEquals(rdf(null), parse(RDFStreams.forFile(aRdf)));
		assertEquals(nt(null), parse(RDFStreams.forFile(aGz)));
		assertEquals(union(ttl(null), rdf(null)), parse(RDFStreams.forFile(aZip)));
		// The folder holds data.ttl, data.rdf, data.nt.gz and notes.txt, and the expected union
		// has nothing more, so the .txt file is passed over here, unlike when it is named
		// directly.
		assertEquals(union(ttl(null), rdf(null), nt(null)), parse(RDFStreams.forFile(aDir)));

		try (InputStream aIn = new FileInputStream(aTtl)) {
			// A raw stream has no file name to take a format from, so the format is given
			// explicitly.
			assertEquals(ttl(null), parse(RDFStreams.forStream(aIn).format(RDFFormat.TURTLE)));
		}

		// each file, or folder, given gets its own context; the files of a folder share the folder's
		List<RDFStream> aStreams = RDFStreams.forFile(aNt, aDir).contexts(theFile -> uri(theFile.toURI().toString())).build();
		// Five matches data.nt plus the four files written into the folder, notes.txt among them.
		assertEquals(5, aStreams.size());
		for (RDFStream aStream : aStreams) {
			// A stream is told apart by its name, which for data.nt equals the file's path string;
			// every other stream comes from the folder and must carry the folder's URI rather than
			// one for its own file.
			File aGiven = aStream.getName().equals(aNt.toString()) ? aNt : aDir;
			assertEquals(uri(aGiven.toURI().toString()), aStream.getContext());
			assertTrue(aStream.hasContext());
		}
		// Without contexts(...) a built stream has no context.
		assertFalse(RDFStreams.forFile(aTtl).build().get(0).hasContext());
	}

	@Test
	public void aFileOfNoKnownFormatIsRefusedWhenGivenByName() throws Exception {
		try {
			parse(RDFStreams.forFile(mFolder.newFile("notes.txt")));
			fail("a .txt file has no RDF format");
		}
		catch (UnsupportedRDFormatException e) {
			// expected
		}
	}

	/** Whether this process holds the file open (Linux). */
	private static boolean isOpen(final File theFile) throws IOException {
		// Each entry under /proc/self/fd is a symbolic link to what the descriptor holds; its
		// target is compared with the file's real path, which resolves any links in the temporary
		// folder's path so the two match. Without /proc the listing throws.
		try (DirectoryStream<Path> aHandles = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path aHandle : aHandles) {
				if (Files.isSymbolicLink(aHandle) && Files.readSymbolicLink(aHandle).equals(theFile.toPath().toRealPath())) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void filesAreClosedOnceParsedOrAskedForTheirContext() throws Exception {
		File aNt = copy("data.nt", mFolder.getRoot());
		File aGz = mFolder.newFile("data.nt.gz");
		try (GZIPOutputStream aOut = new GZIPOutputStream(new FileOutputStream(aGz))) {
			Files.copy(aNt.toPath(), aOut);
		}
		File aZip = mFolder.newFile("data.zip");
		try (ZipOutputStream aOut = new ZipOutputStream(new FileOutputStream(aZip))) {
			aOut.putNextEntry(new ZipEntry("data.nt"));
			Files.copy(aNt.toPath(), aOut);
		}

		// Both files give the same N-Triples, so their union equals one nt set; afterwards neither
		// file may still be held open.
		assertEquals(union(nt(null), nt(null)), parse(RDFStreams.forFile(aNt, aGz)));
		assertFalse(isOpen(aNt));
		assertFalse(isOpen(aGz));
		// Only building the zip's stream and asking for its context, with nothing parsed, must
		// also leave no handle on the zip.
		assertFalse(RDFStreams.forFile(aZip).build().get(0).hasContext());
		assertFalse(isOpen(aZip));
	}
}
