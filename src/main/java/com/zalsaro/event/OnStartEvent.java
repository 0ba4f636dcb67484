/*
 * Holds the current and total size at the start, both fixed at construction and neither checked.
 */
package com.zalsaro.event;

/** A download has started (sticky; HSApplication.startDownload). */
public class OnStartEvent {
    private final long currentSize;
    private final long totalSize;

    public OnStartEvent(long currentSize, long totalSize) {
        this.currentSize = currentSize;
        this.totalSize = totalSize;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public long getTotalSize() {
        return totalSize;
    }
}
