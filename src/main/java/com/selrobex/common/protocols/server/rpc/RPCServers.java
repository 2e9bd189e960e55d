package com.selrobex.common.protocols.server.rpc;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.google.common.base.Predicate;
import com.google.common.collect.Sets;

import java.util.Set;

public final class RPCServers {
	private RPCServers() {
		throw new AssertionError();
	}

	/**
	 * Return all of the {@link Protocol} which have been enabled in the given {@link Options}
	 *
	 * @param theProtocols the protocols to filter
	 * @param theOptions the options saying which protocols are enabled
	 * @return a view of the enabled protocols
	 */
	public static Set<Protocol> enabledProtocols(final Set<Protocol> theProtocols, final Options theOptions) {
		// A protocol's option is named after the protocol and defaults to true, so a protocol is
		// enabled unless its option is set to false.
		final Predicate<Protocol> aIsEnabled = new Predicate<Protocol>() {
			@Override
			public boolean apply(final Protocol theProtocol) {
				final Option<Boolean> aOption = Option
						.create(theProtocol.name(), true);
				return theOptions.is(aOption);
			}
		};

		// This is a live view, checked on each access. If every protocol is disabled it is empty,
		// and the RPCServer and ProtocolHandler constructors reject it.
		return Sets.filter(theProtocols, aIsEnabled);
	}
}
