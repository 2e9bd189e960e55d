package com.selrobex.common.memory;

import com.carrotsearch.hppc.LongObjectMap;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.hppc.CarrotUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Tools for creating memory pools
 * </p>
 *
 *
 */
public final class MemoryPools {

   private static final Logger LOGGER = LoggerFactory.getLogger(MemoryPools.class);

   /**
    * Every pool made here shares the one Heap.FREE counter, which starts at 75% of the maximum
    * heap. Each call therefore draws on the same budget rather than getting a fresh one.
    */
   public static MemoryPool heapFast() {
      return new FastHeapMemoryPool(Heap.MAX, Heap.FREE);
   }

   /**
    * Each pool made here keeps its own allocation counter and also checks the live free heap on
    * every request.
    */
   public static MemoryPool heapAccurate() {
      return new AccurateHeapMemoryPool();
   }

   /**
    * <p>
    * Allocation policy which allows every allocation.
    * </p>
    *
    *
    */
   private enum AlwaysAllocate implements AllocationPolicy {
      /**
       * The single instance of this allocation policy
       */
      Instance;

      /**
       * @inheritDoc
       */
      @Override
      public boolean canAllocate(long theAllocation, long theMemLeft, long theSize) {
         return true;
      }
   }


   /**
    * <p>
    * Simple allocation policy where allocations are allowed if the memory left is at least the amount requested
    * </p>
    *
    *
    */
   private enum DefaultAllocationPolicy implements AllocationPolicy {
      /**
       * The single instance
       */
      Instance;

      /**
       * @inheritDoc
       */
      @Override
      public boolean canAllocate(long theAllocation, long theMemLeft, long theSize) {
         // An exact fit is allowed. Allocating all 500 of 500 remaining bytes succeeds and leaves
         // 0.
         return theAllocation <= theMemLeft;
      }
   }

   private enum NeverAllocate implements AllocationPolicy {
      Instance;

      @Override
      public boolean canAllocate(long theAllocation, long theMemLeft, long theSize) {
         return false;
      }
   }

   private static final class RatioAllocationPolicy implements AllocationPolicy {

      private final double mMaxPercentUnused;

      private RatioAllocationPolicy(double theMaxPercentUnused) {
         mMaxPercentUnused = theMaxPercentUnused;
      }

      @Override
      public boolean canAllocate(long theAllocation, long theMemLeft, long theSize) {
         if (theAllocation > theMemLeft) {
            return false;
         }
         else {
            // Example: 400 bytes left, a 100 byte request and a 1000 byte pool give 300 / 1000 =
            // 0.3. This passes a 0.25 limit but not a 0.3 limit, because the comparison is strict.
            double aPercentLeft = (double) (theMemLeft - theAllocation) / theSize;
            return aPercentLeft > mMaxPercentUnused;
         }
      }
   }

   /**
    * The arguments are the requested bytes, the bytes still left in the pool, and the pool's total
    * size.
    */
   private interface AllocationPolicy {
      boolean canAllocate(long theAllocation, long theMemLeft, long theSize);
   }

   /**
    * <p>
    * Memory pool implementation that will allocate and de-allocate memory via system calls.
    * </p>
    *
    *
    */
   private static class MemoryPoolImpl implements MemoryPool {

      /**
       * Cache the value of the debug system property
       */
      private static final boolean DEBUG = SystemUtil.getPropertyAsBoolean("com.selrobex.common.memory.debug", false);

      /**
       * A mapping of any active allocations to their stack traces. Pools lock only themselves, so
       * every use locks the map.
       */
      private static final LongObjectMap<Throwable> ALLOCATORS = CarrotUtil.newLongObjectMap();

      /**
       * The total size of this memory pool
       */
      protected final long mSize;

      /**
       * The amount of memory left in this pool
       */
      protected long mMemLeft;

      /**
       * Set of any children created by this pool, otherwise registered in this pool
       */
      protected final Collection<MemoryPool> mChildPools = Sets.newHashSet();

      /**
       * The parent pool of this memory pool, or {@code null} if there is no given parent
       */
      protected final MemoryPoolImpl mParentPool;

      /**
       * The policy deciding whether an allocation is allowed
       */
      protected final AllocationPolicy mAllocationPolicy;

      /**
       * {@code true} if this pool was disposed
       */
      protected boolean mDisposed = false;

