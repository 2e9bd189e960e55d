package com.selrobex.common.protocols.rpc;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.google.common.base.Preconditions;

/**
 * <p>
 * A way to record any state about a connection to a server or client.  We firstly have authentication information, such
 * as a user name or some other unique ID.  Additionally, we have a collection of various options and state that should be tied to
 * the connection.
 * <p/>
 * <p>
 * Every connection must have an auth token for it and additionally can have an extensible collection of options.
 *
 */
public final class DefaultConnectionContext implements ConnectionContext {

    /**
     * The auth token for the connection (e.g., the username and password)
     */
    protected final AuthToken mAuthToken;

    /**
     * All of the options set for the connection.
     */
    protected final Options mOptions;

    /**
     * Create a new {@link ConnectionContext} with a given {@link AuthToken} and the {@link Options} to associate
     * with the connection.
     *
     * @param theAuthToken the auth token used to identify the user
     * @param theOptions   the options associated with the connection
     */
    public DefaultConnectionContext(final AuthToken theAuthToken, final Options theOptions) {
        // The token and options are stored as given, with no copy made here.
        mAuthToken = theAuthToken;
        mOptions = theOptions;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public AuthToken getAuth() {
        return mAuthToken;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> T get(Option<T> theOption) {
        return mOptions.get(theOption);
    }

    @Override
    public Builder toBuilder() {
        return new DefaultConnectionContextBuilder(this);
    }

    /**
     * Return a new connection builder.
     *
     * @return the new connection builder
     */
    public static Builder newBuilder() {
        return new DefaultConnectionContextBuilder();
    }

    /**
     * Used to create new {@link ConnectionContext}s.
     *
     */
    public static class DefaultConnectionContextBuilder implements Builder {

        protected AuthToken mAuthToken;

        /**
         * Each builder starts with its own Options instance, and build() hands a copy of it to
         * the context it creates, so later set() calls on the builder leave that context unchanged.
         */
        protected Options mOptions = Options.create();

        /**
         * Create a builder for our connection
         */
        public DefaultConnectionContextBuilder() {
        }

        public DefaultConnectionContextBuilder(DefaultConnectionContext theDefaultConnectionContext) {
            mAuthToken = theDefaultConnectionContext.getAuth();
            // Copies the entries into this builder's own Options rather than sharing the source
            // context's instance. Later set() calls on the builder therefore leave the source
            // context unchanged.
            mOptions.setAll(theDefaultConnectionContext.mOptions);
        }

        /**
         * @param theToken the actual credentials to use for this connection
         * @return this builder
         */
        @Override
        public Builder auth(final AuthToken theToken) {
            // Rejects a null token at once with a NullPointerException, so the error points at
            // this call rather than at build().
            mAuthToken = Preconditions.checkNotNull(theToken);

            return this;
        }

        @Override
        public <T> Builder set(final Option<T> theOption, final T theValue) {
            mOptions.set(theOption, theValue);

            return this;
        }

        @Override
        public ConnectionContext build() {
            // A builder on which auth() was never called fails here with IllegalStateException, so
            // every built context has a non-null token.
            Preconditions.checkState(mAuthToken != null, "Must specify credentials");

            return new DefaultConnectionContext(mAuthToken, Options.create().setAll(mOptions));
        }

    }
}
