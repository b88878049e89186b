/*
 * Holds two process-wide counters in static atomics, so any thread can add to them without a lock.
 * Nothing here resets them, so a reader compares against an earlier reading, as the test does.
 */
package com.company.product.updater;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The progress of the update, for the updater to show: how many changesets are planned and how
 * many of them ran.
 */
public final class ProductUpdateState {
    private static final AtomicInteger plannedUpdateCount = new AtomicInteger();
    private static final AtomicInteger appliedUpdateCount = new AtomicInteger();

    private ProductUpdateState() {
    }

    /**
     * Raises the planned total by count; callers add each run's planned changesets.
     */
    public static void addPlannedUpdateCount(int count) {
        plannedUpdateCount.addAndGet(count);
    }

    public static void addAppliedUpdateCount(int count) {
        appliedUpdateCount.addAndGet(count);
    }

    public static int getPlannedUpdateCount() {
        return plannedUpdateCount.get();
    }

    public static int getAppliedUpdateCount() {
        return appliedUpdateCount.get();
    }
}
