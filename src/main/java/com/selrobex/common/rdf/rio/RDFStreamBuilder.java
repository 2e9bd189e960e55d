/*
 * Collects parse options fluently and turns either one input stream or a set of files into
 * RDFStream objects, which build returns and parse runs in order. A stream becomes a single stream
 * and requires a format. Files are walked, directories recursively, into one stream each, with the
 * context chosen per file. Each stream unwraps gzip formats, skips a byte order mark and hands the
 * bytes to a parser using the shared value factory and the config's base URI. Zip files are parsed
 * entry by entry.
 */
package com.selrobex.common.rdf.rio;

import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Closeables;

import info.aduna.io.UncloseableInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.input.BOMInputStream;
import org.openrdf.model.Resource;
import org.openrdf.rio.ParserConfig;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.UnsupportedRDFormatException;

public final class RDFStreamBuilder {

    private RDFFormat mFormat;

    /**
     * Defaults to a constant null context; for stream input, build reads the constant straight out
     * of this object.
     */
    private Function<File, Resource> mContexts = new ConstantResourceFunction(null);

    private ParserConfig mConfig = new ParserConfig();

    /**
     * Only one of these two fields is set, by whichever package-private constructor was used, and
     * build checks the stream first.
     */
    private Iterable<File> mFiles;
    private InputStream mStream;

    RDFStreamBuilder(Iterable<File> theFiles) {
        mFiles = theFiles;
    }

    RDFStreamBuilder(InputStream theStream) {
        mStream = theStream;
    }

    public RDFStreamBuilder format(final RDFFormat theFormat) {
        mFormat = theFormat;
        return this;
    }

    public RDFStreamBuilder config(ParserConfig theConfig) {
        // Null is rejected because every stream reads its settings, such as the base URI, from
        // this config.
        Preconditions.checkNotNull(theConfig, "Config cannto be null");
        mConfig = theConfig;
        return this;
    }

    public RDFStreamBuilder context(final Resource theContext) {
        // The resource is wrapped in a constant function so that stream input, which has no file
        // to pass in, can still pick it up in build.
        return contexts(new ConstantResourceFunction(theContext));
    }

    public RDFStreamBuilder contexts(final Function<File, Resource> theContexts) {
        // Any other function is applied once per top-level file; for stream input, build ignores
        // it and uses a null context.
        mContexts = theContexts;
        return this;
    }

    public void parse(final RDFHandler theHandler) throws RDFParseException, RDFHandlerException, IOException {
        // All built streams are parsed in order into the same handler, so an exception from one
        // stream stops the streams after it.
        for (RDFStream aStream : build()) {
            aStream.parse(theHandler);
        }
    }

    public List<RDFStream> build() {
        if (mStream != null) {
            // Stream input has no file name to guess a format from, so the format must be given.
            Preconditions.checkNotNull(mFormat, "No RDF format provided");
            Resource aContext = mContexts instanceof ConstantResourceFunction ? ((ConstantResourceFunction) mContexts).mContext : null;
            return ImmutableList.<RDFStream>of(new RDFInputStream(mStream, aContext, mConfig, mFormat));
        }
        else if (mFiles != null) {
            List<RDFStream> aParsers = Lists.newArrayList();

            for (File aFile : mFiles) {
                // Top-level files pass false for ignoreUnsupported, so an unrecognised extension
                // throws when that file is parsed, while files found inside directories are
                // skipped instead.
                createParsers(aParsers, aFile, mContexts.apply(aFile), false);
            }

            return aParsers;
        }
        else {
            throw new IllegalArgumentException("No input provided");
        }
    }

    private void createParsers(final List<RDFStream> theParsers,
                               final File theFile,
                               final Resource theContext,
                               final boolean theIgnoreUnsupported) {
        if (theFile.isDirectory()) {
            // Every file under a directory, at any depth, shares the context computed for the
            // directory itself.
            for (File aFile : theFile.listFiles()) {
                createParsers(theParsers, aFile, theContext, true);
            }
        }
        else {
            RDFStream aParser = new RDFFileStream(theFile, theContext, mConfig, mFormat, theIgnoreUnsupported);
            theParsers.add(aParser);
        }
    }