      /**
       * <p>
       * Create a new top level memory pool
       * </p>
       *
       * @param theSize the size, in bytes, to allocate
       * @param theAllocationPolicy the memory allocation policy for this pool
       */
      protected MemoryPoolImpl(long theSize, AllocationPolicy theAllocationPolicy) {
         this(null, theSize, theAllocationPolicy);
      }

      /**
       * <p>
       * Create a new memory pool
       * </p>
       *
       * @param theParentPool the parent pool, or {@code null} if there is no parent
       * @param theSize the size, in bytes, to allocate
       * @param theAllocationPolicy the memory allocation policy for this pool
       */
      protected MemoryPoolImpl(MemoryPoolImpl theParentPool, long theSize, AllocationPolicy theAllocationPolicy) {
         mSize = theSize;
         mMemLeft = mSize;
         mParentPool = theParentPool;
         mAllocationPolicy = theAllocationPolicy;
      }

      @Override
      public Type getType() {
         return Type.Direct;
      }

      /**
       * <p>
       * Callback for when this pool has been closed
       * </p>
       *
       * @param thePool the pool which has been closed
       */
      synchronized void notifyClosed(MemoryPool thePool) {
         // Only a child this pool lent memory to gives its whole size back, whatever it still had
         // allocated.
         if (mChildPools.remove(thePool)) {
            mMemLeft += thePool.size();
         }
      }

      /**
       * @inheritDoc
       */
      @Override
      public final long size() {
         // A disposed pool reports a size of 0.
         return mDisposed ? 0L : mSize;
      }

      /**
       * @inheritDoc
       */
      @Override
      public final boolean isEmpty() {
         return mDisposed | mMemLeft <= 0;
      }

      /**
       * @inheritDoc
       */
      @Override
      public final synchronized boolean canAllocate(long theSize) {
         // each allocation carries a 64 byte header holding its size
         return !mDisposed && mMemLeft > 0 && mAllocationPolicy.canAllocate(theSize + 64L, mMemLeft, mSize);
      }

      /**
       * @inheritDoc
       */
      @Override
      public final synchronized boolean free(long theAddress) {
         assertNotDisposed();

         // Address 0 is treated as never allocated. It is logged with a stack trace and false is
         // returned, and the budget is left unchanged.
         if (theAddress == 0L) {
            LOGGER.debug("An attempt was made to free an uninitialized address", new Exception());
            return false;
         }

         // Callers hold an address 64 bytes past the real block start, where the size header
         // lives.
         long aActualAddress = theAddress - 64L;

         // The header stores the full block size, including the 64 header bytes, so the whole
         // block is released and credited back.
         long aAllocationSize = Memory.getLong(aActualAddress);

         if (DEBUG) {
            synchronized (ALLOCATORS) {
               ALLOCATORS.remove(aActualAddress);
            }
         }

         Memory.free(aActualAddress, aAllocationSize);

         mMemLeft += aAllocationSize;

         return true;
      }

      /**
       * @inheritDoc
       */
      @Override
      public long memLeft() {
         return mDisposed ? 0 : Math.max(mMemLeft, 0);
      }

      /**
       * @inheritDoc
       */
      @Override
      public final synchronized long calloc(long theSize) {
         // Only the theSize user bytes are zeroed. The header written by malloc is kept. Both
         // methods lock the same monitor, so the nested call is reentrant.
         long aAddress = malloc(theSize);

         Memory.zero(aAddress, theSize);

         return aAddress;
      }

      /**
       * theSize must already include any header. A pool with no memory left is refused even when
       * the policy (such as AlwaysAllocate) would accept.
       */
      private void assertCanAllocate(long theSize) {
         Preconditions.checkState(!mDisposed, "Cannot allocate from a deallocated memory pool");
         if (mMemLeft <= 0 || !mAllocationPolicy.canAllocate(theSize, mMemLeft, mSize)) {
            throw new NotEnoughMemoryException(String.format("Unable to allocate %d bytes, not enough space in memory pool", theSize));
         }
      }

      private void assertNotDisposed() {
         Preconditions.checkState(!mDisposed, "Cannot use a deallocated memory pool");
      }

      /**
       * @inheritDoc
       */
      @Override
      public void dispose() {
         // Repeated calls do nothing once the pool is disposed.
         if (mDisposed) {
            return;
         }
         // clean() runs before the flag is set. That way the parent's notifyClosed still sees
         // size() as mSize rather than 0.
         clean();

         mDisposed = true;
      }

