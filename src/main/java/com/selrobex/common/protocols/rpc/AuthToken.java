package com.selrobex.common.protocols.rpc;

/**
 * The credentials that a {@link MessageContext} carries. Their form is the caller's; a context without a token is
 * refused by the builder and by the client.
 */
public interface AuthToken {
}
