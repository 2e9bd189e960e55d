/*
 * Tests Views.as in three cases. A registered View is used when it accepts the input and target
 * class; otherwise a constructor of the target taking the input builds it; and where neither
 * exists, a ViewException names both classes. Shout has a String constructor, while Length has
 * only an int one.
 */
package com.selrobex.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableSet;
import org.junit.Test;

public class ViewsTest {
	public static class Shout {
		final String mText;

		public Shout(String theText) {
			mText = theText.toUpperCase();
		}
	}

	static class Length {
		final int mLength;

		Length(int theLength) {
			mLength = theLength;
		}
	}

	/**
	 * Accepts only a String asked for as Length, and maps it to its character count, so "hello"
	 * gives 5.
	 */
	static final View<String, Length> LENGTH = new View<String, Length>() {
		public boolean canView(Object theObject, Class<?> theView) {
			return theObject instanceof String && theView == Length.class;
		}

		public Length as(String theInput) {
			return new Length(theInput.length());
		}
	};

	@Test
	public void registeredViewThenConstructorThenFailure() throws View.ViewException {
		Views<String> aViews = Views.of(ImmutableSet.of(LENGTH));
		assertEquals(5, aViews.as("hello", Length.class).mLength);
		assertEquals("HELLO", aViews.as("hello", Shout.class).mText);
		// Views.empty has no views, so Shout comes from its String constructor, which upper-cases
		// "hi".
		assertEquals("HI", Views.empty().as("hi", Shout.class).mText);

		try {
			Views.empty().as("hi", Length.class);
			fail("no view and no String constructor");
		}
		catch (View.ViewException e) {
			assertEquals("Cannot view java.lang.String as " + Length.class.getName() + ", appropriate implementation does not exist.", e.getMessage());
		}
	}
}
