/*
 * Checked exception for decoding failures; each constructor passes a message string up to
 * Exception, optionally with the cause.
 */
package com.selrobex.common.protocols;

public final class DecodingException extends Exception {


    public DecodingException(final String theMessage) {
        super(theMessage);
    }

    public DecodingException(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
    }

    /**
     * Uses the cause's toString when its message is null, so a cause without a message still gives
     * this exception text.
     */
    public DecodingException(final Throwable theCause) {
        super(theCause.getMessage() != null ? theCause.getMessage() : theCause.toString(), theCause);
    }
}
