package com.selrobex.common.iterations;

import java.util.NoSuchElementException;

/**
 * <p>
 * Base of an {@link Iteration} which only has to compute its next element, calling {@link #endOfData()} when there is
 * none left.
 * </p>
 *
 * @param <T> the type of the elements.
 * @param <E> the exception that may be thrown.
 */
public abstract class AbstractIteration<T, E extends Throwable> implements Iteration<T, E> {
    private enum State {
        READY, NOT_READY, DONE
    }

    private State mState = State.NOT_READY;

    private T mNext;

    /**
     * @return the next element, or the result of {@link #endOfData()} when there is none.
     * @throws E if the next element cannot be computed.
     */
    protected abstract T computeNext() throws E;

    /**
     * Marks the end of the elements.
     *
     * @return <code>null</code>, for {@link #computeNext()} to return.
     */
    protected final T endOfData() {
        mState = State.DONE;
        return null;
    }

    @Override
    public final boolean hasNext() throws E {
        if (mState == State.NOT_READY) {
            T aNext = computeNext();
            if (mState != State.DONE) {
                mNext = aNext;
                mState = State.READY;
            }
        }

        return mState == State.READY;
    }

    @Override
    public final T next() throws E {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        mState = State.NOT_READY;
        T aNext = mNext;
        mNext = null;
        return aNext;
    }
}
