package com.selrobex.common.rdf.rio;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.StringReader;

import org.openrdf.model.Namespace;
import org.openrdf.model.Value;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.turtle.TurtleParser;

/**
 * Parses a string to a Value via the Turtle grammar
 */
public final class TurtleValueParser {
    /**
     * The parser used to get the values from the strings
     */
    private final VisibleTurtleParser mTurtleParser = new VisibleTurtleParser();

    /**
     * Create a new instance
     * @param theNamespaces the namespaces to use while parsing
     */
    public TurtleValueParser(final Iterable<Namespace> theNamespaces) {
        for (Namespace aNamespace : theNamespaces) {
            mTurtleParser.setNamespace(aNamespace.getPrefix(), aNamespace.getName());
        }
    }

    /**
     * Parse the input string to a Value
     * @param theInput The input string (e.g. 'Jane Doe'@eng or &lt;http://example.com/doe&gt; or :stardogrocks
     * @return the parsed value
     * @throws IOException if there is an IO error during parsing
     * @throws RDFParseException if the string could not be parsed to a Value
     */
    public Value parse(final String theInput) throws IOException, RDFParseException {
        return mTurtleParser.parse(theInput);
    }

    /**
     * Subclass that exposes the protected setNamespace and parseValue of TurtleParser and reads
     * from a string.
     */
    final class VisibleTurtleParser extends TurtleParser {
        /**
         * The reader over the input string currently being parsed.
         */
        private PushbackReader mReader;

        /**
         * Sesame 2.7's parser takes the line numbers of literals from the reader that parse(Reader) sets up, so an
         * empty document is parsed once to set it up.
         */
        VisibleTurtleParser() {
            mReader = new PushbackReader(new StringReader(""), 2);
            try {
                parse(new StringReader(""), ExtParserSettings.BASE_URI.getDefaultValue());
            }
            catch (IOException | RDFParseException | RDFHandlerException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void setNamespace(String prefix, String namespace) {
            super.setNamespace(prefix, namespace);
        }

        /**
         * Parse the input string to a Value
         *
         * @param theInput The input string (e.g. 'Jane Doe'@eng or &lt;http://example.com/doe&gt; or :stardogrocks
         * @return the parsed value
         * @throws IOException       if there is an IO error during parsing
         * @throws RDFParseException if the string could not be parsed to a Value
         */
        public Value parse(final String theInput) throws IOException, RDFParseException {
            // A new reader per call makes each parse start at the beginning of its input; the
            // pushback buffer allows up to two characters to be unread at once. mReader is
            // per-instance state, so one instance parses one string at a time.
            mReader = new PushbackReader(new StringReader(theInput), 2);

            // Reads a single value; any text after it is left unread.
            return super.parseValue();
        }

        @Override
        protected int read() throws IOException {
            // Overriding read and unread redirects the parser's input to the string reader.
            return mReader.read();
        }

        @Override
        protected void unread(int c) throws IOException {
            mReader.unread(c);
        }

        protected void reportFatalError(Exception e) throws RDFParseException {
            // There is no line or column for a single string, so -1 is passed for both.
            reportFatalError(e, -1, -1);
        }

        protected void reportFatalError(String msg) throws RDFParseException {
            reportFatalError(msg, -1, -1);
        }

        protected void reportLocation() {
            reportLocation(-1, -1);
        }

        protected void reportWarning(String msg) {
            reportWarning(msg, -1, -1);
        }
    }
}
