package com.selrobex.drasator.index;

/**
 * <p>A value observed within a context, or within none ({@link ID#NO_CONTEXT}).</p>
 */
public interface SupportsContext {

	/**
	 * Return the context id.
	 *
	 * @return the context, {@link ID#NO_CONTEXT} when there is none
	 */
	long getContext();

	/**
	 * Return whether the value has a context.
	 *
	 * @return {@code true} unless the context is {@link ID#NO_CONTEXT}
	 */
	boolean hasContext();
}
