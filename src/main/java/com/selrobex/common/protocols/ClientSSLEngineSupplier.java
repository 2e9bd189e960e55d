/*
 * Builds one SSLContext from the standard javax.net.ssl key store and trust store system
 * properties when constructed. Each get call then makes a fresh SSLEngine from that shared context
 * through SSLContextFactory.clientEngine.
 */
package com.selrobex.common.protocols;

import com.selrobex.common.base.Streams;
import com.selrobex.common.net.ssl.SSLContextFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

public final class ClientSSLEngineSupplier implements Streams.CheckedSupplier<SSLEngine> {
    private final SSLContext mCxt;

    public ClientSSLEngineSupplier() throws SSLException {
        String aTrustStorePath = System.getProperty("javax.net.ssl.trustStore");
        // The properties are read only here, so later changes to them have no effect. An unset
        // password becomes an empty char array, while an unset path or type is passed on as null.
        char[] aTrustStorePwd = System.getProperties().getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        String aTrustStoreType = System.getProperty("javax.net.ssl.trustStoreType");
        String aKeyStorePath = System.getProperty("javax.net.ssl.keyStore");
        String aKeyStoreType = System.getProperty("javax.net.ssl.keyStoreType");
        char[] aKeyStorePwd = System.getProperties().getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();

        mCxt = SSLContextFactory.createSSLContext(aKeyStoreType, aKeyStorePath, aKeyStorePwd, aTrustStoreType, aTrustStorePath, aTrustStorePwd);
    }

    public SSLContext getCxt() {
        return mCxt;
    }

    @Override
    public SSLEngine get() throws SSLException {
        return SSLContextFactory.clientEngine(mCxt);
    }
}