      @Override
      public void close() {
         dispose();
      }

      /**
       * <p>
       * Clean out this memory pool
       * </p>
       */
      protected synchronized void clean() {
         if (mParentPool != null) {
            mParentPool.notifyClosed(this);
         }

         // The loop works on a copy because each child's dispose calls notifyClosed, which removes
         // it from mChildPools.
         for (MemoryPool aPool : Lists.newArrayList(mChildPools)) {
            // Any children should also free their contents
            aPool.dispose();
         }
         mChildPools.clear();
         if (DEBUG) {
            // ALLOCATORS is static, so this drops the debug records of every pool, not only this
            // one.
            synchronized (ALLOCATORS) {
               ALLOCATORS.clear();
            }
         }
      }

      /**
       * @inheritDoc
       */
      @Override
      public final synchronized long malloc(long theSize) {

         // room for the 64 byte header which stores the allocation size
         long aActualAllocationSize = theSize + 64L;

         // fail early if the pool cannot hold the allocation and its header
         assertCanAllocate(aActualAllocationSize);

         // Example: malloc(100) reserves 164 bytes and lowers mMemLeft by 164. The caller gets the
         // block address + 64.
         long aAddress = Memory.malloc(aActualAllocationSize);

         mMemLeft -= aActualAllocationSize;

         // seal the allocation size at the start of the allocated memory
         Memory.putLong(aAddress, aActualAllocationSize);

         if (DEBUG) {
            synchronized (ALLOCATORS) {
               ALLOCATORS.put(aAddress, new Exception());
            }
         }

         // free expects this same offset address back, because it steps back 64 bytes to read the
         // header.
         return aAddress + 64L;
      }

      /**
       * @inheritDoc
       */
      @Override
      public final synchronized MemoryPool slice(long theSize) {
         assertNotDisposed();
         // The slice is checked against this pool's policy using theSize alone, with no header.
         // The child always uses the default policy.
         assertCanAllocate(theSize);

         MemoryPoolImpl aPool = new MemoryPoolImpl(this, theSize, DefaultAllocationPolicy.Instance);

         // The slice's bytes stay out of this pool's budget until the child is closed and
         // notifyClosed adds them back.
         mMemLeft -= theSize;

         mChildPools.add(aPool);

         return aPool;
      }
   }

   /**
    * <p>
    * Memory pool implementation that is the main node in the memory pool tree.
    * </p>
    * <p>
    * This pool reports the memory left from the direct memory actually reserved by the JVM. Calling {@code dispose}
    * cleans the pool without marking it as disposed, so it stays usable.
    * </p>
    *
    */
   private static final class SystemPool extends MemoryPoolImpl {

      /**
       * <p>
       * Create a new SystemPool memory pool
       * </p>
       *
       * @param theSize the size, in bytes, to allocate
       * @param theAllocationPolicy the memory allocation policy for this pool
       */
      protected SystemPool(long theSize, AllocationPolicy theAllocationPolicy) {
         super(theSize, theAllocationPolicy);
      }

      /**
       * <p>
       * Create a new SystemPool memory pool
       * </p>
       * @param theParentPool the parent pool, or {@code null} if there is no parent
       * @param theSize the size, in bytes, to allocate
       * @param theAllocationPolicy the memory allocation policy for this pool
       */
      protected SystemPool(MemoryPoolImpl theParentPool, long theSize, AllocationPolicy theAllocationPolicy) {
         super(theParentPool, theSize, theAllocationPolicy);
      }

      /**
       * @inheritDoc
       */
      @Override
      public long memLeft() {
         // This figure comes from the JVM's direct-memory counters, not from mMemLeft. canAllocate
         // and malloc still check mMemLeft.
         return PlatformDependent0.maxDirectMemory() - PlatformDependent0.Bits.reservedMemory();
      }

      @Override
      public void dispose() {
         // mDisposed is never set here, so the global pool can still be used after dispose or
         // close.
         clean();
      }

      @Override
      public String toString() {
         StringBuilder aBuilder = new StringBuilder();
         aBuilder.append("System Direct Memory\n");

         aBuilder.append(String.format("%s of %s allocated, %s left\n", com.selrobex.common.base.Memory.readable(size() - memLeft()), com.selrobex.common.base.Memory.readable(size()), com.selrobex.common.base.Memory.readable(memLeft())));
         aBuilder.append(String.format("%s active child pools", mChildPools.size()));

         return aBuilder.toString();
      }
   }

