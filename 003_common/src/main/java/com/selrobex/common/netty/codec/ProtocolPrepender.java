/*
 * Encoder that writes a fixed prefix buffer before each outbound ByteBuf, or only before the first
 * one when it is not set to always delimit.
 */
package com.selrobex.common.netty.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public final class ProtocolPrepender extends MessageToByteEncoder<ByteBuf> {

	private final ByteBuf mBuffer;

	private final boolean mAlwaysDelimit;

	public ProtocolPrepender(final ByteBuf theBuffer, final boolean theAlwaysDelimit) {
		mBuffer = theBuffer.duplicate();
		mAlwaysDelimit = theAlwaysDelimit;
	}

	@Override
	protected void encode(final ChannelHandlerContext theChannelHandlerContext, final ByteBuf msg, ByteBuf out) throws Exception {
		// writeBytes below advances this duplicate's reader index, so rewinding first lets every
		// call write the full prefix again.
		mBuffer.resetReaderIndex();
		out.writeBytes(mBuffer);
		out.writeBytes(msg, msg.readerIndex(), msg.readableBytes());

		if (!mAlwaysDelimit) {
			theChannelHandlerContext.pipeline().remove(this);
		}
	}
}
