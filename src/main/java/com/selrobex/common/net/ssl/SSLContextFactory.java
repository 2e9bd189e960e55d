package com.selrobex.common.net.ssl;

import com.google.common.base.Joiner;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

/**
 * <p>A factory for creating <code>SSLContext</code>s from a key store and/or a trust store.</p>
 *
 * <p>Standalone example usage:</p>
 *
 * <code><pre>
 * // creating the SSLContext
 * final SSLContext context = SSLContextFactory.createSSLContext(keystoreFile, password, truststoreFile, password);
 *
 * // create client SSLEngine
 * final SSLEngine engine = SSLContextFactory.clientEngine(context);
 *
 * // create server SSLEngine
 * final SSLEngine engine = SSLContextFactory.serverEngine(context); // and set to want/need client authentication
 * </pre></code>
 *
 */
@SuppressWarnings("PMD.DoNotUseThreads")
public final class SSLContextFactory {

	/** The SSL protocol to use*/
	private static final String PROTOCOL = "TLS";

	/** The SSL key store type*/
	private static final String STORE_TYPE = "JKS";

	private SSLContextFactory() {
		throw new AssertionError();
	}

	public static SSLEngine clientEngine(final SSLContext theContext) {
		final SSLEngine aEngine = theContext.createSSLEngine();
		aEngine.setUseClientMode(true);
		return aEngine;
	}

	public static SSLEngine serverEngine(final SSLContext theContext) {
		final SSLEngine aEngine = theContext.createSSLEngine();
		aEngine.setUseClientMode(false);
		return aEngine;
	}

	public static SSLContext createSSLContext(final String theKeyStorePath, final char[] theKeyStorePassword,
	                                          final String theTrustStorePath, final char[] theTrustStorePassword) throws SSLException {
		// Both stores are read as JKS.
		return createSSLContext(STORE_TYPE, theKeyStorePath, theKeyStorePassword, STORE_TYPE, theTrustStorePath, theTrustStorePassword);
	}

	public static SSLContext createSSLContext(final String theKeyStoreType, final String theKeyStorePath, final char[] theKeyStorePassword,
	                                          final String theTrustStoreType, final String theTrustStorePath, final char[] theTrustStorePassword) throws SSLException {
		try {
			final SSLContext aContext = SSLContext.getInstance(PROTOCOL);

			// A null key store path leaves the context without key managers; a null trust store
			// path leaves it without trust managers. At least one path must be given.
			KeyManagerFactory kmf = null;
			if (theKeyStorePath != null) {
				kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				final KeyStore aKeyStore = loadKeyStore(theKeyStoreType, theKeyStorePath, theKeyStorePassword);
				// The same password both opens the key store and recovers its private keys, so
				// keys protected by a different password cannot be recovered.
				kmf.init(aKeyStore, theKeyStorePassword);
			}

			TrustManagerFactory trustMgrFactory = null;
			if (theTrustStorePath != null) {
				final KeyStore trustStore = loadKeyStore(theTrustStoreType, theTrustStorePath, theTrustStorePassword);

				trustMgrFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustMgrFactory.init(trustStore);
			}

			// Refuses to build a context that has neither key nor trust material.
			if (kmf == null && trustMgrFactory == null) {
				throw new SSLException("No information found to initialize either the key manager or trust manager, cannot create SSL context");
			}

			// A null array or null SecureRandom makes SSLContext.init fall back to the installed
			// providers' defaults.
			aContext.init(kmf == null ? null : kmf.getKeyManagers(), trustMgrFactory == null ? null : trustMgrFactory.getTrustManagers(), null);

			return aContext;
		}
		catch (NoSuchAlgorithmException e) {
			// Every checked failure is rethrown as SSLException with its cause kept, so callers
			// handle one exception type.
			throw new SSLException(e.getMessage(), e);
		}
		catch (KeyStoreException e) {
			throw new SSLException(e.getMessage(), e);
		}
		catch (IOException e) {
			throw new SSLException(e.getMessage(), e);
		}
		catch (CertificateException e) {
			throw new SSLException(e.getMessage(), e);
		}
		catch (UnrecoverableKeyException e) {
			throw new SSLException(e.getMessage(), e);
		}
		catch (KeyManagementException e) {
			throw new SSLException(e.getMessage(), e);
		}
	}

