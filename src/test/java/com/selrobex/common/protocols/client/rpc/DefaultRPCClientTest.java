/*
 * Runs the RPC client against a server started by EchoProtocol with a single protocol named AAAA.
 * It checks replies, a server-side error, a request refused before sending, and a connection to a
 * port with nothing listening.
 */
package com.selrobex.common.protocols.client.rpc;

import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.rpc.DefaultMessageContext;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageContext;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.protocols.server.ServerOptions;
import com.selrobex.common.protocols.server.rpc.EchoProtocol;

import java.net.ConnectException;
import java.net.InetSocketAddress;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DefaultRPCClientTest {

	/**
	 * Builds a request carrying the text as a string, with the given context.
	 */
	private static Message<MessageContext, String> request(MessageContext theContext, String theText) {
		return Message.create(PrimitiveTypes.String, PrimitiveTypes.String, theContext, theText);
	}

	@Test
	public void callsGetTheServersRepliesAndErrors() throws Exception {
		InetSocketAddress aAddress = EchoProtocol.freeAddress();
		Server aServer = EchoProtocol.start(aAddress, ServerOptions.defaults(), "AAAA");
		// The client uses the same AAAA protocol with no handler, so its frames start with the
		// magic the server sniffs for.
		try (DefaultRPCClient<MessageContext> aClient = new DefaultRPCClient<>(aAddress, false, new EchoProtocol("AAAA", null))) {
			for (String aText : new String[] { "one", "two", "three" }) {
				Message<MessageContext, String> aRequest = request(EchoProtocol.CONTEXT, aText);
				Message<MessageContext, String> aReply = aClient.execute(aRequest);
				// Each reply keeps the request's id, because the echo handler builds its reply
				// with that id.
				assertEquals(aRequest.getId(), aReply.getId());
				assertEquals("AAAA:" + aText, aReply.getObject());
			}

			try {
				aClient.execute(request(EchoProtocol.CONTEXT, "fail"));
				fail();
			}
			catch (ClientException e) {
				// The handler's IllegalStateException travels as an error frame and comes back as
				// a ClientException with the same message.
				assertEquals("failed: fail", e.getMessage());
			}

			try {
				// This context is made from null and empty options, and the client refuses the
				// request before sending it.
				aClient.execute(request(new DefaultMessageContext(null, Options.create()), "no credentials"));
				fail();
			}
			catch (ClientException e) {
				assertTrue(e.getMessage().startsWith("Authentication credentials missing"));
			}

			// nothing of the refused request was sent
			assertEquals("AAAA:after", aClient.<String>execute(request(EchoProtocol.CONTEXT, "after")).getObject());
		}
		finally {
			// Stopping the server in finally releases it even when an assertion fails.
			aServer.stop();
		}
	}

	@Test
	public void refusedConnectionFailsClearly() throws Exception {
		try {
			// freeAddress returns a port that was just released, so nothing listens there and the
			// connect in the constructor is refused.
			new DefaultRPCClient<MessageContext>(EchoProtocol.freeAddress(), false, new EchoProtocol("AAAA", null));
			fail();
		}
		catch (ConnectException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Connection refused"));
		}
	}
}
