package com.selrobex.common.netty.codec.http;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Pair;

import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;

/**
 * <p>Utility methods for working with the HTTP Protocol</p>
 *
 *
 */
public final class HttpRequests {
    private HttpRequests() {
        // Blocks instantiation, including through reflection.
        throw new AssertionError();
    }

    /**
     * Return an iterator over the parameters in the InputStream theStream
     *
     * @param theStream  the InputStream to retrieve the parameters from
     * @param theCharset the character set used to encode the parameters
     * @return a closeable iterator which will provide the parameters for this InputStream.  The pair returned is
     * a name and value, where the value may be empty if no value is associated with the name.
     */
    public static CloseableIterator<Pair<String, String>> parameterIterator(final InputStream theStream, final Charset theCharset) {
        return new CloseableIterator.AbstractCloseableIterator<Pair<String, String>>() {

            String name = null;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();

            @Override
            protected Pair<String, String> computeNext() {
                try {
                    // Reads byte by byte and returns as soon as one pair is complete. The next
                    // call resumes from the same stream.
                    for (int b = theStream.read(); b != -1; b = theStream.read()) {

                        // Only the first '=' separates name from value. For "a=b=c" the name is
                        // "a" and the value is "b=c".
                        if (b == '=' && name == null) { // name found
                            // Bytes are decoded with theCharset first, then percent-escapes and
                            // '+' are decoded by QueryStringDecoder.
                            name = QueryStringDecoder.decodeComponent(new String(buf.toByteArray(), theCharset), theCharset);
                            buf.reset();
                        }
                        else if (b == '&') { // start of a new pair
                            // A bare name such as "flag" in "flag&x=1" yields a pair with an empty
                            // value.
                            if (name == null) { // that was a pair with no value
                                String aName = QueryStringDecoder.decodeComponent(new String(buf.toByteArray(), theCharset), theCharset);
                                buf.reset();

                                return Pair.create(aName, "");
                            }
                            else if (name != null) { // end of a pair with value
                                String aName = name;
                                name = null;

                                String aValue = QueryStringDecoder.decodeComponent(new String(buf.toByteArray(), theCharset), theCharset);
                                buf.reset();

                                return Pair.create(aName, aValue);
                            }
                            else {
                                buf.reset();
                            }
                        }
                        else {
                            buf.write(b);
                        }
                    }
                    // End of stream: emit the pair still being built. "a=1&b" ends with ("b", ""),
                    // and "a=" ends with ("a", ""). An empty stream yields no pairs.
                    try {
                        if (buf.toByteArray().length > 0) {
                            if (name == null) { // a trailing parameter without "<name>="
                                return Pair.create(QueryStringDecoder.decodeComponent(new String(buf.toByteArray(), theCharset), theCharset), "");
                            }
                            // send as <name>=<value>
                            return Pair.create(name, QueryStringDecoder.decodeComponent(new String(buf.toByteArray(), theCharset), theCharset));
                        }
                        if (name != null) {
                            // key with no value
                            return Pair.create(name, "");
                        }
                    } finally {
                        // State is reset even when a pair is returned, so the next call reaches
                        // endOfData().
                        name = null;
                        buf.reset();
                    }

                    return endOfData();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public void close() {
                try {
                    // Closing the iterator closes the caller's stream. An IOException is rethrown
                    // unchecked.
                    theStream.close();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

        };
    }

}