    private static class ConstantResourceFunction implements Function<File, Resource> {
        private final Resource mContext;

        public ConstantResourceFunction(final Resource theContext) {
            this.mContext = theContext;
        }

        @Override
        public Resource apply(final File input) {
            return mContext;
        }
    }

    /**
     * Holds the context, parser config and default format shared by both kinds of stream, and does
     * the actual parsing of a byte stream.
     */
    private abstract static class RDFAbstractStream implements RDFStream {

        private final Resource mDefaultContext;
        private final ParserConfig mConfig;
        protected RDFFormat mDefaultFormat;

        private RDFAbstractStream(final Resource theContext, final ParserConfig theConfig, final RDFFormat theFormat) {
            mDefaultContext = theContext;
            mConfig = theConfig;
            mDefaultFormat = theFormat;
        }

        protected void parse(final RDFHandler theHandler, InputStream theStream, RDFFormat theFormat) throws RDFParseException,
                                                                                          RDFHandlerException,
                                                                                          IOException {
            // A gzip-wrapped format is replaced by its base format. The stream is decompressed
            // only if it is not already a GZIPInputStream, so a .gz file opened by RDFFileStream
            // is not decompressed twice.
            if (theFormat instanceof RDFGzipFormat) {
                theFormat = ((RDFGzipFormat) theFormat).getBaseFormat();
                if (!(theStream instanceof GZIPInputStream)) {
                    theStream = new GZIPInputStream(theStream);
                }
            }

            // BOMInputStream drops a leading UTF-8 byte order mark before the parser sees the
            // bytes.
            InputStream aStream = theStream instanceof BOMInputStream
                    ? theStream : new BOMInputStream(theStream);

            RDFParser aParser = StreamStatementSources.createParser(theFormat, mConfig);
            aParser.setValueFactory(DrasatorValueFactory.instance());
            aParser.setRDFHandler(theHandler);
            aParser.parse(aStream, mConfig.get(ExtParserSettings.BASE_URI));
        }

        @Override
        public Resource getContext() {
            return mDefaultContext;
        }

