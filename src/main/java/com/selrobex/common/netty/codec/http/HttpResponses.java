package com.selrobex.common.netty.codec.http;

import com.google.common.base.Charsets;
import com.google.common.net.MediaType;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

/**
 * <p>Utility methods for working with the HTTP Protocol</p>
 *
 *
 */
public final class HttpResponses {

	/**
	 * BASIC HTTP auth type
	 */
	private static final String BASIC_AUTH = "BASIC";

	/**
	 * HTTP authentication realm definition for Drasator
	 */
	private static final String DRASATOR_REALM = "realm=\"Stardog\"";

	/**
	 * The default 'WWW-Authenticate' header for responding to invalid login requests
	 */
	public static final String CHALLENGE_RESPONSE = BASIC_AUTH + " " + DRASATOR_REALM;

	private HttpResponses() {
		// Blocks instantiation, including through reflection.
		throw new AssertionError();
	}

	/**
	 * create a reooonse based on the supplied http response status
	 * 
	 * @param theStatus
	 *            the status to return
	 * @return a response for the status, with a empty body
	 */
	private static HttpResponse createResponse(HttpResponseStatus theStatus) {
		HttpResponse aResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, theStatus);
		// An explicit zero length tells the client there is no body to wait for.
		aResponse.headers().set("Content-Length", 0);
		return aResponse;
	}

	/**
	 * Return a "not modified" (304) response
	 * 
	 * @return a "not modified" (304) response
	 */
	public static HttpResponse notModified() {
		return createResponse(HttpResponseStatus.NOT_MODIFIED);
	}

	/**
	 * create a response with the given status and payload
	 * 
	 * @param theContentType
	 *            the {@code Content-Type} header of the response
	 * @param theContent
	 *            the {@link ByteBuf} of the "payload" of the response
	 * @param theStatus
	 *            the status of the response
	 * @return a response with the given status and the associated headers and payload
	 */
	public static HttpResponse createResponse(MediaType theContentType, ByteBuf theContent, HttpResponseStatus theStatus) {
		HttpResponse aResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, theStatus, theContent);
		aResponse.headers().set("Content-Type", theContentType.toString());
		// Taken from the buffer's readable bytes at this moment. The buffer should not be read
		// before the response is written.
		aResponse.headers().set("Content-Length", theContent.readableBytes());
		return aResponse;
	}

	/**
	 * create a Not Acceptable (406) response
	 * 
	 * @return a {@link HttpResponseStatus#NOT_ACCEPTABLE} response
	 */
	public static HttpResponse notAcceptable(String theReason) {
		// The reason text becomes the status line's reason phrase, so it must pass through
		// scrubReasonPhrase.
		DefaultHttpResponse aResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, new HttpResponseStatus(406, scrubReasonPhrase(theReason)));
		aResponse.headers().set("Content-Length", 0);
		return aResponse;
	}

	/**
	 * create a not found response
	 * 
	 * @return a {@link HttpResponseStatus#NOT_FOUND} response
	 */
	public static HttpResponse notFound(String theReason) {
		DefaultHttpResponse aResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, new HttpResponseStatus(404, scrubReasonPhrase(theReason)));
		aResponse.headers().set("Content-Length", 0);
		return aResponse;
	}

	/**
	 * create a Bad Request response
	 * 
	 * @return a {@link HttpResponseStatus#BAD_REQUEST} response
	 */
	public static HttpResponse badRequest() {
		return createResponse(HttpResponseStatus.BAD_REQUEST);
	}

	/**
	 * create a Not Found response
	 * 
	 * @return a {@link HttpResponseStatus#NOT_FOUND} response
	 */
	public static HttpResponse notFound() {
		return createResponse(HttpResponseStatus.NOT_FOUND);
	}

	/**
	 * Create a Not Acceptable response
	 * 
	 * @return the not acceptable response
	 */
	public static HttpResponse notAcceptable() {
		return createResponse(HttpResponseStatus.NOT_ACCEPTABLE);
	}

	/**
	 * create a Bad Request response with the given reason phrase
	 * 
	 * @param theReason
	 *            the text of the reason to send back to the client
	 * @return a {@link HttpResponseStatus#BAD_REQUEST} response with the reason as the reason phrase and an empty body
	 */
	public static HttpResponse badRequest(String theReason) {
		DefaultHttpResponse aResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, new HttpResponseStatus(400, scrubReasonPhrase(theReason)));
		aResponse.headers().set("Content-Length", 0);
		return aResponse;
	}

	/**
	 * Create a server error response.
	 * 
	 * @return a server error response.
	 */
	public static HttpResponse serverError() {
		DefaultHttpResponse aResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR);
		aResponse.headers().set("Content-Length", 0);
		return aResponse;
	}

	/**
	 * Create a server error response.
	 * 
	 * @return a server error response.
	 */
	public static HttpResponse serverError(String theReason) {
		String aString = scrubReasonPhrase(theReason);
		// The status line gets the scrubbed text, but the body carries the unchanged reason.
		ByteBuf aBuffer = Unpooled.copiedBuffer(theReason, Charsets.UTF_8);
		DefaultHttpResponse aResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, new HttpResponseStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR.code(), aString), aBuffer);
		// The length is in UTF-8 bytes, which can exceed the string's character count.
		aResponse.headers().set("Content-Length", aBuffer.readableBytes());
		return aResponse;
	}

	/**
	 * Return a general 200 open response
	 * 
	 * @return a general 200 open response
	 */
	public static HttpResponse ok() {
		return createResponse(HttpResponseStatus.OK);
	}

	/**
	 * Return a 201 response
	 * 
	 * @return a 201 response
	 */
	public static HttpResponse created() {
		return createResponse(HttpResponseStatus.CREATED);
	}

	/**
	 * Return a 401 (unauthorized) response. The response will contain a 'WWW-Authenticate' header, specifying the
	 * 'Basic' authentication method and the realm 'Drasator'
	 * 
	 * @return a 401 (unauthorized) response to send to the client
	 */
	public static HttpResponse unauthorized() {
		DefaultHttpResponse aResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.UNAUTHORIZED);
		aResponse.headers().set("WWW-Authenticate", CHALLENGE_RESPONSE);
		// An explicit zero length tells the client there is no body to wait for.
		aResponse.headers().set("Content-Length", 0);
		return aResponse;
	}

	public static String scrubReasonPhrase(String theReasonPhrase) {
		// CR and LF become spaces, so the phrase cannot end the status line early or start extra
		// header lines. A null phrase throws NullPointerException.
		return theReasonPhrase.replaceAll("\r", " ").replaceAll("\n", " ");
	}

}