   private static final EmptyMemoryPool EMPTY_POOL;

   static {
      EMPTY_POOL = new EmptyMemoryPool();
   }

   private static final class SystemChild extends MemoryPoolImpl {
      protected SystemChild() {
         // The child is as large as the system pool and uses the same policy. It takes nothing from
         // the system pool, so closing it gives nothing back.
         super(SYSTEM_POOL, SYSTEM_POOL.size(), MemoryPools.SYSTEM_POOL.mAllocationPolicy);
      }

      @Override
      public long memLeft() {
         // This reports the JVM-based figure of the system pool instead of this child's own
         // counter.
         return SYSTEM_POOL.memLeft();
      }
   }

   /**
    * The single global system direct memory pool
    */
   private static final SystemPool SYSTEM_POOL;

   static {
      // the "System" direct memory is sized to the maximum direct memory of the JVM
      SYSTEM_POOL = new SystemPool(PlatformDependent0.maxDirectMemory(), DefaultAllocationPolicy.Instance);
   }

   /**
    * <p>
    * Create a pool of exactly {@code theSize} bytes sliced from the system pool.
    * </p>
    *
    * @param theSize the number of bytes to allocate
    *
    * @return a bounded pool
    */
   public static MemoryPool bounded(long theSize) {
      // The bounded pool takes its bytes from the system pool's budget. NotEnoughMemoryException
      // is thrown if that budget cannot hold theSize.
      return SYSTEM_POOL.slice(theSize);
   }

   /**
    * <p>
    * Creates an unbounded memory pool, that is one that can can retrieve or allocate memory directly from the system.
    * </p>
    *
    * @return a newly instantiated, unbounded memory pool
    */
   @VisibleForTesting
   static MemoryPool unbounded() {
      // The policy accepts every request, so only the mMemLeft > 0 check limits this pool, and
      // mMemLeft starts at Long.MAX_VALUE.
      return new MemoryPoolImpl(Long.MAX_VALUE, AlwaysAllocate.Instance);
   }

   /**
    * <p>
    * Return the single system memory pool instance which represents ALL available off heap memory
    * </p>
    *
    * @return the system pool
    */
   public static MemoryPool system() {
      return SYSTEM_POOL;
   }

   /**
    * <p>
    * Create a new child memory pool of the system pool.
    * </p>
    *
    * @return a new memory pool whose parent is the system pool
    */
   public static MemoryPool systemChild() {
      return new SystemChild();
   }

   public static MemoryPool empty() {
      return EMPTY_POOL;
   }

   private static final class Heap {
      private static final int MAX_RATIO = 75;
      /**
       * Multiplying before dividing keeps precision. A maximum of 1000 gives MAX 750 and MIN 250.
       */
      private static final long MAX = com.selrobex.common.base.Memory.max() * MAX_RATIO / 100;
      private static final long MIN = com.selrobex.common.base.Memory.max() * (100 - MAX_RATIO) / 100;
      private static final AtomicLong FREE = new AtomicLong(MAX);
   }

   private static final class FastHeapMemoryPool implements MemoryPool {
      private final long mSize;
      private final AtomicLong mFree;
      private long mAllocated;
      private final Runnable mCloseAction;

      public FastHeapMemoryPool(long theSize, AtomicLong theFree) {
         this(theSize, theFree, () -> {});
      }

      public FastHeapMemoryPool(long theSize, AtomicLong theFree, Runnable theCloseAction) {
         mSize = theSize;
         mFree = theFree;
         mCloseAction = theCloseAction;
      }

      @Override
      public Type getType() {
         return Type.Heap;
      }

      @Override
      public void close() {
         mCloseAction.run();
      }

      @Override
      public long malloc(long theSize) {
         // CAS loop reserving the bytes from the shared free counter
         long available;
         long remaining;
         do {
            available = mFree.get();
            remaining = (available - theSize);

            if (remaining < 0) {
               return 0;
            }
         } while (!mFree.compareAndSet(available, remaining));
         mAllocated += theSize;
         // The value returned is the byte count, and free takes that same value back as the number
         // of bytes to return.
         return theSize;
      }

      @Override
      public long calloc(long theSize) {
         return malloc(theSize);
      }

