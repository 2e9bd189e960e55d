/*
 * Runs the Netty server on either an in-VM local address or a network socket. The constructor
 * keeps only the protocols enabled in the options and hands them, with the options, to the
 * pipeline factory. start checks that an SSL context can be built, creates the boss and worker
 * loops, binds, adds the channel to the group and registers a JVM shutdown hook. Both stop and the
 * hook go through stopServer, which closes the group's channels and waits for the loops to end.
 * start, stop and isRunning synchronize on the instance and check mRunning, so repeated calls do
 * nothing.
 */
package com.selrobex.common.protocols.server.rpc;

import com.selrobex.common.base.Options;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.net.ssl.SSLContextFactory;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.protocols.server.ServerException;
import com.selrobex.common.protocols.server.ServerOptions;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.google.inject.name.Named;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.EpollChannelOption;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.ChannelGroupFuture;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalEventLoopGroup;
import io.netty.channel.local.LocalServerChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.SocketAddress;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RPCServer implements Server {

    protected static final Logger LOGGER = LoggerFactory.getLogger(RPCServer.class);

    /**
     * The bound server channel is added here, so closing the group in stopServer closes the
     * listening socket.
     */
    protected final ChannelGroup mChannelGroup;

    private boolean mRunning = false;

    protected final SocketAddress mSocketAddress;

    protected final Options mOptions;

    /**
     * Set by each start; the boss loop accepts connections and the worker loop serves the accepted
     * channels.
     */
    protected EventLoopGroup bossGroup;

    protected EventLoopGroup workerGroup;

    protected final Set<Protocol> mProtocols;

    private final PipelineFactory mPipelineFactory;

    private Thread mShutdownHook;

    /**
     * Read once when the class loads; changing the property later has no effect.
     */
    private static final boolean EPOLL_ENABLED = SystemUtil.getPropertyAsBoolean("epoll.enabled", false);

    @AssistedInject
    public RPCServer(PipelineFactory thePipelineFactory,
                     Set<Protocol> theProtocols,
                     @Named("Server-Channel-Group") ChannelGroup theChannelGroup,
                     @Assisted SocketAddress theSocketAddress,
                     @Assisted Options theServerOptions) {
        // Protocols switched off in the server options are left out.
        mProtocols = ImmutableSet.copyOf(RPCServers.enabledProtocols(theProtocols, theServerOptions));
        // Checked after filtering, so a server whose protocols are all disabled in the options
        // fails here with IllegalArgumentException.
        Preconditions.checkArgument(!mProtocols.isEmpty(), "There must be at least one (1) protocol installed in the server.");

        mSocketAddress = theSocketAddress;
        mChannelGroup = theChannelGroup;
        mOptions = theServerOptions;
        mPipelineFactory = thePipelineFactory;
        // Both values must reach the factory before start calls create, because its initializer
        // reads them for each new channel.
        mPipelineFactory.setServerOptions(mOptions);
        mPipelineFactory.setProtocols(mProtocols);
    }

    private EventLoopGroup createEventLoopGroup(String theNameFormat) {
        // Zero lets Netty choose its default thread count.
        final int numThreads = 0;
        final ThreadFactory aThreadFactory = new ThreadFactoryBuilder()
                .setNameFormat(theNameFormat)
                .build();

        return canUseEPoll()
                ? new EpollEventLoopGroup(numThreads, aThreadFactory)
                : new NioEventLoopGroup(numThreads, aThreadFactory);
    }

    @Override
    public SocketAddress address() {
        return mSocketAddress;
    }

    @Override
    public synchronized Server start() throws ServerException {
        if (isRunning()) {
            return this;
        }
        final boolean aIsLocal = mSocketAddress instanceof LocalAddress;

        // The context built here is discarded; the call only makes bad key or trust store settings
        // fail start instead of the first SSL connection. Each ProtocolHandler builds its own
        // context later.
        if (!aIsLocal && ServerOptions.isSSLEnabled(mOptions)) {
            try {
                createSSLContext(mOptions);
            }
            catch (SSLException e) {
                throw new ServerException("Unable to start server; SSL is enabled but a SSL context could not be created"
                        + (e.getMessage() == null ? "" : (": " + e.getMessage())));
            }
        }

        // Local addresses need LocalEventLoopGroup and LocalServerChannel; epoll and NIO apply
        // only to network sockets.
        bossGroup = aIsLocal ? new LocalEventLoopGroup() : createEventLoopGroup("DrasatorServer.BossGroup-%d");
        workerGroup = aIsLocal ? new LocalEventLoopGroup() : createEventLoopGroup("DrasatorServer.WorkerGroup-%d");

        final boolean canUseEPoll = canUseEPoll();

        final ServerBootstrap aBootstrap = new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(aIsLocal ? LocalServerChannel.class
                        : canUseEPoll ? EpollServerSocketChannel.class : NioServerSocketChannel.class);

        // Socket options apply to the accepted TCP channels, not to in-VM local ones.
        if (!aIsLocal) {
            aBootstrap.childOption(ChannelOption.SO_KEEPALIVE, true)
                      .childOption(ChannelOption.TCP_NODELAY, true);
        }

        // with epoll, cork small outgoing messages to reduce packet overhead
        if (canUseEPoll) {
            // TCP_CORK is an epoll-only option, so it is set only when the epoll channel class is
            // used.
            aBootstrap.childOption(EpollChannelOption.TCP_CORK, true);
        }

        aBootstrap
                .childHandler(mPipelineFactory.create(aIsLocal))
                .childOption(ChannelOption.AUTO_READ, mPipelineFactory.isAutoRead());

        final Channel aChannel;

        try {
            // sync() waits for the bind. Only an interrupt is wrapped in ServerException; a bind
            // failure is rethrown by sync() as it is. Either way the event loops are shut down
            // first, so their threads do not outlive the failed start.
            aChannel = aBootstrap.bind(mSocketAddress).sync().channel();
        }
        catch (InterruptedException e) {
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
            throw new ServerException("Failed to bind channel", e);
        }
        catch (Exception e) {
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
            // Any other failure, such as a bind error, is rethrown unchanged after the loops are
            // released.
            throw e;
        }

        mChannelGroup.add(aChannel);

        // stop the server when the JVM exits; stop() removes the hook again
        mShutdownHook = new Thread(new ShutdownHook(), "Drasator.Server.Shutdown");
        Runtime.getRuntime().addShutdownHook(mShutdownHook);

        // Set last, so a start that throws leaves the server not running and start can be called
        // again.
        mRunning = true;

        return this;
    }

    private static boolean canUseEPoll() {
        return SystemUtils.IS_OS_LINUX && RPCServer.EPOLL_ENABLED;
    }

    /**
     * Package-private so ProtocolHandler can build its context from the same options. The
     * passwords default to an empty array when the matching system property is absent.
     */
    static SSLContext createSSLContext(final Options theOptions) throws SSLException {
        return
                SSLContextFactory.createSSLContext(theOptions.get(ServerOptions.KEY_STORE_TYPE),
                        theOptions.get(ServerOptions.KEY_STORE),
                        theOptions.get(ServerOptions.KEY_STORE_PASSWD),
                        theOptions.get(ServerOptions.TRUST_STORE_TYPE),
                        theOptions.get(ServerOptions.TRUST_STORE),
                        theOptions.get(ServerOptions.TRUST_STORE_PASSWD));
    }

    @Override
    public synchronized void stop() {
        if (!isRunning()) {
            return;
        }
        LOGGER.info("Stopping Drasator server");

        stopServer();

        try {
            // Removing the hook keeps it from running stopServer a second time at JVM exit.
            Runtime.getRuntime().removeShutdownHook(mShutdownHook);
        }
        catch (IllegalStateException e) {
            // the JVM is already shutting down
        }

        LOGGER.info("Drasator server shutdown complete");
    }

    @Override
    public synchronized boolean isRunning() {
        return mRunning;
    }

    private void stopServer() {
        // The flag is cleared first, so isRunning reports false while channels and loops are still
        // shutting down.
        mRunning = false;

        final ChannelGroupFuture aFuture = mChannelGroup.close();
        // All channels are closed and awaited before the event loops stop, so the closes can still
        // run on their loops.
        aFuture.awaitUninterruptibly();

        final Future<?> aBossShutdown = bossGroup.shutdownGracefully();
        final Future<?> aWorkerShutdown = workerGroup.shutdownGracefully();

        try {
            // Waits for both loops to finish; a failure is logged, not thrown, so stop still
            // completes.
            aBossShutdown.get();
            aWorkerShutdown.get();
        }
        catch (Exception e) {
            LOGGER.warn("There was an unexpected error during shutdown", e);
        }
    }

    /**
     * Called by the shutdown hook; checking isRunning skips the work when stop has already run.
     */
    protected void shutdown() {
        if (isRunning()) {
            stopServer();
        }
    }

    /**
     * A {@link Runnable} to gracefully shut down the server
     */
    final class ShutdownHook implements Runnable {
        @Override
        public void run() {
            shutdown();
        }
    }
}
