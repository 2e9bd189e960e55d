package com.selrobex.common.protocols.server.rpc;

import com.selrobex.common.base.Options;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelPipeline;

/**
 * A wire protocol of the server, chosen by {@link ProtocolHandler} from the first bytes of a connection. The set of
 * protocols is bound by the caller beside {@link RPCServerModule}.
 */
public interface Protocol {

	/**
	 * @return the name of the protocol; it is also the name of the option that switches it off
	 */
	String name();

	/**
	 * @return how many bytes {@link #is(ByteBuf)} needs
	 */
	int numBytesToSniff();

	/**
	 * @return whether the bytes at the start of the buffer are of this protocol; the reader index is not moved
	 */
	boolean is(ByteBuf theBuffer);

	/**
	 * Adds the protocol's handlers to the end of the pipeline.
	 */
	void apply(ChannelPipeline thePipeline, Options theServerOptions);

	/**
	 * Sends the error to the client in the protocol's own form, on a pipeline to which the protocol is not applied.
	 */
	void sendError(ChannelPipeline thePipeline, Throwable theError);
}
