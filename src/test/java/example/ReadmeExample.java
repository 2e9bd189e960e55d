/*
 * Starts an RPC server built by Guice from RPCServerModule plus a module that binds the echo
 * handler and a set holding one EchoProtocol named ECHO. It then sends the String "hello" through
 * a DefaultRPCClient with an EchoProtocol of the same name and prints the reply's object.
 * Try-with-resources closes the client before the finally block stops the server, and the server
 * stops whether or not the call throws.
 */
package example;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.TypeLiteral;
import com.selrobex.common.protocols.client.rpc.DefaultRPCClient;
import com.selrobex.common.protocols.rpc.AuthToken;
import com.selrobex.common.protocols.rpc.DefaultMessageContext;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageContext;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.protocols.server.ServerFactory;
import com.selrobex.common.protocols.server.ServerOptions;
import com.selrobex.common.protocols.server.rpc.EchoProtocol;
import com.selrobex.common.protocols.server.rpc.Protocol;
import com.selrobex.common.protocols.server.rpc.RPCServerModule;
import com.selrobex.common.protocols.server.rpc.ServerHandler;

import java.net.InetSocketAddress;
import java.util.Set;

/** The README's example: an RPC server with the tests' echo protocol and handler on 127.0.0.1, and one client call. */
public class ReadmeExample {
	public static void main(String[] args) throws Exception {
		// The one address is used both to start the server and to connect the client.
		InetSocketAddress aAddress = EchoProtocol.freeAddress();
		EchoProtocol.Handler aHandler = new EchoProtocol.Handler();
		Server aServer = Guice.createInjector(new RPCServerModule(), new AbstractModule() {
			@Override
			protected void configure() {
				// The same handler instance is bound as ServerHandler and given to the server's
				// protocol.
				bind(ServerHandler.class).toInstance(aHandler);
				bind(new TypeLiteral<Set<Protocol>>() {}).toInstance(Set.of(new EchoProtocol("ECHO", aHandler)));
			}
		}).getInstance(ServerFactory.class).create(aAddress, ServerOptions.defaults()).start();

		// The message context carries an AuthToken that adds no members of its own.
		MessageContext aContext = DefaultMessageContext.newBuilder().auth(new AuthToken() {}).build();
		// The client's EchoProtocol has the server's protocol name and is given no handler.
		try (DefaultRPCClient<MessageContext> aClient = new DefaultRPCClient<>(aAddress, false, new EchoProtocol("ECHO", null))) {
			// PrimitiveTypes.String types both the request and the reply, so the reply's object is
			// a String.
			Message<MessageContext, String> aReply = aClient.execute(Message.create(PrimitiveTypes.String, PrimitiveTypes.String, aContext, "hello"));
			System.out.println(aReply.getObject());
		}
		finally {
			aServer.stop();
		}
	}
}
