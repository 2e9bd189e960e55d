package com.selrobex.common.netty.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * <p>Puts a message in a delimited protocol, in this case using a configurable byte array as the delimiter</p>
 *
 *
 */
public final class ProtocolPrepender extends MessageToByteEncoder<ByteBuf> {

	/**
	 * The buffer to use as our delimiter
	 */
	private final byte[] mBuffer;
	
	private final boolean mAlwaysDelimit;

	/**
	 * Create a new framing protocol using the given bytes to represent the protocol name
	 * 
	 * @param theBuffer
	 *            the bytes to prepend to the remote stream
	 * @param theAlwaysDelimit
	 *            sets the delimiter to be present in every write.
	 */
	public ProtocolPrepender(byte[] theBuffer, boolean theAlwaysDelimit) {
		mBuffer = theBuffer;
		mAlwaysDelimit = theAlwaysDelimit;
	}

	@Override
	protected void encode(ChannelHandlerContext theChannelHandlerContext, ByteBuf msg, ByteBuf out) throws Exception {
		// The delimiter bytes always come before the message bytes in the encoded output.
		out.writeBytes(mBuffer);
		out.writeBytes(msg, msg.readerIndex(), msg.readableBytes());

		// When not delimiting every write, the handler removes itself. Only the first message
		// through this pipeline gets the prefix.
		if (!mAlwaysDelimit) {
			// Remove ourselves, we are done
			theChannelHandlerContext.pipeline().remove(this);
		}
	}
}
