/*
 * On the server, the protocol is picked by comparing the first bytes with its name. apply then
 * tags the channel with that name and builds the pipeline. The prepender puts the name before
 * every outgoing frame, and the frame decoder cuts incoming frames by their length field and
 * strips the name and length. The codec maps the rest to and from messages before the shared
 * handler answers. The client side uses the same pipeline without the handler, and sendError
 * builds a write-only pipeline to report a failure.
 */
package com.selrobex.common.protocols.server.rpc;

import com.google.common.collect.ImmutableSet;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.TypeLiteral;
import com.selrobex.common.base.Options;
import com.selrobex.common.netty.codec.ProtocolPrepender;
import com.selrobex.common.protocols.client.rpc.ClientProtocol;
import com.selrobex.common.protocols.rpc.AuthToken;
import com.selrobex.common.protocols.rpc.DefaultMessageContext;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageContext;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.protocols.server.ServerException;
import com.selrobex.common.protocols.server.ServerFactory;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.MessageToMessageCodec;
import io.netty.util.AttributeKey;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * The tests' protocol, a caller's part: each frame is the 4-byte name, a length, then the message's id, datatype and
 * text; an error goes as {@link PrimitiveTypes#ErrorType} with the error's message. Its {@link Handler} echoes each
 * text with the name of the protocol that carried it, and fails on "fail".
 */
public final class EchoProtocol implements Protocol, ClientProtocol {

	/**
	 * Channel attribute set only by the server-side apply. The handler answers as 'local' when it
	 * is absent.
	 */
	private static final AttributeKey<String> PROTOCOL = AttributeKey.valueOf("test.protocol");

	/**
	 * A context with credentials, for the tests' requests
	 */
	public static final MessageContext CONTEXT = DefaultMessageContext.newBuilder().auth(new AuthToken() {}).build();

	/**
	 * The channel of the last message the handler received
	 */
	static volatile Channel sLastChannel;

	private final String mName;

	private final byte[] mMagic;

	/**
	 * Added only by the server-side apply. The client passes null and uses the one-argument apply,
	 * which never adds it.
	 */
	private final ServerHandler mHandler;

	public EchoProtocol(String theName, ServerHandler theHandler) {
		mName = theName;
		// The magic is the name's ASCII bytes, so its length sets both the sniff size and the
		// offset of the length field.
		mMagic = theName.getBytes(StandardCharsets.US_ASCII);
		mHandler = theHandler;
	}

	/**
	 * Starts a {@link RPCServer} through Guice with an echo protocol of each given name.
	 */
	public static Server start(SocketAddress theAddress, Options theOptions, String... theNames) throws ServerException {
		// A single handler instance is shared by every protocol and bound into Guice, which its
		// @Sharable marking permits.
		final Handler aHandler = new Handler();
		final ImmutableSet.Builder<Protocol> aProtocols = ImmutableSet.builder();
		for (String aName : theNames) {
			aProtocols.add(new EchoProtocol(aName, aHandler));
		}

		// The injector combines RPCServerModule with bindings for the handler and the protocol
		// set. The ServerFactory it provides creates the server at the address, and the server is
		// started before it is returned.
		return Guice.createInjector(new RPCServerModule(), new AbstractModule() {
			@Override
			protected void configure() {
				bind(ServerHandler.class).toInstance(aHandler);
				bind(new TypeLiteral<Set<Protocol>>() {}).toInstance(aProtocols.build());
			}
		}).getInstance(ServerFactory.class).create(theAddress, theOptions).start();
	}

	/**
	 * @return an address on 127.0.0.1 with a port that was free a moment ago
	 */
	public static InetSocketAddress freeAddress() throws IOException {
		// Port 0 makes the system choose a free port. The socket closes at the end of the try, so
		// the port may be taken again before a caller binds it.
		try (ServerSocket aSocket = new ServerSocket(0)) {
			return new InetSocketAddress("127.0.0.1", aSocket.getLocalPort());
		}
	}

	@Override
	public String name() {
		return mName;
	}

	@Override
	public int numBytesToSniff() {
		return mMagic.length;
	}

	@Override
	public boolean is(ByteBuf theBuffer) {
		// getByte at readerIndex plus i does not move the reader index, so the sniffed bytes stay
		// in place for the frame decoder.
		for (int i = 0; i < mMagic.length; i++) {
			if (theBuffer.getByte(theBuffer.readerIndex() + i) != mMagic[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void apply(ChannelPipeline thePipeline, Options theServerOptions) {
		// The name is stored on the channel before the pipeline is built, so the handler can later
		// read which protocol carried each message.
		thePipeline.channel().attr(PROTOCOL).set(mName);
		apply(thePipeline);
		thePipeline.addLast(mHandler);
	}

	@Override
	public void apply(ChannelPipeline thePipeline) {
		// With the name 'AAAA', the 4-byte length sits at offset 4. A frame is 8 bytes plus that
		// length, and those first 8 bytes are stripped, so the codec sees only the id, type and
		// text. Frames over 1 << 20 bytes are rejected by the decoder.
		thePipeline.addLast(new ProtocolPrepender(mMagic, true), new LengthFieldBasedFrameDecoder(1 << 20, mMagic.length, 4, 0, mMagic.length + 4), new Codec());
	}

	@Override
	public void sendError(ChannelPipeline thePipeline, Throwable theError) {
		// This pipeline has no frame decoder because it only writes. The error goes out with an
		// unknown id, as this method has no request to take an id from.
		thePipeline.addLast(new ProtocolPrepender(mMagic, true), new Codec());
		thePipeline.writeAndFlush(Message.create(Message.UNKNOWN_ID, theError));
	}

	/**
	 * Converts between messages and frame bodies. On reading, it sees frames with the name and
	 * length already stripped.
	 */
	private static final class Codec extends MessageToMessageCodec<ByteBuf, Message<?, ?>> {
		@Override
		protected void encode(ChannelHandlerContext theContext, Message<?, ?> theMessage, List<Object> theOut) {
			// The leading 0 reserves the length field, which is filled in once the body is
			// written. For the text 'AAAA:one' the body is 16 + 4 + 8 = 28 bytes, so 28 is
			// written.
			ByteBuf aBuf = theContext.alloc().buffer().writeInt(0);
			aBuf.writeLong(theMessage.getId().getMostSignificantBits()).writeLong(theMessage.getId().getLeastSignificantBits());
			aBuf.writeInt(theMessage.getDatatype().value());
			// An exception travels only as its message. decode turns it back into a plain
			// Exception with that text, so the exception's class does not survive.
			aBuf.writeCharSequence(theMessage.hasException() ? theMessage.getException().getMessage() : String.valueOf(theMessage.getObject()), StandardCharsets.UTF_8);
			// The length excludes its own 4 bytes, as the frame decoder expects with a length
			// adjustment of 0.
			theOut.add(aBuf.setInt(0, aBuf.readableBytes() - 4));
		}

		@Override
		protected void decode(ChannelHandlerContext theContext, ByteBuf theBuf, List<Object> theOut) {
			// The frame starts at the id's two longs, read in the order encode wrote them.
			UUID aId = new UUID(theBuf.readLong(), theBuf.readLong());
			PrimitiveTypes aType = PrimitiveTypes.valueOf(theBuf.readInt());
			// The text takes all the bytes left in the frame, which is why encode writes no length
			// for it.
			String aText = theBuf.readCharSequence(theBuf.readableBytes(), StandardCharsets.UTF_8).toString();
			// An ErrorType frame becomes an error message. Any other type is used for both
			// datatype arguments, with no context.
			theOut.add(aType == PrimitiveTypes.ErrorType ? Message.create(aId, new Exception(aText))
			                                             : Message.create(aId, aType, aType, null, aText));
		}
	}

	/**
	 * The single instance from start sits in every server channel's pipeline, which this marking
	 * allows.
	 */
	@Sharable
	public static final class Handler extends SimpleChannelInboundHandler<Message<MessageContext, String>> implements ServerHandler {

		@Override
		protected void channelRead0(ChannelHandlerContext theContext, Message<MessageContext, String> theMessage) {
			sLastChannel = theContext.channel();
			if ("fail".equals(theMessage.getObject())) {
				// The reply keeps the request id so the client can match it. On the wire, the
				// exception becomes its message.
				theContext.writeAndFlush(Message.create(theMessage.getId(), new IllegalStateException("failed: fail")));
			}
			else {
				// A channel that the server-side apply never tagged answers as 'local'.
				String aProtocol = Objects.toString(theContext.channel().attr(PROTOCOL).get(), "local");
				theContext.writeAndFlush(Message.create(theMessage.getId(), PrimitiveTypes.String, PrimitiveTypes.String, null, aProtocol + ":" + theMessage.getObject()));
			}
		}
	}
}
