package com.selrobex.common.view;

/**
 * <p>
 * A view of an object as another type, as used by {@link Views}.
 * </p>
 *
 * @param <Input> the type of object being viewed
 * @param <Output> the type of the view
 */
public interface View<Input, Output> {

	/**
	 * Returns whether this view can present the object as the given view class.
	 *
	 * @param theObject the object to view
	 * @param theView the class of the view
	 * @return true if {@link #as} can view the object as that class
	 */
	boolean canView(Object theObject, Class<?> theView);

	/**
	 * Returns the object as this view.
	 *
	 * @param theInput the object to view
	 * @return the view of the object
	 */
	Output as(Input theInput);

	/**
	 * Thrown when an object cannot be viewed as the requested type.
	 */
	class ViewException extends Exception {
		public ViewException(final String theMessage) {
			super(theMessage);
		}
	}
}
