/*
 * Checks the HTTP helpers: canned responses with their status, headers and empty bodies, and a
 * JSON response whose length counts bytes. It also checks that CR and LF are removed from reason
 * phrases, that form-style parameters decode correctly, and the order of chunks from the output
 * stream on an embedded channel.
 */
package com.selrobex.common.netty.codec.http;

import com.google.common.collect.ImmutableList;
import com.google.common.net.MediaType;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Pair;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.LastHttpContent;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class HttpHelpersTest {

	/**
	 * Reads a full response body as UTF-8 and releases the response in finally, so the buffer is
	 * freed even if reading throws.
	 */
	private static String body(HttpResponse theResponse) {
		FullHttpResponse aResponse = (FullHttpResponse) theResponse;
		try {
			return aResponse.content().toString(StandardCharsets.UTF_8);
		}
		finally {
			aResponse.release();
		}
	}

	@Test
	public void responsesHaveTheirStatusHeadersAndBody() {
		HttpResponse[] aResponses = { HttpResponses.ok(), HttpResponses.created(), HttpResponses.notModified(), HttpResponses.badRequest(),
		                              HttpResponses.notFound(), HttpResponses.serverError() };
		int[] aCodes = { 200, 201, 304, 400, 404, 500 };
		for (int i = 0; i < aCodes.length; i++) {
			assertEquals(aCodes[i], aResponses[i].status().code());
			// Each of these six responses carries a zero Content-Length and an empty body.
			assertEquals("0", aResponses[i].headers().get("Content-Length"));
			assertEquals("", body(aResponses[i]));
		}

		HttpResponse aUnauthorized = HttpResponses.unauthorized();
		assertEquals(401, aUnauthorized.status().code());
		assertEquals(HttpResponses.CHALLENGE_RESPONSE, aUnauthorized.headers().get("WWW-Authenticate"));
		assertEquals("0", aUnauthorized.headers().get("Content-Length"));

		HttpResponse aJson = HttpResponses.createResponse(MediaType.JSON_UTF_8, Unpooled.copiedBuffer("{\"é\":1}", StandardCharsets.UTF_8), HttpResponseStatus.ACCEPTED);
		assertEquals(202, aJson.status().code());
		assertEquals("application/json; charset=utf-8", aJson.headers().get("Content-Type"));
		// The length is 8, not 7, because 'é' takes two bytes in UTF-8 and Content-Length counts
		// bytes.
		assertEquals("8", aJson.headers().get("Content-Length"));
		assertEquals("{\"é\":1}", body(aJson));

		// CR and LF leave the status line, the body keeps them
		HttpResponse aError = HttpResponses.serverError("bad\r\nX-Injected: 1");
		// CR and LF each become a space, hence two spaces. The body keeps 18 bytes: 3 for 'bad', 2
		// for CR LF and 13 for the header text.
		assertEquals("bad  X-Injected: 1", aError.status().reasonPhrase());
		assertEquals("18", aError.headers().get("Content-Length"));
		assertEquals("bad\r\nX-Injected: 1", body(aError));
		// A single LF is replaced by a space as well.
		assertEquals("no such db", HttpResponses.notFound("no such\ndb").status().reasonPhrase());
	}

	@Test
	public void parameterIteratorDecodesNamesAndValues() {
		// 'b' with no '=' gives an empty value. '%20' and '+' both decode to a space. Only the
		// first '=' splits, so 'd' keeps 'e=f'.
		try (CloseableIterator<Pair<String, String>> aParams = HttpRequests.parameterIterator(new ByteArrayInputStream("a=1&b&c=x%20y+z&d=e=f".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)) {
			assertEquals(ImmutableList.of(Pair.create("a", "1"), Pair.create("b", ""), Pair.create("c", "x y z"), Pair.create("d", "e=f")),
			             ImmutableList.copyOf(aParams));
		}
	}

	@Test
	public void outputStreamWritesAChunkedBodyEndingInLastContent() throws Exception {
		EmbeddedChannel aChannel = new EmbeddedChannel(new ChannelInboundHandlerAdapter());
		// The pipeline has no HTTP encoder, so the outbound queue holds each HttpContent exactly
		// as the stream wrote it.
		ByteBufHttpOutputStream aStream = ByteBufHttpOutputStream.create(aChannel.pipeline().firstContext());
		aStream.write("hello ".getBytes(StandardCharsets.UTF_8));
		// Flushing sends the 6 bytes written so far as the first chunk.
		aStream.flush();
		aStream.write('w');
		// past 1 MB a chunk is sent while writing
		aStream.write(new byte[1024 * 1024]);
		aStream.close();

		// 'w' plus the megabyte makes 1048577 bytes. A full 1048576-byte chunk goes out during the
		// write, and the 1 byte left goes out at close, followed by the empty last content.
		int[] aSizes = { 6, 1024 * 1024, 1 };
		for (int aSize : aSizes) {
			HttpContent aChunk = aChannel.readOutbound();
			assertEquals(aSize, aChunk.content().readableBytes());
			aChunk.release();
		}
		assertSame(LastHttpContent.EMPTY_LAST_CONTENT, aChannel.readOutbound());
		// Nothing more is queued after the last content.
		assertNull(aChannel.readOutbound());
		aChannel.finishAndReleaseAll();
	}
}
