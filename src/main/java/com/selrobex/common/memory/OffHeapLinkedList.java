package com.selrobex.common.memory;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.SizeFunction;
import com.selrobex.common.memory.buffer.LongByteBuffers;
import com.selrobex.common.memory.buffer.OffHeapLongByteBuffer;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Singly linked list of off-heap buffers. The 48-byte header holds the head address at 0, the head
 * buffer length at 8 and the size at 16. Its last two slots, at 32 and 40, take the tail length
 * and tail address, because setNextLength and setNextAddress write relative to capacity.
 */
public class OffHeapLinkedList<T> implements OffHeapCollection<T> {

	/**
	 * The size of one address value in bytes
	 */
	private static final long ADDRESS_SIZE = 8L;

	/**
	 * The address of the head in the header
	 */
	private static final long HEAD_INDEX = 0;
	/**
	 * The size of the head in the header
	 */
	private static final long HEAD_SIZE_INDEX = ADDRESS_SIZE;
	/**
	 * The address of the list size in the header
	 */
	private static final long SIZE_INDEX = HEAD_SIZE_INDEX + ADDRESS_SIZE;

	/**
	 * Address value marking the end of the chain.
	 */
	private static final long EOF = -1;
	/**
	 * The sizer to use
	 */
	private final SizeFunction<T> mSizer;
	/**
	 * The serializer to use for objects
	 */
	private final ObjectSerializer<T> mSerializer;
	/**
	 * The pool used to get buffers
	 */
	private final MemoryPool mPool;
	/**
	 * The buffer containing the data about the list
	 */
	private final OffHeapLongByteBuffer mHeader;

	/**
	 * State flag
	 */
	private boolean mDisposed = false;
	/**
	 * The last element in the list
	 */
	private OffHeapLongByteBuffer mTailBuffer;

	/**
	 * Create a linked list with the given serializer.
	 *
	 * @param theSerializer
	 * 		the serializer to use
	 * @param theSizeFunction
	 * 		the function used to calculate sizes
	 */
	public OffHeapLinkedList(final ObjectSerializer<T> theSerializer, final SizeFunction<T> theSizeFunction) {
		this(MemoryPools.system(), theSerializer, theSizeFunction);
	}

	/**
	 * Create a linked list with the given serializer and memory pool.
	 *
	 * @param thePool
	 *            the pool to use for memory
	 * @param theSerializer
	 *            the serializer to use
	 * @param theSizeFunction
	 *            the function used to calculate sizes
	 */
	public OffHeapLinkedList(final MemoryPool thePool, final ObjectSerializer<T> theSerializer, final SizeFunction<T> theSizeFunction) {
		this(thePool, theSerializer, theSizeFunction, createHeader(thePool));
	}
	
	/**
	 * Create a linked list with the given serializer, memory pool and header.
	 *
	 * @param thePool
	 *            the pool to use for memory
	 * @param theSerializer
	 *            the serializer to use
	 * @param theSizeFunction
	 *            the function used to calculate sizes
	 * @param theHeader
	 *            the buffer holding the list header
	 */
	private OffHeapLinkedList(final MemoryPool thePool, final ObjectSerializer<T> theSerializer, final SizeFunction<T> theSizeFunction, final OffHeapLongByteBuffer theHeader) {
		mPool = thePool;
		mSerializer = theSerializer;
		mSizer = theSizeFunction;
		mHeader = theHeader;
	}
	
	/**
	 * Constructs a view onto an existing buffer
	 */
	private OffHeapLinkedList(final MemoryPool thePool, final long theAddress, final ObjectSerializer<T> theSerializer, final SizeFunction<T> theSizeFunction) {
		this(thePool, theSerializer, theSizeFunction, createHeader(thePool, theAddress));
		// the tail is kept on the heap, so find it again for add to link after it
		mTailBuffer = Iterators.getLast(buffers(), null);
	}

	public static <T> OffHeapLinkedList<T> view(final MemoryPool thePool, final long theAddress, final ObjectSerializer<T> theSerializer, final SizeFunction<T> theSizeFunction) {
		return new OffHeapLinkedList<T>(thePool, theAddress, theSerializer, theSizeFunction);
	}

	@Override
	public long address() {
		return mHeader.address();
	}

	private void assertNotDisposed() {
		if (mDisposed) {
			throw new IllegalStateException("Cannot use a disposed linked list");
		}
	}

	@Override
	public boolean add(final T theObject) {
		// Each node is the payload followed by two longs: the next node's length, then its
		// address. For a 20-byte payload, capacity is 36, the next length is at 20 and the next
		// address at 28.
		OffHeapLongByteBuffer aElementBuffer = newBuffer(mSizer.sizeOf(theObject));

		// The object is serialized before linking, so a failing write leaves the chain unchanged.
		mSerializer.write(theObject, aElementBuffer);

		if (mTailBuffer == null) {
			// first element
			setHeadAddrress(aElementBuffer.address());
			setHeadLength(aElementBuffer.capacity());
		}
		else {
			setNextAddress(mTailBuffer, aElementBuffer.address());
			setNextLength(mTailBuffer, aElementBuffer.capacity());
		}

		mTailBuffer = aElementBuffer;

		size(size()+1);
		// The new tail terminates the chain, so traversal stops here.
		setNextAddress(mTailBuffer, EOF);
		setNextAddress(mHeader, mTailBuffer.address());
		setNextLength(mHeader, mTailBuffer.capacity());

		return true;
	}

