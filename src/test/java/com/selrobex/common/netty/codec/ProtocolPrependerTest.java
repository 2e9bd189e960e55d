/*
 * Checks that ProtocolPrepender writes its magic bytes before only the first outbound buffer, or
 * before each one when told to always delimit.
 */
package com.selrobex.common.netty.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ProtocolPrependerTest {

	/**
	 * Writes 'a' then 'b' through a prepender with the magic 'MAG' and reads back both outbound
	 * buffers as text. Each buffer is released after reading so none is left held.
	 */
	private static String[] send(boolean theAlwaysDelimit) {
		EmbeddedChannel aChannel = new EmbeddedChannel(new ProtocolPrepender("MAG".getBytes(StandardCharsets.US_ASCII), theAlwaysDelimit));
		aChannel.writeOutbound(Unpooled.copiedBuffer("a", StandardCharsets.US_ASCII), Unpooled.copiedBuffer("b", StandardCharsets.US_ASCII));
		String[] aWritten = new String[2];
		for (int i = 0; i < aWritten.length; i++) {
			ByteBuf aBuf = aChannel.readOutbound();
			aWritten[i] = aBuf.toString(StandardCharsets.US_ASCII);
			aBuf.release();
		}
		aChannel.finishAndReleaseAll();
		return aWritten;
	}

	@Test
	public void magicBytesGoBeforeTheFirstWriteOrEachWhenAsked() {
		// Without delimiting, only the first write carries the prefix.
		assertEquals("MAGa b", String.join(" ", send(false)));
		assertEquals("MAGa MAGb", String.join(" ", send(true)));
	}
}
