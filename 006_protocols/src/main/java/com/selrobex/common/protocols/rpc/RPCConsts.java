/*
 * Shared RPC constants: Netty channel attribute keys holding a UUID and a MessageType, a session
 * IP key string, and a null Message marker.
 */
package com.selrobex.common.protocols.rpc;

import io.netty.util.AttributeKey;

import java.util.UUID;

public interface RPCConsts {

    public static final Message DATA_STREAMED = null;

    AttributeKey<UUID> ATTR_ID = new AttributeKey<UUID>("UUID");

    AttributeKey<MessageType> ATTACHMENT_TYPE = new AttributeKey<MessageType>("ATTACHMENT_TYPE");

    public static final String SESSION_IP = "session.ip";


}
