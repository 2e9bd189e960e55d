/*
 * Lets a writer take an Iterable or Iterator by passing each element, in order, to the subclass's
 * single-element write.
 */
package com.selrobex.common.io.impl;

import com.selrobex.common.io.ObjectWriter;

import java.io.IOException;
import java.util.Iterator;

public abstract class AbstractObjectWriter<T> implements ObjectWriter<T> {

    /**
     * @inheritDoc
     */
    @Override
    public void write(Iterable<T> theElements) throws IOException {
        write(theElements.iterator());
    }

	/**
	 * @inheritDoc
	 */
	@Override
    public void write(Iterator<T> theElements) throws IOException {
        // The iterator is drained; an exception stops the loop with earlier elements already
        // written.
        while (theElements.hasNext()) {
            T aElement = theElements.next();
            write(aElement);
        }
    }
}
