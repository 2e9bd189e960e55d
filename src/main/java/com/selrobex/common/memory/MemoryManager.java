/*
 * Single-instance enum that tells registered listeners when memory runs low, from two sources. At
 * class load, the static block picks a heap pool whose name contains Old Gen and which supports
 * usage thresholds; if none exists, heap notices stay off and getUsage reports UNKNOWN. The
 * constructor subscribes to the JVM memory bean's notifications and passes threshold-exceeded
 * events to the listeners. setUsageThreshold arms that threshold, and scheduleOffHeapMonitor
 * separately polls the system off-heap pool against the same fraction.
 */
package com.selrobex.common.memory;

import com.google.common.annotations.Beta;
import com.google.common.collect.Sets;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.management.NotificationEmitter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Manage system memory.
 * </p>
 */
public enum MemoryManager {
    Instance;

    private static final MemoryPoolMXBean HEAP_POOL;

    private static final Logger LOGGER = LoggerFactory.getLogger(MemoryManager.class);

    public static final float UNKNOWN = -2.0f;
    public static final float NO_THRESHOLD = -1.0f;

    /**
     * A concurrent set, so listeners can be added or removed while a notification or the monitor
     * task is iterating it.
     */
    private final Set<MemoryListener> mListeners = Sets.newSetFromMap(new ConcurrentHashMap<>(16, 0.75f, 2));

    /**
     * Volatile because setUsageThreshold writes it while the scheduled monitor task reads it on
     * another thread.
     */
    private volatile float mUsageThreashold = NO_THRESHOLD;

    private volatile float mCurrentUsage = UNKNOWN;

    public interface MemoryListener {
        void lowMemory(long theUsed, long theMax);
    }

    /**
     * Enum constants are built before the static block runs, so init must not read HEAP_POOL or
     * LOGGER directly; the notification lambda reads HEAP_POOL only when a notification arrives.
     */
    MemoryManager() {
        init();
    }

    private void init() {
        MemoryMXBean aMemBean = ManagementFactory.getMemoryMXBean();

        ((NotificationEmitter) aMemBean).addNotificationListener((theNotification, theObj) -> {
            if (HEAP_POOL != null && theNotification.getType().equals(MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED)) {
                // Listeners get the pool's used and max bytes as they stand when the notification
                // is handled.
                MemoryUsage aUsage = HEAP_POOL.getUsage();
                mListeners.forEach(theListener -> theListener.lowMemory(aUsage.getUsed(), aUsage.getMax()));
            }
        }, null, null);
    }

    public void addListener(MemoryListener theMemoryListener) {
        mListeners.add(theMemoryListener);
    }

    public void removeListener(MemoryListener theMemoryListener) {
        mListeners.remove(theMemoryListener);
    }

    private static MemoryPoolMXBean findHeapPool() {
        for (MemoryPoolMXBean aPool : ManagementFactory.getMemoryPoolMXBeans()) {
            // Returns the first pool meeting all three tests; pool names depend on the garbage
            // collector in use.
            if (aPool.getName().contains("Old Gen") && (aPool.getType() == MemoryType.HEAP) && aPool.isUsageThresholdSupported()) {
                return aPool;
            }
        }
        return null;
    }

    public float getUsage() {
        if (HEAP_POOL == null) {
            return UNKNOWN;
        }
        MemoryUsage aUsage = HEAP_POOL.getUsage();
        // Used over max: 600 MB used of a 1000 MB max gives 0.6.
        return (float) aUsage.getUsed() / (float) aUsage.getMax();
    }

    public void setUsageThreshold(float theUsageThreshold) {
        // Stored even when no heap pool was found, so the off-heap monitor still uses it.
        mUsageThreashold = theUsageThreshold;
        if (HEAP_POOL != null) {
            // The fraction is turned into bytes: 0.8 with a 1000 MB max sets 800 MB. NO_THRESHOLD
            // sets 0, which turns the pool's threshold off.
            HEAP_POOL.setUsageThreshold(theUsageThreshold == NO_THRESHOLD ? 0L : (long) (theUsageThreshold * HEAP_POOL.getUsage().getMax()));
        }
    }

    @Beta
    public void scheduleOffHeapMonitor(ScheduledExecutorService theScheduledExecutorService, long initialDelay, long period, TimeUnit unit) {
        theScheduledExecutorService.scheduleAtFixedRate(() -> {
            // Nothing is checked until a threshold has been set.
            if (mUsageThreashold == NO_THRESHOLD) {
                return;
            }
            // With a pool size of 1000 and 250 left, usage is 0.75. Above a 0.7 threshold,
            // listeners receive 750 used and 1000 max, and they are told again on every run for as
            // long as usage stays above.
            float aUsed = 1.0f - (float) MemoryPools.system().memLeft() / (float) MemoryPools.system().size();
            if (aUsed > mUsageThreashold) {
                mListeners.forEach(theListener -> theListener.lowMemory(MemoryPools.system().size() - MemoryPools.system().memLeft(),
                                                                        MemoryPools.system().size()));
            }
        }, initialDelay, period, unit);
    }

    static {
        HEAP_POOL = findHeapPool();
        if (HEAP_POOL != null) {
            LOGGER.info("Memory Manager, Heap Pool: {}", HEAP_POOL.getUsage());
        }
        else {
            LOGGER.info("Memory Manager unable to local heap pool");
        }
    }
}
