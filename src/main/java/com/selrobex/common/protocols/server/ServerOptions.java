package com.selrobex.common.protocols.server;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Options for configuring the server.
 */
public final class ServerOptions {
	/**
	 * Holds only constants and static helpers; the constructor throws so that even a reflective
	 * call cannot create an instance.
	 */
	private ServerOptions() {
		throw new AssertionError();
	}

	/**
	 * Should detect ssl traffic or not (defaults to false)
	 */
	public static final Option<Boolean> SSL_ENABLED = Option.create("ssl.enabled", false);

	/**
	 * Server can only respond to SSL connections
	 */
	public static final Option<Boolean> SSL_REQUIRED = Option.create("ssl.required", false);

	/**
	 * Client must present an SSL certificate
	 */
	public static final Option<Boolean> SSL_CERT_REQUIRED = Option.create("ssl.cert.required", false);

	/**
	 * System Property 'javax.net.ssl.keyStore'
	 */
	public static final Option<String> KEY_STORE = Option.create("javax.net.ssl.keyStore", System.getProperty("javax.net.ssl.keyStore", null));

	/**
	 * System Property 'javax.net.ssl.keyStorePassword'
	 */
	public static final Option<char[]> KEY_STORE_PASSWD = Option.create("javax.net.ssl.keyStorePassword", System.getProperties().getProperty("javax.net.ssl.keyStorePassword", "").toCharArray());

	/**
	 * System Property 'javax.net.ssl.keyStoreType'
	 */
	public static final Option<String> KEY_STORE_TYPE = Option.create("javax.net.ssl.keyStoreType", System.getProperties().getProperty("javax.net.ssl.keyStoreType", "JKS"));

	/**
	 * System Property 'javax.net.ssl.trustStore'
	 */
	public static final Option<String> TRUST_STORE = Option.create("javax.net.ssl.trustStore", System.getProperty("javax.net.ssl.trustStore", null));

	/**
	 * System Property 'javax.net.ssl.trustStorePassword'
	 */
	public static final Option<char[]> TRUST_STORE_PASSWD = Option.create("javax.net.ssl.trustStorePassword", System.getProperties().getProperty("javax.net.ssl.trustStorePassword", "").toCharArray());

	/**
	 * System Property 'javax.net.ssl.trustStoreType'
	 */
	public static final Option<String> TRUST_STORE_TYPE = Option.create("javax.net.ssl.trustStoreType", System.getProperties().getProperty("javax.net.ssl.trustStoreType", "JKS"));

	/**
	 * if the server is running with security disabled.
	 */
	public static final Option<Boolean> SECURITY_DISABLED = Option.create("security.disabled", false);
	
	/**
	 * Defaults to an empty immutable list, so no origins are listed unless the caller sets this
	 * option.
	 */
	public static Option<List<String>> CORS_ALLOWED_ORIGINS = Option.create("cors.allowed.origins", ImmutableList.<String>of());

	/**
	 * An {@link Options} with no options set.
	 *
	 * @return an {@link Options} with no options set.
	 */
	public static Options defaults() {
		// Every option read from the result returns its declared default. SSL is therefore off,
		// and key store and trust store values come from system properties read when this class
		// was loaded.
		return Options.create();
	}

	/**
	 * An {@link Options} with the {@link ServerOptions#SSL_ENABLED} and {@link ServerOptions#SSL_REQUIRED} options set.
	 *
	 * @return an {@link Options} with the {@link ServerOptions#SSL_ENABLED} and {@link ServerOptions#SSL_REQUIRED} options set.
	 */
	public static Options secure() {
		// SSL_CERT_REQUIRED keeps its default of false, so clients are not asked for a
		// certificate.
		return Options.create().set(SSL_ENABLED, true).set(SSL_REQUIRED, true);
	}

	/**
	 * An {@link Options} with the {@link ServerOptions#SSL_ENABLED}, {@link ServerOptions#SSL_REQUIRED},
	 * and {@link ServerOptions#SSL_CERT_REQUIRED} options set.
	 *
	 * @return an {@link Options} with the {@link ServerOptions#SSL_ENABLED}, {@link ServerOptions#SSL_REQUIRED},
	 * and {@link ServerOptions#SSL_CERT_REQUIRED} options set.
	 */
	public static Options secureRequireCert() {
		// Builds on secure(), so all three SSL flags end up true.
		return secure().set(SSL_CERT_REQUIRED, true);
	}

	/**
	 * return true if ssl is enabled in some way, i.e. any of { SSL_ENABLED, SSL_REQUIRED, SSL_CERT_REQUIRED } is set
	 *
	 * @param theOptions the server options
	 * @return true if ssl is enabled
	 */
	public static boolean isSSLEnabled(final Options theOptions) {
		// Any one flag is enough. For example, SSL_CERT_REQUIRED alone, with SSL_ENABLED false,
		// still turns on SSL sniffing in ProtocolHandler and the SSL context check in
		// RPCServer.start().
		return theOptions.is(SSL_ENABLED) || theOptions.is(SSL_REQUIRED) || theOptions.is(SSL_CERT_REQUIRED);
	}
}
