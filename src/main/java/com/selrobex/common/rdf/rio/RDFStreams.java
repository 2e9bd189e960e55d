package com.selrobex.common.rdf.rio;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

/**
 * <p>Creates {@link RDFStream}s.</p>
 */
public final class RDFStreams {
    /**
     * A stream with no statements.
     */
    public static final RDFStream EMPTY = new RDFStreamBase();

    private RDFStreams() {
        throw new AssertionError();
    }

    /**
     * @param theStream the input; its format must be given to the builder.
     * @return a builder of the stream.
     */
    public static RDFStreamBuilder forStream(final InputStream theStream) {
        return new RDFStreamBuilder(theStream);
    }

    /**
     * @param theFiles files, .gz or .zip archives, or folders of them; unless given, each format comes from the file
     *                 name, and each context is that of the file or folder given here.
     * @return a builder of the streams.
     */
    public static RDFStreamBuilder forFile(final File... theFiles) {
        return new RDFStreamBuilder(Arrays.asList(theFiles));
    }
}
