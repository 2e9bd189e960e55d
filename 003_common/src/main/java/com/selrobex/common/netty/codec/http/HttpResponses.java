/*
 * Builds Netty HTTP/1.1 responses for common statuses, each with an explicit Content-Length so the
 * client knows where the body ends. Responses without a body set it to zero, and the content
 * variant sets it from the buffer's readable bytes. Variants taking a reason build a custom status
 * with that text after passing it through scrubReasonPhrase. unauthorized also adds a Basic
 * challenge header.
 */
package com.selrobex.common.netty.codec.http;

import com.google.common.net.MediaType;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import static io.netty.handler.codec.http.HttpHeaders.Names.CONTENT_LENGTH;
import static io.netty.handler.codec.http.HttpHeaders.Names.CONTENT_TYPE;
import static io.netty.handler.codec.http.HttpHeaders.Names.WWW_AUTHENTICATE;
import static io.netty.handler.codec.http.HttpResponseStatus.BAD_REQUEST;
import static io.netty.handler.codec.http.HttpResponseStatus.CREATED;
import static io.netty.handler.codec.http.HttpResponseStatus.INTERNAL_SERVER_ERROR;
import static io.netty.handler.codec.http.HttpResponseStatus.NOT_ACCEPTABLE;
import static io.netty.handler.codec.http.HttpResponseStatus.NOT_FOUND;
import static io.netty.handler.codec.http.HttpResponseStatus.OK;
import static io.netty.handler.codec.http.HttpResponseStatus.UNAUTHORIZED;

/**
 * <p>Helper class for removing some methods that are better off consolidated into a single place, even if just to shove them in a corner.</p>
 *
 */
public final class HttpResponses {

	private HttpResponses() {
		// Thrown so that even reflective instantiation fails, since the class only holds static
		// factories.
		throw new AssertionError();
	}

	private static final String BASIC_AUTH = "BASIC";

	private static final String DRASATOR_REALM = "realm=\"Stardog\"";

	/**
	 * Value of the WWW-Authenticate header sent by unauthorized(): the scheme and the realm
	 * parameter joined by one space.
	 */
	public static final String CHALLENGE_RESPONSE = BASIC_AUTH + " " + DRASATOR_REALM;

	/**
	 * Shared by the no-argument factories for predefined statuses; the zero length marks the
	 * response as having no body.
	 */
	private static HttpResponse createResponse(HttpResponseStatus theStatus) {
		final HttpResponse aResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, theStatus);
		aResponse.headers().set(CONTENT_LENGTH, 0);
		return aResponse;
	}

	public static HttpResponse createResponse(final MediaType theContentType, final ByteBuf theContent, final HttpResponseStatus theStatus) {
		final HttpResponse aResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, theStatus, theContent);
		aResponse.headers().set(CONTENT_TYPE, theContentType.toString());
		// The length is the readable bytes at build time, so a buffer holding 12 unread bytes
		// gives Content-Length 12. The content type must be non-null because toString is called on
		// it.
		aResponse.headers().set(CONTENT_LENGTH, theContent.readableBytes());
		return aResponse;
	}

	public static HttpResponse notAcceptable(String theReason) {
		// The numeric code is paired with the caller's text as the reason phrase on the status
		// line, which is why that text is scrubbed first. A null reason throws
		// NullPointerException inside scrubReasonPhrase.
		final HttpResponse aResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, new HttpResponseStatus(406, scrubReasonPhrase(theReason)));

		aResponse.headers().set(CONTENT_LENGTH, 0);
		return aResponse;
	}

	public static HttpResponse notFound(String theReason) {
		final HttpResponse aResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, new HttpResponseStatus(404, scrubReasonPhrase(theReason)));
		aResponse.headers().set(CONTENT_LENGTH, 0);
		return aResponse;
	}

	public static HttpResponse badRequest() {
		return createResponse(BAD_REQUEST);
	}

	public static HttpResponse notFound() {return createResponse(NOT_FOUND);}

	public static HttpResponse notAcceptable() {
		return createResponse(NOT_ACCEPTABLE);
	}

	public static HttpResponse badRequest(String theReason) {
		final HttpResponse aResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, new HttpResponseStatus(400, scrubReasonPhrase(theReason)));
		aResponse.headers().set(CONTENT_LENGTH, 0);
		return aResponse;
	}

	public static HttpResponse serverError() {
		// Uses Netty's predefined 500 status directly rather than createResponse, with the same
		// zero-length body.
		final HttpResponse aResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, INTERNAL_SERVER_ERROR);
		aResponse.headers().set(CONTENT_LENGTH, 0);
		return aResponse;
	}

	public static HttpResponse serverError(String theReason) {
		final HttpResponse aResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, new HttpResponseStatus(500, scrubReasonPhrase(theReason)));
		aResponse.headers().set(CONTENT_LENGTH, 0);
		return aResponse;
	}

	public static HttpResponse ok() {
		return createResponse(OK);
	}

	public static HttpResponse created() {
		return createResponse(CREATED);
	}

	public static HttpResponse unauthorized() {
		final HttpResponse aResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, UNAUTHORIZED);
		// The challenge header asks the client to retry with Basic credentials for the given
		// realm.
		aResponse.headers().set(WWW_AUTHENTICATE, CHALLENGE_RESPONSE);
		aResponse.headers().set(CONTENT_LENGTH, 0);
		return aResponse;
	}

	/**
	 * <p>HTTP Response Splitting is a security vulnerability where newline characters \r \n  are inserted into the status message.  If done successfully, this
	 * allows arbitrary headers to be inserted into the response and for other malicious activity to be performed.</p>
	 *
	 * @param theReasonPhrase the string with the reason phrase
	 * @return the reason phrase with the \r and \n replaced with space
	 */
	public static String scrubReasonPhrase(String theReasonPhrase) {
		// Each CR and each LF is replaced by one space, so the length is unchanged. A reason
		// ending in a CR LF pair followed by more text stays on one line, with two spaces where
		// the line break was.
		return theReasonPhrase.replaceAll("\r", " ").replaceAll("\n", " ");
	}
}