	private void size(final long theSize) {
		mHeader.setLong(SIZE_INDEX, theSize);
	}

	private static OffHeapLongByteBuffer createHeader(final MemoryPool thePool, final long theAddress) {
		return LongByteBuffers.offHeap(thePool, theAddress, ADDRESS_SIZE * 6);
	}

	private static OffHeapLongByteBuffer createHeader(final MemoryPool thePool) {
		// empty list: no head, zero head length and zero size
		OffHeapLongByteBuffer aHeader = LongByteBuffers.offHeap(thePool, ADDRESS_SIZE * 6);
		aHeader.setLong(HEAD_INDEX, EOF);
		aHeader.setLong(HEAD_SIZE_INDEX, 0);
		aHeader.setLong(SIZE_INDEX, 0);
		return aHeader;
	}

	private long payloadSize(final OffHeapLongByteBuffer theBuffer) {
		return theBuffer.capacity() - ADDRESS_SIZE * 2;
	}

	private OffHeapLongByteBuffer newBuffer(final long thePayloadSize) {
		// Payload plus 16 bytes for the next link.
		long aFullSize = thePayloadSize + ADDRESS_SIZE * 2;

		// + 2 address sizes at the end, for the next element's length and address
		OffHeapLongByteBuffer aBuffer = LongByteBuffers.offHeap(mPool, aFullSize);
		// Serializers write from the start of the payload.
		aBuffer.writerIndex(0);
		return aBuffer;
	}

	private void setHeadAddrress(final long theAddress) {
		mHeader.setLong(HEAD_INDEX, theAddress);
	}

	private void setHeadLength(final long theLength) {
		mHeader.setLong(HEAD_SIZE_INDEX, theLength);
	}

	private void setNextAddress(final OffHeapLongByteBuffer theBuffer, final long theAddress) {
		theBuffer.setLong(theBuffer.capacity() - ADDRESS_SIZE, theAddress);
	}

	private void setNextLength(final OffHeapLongByteBuffer theBuffer, final long theLength) {
		theBuffer.setLong(theBuffer.capacity() - ADDRESS_SIZE * 2, theLength);
	}

	private long getNextAddress(final OffHeapLongByteBuffer theBuffer) {
		return theBuffer.getLong(theBuffer.capacity() - ADDRESS_SIZE);
	}

	private long getNextLength(final OffHeapLongByteBuffer theBuffer) {
		return theBuffer.getLong(theBuffer.capacity() - ADDRESS_SIZE * 2);
	}

	/**
	 * Dispose all of the internal state for use again later
	 */
	@Override
	public void dispose() {
		assertNotDisposed();
		// Nodes are disposed while iterating. This works because buffers() reads each node's next
		// link before returning it. A second dispose throws.
		buffers().forEachRemaining(Disposable::dispose);
		mHeader.dispose();
		mDisposed = true;
	}

	@Override
	public Iterator<T> iterator() {
		assertNotDisposed();
		return Iterators.transform(buffers(), mSerializer::read);
	}

	@Override
	public boolean contains(final T theObj) {
		assertNotDisposed();
		return Iterators.contains(iterator(), theObj);
	}

	@Override
	public boolean addAll(final Iterable<T> theElems) {
		theElems.forEach(this::add);
		return true;
	}

