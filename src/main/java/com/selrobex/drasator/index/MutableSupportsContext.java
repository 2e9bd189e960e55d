package com.selrobex.drasator.index;

/**
 * <p>Mutable version of a {@link SupportsContext}</p>
 */
public interface MutableSupportsContext extends SupportsContext {

	/**
	 * Passing NO_CONTEXT marks the value as having no context.
	 */
	void setContext(long theContext);
}
