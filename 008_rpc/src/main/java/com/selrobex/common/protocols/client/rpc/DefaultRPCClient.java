package com.selrobex.common.protocols.client.rpc;

import com.selrobex.common.base.Preconditions2;
import com.selrobex.common.base.ThrowingSupplier;
import com.selrobex.common.net.ssl.SSLContextFactory;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.rpc.Callback;
import com.selrobex.common.protocols.rpc.ConnectionContext;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.RPCConsts;
import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.util.concurrent.Uninterruptibles;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslHandler;

import java.net.ConnectException;
import java.net.SocketAddress;
import java.nio.channels.ClosedChannelException;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Netty-backed RPC client. All instances share one static event loop group, which is
 * reference-counted under GROUP_LOCK.
 */
public class DefaultRPCClient<C extends ConnectionContext> implements RPCClient<C> {

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultRPCClient.class);

	private static final ReentrantLock GROUP_LOCK = new ReentrantLock();

	/**
	 * Number of live clients using GROUP. Every acquireGroup must be matched by exactly one
	 * releaseGroup.
	 */
	private static int REF_COUNT = 0;

	private static EventLoopGroup GROUP;

	protected final ChannelFuture mChannelFuture;

	/**
	 * Pending callbacks keyed by request id. An entry stays until a response or error for that id
	 * arrives.
	 */
	private final Multimap<UUID, Callback<Message<C, ?>, UUID>> mCmds = Multimaps.synchronizedSetMultimap(HashMultimap.<UUID, Callback<Message<C, ?>, UUID>>create());

	private final Channel mChannel;

	private final ClientHandler.ClientMessageListener<C> mClientListener;

	private boolean mClosed = false;

	/**
	 * Long.MAX_VALUE makes the elapsed-time check in get never end the wait in practice. Only a
	 * result or a closed channel does.
	 */
	private static final long TIMEOUT = Long.MAX_VALUE;

	public DefaultRPCClient(SocketAddress theServerAddress, boolean theSecure, final ClientProtocol theProtocol) throws ConnectException {
		final boolean aLocal = theServerAddress instanceof LocalAddress;

		// Must be set before the initializer runs, because the pipeline handlers capture it.
		mClientListener = new DefaultClientListener<>(mCmds);

		acquireGroup(aLocal);

		// default all the options
		Bootstrap aBootstrap = new Bootstrap().group(GROUP)
		                                      .channel(aLocal ? LocalChannel.class : NioSocketChannel.class)
		                                      .handler(createChannelInitializer(theProtocol, aLocal, theSecure));

		// for local connections, these are sort of irrelevant
		if (!aLocal) {
			aBootstrap = aBootstrap.option(ChannelOption.SO_KEEPALIVE, true)
			                       .option(ChannelOption.TCP_NODELAY, true);
		}

		mChannelFuture = aBootstrap.connect(theServerAddress);

		try {
			// await, unlike sync, does not rethrow a failed connect, so the check below is reached and
			// releases the group.
			mChannel = mChannelFuture.await().channel();
		}
		catch (InterruptedException e) {
			releaseGroup();
			throw new ConnectException(String.format("Failed to connect to %s, connection interrupted.", theServerAddress));
		}

		// On a failed connect the group was already acquired, so it is released here. mClosed is
		// set so close() will not release it a second time.
		if (!mChannelFuture.isSuccess()) {
			mClosed = true;

			try {
				LOGGER.debug(String.format("Failed to connect to %s", theServerAddress), mChannelFuture.cause());
				throw new ConnectException(mChannelFuture.cause().getMessage());
			}
			finally {
				releaseGroup();
			}
		}
	}

	/**
	 * Local channels carry Message objects directly, so they get no SSL or protocol codecs.
	 */
	private ChannelInitializer createChannelInitializer(final ClientProtocol theProtocol, boolean theLocal, final boolean theSecure) {
		if (theLocal) {
			return new ChannelInitializer<Channel>() {
				@Override
				public void initChannel(Channel theChannel) throws Exception {
					theChannel.pipeline().addLast(new ClientHandler(mClientListener));
				}
			};
		}
		else {
			return new ChannelInitializer<Channel>() {
				@Override
				public void initChannel(Channel theChannel) throws Exception {
					if (theSecure) {
						SSLEngine aEngine = new ClientSSLEngineSupplier().get();
						aEngine.setUseClientMode(true);

						SslHandler aHandler = new SslHandler(aEngine);
						// SSL goes first so protocol decoders see plaintext. ClientHandler goes
						// last so it receives decoded Messages.
						theChannel.pipeline().addLast("ssl", aHandler);
					}

					theProtocol.apply(theChannel.pipeline());

					theChannel.pipeline().addLast(new ClientHandler(mClientListener));
				}
			};
		}
	}

	private static final class ClientSSLEngineSupplier implements ThrowingSupplier<SSLEngine, SSLException> {
		private final SSLContext mCxt;

		/**
		 * The trust store comes from the standard javax.net.ssl system properties. The password
		 * defaults to empty when unset.
		 */
		private ClientSSLEngineSupplier() throws SSLException {
			String aTrustStorePath = System.getProperty("javax.net.ssl.trustStore");
			char[] aTrustStorePwd = System.getProperties().getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
			String aTrustStoreType = System.getProperty("javax.net.ssl.trustStoreType");

			mCxt = SSLContextFactory.createSSLContext(null, null, null, aTrustStoreType, aTrustStorePath, aTrustStorePwd);
		}

		@Override
		public SSLEngine get() throws SSLException {
			return SSLContextFactory.clientEngine(mCxt);
		}
	}

	@Override
	public Future<Message<C, ?>> send(Message<C, ?> theCmd) throws ClientException {
		assertOpen();
		assertAuth(theCmd.getContext());

		final SettableFuture<Message<C, ?>> aFuture = SettableFuture.create();

		// The future is completed by the callback when the response or an error for this id
		// arrives.
		send(theCmd, new FutureSettingCallback(aFuture));

		return aFuture;
	}

	private void send(final Message<C, ?> theCmd, final Callback<Message<C, ?>, UUID> theListener) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("RPC CALL: {} {}", theCmd.getId(), theCmd.getMessageType());
		}

		// The callback is registered before writing, so a fast response always finds it.
		mCmds.put(theCmd.getId(), theListener);

		// Lets exceptionCaught attribute a pipeline error to this request. The attribute is
		// cleared once the write completes, unless another send has set its own id meanwhile.
		mChannel.attr(RPCConsts.ATTR_ID).set(theCmd.getId());

		mChannel.writeAndFlush(theCmd)
		        .addListener(new ChannelFutureListener() {
			            @Override
			            public void operationComplete(ChannelFuture theChannelFuture) throws Exception {
				            // A failed write is reported through the same path as server errors,
				            // so the waiting future fails too.
				            if (theChannelFuture.cause() != null) {
					            mClientListener.errorReceived(theCmd.getId(), theChannelFuture.cause());
				            }

				            mChannel.attr(RPCConsts.ATTR_ID).compareAndSet(theCmd.getId(), null);
			            }
		            });
	}

	/**
	 * Check whether the client has been {@link #close() closed}
	 *
	 * @return {@code true} if this client has been closed
	 */
	@Override
	public final boolean isClosed() {
		return mClosed;
	}

	/**
	 * Throw an exception if the client is closed
	 *
	 * @throws ClientException
	 */
	protected final void assertOpen() throws ClientException {
		Preconditions2.check(!mClosed, ClientException.class, "Cannot use a closed client connection.");
	}

	/**
	 * Throw an exception if the client is not open
	 *
	 * @throws ClientException
	 */
	protected final void assertNotOpen() throws ClientException {
		Preconditions2.check(mClosed, ClientException.class, "Client connection must be closed to perform this operation");
	}

	/**
	 * Throw an exception if the auth information is not present
	 *
	 * @param theContext the context of the request
	 * @throws ClientException
	 */
	protected static void assertAuth(ConnectionContext theContext) throws ClientException {
		Preconditions2.check(theContext.getAuth() != null, ClientException.class, "Authentication credentials missing from client request, cannot initiate.");
	}

	/**
	 * Close this client connection to the server.  After calling this, it will not be able to be used again
	 */
	@Override
	public void close() {
		if (isClosed()) {
			return;
		}

		// Set before closing the channel so concurrent callers are rejected by assertOpen.
		mClosed = true;

		try {
			mChannel.close().sync();
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		releaseGroup();
	}

	/**
	 * Execute the given message and block until it has returned its response.
	 *
	 * @param thePacket the message to send
	 * @param <T>       the expected return type of the message
	 * @return the return type of the message
	 * @throws ClientException
	 */
	public final <T> Message<C, T> execute(final Message<C, ?> thePacket) throws ClientException {
		assertOpen();
		assertAuth(thePacket.getContext());

		return get(send(thePacket));
	}

	/**
	 * Polls in 5-second slices so that a channel closed without a response ends the wait instead
	 * of blocking forever.
	 */
	private <T> Message<C, T> get(Future<Message<C, ?>> theFuture) throws ClientException {
		try {
			long aStart = System.currentTimeMillis();
			while ((System.currentTimeMillis() - aStart) < TIMEOUT) {
				Message aCmdResult = null;

				try {
					aCmdResult = Uninterruptibles.getUninterruptibly(theFuture, 5000, TimeUnit.MILLISECONDS);
				}
				catch (TimeoutException e) {
					// IGNORE this so that we can continue our restarts
				}

				if (aCmdResult != null) {
					if (aCmdResult.hasException()) {
						Throwable t = aCmdResult.getException();

						// A ClientException from the server is rethrown as is. Anything else is
						// wrapped.
						Throwables.propagateIfInstanceOf(t, ClientException.class);

						throw new ClientException(t);
					}
					else {
						return (Message<C, T>) aCmdResult;
					}
				}
				else {
					if (!mChannel.isOpen() || !mChannel.isActive()) {
						throw new ClientException("Channel closed before response from server, see server logs for more details.", new ConnectException("Channel closed before response from server"));
					}
				}
			}

			throw new ClientException("Request timed out", new ConnectException("Request timed out"));
		}
		catch (ExecutionException e) {
			if (e.getCause() != null) {
				throw new ClientException(e.getCause());
			}
			else {
				throw new ClientException(e.getCause());
			}
		}
	}

	private void acquireGroup(boolean theLocal) {
		GROUP_LOCK.lock();

		try {

			// The group is recreated when the previous one was shut down after its last client
			// released it.
			if (GROUP == null || GROUP.isShutdown() || GROUP.isTerminated() || GROUP.isShuttingDown()) {
				// TODO configurable number of threads?
				GROUP = new NioEventLoopGroup(2, new ThreadFactoryBuilder().setDaemon(true).setNameFormat(getClass().getSimpleName() + ".ClientGroup-%d").build());
			}

			REF_COUNT++;
		}
		finally {
			GROUP_LOCK.unlock();
		}
	}

	private void releaseGroup() {
		GROUP_LOCK.lock();

		try {
			REF_COUNT--;

			// The last client to release shuts the shared group down. The next acquireGroup will
			// create a fresh one.
			if (REF_COUNT == 0) {
				GROUP.shutdownGracefully();
			}
		}
		finally {
			GROUP_LOCK.unlock();
		}
	}

	private static class DefaultClientListener<C extends ConnectionContext> implements ClientHandler.ClientMessageListener<C> {
		private final Multimap<UUID, Callback<Message<C, ?>, UUID>> mCmds;

		private DefaultClientListener(Multimap<UUID, Callback<Message<C, ?>, UUID>> theCmds) {
			mCmds = theCmds;
		}

		@Override
		public <T> void messageReceived(Message<C, T> aCmd) {
			Collection<Callback<Message<C, ?>, UUID>> aListeners = mCmds.get(aCmd.getId());

			// get never returns null: an id with no pending request gives an empty collection.
			if (!aListeners.isEmpty()) {
				for (Callback<Message<C, ?>, UUID> aListener : aListeners) {
					aListener.handleResult(aCmd);
				}
			}
			else if (aCmd.getId().equals(Message.UNKNOWN_ID) && mCmds.size() == 1) {
				// we have an unknown error, and we're only waiting on one, lets do it
				clearPendingRequestsWithError(aCmd.getException());
			}

			mCmds.removeAll(aCmd.getId());
		}

		@Override
		public void errorReceived(final UUID theId, final Throwable theCause) {
			// Callbacks are removed first, so each pending request is notified at most once by
			// this path.
			final Collection<Callback<Message<C, ?>, UUID>> aListeners = mCmds.removeAll(theId);

			if (aListeners == null || aListeners.isEmpty() || theId == null) {
				// A closed channel with no matching request fails every pending request.
				if (theCause instanceof ClosedChannelException || theCause instanceof ClientHandler.ServerClosedChannelException) {
					// the channel was closed, which should signal this to ALL of the listeners
					clearPendingRequestsWithError(theCause);
				}
				else if (!(theCause instanceof ConnectException)) {
					// TODO java.io.IOException?  how do we make this nicer?
					LOGGER.error("Unhandled exception caught on client", theCause);
				}
			}
			else {
				for (Callback<Message<C, ?>, UUID> aListener : aListeners) {
					aListener.handleThrowable(theId, theCause);
				}
			}
		}

		/**
		 * Entries are not removed here; they are cleared when their own responses or errors
		 * arrive.
		 */
		private void clearPendingRequestsWithError(Throwable theCause) {
			// The synchronized multimap's views must be iterated holding its lock.
			synchronized (mCmds) {
				for (UUID aId : mCmds.keySet()) {
					for (Callback<Message<C, ?>, UUID> aListener : mCmds.get(aId)) {
						aListener.handleThrowable(aId, theCause);
					}
				}
			}
		}
	}
}
