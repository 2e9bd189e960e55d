package com.selrobex.common.net.ssl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A JKS key store made at test time by keytool, holding one self-signed key pair. Java trusts the certificate of a
 * key entry, so the same file serves as key store and trust store on both sides.
 */
public final class TestKeyStore {

	public static final String PASSWORD = "test-pass";

	private static String sPath;

	private TestKeyStore() {
	}

	public static synchronized String path() throws Exception {
		if (sPath == null) {
			File aFile = new File(Files.createTempDirectory("keystore").toFile(), "test.jks");
			aFile.deleteOnExit();
			aFile.getParentFile().deleteOnExit();

			Process aProcess = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
			                                      "-genkeypair", "-alias", "test", "-keyalg", "RSA", "-keysize", "2048",
			                                      "-dname", "CN=localhost", "-validity", "2", "-storetype", "JKS",
			                                      "-keystore", aFile.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
				                      .inheritIO().start();
			if (aProcess.waitFor() != 0) {
				throw new IllegalStateException("keytool failed");
			}
			sPath = aFile.getPath();
		}
		return sPath;
	}
}