	@Override
	public long size() {
		assertNotDisposed();
		return mHeader.getLong(SIZE_INDEX);
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public void clear() {
		// After the nodes are freed, the head is reset to EOF so traversal yields nothing, and a
		// null tail makes the next add become the head.
		buffers().forEachRemaining(Disposable::dispose);
		size(0);
		mTailBuffer = null;
		setHeadAddrress(EOF);
	}

	@Override
	public boolean remove(final T theObj) {
		// Elements are compared with equals on the stored object, so null is rejected up front.
		// Only the first equal element is removed.
		if (theObj == null) {
			throw new NullPointerException("Cannot remove a null element");
		}

		Iterator<OffHeapLongByteBuffer> aBufIter = buffers();
		OffHeapLongByteBuffer aPrevBuffer = null;
		while (aBufIter.hasNext()) {
			OffHeapLongByteBuffer aBuffer = aBufIter.next();
			T aObject = mSerializer.read(aBuffer);

			if (theObj.equals(aObject)) {
				remove(aBuffer, aPrevBuffer);
				size(size()-1);
				return true;
			}
			aPrevBuffer = aBuffer;
		}
		return false;
	}

	/**
	 * Remove the current element identified by the <code>theBuffer</code>
	 * and the <code>thePreviousBuffer</code>
	 */
	private void remove(final OffHeapLongByteBuffer theBuffer, final OffHeapLongByteBuffer thePreviousBuffer) {
		long aNextAddress = getNextAddress(theBuffer);

		if (thePreviousBuffer == null) {
			// head element
			setHeadAddrress(aNextAddress);
			setHeadLength(getNextLength(theBuffer));
		}
		else {
			setNextAddress(thePreviousBuffer, aNextAddress);
			setNextLength(thePreviousBuffer, getNextLength(theBuffer));
		}

		if (aNextAddress == EOF) {
			// Removing the tail makes the predecessor the tail. That is null when the list becomes
			// empty.
			mTailBuffer = thePreviousBuffer;
		}

		theBuffer.dispose();
	}

	@Override
	public boolean removeAll(final Iterable<T> theElems) {
		boolean aResult = false;
		for (T aObject : theElems) {
			aResult |= remove(aObject);
		}
		return aResult;
	}

	/**
	 * Finds the first element which matches the predicate and updates the element
	 * using the function.
	 */
	@Override
	public T updateFirst(final Predicate<T> thePredicate, final Function<T, T> theUpdate) {
		Iterator<OffHeapLongByteBuffer> aBufIter = buffers();
		OffHeapLongByteBuffer aPrevBuffer = null;
		while (aBufIter.hasNext()) {
			OffHeapLongByteBuffer aBuffer = aBufIter.next();
			T aObject = mSerializer.read(aBuffer);

			// Only the first match is updated. Returns null when nothing matches.
			if (thePredicate.test(aObject)) {
				T aUpdated = theUpdate.apply(aObject);
				place(aBuffer, aPrevBuffer, aBuffer, aUpdated);
				return aUpdated;
			}
			aPrevBuffer = aBuffer;
		}

		return null;
	}

	/**
	 * Place the given object into the given buffers, and expand as needed if the new object is too big
	 */
	private void place(final OffHeapLongByteBuffer theBuffer, final OffHeapLongByteBuffer thePreviousBuffer, final OffHeapLongByteBuffer theElementBuffer, final T theReplacement) {

		// The next link is read before the old buffer may be disposed.
		long aNextAddress = getNextAddress(theBuffer);
		long aNextLength = getNextLength(theBuffer);

		long aSize = payloadSize(theElementBuffer);
		long aNewSize = mSizer.sizeOf(theReplacement);

		OffHeapLongByteBuffer aTargetBuffer;

		// A larger replacement needs a new node, and the predecessor, or the head, is relinked to
		// it. Equal or smaller payloads reuse the buffer in place.
		if (aNewSize > aSize) {
			aTargetBuffer = newBuffer(aNewSize);
			if (thePreviousBuffer == null) {
				setHeadAddrress(aTargetBuffer.address());
				setHeadLength(aTargetBuffer.capacity());
			}
			else {
				setNextAddress(thePreviousBuffer, aTargetBuffer.address());
				setNextLength(thePreviousBuffer, aTargetBuffer.capacity());
			}
			// the tail moved to the new buffer
			if (mTailBuffer != null && mTailBuffer.address() == theBuffer.address()) {
				mTailBuffer = aTargetBuffer;
			}
			theBuffer.dispose();
		}
		else {
			if (aNewSize < aSize) {
				theBuffer.clear();
			}
			aTargetBuffer = theBuffer;
		}

		// The next link is rewritten in both cases: a new buffer has none yet, and a cleared one
		// may have lost it.
		setNextAddress(aTargetBuffer, aNextAddress);
		setNextLength(aTargetBuffer, aNextLength);

		aTargetBuffer.readerIndex(0);
		aTargetBuffer.writerIndex(0);

		mSerializer.write(theReplacement, aTargetBuffer);

		// Fewer than 16 writable bytes means the serialized object ran into the link slots. With
		// capacity 36, the writer index must not pass 20.
		if (aTargetBuffer.writableBytes() < ADDRESS_SIZE * 2) {
			throw new IllegalStateException("Wrong size for an item of type " + theReplacement.getClass());
		}
	}

	Iterator<OffHeapLongByteBuffer> buffers() {
		return new AbstractIterator<OffHeapLongByteBuffer>() {
			// Head address and length are read once, when iteration starts.
			long mNextAddress = mHeader.getLong(HEAD_INDEX);
			long mNextLength = mHeader.getLong(HEAD_SIZE_INDEX);

			@Override
			protected OffHeapLongByteBuffer computeNext() {
				if (mNextAddress == EOF) {
					return endOfData();
				}
				else {
					OffHeapLongByteBuffer aNextBuffer = LongByteBuffers.offHeap(mPool, mNextAddress, mNextLength);
					// The next link is taken before the buffer is returned, so callers may dispose
					// it.
					mNextAddress = getNextAddress(aNextBuffer);
					mNextLength = getNextLength(aNextBuffer);
					return aNextBuffer;
				}
			}
		};
	}

}
