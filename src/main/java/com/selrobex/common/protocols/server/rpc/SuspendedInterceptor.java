/*
 * Called with a message type; implementations refuse it by throwing SuspendedException.
 */
package com.selrobex.common.protocols.server.rpc;

import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.rpc.SuspendedException;

public interface SuspendedInterceptor {

    void intercept(final MessageType theMessageType) throws SuspendedException;
}
