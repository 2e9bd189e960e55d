package com.selrobex.common.rdf.impl;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.rio.NoCacheNTriplesParser;
import com.selrobex.common.rdf.rio.NoCacheRDFXMLParser;
import com.selrobex.common.rdf.rio.NoCacheTurtleParser;

import java.io.File;
import java.io.InputStream;

import org.openrdf.model.Resource;
import org.openrdf.rio.ParserConfig;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.Rio;

/**
 * <p>
 * Creates the parsers and the {@link StatementSource}s that read <i>RDF</i> from files and streams.
 * </p>
 */
public final class StreamStatementSources {
    private StreamStatementSources() {
        throw new AssertionError();
    }

    /**
     * Creates a parser for the format. Turtle, N-Triples and RDF/XML get parsers which keep the blank node ids of the
     * document; other formats get Rio's parser.
     *
     * @param theFormat       the format to parse.
     * @param theParserConfig the configuration of the parser.
     * @return the parser.
     */
    public static RDFParser createParser(final RDFFormat theFormat, final ParserConfig theParserConfig) {
        RDFParser aParser;
        if (RDFFormat.TURTLE.equals(theFormat)) {
            aParser = new NoCacheTurtleParser(DrasatorValueFactory.instance());
        }
        else if (RDFFormat.NTRIPLES.equals(theFormat)) {
            aParser = new NoCacheNTriplesParser(DrasatorValueFactory.instance());
        }
        else if (RDFFormat.RDFXML.equals(theFormat)) {
            aParser = new NoCacheRDFXMLParser(DrasatorValueFactory.instance());
        }
        else {
            aParser = Rio.createParser(theFormat, DrasatorValueFactory.instance());
        }

        aParser.setParserConfig(theParserConfig);
        return aParser;
    }

    /**
     * @param theFile         the file.
     * @param theFormat       the format of the file.
     * @param theParserConfig the configuration of the parser.
     * @param theContext      the context of the statements, may be <code>null</code>.
     * @return a source which reads the file anew on each iteration.
     */
    public static RDFFileReference forFile(final File theFile, final RDFFormat theFormat, final ParserConfig theParserConfig, final Resource theContext) {
        return new RDFFileReference(theFile, theFormat, theContext, theParserConfig);
    }

    /**
     * @param theStream       the stream, closed with the source.
     * @param theFormat       the format of the stream.
     * @param theParserConfig the configuration of the parser.
     * @param theContext      the context of the statements, may be <code>null</code>.
     * @return a source which reads the stream once.
     */
    public static StatementSource forStream(final InputStream theStream, final RDFFormat theFormat, final ParserConfig theParserConfig, final Resource theContext) {
        return new OneTimeStreamStatementSource(theFormat, theStream, theParserConfig, theContext);
    }
}
