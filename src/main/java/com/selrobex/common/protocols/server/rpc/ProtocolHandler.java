/*
 * Waits per connection until enough bytes are buffered, then reshapes the channel pipeline. If SSL
 * detection is on and the bytes are encrypted, it adds an SslHandler plus a fresh ProtocolHandler
 * with SSL detection off, then removes itself; gzip is handled the same way. Otherwise each
 * protocol is asked whether it recognizes the bytes, and the first match is applied and this
 * handler removed. A match is refused with an error when SSL is required but no SslHandler is
 * present. Input that no protocol recognizes closes the connection.
 */
package com.selrobex.common.protocols.server.rpc;

import com.selrobex.common.base.Options;
import com.selrobex.common.net.ssl.SSLContextFactory;
import com.selrobex.common.protocols.server.ServerOptions;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.compression.ZlibCodecFactory;
import io.netty.handler.codec.compression.ZlibWrapper;
import io.netty.handler.ssl.SslHandler;

import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProtocolHandler extends ByteToMessageDecoder {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProtocolHandler.class);

    /**
     * True from isSSLEnabled in the public constructor; the handler added by enableSsl gets false,
     * so encryption is unwrapped at most once.
     */
    private final boolean detectSsl;

    /**
     * The public constructor passes false; enableSsl carries the current value over and enableGzip
     * clears it in the replacement handler.
     */
    private final boolean detectGzip;

    private final Set<Protocol> mProtocols;

    /**
     * The largest numBytesToSniff of any protocol, but never below 5, the byte count
     * SslHandler.isEncrypted needs. For example, protocols needing 2 and 8 give 8, and protocols
     * all needing 3 give 5.
     */
    private final int mNumNeededToSniff;

    private final Options mOptions;

    private final boolean mRequiresSSL;

    /**
     * Built lazily by getSSLContext and then reused by this handler instance.
     */
    private SSLContext mSSLContext;

    @Inject
    public ProtocolHandler(Set<Protocol> theProtocols, Options theServerOptions) {
        this(theProtocols, theServerOptions, ServerOptions.isSSLEnabled(theServerOptions), false);
    }

    private ProtocolHandler(Set<Protocol> theProtocols, Options theServerOptions, boolean detectSsl, boolean detectGzip) {
        // An empty set is rejected here, so the loop below always replaces the starting value.
        Preconditions.checkArgument(!theProtocols.isEmpty(), "There must be at least one (1) protocol installed in the server.");

        mProtocols = theProtocols;
        mOptions = theServerOptions;
        mRequiresSSL = mOptions.is(ServerOptions.SSL_REQUIRED);
        this.detectSsl = detectSsl;
        this.detectGzip = detectGzip;

        // Starting at Integer.MIN_VALUE lets the first protocol's value always win the comparison.
        int aMax = Integer.MIN_VALUE;

        for (Protocol aProtocol : theProtocols) {
            if (aMax < aProtocol.numBytesToSniff()) {
                aMax = aProtocol.numBytesToSniff();
            }
        }

        mNumNeededToSniff = Math.max(5, aMax);
    }

    /**
     * Sniffs the first bytes of the input and reconfigures the pipeline for SSL, gzip or the matching protocol.
     */
    @Override
    protected void decode(final ChannelHandlerContext theContext, final ByteBuf theInput, final List<Object> theOutput) throws Exception {
        // Returning without reading leaves the bytes in the decoder's cumulation buffer, and
        // decode runs again when more data arrives.
        if (theInput.readableBytes() < mNumNeededToSniff) {
            return;
        }

        if (isSsl(theInput)) {
            enableSsl(theContext);
        }
        else {
            // Absolute-index reads do not move the reader index, so the sniffed bytes stay for
            // whichever handler takes over.
            final int magic1 = theInput.getUnsignedByte(0);
            final int magic2 = theInput.getUnsignedByte(1);
            if (isGzip(magic1, magic2)) {
                enableGzip(theContext);
            }
            else {
                // The first protocol in the set's iteration order whose is() returns true wins,
                // even if several would match.
                for (Protocol aProtocol : mProtocols) {
                    LOGGER.debug("checking {} protocol", aProtocol.name());

                    if (aProtocol.is(theInput)) {
                        final ChannelPipeline aPipeline = theContext.pipeline();
                        // A plain-text connection to a server with SSL_REQUIRED set: the buffered
                        // input is dropped so it is not decoded again, and the matched protocol
                        // reports the error to the client.
                        if (mRequiresSSL && theContext.pipeline().get(SslHandler.class) == null) {
                            LOGGER.info("Server requires secure connections, but a client attempted to connect insecurely");
                            theInput.clear();
                            aProtocol.sendError(aPipeline, new SSLException("SSL connections are required by the server."));
                            return;
                        }
                        LOGGER.debug("applying protocol: " + aProtocol.name());

                        aProtocol.apply(aPipeline, mOptions);

                        // Removing a ByteToMessageDecoder passes its buffered bytes on to the next
                        // handler, so the protocol's handlers still receive the sniffed message.
                        aPipeline.remove(this);
                        return;
                    }
                }
                // No protocol recognized the bytes, so the input is discarded and the connection
                // closed.
                theInput.clear();
                theContext.close();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("A message for a disabled or unsupported protocol was received.");
                }
            }
        }
    }

    private boolean isSsl(final ByteBuf buf) {
        return detectSsl && SslHandler.isEncrypted(buf);
    }

    private boolean isGzip(final int magic1, final int magic2) {
        // 31 and 139 are the two magic bytes that start every gzip stream.
        return detectGzip && magic1 == 31 && magic2 == 139;
    }

    public SSLContext getSSLContext() throws SSLException {
        if (mSSLContext == null) {
            mSSLContext = RPCServer.createSSLContext(mOptions);
        }
        return mSSLContext;
    }

    private void enableSsl(ChannelHandlerContext theContext) throws SSLException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Detecting SSL traffic, modifying pipeline");
        }

        ChannelPipeline p = theContext.pipeline();

        // The engine is placed in server mode, and with SSL_CERT_REQUIRED the handshake fails
        // unless the client presents a certificate.
        SSLEngine engine = SSLContextFactory.serverEngine(getSSLContext());

        engine.setUseClientMode(false);

        // if specified, require a client certificate
        engine.setNeedClientAuth(mOptions.is(ServerOptions.SSL_CERT_REQUIRED));

        p.addLast("ssl", new SslHandler(engine));
        // The new handler sits after "ssl", so it sniffs decrypted bytes; detectSsl is false so it
        // does not look for SSL again.
        p.addLast("handler", new ProtocolHandler(mProtocols, mOptions, false, detectGzip));
        // Removal forwards the already-buffered encrypted bytes to the SslHandler just added.
        p.remove(this);
    }

    private void enableGzip(ChannelHandlerContext theContext) {
        ChannelPipeline p = theContext.pipeline();

        p.addLast("gzipdeflater", ZlibCodecFactory.newZlibEncoder(ZlibWrapper.GZIP));
        p.addLast("gzipinflater", ZlibCodecFactory.newZlibDecoder(ZlibWrapper.GZIP));

        // The replacement handler sees inflated bytes and has gzip detection off, so decompression
        // is added only once.
        p.addLast("unificationB", new ProtocolHandler(mProtocols, mOptions, detectSsl, false));
        p.remove(this);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext theContext, Throwable theCause) throws Exception {
        // Any exception from sniffing or pipeline changes ends the connection; the channel is
        // closed before the error is logged.
        theContext.channel().close();

        LOGGER.error("There was an unhandled exception from the protocol handler", theCause);
    }
}