        @Override
        public boolean hasContext() {
            // True when a context was given or when the format itself carries named graphs.
            // RDFInputStream always has a format here because build requires one, and
            // RDFFileStream overrides this method to guess the format.
            return mDefaultContext != null || mDefaultFormat.supportsContexts();
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    private static class RDFInputStream extends RDFAbstractStream {

        private final SizeInputStream mStream;

        private RDFInputStream(final InputStream theStream, final Resource theContext, final ParserConfig theConfig, final RDFFormat theFormat) {
            super(theContext, theConfig, theFormat);
            mStream = new SizeInputStream(theStream);
        }

        @Override
        public void parse(final RDFHandler theHandler) throws IOException, RDFParseException, RDFHandlerException {
            parse(theHandler, mStream, mDefaultFormat);
        }

        @Override
        public String getName() {
            return (mDefaultFormat == null ? "RDF" : mDefaultFormat.getName()) + " stream";
        }

        @Override
        public void close() throws IOException {
            // Passing true makes Guava log and swallow any IOException raised while closing.
            Closeables.close(mStream, true);
        }

        public long length() {
            return mStream.size();
        }

        public long bytesRead() {
            return mStream.bytesRead();
        }
    }

    private static class RDFFileStream extends RDFAbstractStream {

        private final File mFile;
        private final boolean mIgnoreUnsupported;
        private SizeInputStream mInput;

        private RDFFileStream(final File theFile, final Resource theContext, final ParserConfig theConfig, final RDFFormat theFormat, final boolean theIgnoreUnsupported) {
            super(theContext, theConfig, theFormat);
            mFile = theFile;
            mIgnoreUnsupported = theIgnoreUnsupported;
        }

        public boolean hasContext() {
            // An explicit context wins. Otherwise the answer comes from the default format or,
            // without one, from the formats guessed for the zip entries and then for the file
            // name.
            if (getContext() != null) {
                return true;
            }

            RDFFormat aFormat = mDefaultFormat;

            if (aFormat == null) {
                boolean isZip = mFile.getName().endsWith(".zip");
                if (isZip) {
                    // try-with-resources closes the archive after the scan, and the first entry
                    // whose name maps to a context-capable format returns true at once.
                    try (ZipFile aZipFile = new ZipFile(mFile)) {
                        Enumeration<? extends ZipEntry> aZipEntries = aZipFile.entries();
                        while (aZipEntries.hasMoreElements()) {
                            ZipEntry aZipEntry = aZipEntries.nextElement();

                            aFormat = RDFFormat.forFileName(aZipEntry.getName());
                            if (aFormat != null && aFormat.supportsContexts()) {
                                return true;
                            }
                        }
                    } catch (Exception e) {
                        // If the archive cannot be opened or read, the file is reported as having
                        // a context.
                        return true;
                    }
                }

                // no zip entry has a context-aware format, so fall back to the archive's own name
                aFormat = RDFFormat.forFileName(mFile.getName());
            }

            // For example, data.trig maps to TriG, which supports contexts, while data.ttl maps to
            // Turtle, which does not.
            return aFormat != null && aFormat.supportsContexts();
        }

        @Override
        public void parse(final RDFHandler theHandler) throws RDFParseException, IOException, RDFHandlerException {
            String aFileName = mFile.getName();

            // The raw file stream is kept in mInput beneath any decompression, so bytesRead and
            // close work on it directly.
            mInput = new SizeInputStream(new FileInputStream(mFile), mFile.length());
            InputStream aInput = mInput;

            boolean isZip = aFileName.endsWith(".zip");
            if (isZip) {
                ZipInputStream aZipInput = new ZipInputStream(new BufferedInputStream(mInput));
                try {
                    // The wrapper keeps each entry's parse from closing the zip stream, which has
                    // to stay open for the entries that follow.
                    InputStream stream = new UncloseableInputStream(aZipInput);
                    ZipEntry aZipEntry;

                    while ((aZipEntry = aZipInput.getNextEntry()) != null) {
                        RDFFormat aFormat = mDefaultFormat;

                        // Without a default format, directories and entries whose names match no
                        // known format are skipped; with one, every entry is parsed in that
                        // format.
                        if (mDefaultFormat == null) {
                            aFormat = RDFFormat.forFileName(aZipEntry.getName());
                            if (aZipEntry.isDirectory() || aFormat == null) {
                                continue;
                            }
                        }
                        // The same wrapper is passed for each entry, and because it is not a
                        // BOMInputStream, parse adds a new one for every entry.
                        parse(theHandler, stream, aFormat);
                    }
                } finally {
                    // Closing the zip stream also closes the buffered file stream beneath it.
                    aZipInput.close();
                }
                return;
            }

            boolean isGzip = aFileName.endsWith(".gz");
            if (isGzip) {
                // The .gz suffix is removed so the format is guessed from the inner name, for
                // example data.ttl.gz is looked up as data.ttl.
                aInput = new GZIPInputStream(aInput, 8192);
                aFileName = aFileName.substring(0, aFileName.length() - 3);
            }
            else {
                aInput = new BufferedInputStream(aInput);
            }

            RDFFormat aFormat = mDefaultFormat;

            if (mDefaultFormat == null) {
                aFormat = RDFFormat.forFileName(aFileName);
                if (aFormat == null) {
                    // The file is closed before returning or throwing, because no parse follows on
                    // this path.
                    Closeables.close(mInput, true);

                    if (mIgnoreUnsupported) {
                        return;
                    }
                    else {
                        throw new UnsupportedRDFormatException(
                                "No known format matches the file extension: " + aFileName
                        );
                    }
                }
            }
            try {
                parse(theHandler, aInput, aFormat);
            }
            finally {
                // As in the zip branch, the file is closed once parsed, or once the parse fails.
                Closeables.close(aInput, true);
            }
        }

        @Override
        public void close() throws IOException {
            // mInput is null until parse opens the file, and Guava's close does nothing when given
            // null.
            Closeables.close(mInput, true);
        }

        @Override
        public String getName() {
            return mFile.toString();
        }

        public long length() {
            // Reports the size of the file on disk, whether or not it is compressed.
            return mFile.length();
        }

        public long bytesRead() {
            // Zero until parse opens the file.
            return mInput == null ? 0 : mInput.bytesRead();
        }
    }
}
