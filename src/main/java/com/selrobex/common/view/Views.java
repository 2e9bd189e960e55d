package com.selrobex.common.view;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Set;

/**
 * <p>
 * Encapsulation of views
 * </p>
 *
 * @param <Input> the type of object being viewed
 */
public final class Views<Input> {

	/**
	 * The set of views this object stores
	 */
	private final Set<? extends View<Input, ?>> mViews;

	/**
	 * Constructs a new set of views.
	 *
	 * @param theViews the supported views
	 */
	Views(final Set<? extends View<Input, ?>> theViews) {
		mViews = theViews;
	}


	/**
	 * Returns an empty set of views.
	 *
	 * @return the empty set of views
	 */
	public static <IView extends View<Input, ?>, Input> Views<Input> empty() {
		// With no views registered, as() relies only on the constructor lookup.
		return Views.of(ImmutableSet.<IView>of());
	}

	/**
	 * <p>
	 * Creates the set of views containing the set of known views.
	 * </p>
	 *
	 * @param theViews the set of views
	 *
	 * @return the new set of views
	 */
	public static <IView extends View<Input, ?>, Input> Views<Input> of(final Set<IView> theViews) {
		return new Views<Input>(theViews);
	}

	/**
	 * <p>
	 * Retrieve the implementation object associated with this object of the indicated type.
	 * </p>
	 *
	 * @param theConn the object to view
	 * @param theView the class of the view
	 * @param <Output> the type of the view
	 * @return the object as the requested view
	 * @throws View.ViewException if no suitable view implementation exists
	 */
	@SuppressWarnings("unchecked")
	public <Input, Output> Output as(final Input theConn, final Class<Output> theView) throws View.ViewException {

		Preconditions.checkNotNull(theConn, "Object cannot be null");
		Preconditions.checkNotNull(theView, "View cannot be null");

		// Registered views are tried first, in the set's iteration order, and the first one whose
		// canView accepts the object wins.
		for (final View aView : mViews) {
			if (aView.canView(theConn, theView)) {
				return theView.cast(aView.as(theConn));
			}
		}

		// Fallback: the view class needs a public constructor whose single parameter type is
		// exactly the runtime class of the object, since getConstructor does not match supertypes.
		try {
			Constructor aConstructor = theView.getConstructor(theConn.getClass());

			return theView.cast(aConstructor.newInstance(theConn));
		} catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
			// Every reflection failure, including an exception thrown by the constructor itself,
			// becomes this one ViewException.
			throw new View.ViewException(String.format("Cannot view %s as %s, appropriate implementation does not exist.", theConn.getClass().getName(), theView.getName()));
		}
	}
}