      @Override
      public boolean free(long theAddress) {
         // theAddress is read as a byte count, the value malloc returned.
         mAllocated -= theAddress;
         long available = mFree.get();
         while (!mFree.compareAndSet(available, available + theAddress)) {
            available = mFree.get();
         }
         return true;
      }

      @Override
      public boolean canAllocate(long theSize) {
         // Both limits must hold, and the shared counter must keep at least one byte after the
         // request.
         return mAllocated + theSize <= mSize && mFree.get() - theSize > 0;
      }


      @Override
      public boolean isEmpty() {
         return mFree.get() <= 0;
      }

      @Override
      public long memLeft() {
         return mFree.get();
      }

      @Override
      public long size() {
         return mSize;
      }

      @Override
      public MemoryPool slice(long theSize) {
         if (!canAllocate(theSize)) {
            throw new NotEnoughMemoryException(String.format("Cannot create sub-pool, %s bytes requested only %s available", theSize, memLeft()));
         }
         mAllocated += theSize;
         // The slice shares the same free counter, which its own allocations draw on. Closing it
         // gives its size back to this pool's allocation only, since the counter never lent it.
         return new FastHeapMemoryPool(theSize, mFree, () -> mAllocated -= theSize);
      }
   }

   private static class AccurateHeapMemoryPool implements MemoryPool {

      private final long mSize;
      private final AtomicLong mAllocated = new AtomicLong(0);

      private final Runnable mCloseAction;

      public AccurateHeapMemoryPool() {
         this(com.selrobex.common.base.Memory.max(), () -> {});
      }

      public AccurateHeapMemoryPool(long theSize) {
         this(theSize, () -> {});
      }

      public AccurateHeapMemoryPool(long theSize, Runnable theCloseAction) {
         mSize = theSize;
         mCloseAction = theCloseAction;
      }

      @Override
      public Type getType() {
         return Type.Heap;
      }

      @Override
      public long calloc(long theSize) {
         return malloc(theSize);
      }

      @Override
      public boolean canAllocate(long theSize) {
         return memLeft() >= theSize;
      }

      @Override
      public void close() {
         mCloseAction.run();
      }

      @Override
      public boolean free(long theAddress) {
         mAllocated.addAndGet(-theAddress);
         return true;
      }

      @Override
      public long malloc(long theSize) {
         long alloc;
         do {
            alloc = mAllocated.get();
            // The live free heap is read again on every retry, so the limit can shrink between
            // attempts.
            long available = memLeft();
            long remaining = (available - theSize);

            if (remaining < 0) {
               return 0;
            }
         } while(!mAllocated.compareAndSet(alloc, alloc + theSize));
         return theSize;
      }

      @Override
      public long memLeft() {
         // Example: mSize 1000, 200 allocated, 500 free heap and MIN 250 give min(800, 250) = 250.
         // The heap part never goes below 0.
         return Math.min(mSize - mAllocated.get(), Math.max(com.selrobex.common.base.Memory.available() - Heap.MIN, 0L));
      }

      @Override
      public long size() {
         return mSize;
      }

      @Override
      public MemoryPool slice(long theSize) {
         // The slice gets its own counter and takes its size from this pool. Closing it calls
         // free(theSize) on this pool.
         mAllocated.addAndGet(theSize);
         return new AccurateHeapMemoryPool(theSize, () -> free(theSize));
      }
   }

   private static final class EmptyMemoryPool implements MemoryPool {

      @Override
      public void dispose() {
         // noop
      }

      @Override
      public Type getType() {
         return Type.Heap;
      }

      @Override
      public void close() {
         dispose();
      }

      @Override
      public long malloc(long theSize) {
         // Unlike the heap pools, which return 0, this pool signals refusal with an exception.
         throw new NotEnoughMemoryException("Cannot allocate from an empty pool");
      }

      @Override
      public long calloc(long theSize) {
         throw new NotEnoughMemoryException("Cannot allocate from an empty pool");
      }

      @Override
      public boolean free(long theAddress) {
         return false;
      }

      @Override
      public boolean canAllocate(long theSize) {
         return false;
      }

      @Override
      public boolean isEmpty() {
         return true;
      }

      @Override
      public long memLeft() {
         return 0;
      }

      @Override
      public long size() {
         return 0;
      }

      @Override
      public MemoryPool slice(long theSize) {
         throw new NotEnoughMemoryException("Cannot allocate from an empty pool");
      }
   }
}
