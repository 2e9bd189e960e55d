/*
 * Keeps each list's state off heap in a ListReference, which holds the address of a backing
 * OffHeapObjectArray and the element count. This object only reads and writes through that
 * reference, so several views made with view() on one address see and change the same list, and
 * setAddress repoints an instance at another list. create allocates the array and the reference
 * and returns the reference's address, which callers keep and later hand to view. add doubles the
 * array when it is full, and removals go through the array's remove followed by a decrement of the
 * count.
 */
package com.selrobex.common.memory;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;

import java.util.Iterator;

/**
 * An {@link OffHeapList} that backs its contents with an {@link OffHeapObjectArray}.
 * <p>
 * This uses the flyweight pattern where we have a small heap object that references some off heap data.  In this way, we are able to
 * retrieve the data for the list simply by having the memory address of a list info object.
 * </p>
 */
final class FlyweightOffHeapObjectList<T> implements OffHeapList<T>, MemoryFlyweight {

    private final MemoryPool mMemoryPool;

    /**
     * Not final so that setAddress can swap the element serializer when the view is moved to a
     * list of another type.
     */
    private FixedSizeObjectSerializer<T> mSerializer;

    /**
     * The only per-list state this object holds; replaced in place by setAddress when the view is
     * reused.
     */
    private ListReference mListInfo;

    private FlyweightOffHeapObjectList(MemoryPool thePool, FixedSizeObjectSerializer<T> theSerializer, ListReference theReference) {
        mSerializer = theSerializer;
        mListInfo = theReference;
        mMemoryPool = thePool;
    }

    public static <T> long create(MemoryPool thePool, FixedSizeObjectSerializer<T> theSerializer) {
        return create(thePool, theSerializer, 16);
    }

    public static <T> long create(MemoryPool thePool, FixedSizeObjectSerializer<T> theSerializer, long theExpectedSize) {
        // Rounds the expected size up to a power of two. 16 stays 16, 17 becomes 32, 100 becomes
        // 128. Any value of 1 or less gives 1, since OffHeapObjectArray.create refuses a length of 0.
        long aExpectedSize = Math.max(1L, Long.highestOneBit(theExpectedSize - 1) << 1);

        OffHeapObjectArray<T> aArray = OffHeapObjectArray.create(thePool, theSerializer, aExpectedSize);

        // The reference is allocated in the same pool as the array it points to.
        ListReference aRef = ListReference.allocate(thePool);
        aRef.objectAddress(aArray.address());

        // The reference's address, not the array's, is what view later expects.
        return aRef.address();
    }

    public static <T> FlyweightOffHeapObjectList<T> view(MemoryPool thePool, FixedSizeObjectSerializer<T> theSerializer, long theInfoAddress) {
        return view(thePool, theSerializer, new ListReference(theInfoAddress));
    }

    public static <T> FlyweightOffHeapObjectList<T> view(MemoryPool thePool, FixedSizeObjectSerializer<T> theSerializer, ListReference theInfo) {
        return new FlyweightOffHeapObjectList<>(thePool, theSerializer, theInfo);
    }

    private OffHeapObjectArray<T> array() {
        // A fresh array view is built from the address currently stored in the reference, because
        // add may have moved the array.
        return OffHeapObjectArray.view(mMemoryPool, mSerializer, mListInfo.objectAddress());
    }

    @Override
    public long address() {
        return mListInfo.address();
    }

    @Override
    public String toString() {
        // Shows count over capacity, for example ObjectListView(3/16).
        return String.format("ObjectListView(%s/%s)", mListInfo.listSize(), array().length());
    }

    @Override
    public void setAddress(long theAddress) {
        mListInfo.setAddress(theAddress);
    }

    public void setAddress(long theAddress, FixedSizeObjectSerializer<T> theSerializer) {
        setAddress(theAddress);
        mSerializer = theSerializer;
    }

    @Override
    public boolean add(T theObj) {
        OffHeapObjectArray<T> aArray = array();

        long aSize = mListInfo.listSize();

        // The list is full when the count equals the array length. The contents are then copied
        // into an array twice as long (16 becomes 32). The reference is pointed at the new array
        // before the old one is disposed, and the finally block disposes the old array even if
        // that update throws.
        if (mListInfo.listSize() == array().length()) {
            OffHeapObjectArray<T> aNewArray = OffHeapArrays.copyOf(aArray, aArray.length() << 1);

            try {
                mListInfo.updateListInfo(aNewArray.address(), aSize);
            }
            finally {
                aArray.dispose();
            }

            aArray = aNewArray;
        }

        // The old count is the first free index; the count is raised only after the value is
        // stored.
        aArray.set(aSize, theObj);

        mListInfo.listSize(aSize + 1);

        return true;
    }

