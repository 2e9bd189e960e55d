/*
 * Declares the operations shared by off-heap collections, which are also disposable, iterable and
 * addressable. It adds factories that create a collection of a given size or view one at an
 * address.
 */
package com.selrobex.common.memory;

import com.selrobex.common.base.Disposable;

import java.util.Iterator;
import java.util.function.Function;
import java.util.function.Predicate;

public interface OffHeapCollection<T> extends Disposable, Iterable<T>, Addressable {
    boolean contains(T theElement);

    boolean add(T theElement);

    boolean addAll(Iterable<T> theElements);

    long size();

    boolean isEmpty();

    void clear();

    boolean remove(T theElement);

    boolean removeAll(Iterable<T> theElements);

    public interface Creator<T> {
        public OffHeapCollection<T> create(long theSize);
    }

    public interface View<T> {
        public OffHeapCollection<T> getView(long theAddress);
    }

    /**
     * Replaces the first element matching thePredicate by remove then add and returns the updated
     * value, or null if nothing matches. Where the value lands depends on the implementation's
     * add.
     */
    default T updateFirst(Predicate<T> thePredicate, Function<T,T> theUpdate) {
        Iterator<T> aIter = iterator();

        while (aIter.hasNext()) {
            T aNext = aIter.next();

            if (thePredicate.test(aNext)) {
                T aUpdated = theUpdate.apply(aNext);

                remove(aNext);

                add(aUpdated);

                return aUpdated;
            }
        }

        return null;
    }

}
