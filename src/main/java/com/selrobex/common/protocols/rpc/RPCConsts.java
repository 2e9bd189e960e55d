package com.selrobex.common.protocols.rpc;

import io.netty.util.AttributeKey;

import java.util.UUID;

public interface RPCConsts {

	/**
	 * Interface fields are implicitly static final, so DATA_STREAMED is always null.
	 */
	Message DATA_STREAMED = null;

	/**
	 * The key for the id attribute in a channel
	 */
	AttributeKey<UUID> ATTR_ID = AttributeKey.valueOf("UUID");

	/**
	 * The key for the attachment type
	 */
	AttributeKey<MessageType> ATTACHMENT_TYPE = AttributeKey.valueOf("ATTACHMENT_TYPE");
}
