/*
 * Sends one RPC message at a time over a Netty channel and blocks until the matching reply, or a
 * failure, completes a shared future. The constructor connects at once through a static event loop
 * group used by every instance. It builds a local pipeline or an optionally SSL-wrapped network
 * pipeline ending in the inner handler. execute is synchronized and replaces mResponse on each
 * call. The handler completes that future from the event loop while the caller polls it in get, so
 * the handler always writes into the most recent request's future.
 */
package com.selrobex.common.protocols.client.rpc;

import com.selrobex.common.protocols.ClientSSLEngineSupplier;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.rpc.IdAwareException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageContext;
import com.selrobex.common.protocols.rpc.RPCConsts;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.util.concurrent.Uninterruptibles;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslHandler;

import java.net.ConnectException;
import java.net.SocketAddress;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultRPCClient<C extends MessageContext> implements RPCClient<C> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultRPCClient.class);

    /**
     * Two daemon threads are shared by all clients, so open clients do not keep the JVM alive; the
     * shutdown hook below stops the group.
     */
    private static final EventLoopGroup GROUP = new NioEventLoopGroup(2, new ThreadFactoryBuilder().setDaemon(true).setNameFormat(DefaultRPCClient.class.getSimpleName() + ".ClientGroup-%d").build());

    /**
     * Completes once the connect attempt in the constructor ends; it is exposed to subclasses.
     */
    protected final ChannelFuture mChannelFuture;

    private final Channel mChannel;
    /**
     * Holds the pending request's result; it is recreated by each execute call and completed by
     * ClientHandler or by a failed write.
     */
    private SettableFuture<Message<C, ?>> mResponse;
    private boolean mClosed = false;
    /**
     * With Long.MAX_VALUE the elapsed-time check in get never ends the loop in practice, so the
     * wait ends only on a reply, a failure or a dead channel.
     */
    private static final long TIMEOUT = Long.MAX_VALUE;

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(DefaultRPCClient.class.getSimpleName() + ".Shutdown.Hook") {
            @Override
            public void run() {
                try {
                    // Zero quiet period and a 100 ms cap keep JVM exit fast; get blocks until
                    // termination.
                    GROUP.shutdownGracefully(0, 100, TimeUnit.MILLISECONDS).get();
                }
                catch (InterruptedException | ExecutionException e) {
                    LOGGER.error("There was an error waiting for the group to shutdown", e);
                }
            }
        });
    }

    public DefaultRPCClient(SocketAddress theServerAddress, boolean theSecure, final ClientProtocol theProtocol) throws ConnectException {
        // Local addresses get an in-JVM channel with no TCP options, SSL or protocol codec, so
        // Message objects pass through unencoded.
        final boolean isLocal = theServerAddress instanceof LocalAddress;

        Bootstrap aBootstrap = new Bootstrap()
                              .group(GROUP)
                              .channel(isLocal ? LocalChannel.class : NioSocketChannel.class)
                              .handler(createChannelInitializer(theProtocol, isLocal, theSecure));

        if (!isLocal) {
            aBootstrap.option(ChannelOption.SO_KEEPALIVE, true)
                      .option(ChannelOption.TCP_NODELAY, true);
        }

        mChannelFuture = aBootstrap.connect(theServerAddress);
        try {
            // sync rethrows the cause of a failed connect, which the generic catch below turns
            // into a ConnectException carrying that cause's toString.
            mChannel = mChannelFuture.sync().channel();
        }
        catch (InterruptedException e) {
            throw new ConnectException(String.format("Failed to connect to %s, connection interrupted.", theServerAddress));
        }
        catch (Exception e) {
            LOGGER.warn(String.format("Failed to connect to %s", theServerAddress), e);
            throw new ConnectException(e.toString());
        }
        if (!mChannelFuture.isSuccess()) {
            mClosed = true;
            LOGGER.debug(String.format("Failed to connect to %s", theServerAddress), mChannelFuture.cause());
            throw new ConnectException(mChannelFuture.cause().getMessage());
        }
    }

    private ChannelInitializer createChannelInitializer(final ClientProtocol theProtocol, final boolean theLocal, final boolean theSecure) {
        if (theLocal) {
            return new ChannelInitializer<Channel>() {
                @Override
                public void initChannel(Channel theChannel) throws Exception {
                    // Local pipeline holds only the reply handler, since no encoding is needed.
                    theChannel.pipeline().addLast(new ClientHandler());
                }
            };
        }
        else {
            return new ChannelInitializer<Channel>() {
                @Override
                public void initChannel(Channel theChannel) throws Exception {
                    // SSL goes first so it sits nearest the socket and wraps the bytes the
                    // protocol handlers produce.
                    if (theSecure) {
                        // A new engine per channel, set to client mode so it starts the TLS
                        // handshake.
                        SSLEngine aEngine = new ClientSSLEngineSupplier().get();
                        aEngine.setUseClientMode(true);
                        SslHandler aHandler = new SslHandler(aEngine);
                        theChannel.pipeline().addLast("ssl", aHandler);
                    }

                    theProtocol.apply(theChannel.pipeline());

                    // Added last so it sees fully decoded Message objects after the protocol
                    // handlers run.
                    theChannel.pipeline().addLast(new ClientHandler());
                }
            };
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isClosed() {
        // Reports closed also when the peer or the network dropped the channel, even if close was
        // never called.
        return mClosed || !mChannel.isOpen();
    }

    protected final void assertOpen() throws ClientException {
        // Checks only the explicit flag, so a channel dropped by the peer still passes here and is
        // caught later in get.
        if (mClosed) {
            throw new ClientException("Cannot use a closed client connection.");
        }
    }

    protected final void assertNotOpen() throws ClientException {
        if (!mClosed) {
            throw new ClientException("Client connection must be closed to perform this operation");
        }
    }

    protected static void assertAuth(MessageContext theContext) throws ClientException {
        if (theContext.getAuth() == null) {
            throw new ClientException("Authentication credentials missing from client request, cannot initiate request.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        // Makes repeated close calls harmless; the flag is set before the channel close, so a
        // concurrent execute sees it.
        if (isClosed()) {
            return;
        }

        mClosed = true;
        try {
            mChannel.close().sync();
        }
        catch (InterruptedException e) {
            // Restores the interrupt status that sync cleared, so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public final synchronized <T> Message<C, T> execute(Message<C, ?> theCmd) throws ClientException {
        assertOpen();
        assertAuth(theCmd.getContext());

        mResponse = SettableFuture.create();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("RPC CALL: {} {}", theCmd.getId(), theCmd.getMessageType());
        }

        // Stores the request id on the channel before the write so pipeline handlers can read it
        // while encoding; the listener removes it once the write finishes, whether it succeeded or
        // failed.
        mChannel.attr(RPCConsts.ATTR_ID).set(theCmd.getId());
        mChannel.writeAndFlush(theCmd).addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture theChannelFuture) throws Exception {
                if (theChannelFuture.cause() != null) {
                    // A failed write completes the future at once, so get reports the write error
                    // instead of waiting.
                    mResponse.setException(theChannelFuture.cause());
                }

                mChannel.attr(RPCConsts.ATTR_ID).remove();
            }
        });

        return get(mResponse);
    }

    @SuppressWarnings("unchecked")
    private <T> Message<C, T> get(Future<Message<C, ?>> theFuture) throws ClientException {
        try {
            long aStart = System.currentTimeMillis();
            // Waits in 5-second slices so a closed channel is noticed even when no reply or
            // failure ever arrives; for example, if the server drops the link, get throws within
            // about 5 s.
            while (System.currentTimeMillis() - aStart < TIMEOUT) {
                Message aCmdResult = null;
                try {
                    // Uninterruptibles ignores thread interrupts during the wait and restores the
                    // interrupt status afterwards.
                    aCmdResult = Uninterruptibles.getUninterruptibly(theFuture, 5000, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    // fall through to the channel state check below
                }

                if (aCmdResult != null) {
                    // A reply that carries an error is rethrown: a ClientException as is, anything
                    // else wrapped, keeping the original message.
                    if (aCmdResult.hasException()) {
                        Throwable t = aCmdResult.getException();
                        Throwables.propagateIfInstanceOf(t, ClientException.class);
                        throw new ClientException(t);
                    }
                    else {

                        return (Message<C, T>) aCmdResult;
                    }
                }
                else if (!mChannel.isOpen() || !mChannel.isActive()) {
                    throw new ClientException("Channel closed before response from server, see server logs for more details.",
                                              new ConnectException("Channel closed before response from server"));
                }
            }

            throw new ClientException("Request timed out", new ConnectException("Request timed out"));
        }
        catch (ExecutionException e) {
            // An exceptional completion from the handler or the write listener lands here and is
            // wrapped with its cause.
            if (e.getCause() != null) {
                throw new ClientException(e.getCause());
            }
            else {
                throw new ClientException(e.getCause());
            }
        }
    }

    private final class ClientHandler extends SimpleChannelInboundHandler<Message<C, ?>> {

        @Override
        public void channelRead0(ChannelHandlerContext theChannelHandlerContext, Message<C, ?> thePacket) throws Exception {
            // Completes the single pending future; a reply always goes to the request currently in
            // flight.
            mResponse.set(thePacket);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext theChannelHandlerContext, Throwable theCause) throws Exception {
            // IdAwareException is unwrapped, so the caller sees the underlying error instead of
            // the wrapper.
            if (theCause instanceof IdAwareException) {
                mResponse.setException(theCause.getCause());
            }
            else {
                mResponse.setException(theCause);
            }
        }
    }
}
