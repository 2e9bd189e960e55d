/*
 * Static helpers over a Guice Injector that turn the bindings for a class into providers or
 * instances, and that print error messages to standard error. The transforms are lazy Guava views,
 * so provider lookups and get() calls run only while the result is iterated, and run again on
 * every iteration.
 */
package com.selrobex.common.inject;

import com.google.common.base.Function;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.inject.Binding;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;
import com.google.inject.internal.Errors;
import com.google.inject.spi.Dependency;
import com.google.inject.spi.Message;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>Utility methods for working with Injectors</p>
 */
public final class Injectors {

	private Injectors() {
		throw new AssertionError();
	}

	/**
	 * Every pass over the result calls get() on each binding's provider again.
	 */
	public static <T> Iterable<? extends T> instancesOf(Injector theInjector, final Class<T> theClass) {
		return Iterables.transform(providers(theInjector.findBindingsByType(TypeLiteral.get(theClass))),
		                           new Function<Provider<T>, T>() {

			                           public T apply(Provider<T> theInput) {
				                           return theInput.get();
			                           }
		                           });
	}

	public static <T> Iterable<Provider<T>> providers(Injector theInjector, Class<T> theClass) {
		return providers(theInjector.findBindingsByType(TypeLiteral.get(theClass)));
	}

	public static <T> Iterable<Provider<T>> providers(List<Binding<T>> theBindingsByType) {
		return Iterables.transform(theBindingsByType, new Function<Binding<T>, Provider<T>>() {

			@Override
			public Provider<T> apply(Binding<T> theBinding) {
				return theBinding.getProvider();
			}
		});
	}

	/**
	 * Nothing is printed for null input, and messages with null text are skipped. Messages with
	 * equal text share one " *\t" header line, followed by their sources, each tab-indented on its
	 * own line. Group order and line order follow hash order, not input order.
	 */
	public static void prettyPrintErrors(Iterable<Message> theErrors) {
		if (theErrors == null) {
			return;
		}

		Multimap<String, Message> aMessageGroups = HashMultimap.create();

		for (Message aMsg : theErrors) {
			if (aMsg.getMessage() != null) {
				aMessageGroups.put(aMsg.getMessage(), aMsg);
			}
		}

		for (Map.Entry<String, Collection<Message>> aEntry : aMessageGroups.asMap().entrySet()) {
			System.err.println(" *\t" + aEntry.getKey());

			Set<Object> aErrors = Sets.newHashSet();

			for (Message aMsg : aEntry.getValue()) {
				for (Object aSrc : aMsg.getSources()) {
					Object aError = Errors.convert(aSrc);

					if (aError == null) {
						continue;
					}

					// A dependency prints its injection point, and only when that point is set.
					// Stack trace elements print nothing, and any other source prints its
					// toString. The set keeps a source shared by several messages in one group
					// from printing twice.
					if (aError instanceof Dependency) {
						Dependency aDep = (Dependency) aError;
						if (aDep.getInjectionPoint() != null) {
							aErrors.add(aDep.getInjectionPoint().toString());
						}

					}
					else if (aError instanceof StackTraceElement) {
						// stack trace elements are not reported
					} else {
						aErrors.add(aError.toString());
					}
				}
			}


			for (Object aError : aErrors) {
				System.err.println("\t\t" + aError);
			}
		}
	}
}
