/*
 * Guice wiring for the RPC server. It binds a named channel group, an empty mutable set of
 * excluded message types, and an assisted ServerFactory that builds RPCServer instances. It also
 * binds DefaultPipelineFactory as the PipelineFactory.
 */
package com.selrobex.common.protocols.server.rpc;

import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.protocols.server.ServerFactory;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.name.Names;

import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.util.HashSet;
import java.util.Set;

public final class RPCServerModule extends AbstractModule {

	@Override
	protected void configure() {
		// The provider builds a new DefaultChannelGroup on each injection, so each server gets its
		// own group; GlobalEventExecutor completes the group's futures.
		bind(ChannelGroup.class).annotatedWith(Names.named("Server-Channel-Group")).toProvider(() -> new DefaultChannelGroup("Server-Channel-Group", GlobalEventExecutor.INSTANCE));
		bind(new TypeLiteral<Set<MessageType>>(){}).annotatedWith(Names.named("Excluded-Message-Types")).toInstance(new HashSet<>());

		// ServerFactory's method arguments fill RPCServer's @Assisted address and options; Guice
		// injects the rest.
		install(new FactoryModuleBuilder().implement(Server.class, RPCServer.class)
												.build(ServerFactory.class));

        bind(PipelineFactory.class).to(DefaultPipelineFactory.class);
	}
}
