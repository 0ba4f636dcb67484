/*
 * The three values are stored as given and cannot change afterwards. Nothing here derives progress
 * from the two sizes or checks that it stays between 0 and 100.
 */
package com.zalsaro.event;

/** How far the download is: progress in percent, sizes in bytes (sticky). */
public class OnProgressEvent {
    private final int progress;
    private final long currentSize;
    private final long totalSize;

    public OnProgressEvent(int progress, long currentSize, long totalSize) {
        this.progress = progress;
        this.currentSize = currentSize;
        this.totalSize = totalSize;
    }

    public int getProgress() {
        return progress;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public long getTotalSize() {
        return totalSize;
    }
}
