package com.selrobex.common.protocols.rpc;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.google.common.base.Preconditions;

/**
 * <p>
 * Default implementation of a RPC message context.
 * </p>
 *
 */
public final class DefaultMessageContext implements MessageContext {
    /**
     * The authentication
     */
    protected final AuthToken mAuthToken;

    /**
     * The options
     */
    protected final Options mOptions;

    /**
     * Create a new {@link DefaultMessageContext}.
     *
     * @param theAuthToken the authentication
     * @param theOptions   any additional options
     */
    public DefaultMessageContext(AuthToken theAuthToken, Options theOptions) {
        // There are no null checks here; only the builder enforces that a token is present.
        mAuthToken = theAuthToken;
        mOptions = theOptions;
    }

    @Override
    public AuthToken getAuth() {
        return mAuthToken;
    }

    @Override
    public <T> T get(Option<T> theOption) {
        return mOptions.get(theOption);
    }

    @Override
    public MessageContext.Builder toBuilder() {
        return new DefaultConnectionContextBuilder(this);
    }

    @Override
    public Options getOptions() {
        return mOptions;
    }

    /**
     * Return a new builder.
     *
     * @return a new builder
     */
    public static MessageContext.Builder newBuilder() {
        return new DefaultConnectionContextBuilder();
    }

    /**
     * A builder for the {@link DefaultMessageContext}.
     */
    public static class DefaultConnectionContextBuilder implements MessageContext.Builder {
        /**
         * The authentication
         */
        protected AuthToken mAuthToken;

        /**
         * The options
         */
        protected Options mOptions = Options.create();

        /**
         * Create a new builder
         */
        public DefaultConnectionContextBuilder() {

        }

        /**
         * Create a new builder based on the existing instance.
         *
         * @param theDefaultMessageContext the instance being copied.
         */
        public DefaultConnectionContextBuilder(DefaultMessageContext theDefaultMessageContext) {
            mAuthToken = theDefaultMessageContext.getAuth();
            // The field initializer runs before this body, so mOptions is already the builder's
            // own Options instance. Later set calls change that instance, not the one held by the
            // source context.
            mOptions.setAll(theDefaultMessageContext.mOptions);
        }


        @Override
        public MessageContext.Builder auth(AuthToken theToken) {
            // A null token is rejected at once, so build can only fail when no token was ever
            // given.
            mAuthToken = Preconditions.checkNotNull(theToken);
            return this;
        }

        @Override
		public <T> MessageContext.Builder set(Option<T> theOption, T theValue) {
            mOptions.set(theOption, theValue);
            return this;
        }

        @Override
        public MessageContext.Builder setAll(Options theOptions) {
            mOptions.setAll(theOptions);
            return this;
        }

        @Override
        public MessageContext build() {
            // Building without credentials throws IllegalStateException, not a null-pointer
            // failure later.
            Preconditions.checkState(mAuthToken != null, "Must specify credentials");
            // The built context receives a read-only copy of the builder's options, so later set
            // calls on the builder leave it unchanged. To derive a changed context, go through
            // toBuilder.
            return new DefaultMessageContext(mAuthToken, Options.unmodifiable(Options.create().setAll(mOptions)));
        }
    }
}
