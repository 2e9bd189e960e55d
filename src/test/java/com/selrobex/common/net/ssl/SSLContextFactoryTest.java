/*
 * Checks how SSLContextFactory turns a store location into a URL, trying it as a URL, a file path
 * and a class-path resource. It also checks how createSSLContext reacts to usable, absent and
 * unopenable stores. Both tests use the JKS store that TestKeyStore makes with keytool on first
 * use.
 */
package com.selrobex.common.net.ssl;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.KeyStoreException;

import javax.net.ssl.SSLException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SSLContextFactoryTest {

	@Test
	public void validateResourceURLTakesUrlsFilesAndClassPath() throws Exception {
		// a URL is taken as it is, existing or not
		assertEquals(new URL("file:/no/such/store.jks"), SSLContextFactory.validateResourceURL("file:/no/such/store.jks"));

		File aFile = new File(TestKeyStore.path());
		// A plain path to an existing file comes back as that file's URI.
		assertEquals(aFile.toURI().toURL(), SSLContextFactory.validateResourceURL(aFile.getPath()));

		String aResource = "com/selrobex/common/net/ssl/SSLContextFactoryTest.class";
		// A name that is neither a URL nor an existing file is looked up on the class path, where
		// this test's own class file is certain to be.
		assertEquals(getClass().getClassLoader().getResource(aResource), SSLContextFactory.validateResourceURL(aResource));

		try {
			SSLContextFactory.validateResourceURL("no/such/store.jks");
			fail();
		}
		catch (KeyStoreException e) {
			assertEquals("Unable to find a resource at no/such/store.jks", e.getMessage());
		}
	}

	@Test
	public void createSSLContextNeedsAStoreThatOpens() throws Exception {
		String aStore = TestKeyStore.path();
		char[] aPassword = TestKeyStore.PASSWORD.toCharArray();
		// The same store serves as both key store and trust store.
		assertEquals("TLS", SSLContextFactory.createSSLContext(aStore, aPassword, aStore, aPassword).getProtocol());
		// a blank password reads a trust store without checking its integrity
		SSLContextFactory.createSSLContext(null, null, aStore, new char[0]);

		try {
			// With neither a key store nor a trust store, creation fails with an SSLException.
			SSLContextFactory.createSSLContext(null, null, null, null);
			fail();
		}
		catch (SSLException e) {
			assertTrue(e.getMessage().startsWith("No information found"));
		}

		try {
			// A wrong password makes opening the store fail. The assertion expects that
			// IOException to be the cause of the SSLException.
			SSLContextFactory.createSSLContext(aStore, "wrong".toCharArray(), null, null);
			fail();
		}
		catch (SSLException e) {
			assertTrue(e.getCause() instanceof IOException);
		}
	}
}
