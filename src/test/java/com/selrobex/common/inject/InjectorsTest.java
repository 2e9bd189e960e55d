/*
 * Exercises the Guice helpers: looking up bound instances and providers, and injecting an
 * OptionalConstructorParam whether or not its type is bound. It also covers the Providers
 * fallbacks and printing the messages of a failed injector. Each test builds its own injector, so
 * bindings don't carry over between tests. The last test briefly redirects System.err and then
 * restores it.
 */
package com.selrobex.common.inject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.inject.AbstractModule;
import com.google.inject.CreationException;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class InjectorsTest {
	interface Greeter {
		String greet();
	}

	/**
	 * Its constructor needs a Greeter, so binding it without one makes injector creation fail.
	 */
	static class NeedsGreeter {
		@Inject
		NeedsGreeter(Greeter theGreeter) {
		}
	}

	/**
	 * The anonymous subclass keeps the generic argument, so Key.get asks for
	 * OptionalConstructorParam of Greeter rather than the raw type.
	 */
	static final TypeLiteral<OptionalConstructorParam<Greeter>> OPTIONAL_GREETER = new TypeLiteral<OptionalConstructorParam<Greeter>>() {};

	@Test
	public void instancesAndProviders() {
		Injector aInjector = Guice.createInjector(new AbstractModule() {
			protected void configure() {
				bind(Greeter.class).toInstance(() -> "hello");
			}
		});

		assertEquals("hello", Iterables.getOnlyElement(Injectors.instancesOf(aInjector, Greeter.class)).greet());
		Provider<Greeter> aProvider = Iterables.getOnlyElement(Injectors.providers(aInjector, Greeter.class));
		assertEquals("hello", aProvider.get().greet());
		// Providers.get() gives a function that calls get on whatever provider it is applied to.
		assertEquals("hello", Providers.<Greeter>get().apply(aProvider).greet());
		// A type with no binding yields an empty result rather than an error.
		assertTrue(Iterables.isEmpty(Injectors.instancesOf(aInjector, Runnable.class)));

		// When a binding is present, the injected param holds the bound Greeter.
		OptionalConstructorParam<Greeter> aParam = aInjector.getInstance(Key.get(OPTIONAL_GREETER));
		assertTrue(aParam.isPresent());
		assertEquals("hello", aParam.orNull().greet());
	}

	@Test
	public void optionalParamWithoutBinding() {
		// An injector with no modules has no Greeter, so the param is injected empty instead of
		// creation failing.
		OptionalConstructorParam<Greeter> aParam = Guice.createInjector().getInstance(Key.get(OPTIONAL_GREETER));
		assertFalse(aParam.isPresent());
		assertNull(aParam.orNull());
		Greeter aDefault = () -> "default";
		assertEquals(aDefault, aParam.or(aDefault));
		// When the param is empty, both the value form and the supplier form return the default.
		assertEquals(aDefault, aParam.or(() -> aDefault));
	}

	@Test
	public void optionalParamsEqualByValueAndPrintIt() {
		assertEquals(OptionalConstructorParam.create("v"), OptionalConstructorParam.create("v"));
		// A param never equals the bare value it wraps.
		assertFalse(OptionalConstructorParam.create("v").equals("v"));
		assertEquals(new OptionalConstructorParam<String>(), new OptionalConstructorParam<String>());
		assertEquals("OptionalConstructorParam{value=v}", OptionalConstructorParam.create("v").toString());
		assertEquals("OptionalConstructorParam{value=null}", new OptionalConstructorParam<String>().toString());
	}

	@Test
	public void providersOrDefault() {
		// A null provider and a provider that returns null both fall back to the default.
		assertEquals("d", Providers.or(null, "d"));
		assertEquals("d", Providers.or(() -> null, "d"));
		assertEquals("v", Providers.or(() -> "v", "d"));
		assertNull(Providers.orNull(() -> null));
	}

	@Test
	public void prettyPrintErrorsOfACreationException() {
		PrintStream aErr = System.err;
		ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		try {
			Guice.createInjector(new AbstractModule() {
				protected void configure() {
					bind(NeedsGreeter.class);
				}
			});
			fail("Greeter is not bound");
		}
		catch (CreationException e) {
			// The printer writes to System.err, which points at the buffer only for this call.
			System.setErr(new PrintStream(aOut, true));
			Injectors.prettyPrintErrors(ImmutableList.copyOf(e.getErrorMessages()));
		}
		finally {
			// Restoring in finally puts the real stream back even if creation succeeds and fail
			// throws.
			System.setErr(aErr);
		}

		String aPrinted = aOut.toString();
		// The printed text is passed as the message so a failure shows it; the output must start
		// with " *\t" and name both types.
		assertTrue(aPrinted, aPrinted.startsWith(" *\t"));
		assertTrue(aPrinted, aPrinted.contains("Greeter"));
		assertTrue(aPrinted, aPrinted.contains("NeedsGreeter"));
	}
}
