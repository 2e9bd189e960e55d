package com.selrobex.common.protocols.rpc;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;

/**
 * Represents the state of a single connection with the server.  Can be used to capture things such
 * as the authenticated user name, or a timeout value specific to the connection.
 *
 */
public interface MessageContext {

    AuthToken getAuth();

    <T> T get(Option<T> theOption);

    Options getOptions();

    /**
     * Returns a builder seeded with this context's auth token and options, for deriving a changed
     * copy.
     */
    Builder toBuilder();

    interface Builder {

        Builder auth(AuthToken theToken);

        <T> Builder set(Option<T> theOption, T theValue);

        Builder setAll(Options theOptions);

        MessageContext build();
    }
}