	/**
	 * <p>Loads a key store from the specified location</p>
	 *
	 * @param theKeyStoreType the type of the key store to create
	 * @param theKeyStorePath the path string to the location of the key store to load. This can be a URL, a file path
	 * or a resource on the class path. If <code>null</code> is provided this will
	 * default to using either $JAVA_HOME/lib/security/jssecacerts (if it exists) or $JAVA_HOME/lib/security/cacerts, which
	 * are provided with Java. You can specify as the password an empty array (i.e., char[] chars = new char[] {})
	 * to use blank password.
	 * @param theKeyStorePasswd the password for the key store
	 * @return the created key store
	 * @throws KeyStoreException if there's an issue loading the key store
	 * @throws IOException if there's an issue reading the keystore file
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 */
	private static KeyStore loadKeyStore(final String theKeyStoreType, final String theKeyStorePath, final char[] theKeyStorePasswd) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
		// A null type falls back to JKS.
		final KeyStore ks = KeyStore.getInstance(theKeyStoreType == null ? STORE_TYPE : theKeyStoreType);

		InputStream aInputStream = null;

		try {
			URL keystoreURL = null;

			if (theKeyStorePath == null) {
				// The jssecacerts file is tried before cacerts, and the first one that exists
				// wins.
				for (File aFile : new File[] {new File(path(System.getProperty("java.home"), "lib", "security", "jssecacerts")), new File(path(System.getProperty("java.home"), "lib", "security", "cacerts"))}) {
					if (aFile.exists()) {
						keystoreURL = aFile.toURI().toURL();
						break;
					}
				}

				if (keystoreURL == null) {
					throw new KeyStoreException("Could not determine the path to the keystore");
				}
			}
			else {
				keystoreURL = validateResourceURL(theKeyStorePath);
			}

			aInputStream = keystoreURL.openStream();
			// An empty password is passed as null. KeyStore.load then reads the store without
			// checking its integrity.
			ks.load(aInputStream, theKeyStorePasswd == null || (theKeyStorePasswd != null && theKeyStorePasswd.length == 0) ? null : theKeyStorePasswd);
		}
		finally {
			// Passing true swallows an IOException on close so it cannot replace an exception from
			// load. A null stream is allowed.
			Closeables.close(aInputStream, true);
		}

		return ks;
	}

	/**
	 * The leading null and any null segment are skipped. For example, path("/opt/jre", "lib",
	 * "cacerts") gives "/opt/jre/lib/cacerts" on Unix. A null first segment yields the relative
	 * "lib/cacerts".
	 */
	public static String path(String theSegment, String... theSegments) {
		return Joiner.on(File.separatorChar).skipNulls().join(null, theSegment, theSegments);
	}

	/**
	 * Validates that the provided location is valid.  It first checks to see if the String can be treated as
	 * a {@link URL}.  If so, it returns the URL.  If not, it creates a {@link java.io.File} object and
	 * tests that for existence and that it is a file.  If true, it converts the {@link java.io.File} object
	 * to a {@link URL}.  If false, it looks the location up as a resource of the context class loader, and if
	 * that is not found either, a {@link KeyStoreException} is thrown.  If the String provided
	 * is <code>null</code> an {@link IllegalArgumentException} is thrown.
	 *
	 * @param thePath the string representing the location of the desired resource
	 * @return the {@link URL} pointing at that resource
	 * @throws KeyStoreException if the location is not valid
	 * @throws IllegalArgumentException if the provided String is null
	 */
	public static URL validateResourceURL(final String thePath) throws KeyStoreException, MalformedURLException {
		if (thePath == null) {
			throw new IllegalArgumentException("null is not allowed for a keystore path");
		}

		try {
			// A string with a recognised scheme is used as is, without any existence check. Only a
			// malformed URL falls through to the file and class path lookups.
			return new URL(thePath);
		}
		catch (MalformedURLException e) {
			final File aFile = new File(thePath);
			// Directories are skipped here and looked up on the class path instead.
			if (aFile.exists() && aFile.isFile()) {
				return aFile.toURI().toURL();
			}
			else {
				// Try to find the resource through the context class loader
				final URL aURL = Thread.currentThread().getContextClassLoader().getResource(thePath);
				if (aURL != null) {
					return aURL;
				}
			}

			throw new KeyStoreException("Unable to find a resource at " + thePath);
		}
	}
}
