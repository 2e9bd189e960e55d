/*
 * Checks that an RPC server started through EchoProtocol answers clients over TCP, over Netty
 * local channels and over TLS. It also checks that the server picks one of several registered
 * protocols by the bytes a connection opens with, and that it lets go of its channels and threads
 * when stopped or when binding fails. Each test starts its own server, talks to it through
 * DefaultRPCClient or a raw socket, and stops it in a finally block so a failed assertion leaves
 * nothing bound. The TLS tests set javax.net.ssl system properties for the client side; these are
 * JVM-wide, so they are cleared afterwards to keep them out of later tests.
 */
package com.selrobex.common.protocols.server.rpc;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.net.ssl.TestKeyStore;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.client.rpc.DefaultRPCClient;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageContext;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.protocols.server.ServerOptions;

import io.netty.channel.ChannelOption;
import io.netty.channel.local.LocalAddress;

import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RPCServerTest {

	/**
	 * Opens a new client for a single call and closes it through try-with-resources, so each call
	 * uses its own connection. The client's EchoProtocol carries the given protocol name, so the
	 * server sees that protocol's bytes, and the reply's String object is returned.
	 */
	private static String call(SocketAddress theAddress, boolean theSecure, String theProtocol, String theText) throws Exception {
		try (DefaultRPCClient<MessageContext> aClient = new DefaultRPCClient<>(theAddress, theSecure, new EchoProtocol(theProtocol, null))) {
			return aClient.<String>execute(Message.create(PrimitiveTypes.String, PrimitiveTypes.String, EchoProtocol.CONTEXT, theText)).getObject();
		}
	}

	/**
	 * Stops the server while the client is still open, to see that stopping closes the accepted
	 * channel from the server side.
	 */
	@Test
	public void tcpServerServesAndStopClosesItsChannels() throws Exception {
		InetSocketAddress aAddress = EchoProtocol.freeAddress();
		Server aServer = EchoProtocol.start(aAddress, ServerOptions.defaults(), "AAAA");
		try (DefaultRPCClient<MessageContext> aClient = new DefaultRPCClient<>(aAddress, false, new EchoProtocol("AAAA", null))) {
			assertTrue(aServer.isRunning());
			// assertSame checks identity, so the server must keep the very address object it was
			// started with.
			assertSame(aAddress, aServer.address());
			// The echo is the protocol name, a colon and the text: "hi" sent over AAAA comes back
			// as "AAAA:hi".
			assertEquals("AAAA:hi", aClient.<String>execute(Message.create(PrimitiveTypes.String, PrimitiveTypes.String, EchoProtocol.CONTEXT, "hi")).getObject());
			// the socket options are set on the accepted channel
			assertTrue(EchoProtocol.sLastChannel.config().getOption(ChannelOption.SO_KEEPALIVE));

			// The finally block calls stop a second time after this, so a repeated stop must not
			// throw.
			aServer.stop();
			assertFalse(aServer.isRunning());
			// The client learns of the close asynchronously, so this polls up to 100 times at 20
			// ms, about 2 seconds, before asserting.
			for (int i = 0; i < 100 && !aClient.isClosed(); i++) {
				Thread.sleep(20);
			}
			assertTrue(aClient.isClosed());
		}
		finally {
			aServer.stop();
		}
	}

	@Test
	public void failedBindShutsTheEventLoopsDown() throws Exception {
		// Port 0 lets the system pick a free loopback port, and the socket holds it with a backlog
		// of 50, so the server's bind to the same address is bound to fail.
		try (ServerSocket aTaken = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// Snapshot of the live threads, so threads started by the server can be told apart
			// from those that were already running.
			Set<Thread> aBefore = Thread.getAllStackTraces().keySet();
			try {
				EchoProtocol.start(aTaken.getLocalSocketAddress(), ServerOptions.defaults(), "AAAA");
				fail();
			}
			catch (Exception e) {
				// The failure must reach the caller as a BindException; e.toString() becomes the
				// assertion message so another exception type shows up in the report.
				assertTrue(e.toString(), e instanceof BindException);
			}
			// the server's threads end once its event loops are shut down
			BooleanSupplier aThreadsLeft = () -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> !aBefore.contains(t) && t.getName().startsWith("DrasatorServer."));
			for (int i = 0; i < 250 && aThreadsLeft.getAsBoolean(); i++) {
				Thread.sleep(20);
			}
			assertFalse(aThreadsLeft.getAsBoolean());
		}
	}

	@Test
	public void localServerServesMessages() throws Exception {
		// Netty's in-JVM address: client and server meet through a local channel without any
		// socket.
		LocalAddress aAddress = new LocalAddress("rpc-server-test");
		Server aServer = EchoProtocol.start(aAddress, ServerOptions.defaults(), "AAAA");
		try {
			// On the local path the reply is prefixed "local" where the TCP tests get the protocol
			// name, so this value shows which path served the call.
			assertEquals("local:hi", call(aAddress, false, "AAAA", "hi"));
		}
		finally {
			aServer.stop();
		}
		assertFalse(aServer.isRunning());
	}

	@Test
	public void protocolIsChosenByItsBytesAndSwitchedOffByOption() throws Exception {
		InetSocketAddress aAddress = EchoProtocol.freeAddress();
		// Registers three protocols but sets the option keyed CCCC (given true as its default
		// here) to false, which switches that protocol off.
		Server aServer = EchoProtocol.start(aAddress, Options.create().set(Option.create("CCCC", true), false), "AAAA", "BBBB", "CCCC");
		// A raw socket, opened before the client calls, lets the test send bytes that no client
		// would send.
		try (Socket aSocket = new Socket(aAddress.getAddress(), aAddress.getPort())) {
			// The prefix of each reply names the protocol that served it, so AAAA and BBBB are
			// told apart by their opening bytes alone.
			assertEquals("AAAA:x", call(aAddress, false, "AAAA", "x"));
			assertEquals("BBBB:y", call(aAddress, false, "BBBB", "y"));

			// no enabled protocol matches: the server closes the connection
			aSocket.setSoTimeout(5000);
			// Sends the CCCC name followed by four zero bytes; since CCCC is switched off, the
			// server must close, and read returns -1. The 5 second timeout makes a server that
			// never closes fail the test instead of hanging it.
			aSocket.getOutputStream().write("CCCC\0\0\0\0".getBytes(StandardCharsets.US_ASCII));
			assertEquals(-1, aSocket.getInputStream().read());
		}
		finally {
			aServer.stop();
		}
	}

	@Test
	public void secureServersServeTrustingClientsOnly() throws Exception {
		String aStore = TestKeyStore.path();
		InetSocketAddress aAddress = EchoProtocol.freeAddress();
		// One store is used both as the server's key store and, further down, as the client's
		// trust store.
		Server aServer = EchoProtocol.start(aAddress, withStores(ServerOptions.secure(), aStore), "AAAA");
		try {
			try {
				// A plain client talking to a secure server must fail with a ClientException
				// carrying exactly this message.
				call(aAddress, false, "AAAA", "plain");
				fail();
			}
			catch (ClientException e) {
				assertEquals("SSL connections are required by the server.", e.getMessage());
			}

			// The trust store is set only after the plain call, so the secure call that follows is
			// the first one to trust the server.
			System.setProperty("javax.net.ssl.trustStore", aStore);
			System.setProperty("javax.net.ssl.trustStorePassword", TestKeyStore.PASSWORD);
			assertEquals("AAAA:secret", call(aAddress, true, "AAAA", "secret"));
		}
		finally {
			aServer.stop();
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
	}

	@Test
	public void mutualTlsNeedsAClientCertificate() throws Exception {
		String aStore = TestKeyStore.path();
		InetSocketAddress aAddress = EchoProtocol.freeAddress();
		// Requiring client certificates needs a trust store on the server to check them; the same
		// store that holds the server's key is used.
		Server aServer = EchoProtocol.start(aAddress, withStores(ServerOptions.secureRequireCert(), aStore).set(ServerOptions.TRUST_STORE, aStore)
		                                                                                              .set(ServerOptions.TRUST_STORE_PASSWD, TestKeyStore.PASSWORD.toCharArray()), "AAAA");
		try {
			System.setProperty("javax.net.ssl.trustStore", aStore);
			System.setProperty("javax.net.ssl.trustStorePassword", TestKeyStore.PASSWORD);
			try {
				// The client trusts the server but has no key store yet, so the handshake must be
				// refused.
				call(aAddress, true, "AAAA", "no cert");
				fail();
			}
			catch (ClientException e) {
				// refused in the handshake
			}

			// With a key store set, the client now presents a certificate from the store the
			// server trusts, and the call goes through.
			System.setProperty("javax.net.ssl.keyStore", aStore);
			System.setProperty("javax.net.ssl.keyStorePassword", TestKeyStore.PASSWORD);
			assertEquals("AAAA:cert", call(aAddress, true, "AAAA", "cert"));
		}
		finally {
			aServer.stop();
			// Clears all four properties set above, including the key store ones, which are only
			// reached when the first call fails as expected.
			for (String aName : new String[] { "trustStore", "trustStorePassword", "keyStore", "keyStorePassword" }) {
				System.clearProperty("javax.net.ssl." + aName);
			}
		}
	}

	/**
	 * Adds the server's key store and its password to the given options and returns what the
	 * chained set calls return.
	 */
	private static Options withStores(Options theOptions, String theStore) {
		return theOptions.set(ServerOptions.KEY_STORE, theStore).set(ServerOptions.KEY_STORE_PASSWD, TestKeyStore.PASSWORD.toCharArray());
	}
}
