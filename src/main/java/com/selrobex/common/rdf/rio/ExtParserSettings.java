package com.selrobex.common.rdf.rio;

import org.openrdf.rio.RioSetting;
import org.openrdf.rio.helpers.RioSettingImpl;

/**
 * <p>Parser settings beside Rio's own.</p>
 */
public final class ExtParserSettings {
    /**
     * The base URI against which relative URIs are resolved. Rio refuses a <code>null</code> base URI, so it has a
     * default.
     */
    public static final RioSetting<String> BASE_URI = new RioSettingImpl<String>("com.selrobex.common.rdf.rio.baseuri", "Base URI", "http://localhost/");

    private ExtParserSettings() {
        throw new AssertionError();
    }
}
