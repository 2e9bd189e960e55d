/*
 * Static helpers for Guice: they look up the bindings an injector holds for one exact type and
 * expose them lazily as providers or instances. They also print configuration error messages to
 * standard error, grouped by message text.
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

public final class Injectors {

	/**
	 * Throws so the class cannot be instantiated, even by reflection.
	 */
	private Injectors() {
		throw new AssertionError();
	}
	
	public static <T> Iterable<? extends T> instancesOf(Injector theInjector, Class<T> theClass) {
		// The result is a lazy view: each iteration calls get on every provider again, so unscoped
		// bindings yield new instances each time.
		return Iterables.transform(providers(theInjector.findBindingsByType(TypeLiteral.get(theClass))), new Function<Provider<T>, T>() {
			@Override
			public T apply(Provider<T> input) {
				return input.get();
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

	public static void prettyPrintErrors(Iterable<Message> theErrors) {
		if (theErrors == null) {
			return;
		}

		// Grouping by text prints each distinct message once. Messages with null text are dropped,
		// and the order of groups follows the hash map, not the input order.
		Multimap<String, Message> aMessageGroups = HashMultimap.create();
		for (Message aMsg : theErrors) {
			if (aMsg.getMessage() == null) {
				continue;
			}
			
			aMessageGroups.put(aMsg.getMessage(), aMsg);
		}
		
		for (Map.Entry<String, Collection<Message>> aEntry : aMessageGroups.asMap().entrySet()) {
			// hmmm how should we deal with std err vs. out?
			System.err.println(" *\t" + aEntry.getKey());

			// Only the first non-null cause in a group is printed, and the set removes duplicate
			// sources shared by several messages.
			Throwable aCause = null;
			Set<Object> aErrors = Sets.newHashSet();
			
			for (Message aMsg : aEntry.getValue()) {
				
				if (aCause == null) {
					aCause = aMsg.getCause();
				}

				for (Object aSrc : aMsg.getSources()) {
					Object aError = Errors.convert(aSrc);
					
					if (aError == null) {
						continue;
					}
					
					// Dependencies print their injection point, stack-trace sources are skipped,
					// and any other source prints via toString.
					if (aError instanceof Dependency) {
						Dependency<?> aDep = (Dependency<?>) aError;
						if (aDep.getInjectionPoint() != null) {
							aErrors.add(aDep.getInjectionPoint().toString());
						}
					}
					else if (aError instanceof StackTraceElement) {
						continue;
					}
					else {
						aErrors.add(aError.toString());
					}
				}
			}

			for (Object aError : aErrors) {
				System.err.println("\t\t" + aError);
			}

			if (aCause != null) {
				System.err.println("  \tCaused by:");
				aCause.printStackTrace();
			}
		}
	}
}
