/*
 * Unchecked failure raised by client operations; the cause-only constructor falls back to the
 * cause's toString when it has no message.
 */
package com.selrobex.common.protocols.client;

public class ClientException extends RuntimeException {

    public ClientException(String theMessage) {
        super(theMessage);
    }

    public ClientException(String theMessage, Throwable theCause) {
        super(theMessage, theCause);
    }

    public ClientException(Throwable theCause) {
        // For example, a cause IllegalStateException with a null message yields the message
        // "java.lang.IllegalStateException".
        super(theCause.getMessage() != null ? theCause.getMessage() : theCause.toString(), theCause);
    }
}
