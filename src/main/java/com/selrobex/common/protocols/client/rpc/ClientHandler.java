/*
 * Passes each decoded inbound message and each pipeline exception to one listener, which matches
 * them to pending requests by id. For an exception, the id comes from the exception itself when it
 * carries one, else from the channel's id attribute, else from this handler context's attribute.
 */
package com.selrobex.common.protocols.client.rpc;

import com.selrobex.common.protocols.rpc.ConnectionContext;
import com.selrobex.common.protocols.rpc.IdAwareException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.RPCConsts;
import com.google.common.base.Preconditions;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.UUID;

public final class ClientHandler<C extends ConnectionContext> extends SimpleChannelInboundHandler<Message<C, ?>> {

	private final ClientMessageListener<C> mClientListener;

	public ClientHandler(ClientMessageListener<C> theClientListener) {
		// Rejects a null listener at construction, so no event reaches a missing listener later.
		mClientListener = Preconditions.checkNotNull(theClientListener);
	}

	@Override
	public void channelRead0(ChannelHandlerContext theChannelHandlerContext, Message<C, ?> thePacket) throws Exception {
		mClientListener.messageReceived(thePacket);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext theChannelHandlerContext, Throwable theCause) throws Exception {
		UUID aId = null;

		if (theCause instanceof IdAwareException) {
			aId = ((IdAwareException) theCause).getId();
		}

		// Each later lookup runs only when the earlier ones found no id.
		if (aId == null) {
			aId = theChannelHandlerContext.channel().attr(RPCConsts.ATTR_ID).get();
		}
		
		if (aId == null) {
			aId = theChannelHandlerContext.attr(RPCConsts.ATTR_ID).get();
		}

		// Forwarded even when every lookup failed, so the listener can receive a null id.
		mClientListener.errorReceived(aId, theCause);
	}

	/**
	 * The exception to throw to signal that the server has closed the channel.
	 */
	public static final class ServerClosedChannelException extends Exception {

		/**
		 * Create a new ServerClosedChannelException
		 */
		public ServerClosedChannelException() {
			super("The channel to the server was closed, request cannot be completed.");
		}
	}

	/**
	 * Both methods are called from the channel's event loop thread.
	 */
	interface ClientMessageListener<C extends ConnectionContext> {
		<T> void messageReceived(Message<C, T> thePacket);

		void errorReceived(UUID theId, Throwable theCause);
	}
}