    @Override
    public boolean contains(T theObj) {
        // A null argument returns false without scanning; otherwise each stored element is read
        // back through get and compared with equals.
        if (theObj == null) {
            return false;
        }
        for (T aObj : this) {
            if (aObj.equals(theObj)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean addAll(Iterable<T> theElems) {
        Preconditions.checkNotNull(theElems);

        boolean aChanged = false;

        for (T aObj : theElems) {
            // add is called before the OR so it runs for every element even once aChanged is true;
            // add always returns true, so any non-empty input yields true.
            aChanged = add(aObj) || aChanged;
        }

        return aChanged;
    }

    @Override
    public long size() {
        return mListInfo.listSize();
    }

    @Override
    public boolean isEmpty() {
        return mListInfo.listSize() == 0;
    }

    @Override
    public void clear() {
        array().clear();
        // Only the count is reset; the reference keeps the same array.
        mListInfo.listSize(0);
    }

    @Override
    public boolean remove(T theObj) {
        Preconditions.checkNotNull(theObj);

        // A null argument throws a NullPointerException from the check above.
        OffHeapObjectArray<T> aArray = array();
        long aSize = mListInfo.listSize();

        long aIndex = 0;
        // Only the first equal element is removed. Only the first listSize elements are checked.
        for (T aObj : this) {
            if (Objects.equal(aObj, theObj)) {
                aArray.remove(aIndex);
                mListInfo.listSize(aSize - 1);
                // Returns at once after the removal, so the iterator is never advanced over the
                // changed list.
                return true;
            }
            aIndex++;
        }
        return false;
    }

    @Override
    public boolean removeAll(Iterable<T> theElems) {
        Preconditions.checkNotNull(theElems);

        boolean aChanged = false;

        for (T aObj : theElems) {
            // Each element of the argument removes at most one occurrence, so a value listed twice
            // removes two equal entries.
            aChanged = remove(aObj) || aChanged;
        }

        return aChanged;
    }

    @Override
    public void dispose() {
    }

    @Override
    public Iterator<T> iterator() {
        return new AbstractIterator<T>() {

            // An int index, read again on each step against the live count; reads go through get,
            // which checks bounds.
            private int mIndex = 0;

            @Override
            protected T computeNext() {
                if (mIndex >= mListInfo.listSize()) {
                    return endOfData();
                }

                return get(mIndex++);
            }
        };
    }

    @Override
    public void set(long theIndex, T theValue) {
        // Indexes must lie in 0 to count minus 1 even when the array has spare capacity, so set
        // cannot extend the list; null values are also refused.
        if ((theIndex < 0) || theIndex >= mListInfo.listSize()) {
            throw new IndexOutOfBoundsException(String.format("%s : %s", theIndex, mListInfo.listSize()));
        }
        Preconditions.checkNotNull(theValue);
        array().set(theIndex, theValue);
    }

    @Override
    public T get(long theIndex) {
        if ((theIndex < 0) || theIndex >= mListInfo.listSize()) {
            throw new IndexOutOfBoundsException(String.format("%s : %s", theIndex, mListInfo.listSize()));
        }

        return array().get(theIndex);
    }

    @Override
    public void remove(long theIndex) {
        if ((theIndex < 0) || theIndex >= mListInfo.listSize()) {
            throw new IndexOutOfBoundsException(String.format("%s : %s", theIndex, mListInfo.listSize()));
        }
        array().remove(theIndex);
        mListInfo.listSize(mListInfo.listSize() - 1);
    }

    @Override
    public T get(long theIndex, T theInterface) {
        if ((theIndex < 0) || theIndex >= mListInfo.listSize()) {
            throw new IndexOutOfBoundsException(String.format("%s : %s", theIndex, mListInfo.listSize()));
        }

        // After the same bounds check, the caller's object is passed on to the array's
        // two-argument get.
        return array().get(theIndex, theInterface);
    }
}
