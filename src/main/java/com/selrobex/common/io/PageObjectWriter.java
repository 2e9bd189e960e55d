/*
 * Extends ObjectWriter with a page listener, a limit, cancellation and an object count.
 */
package com.selrobex.common.io;

public interface PageObjectWriter<T> extends ObjectWriter<T> {

	public void listener(PageListener<T> theListener);

	public void limit(int theMax);

	public void cancel();

	public int getPageObjectCount();

}
