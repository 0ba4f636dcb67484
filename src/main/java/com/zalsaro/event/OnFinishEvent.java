/*
 * Carries only the file path, fixed at construction and read back through getFilePath.
 */
package com.zalsaro.event;

/** The download is complete in filePath (sticky). */
public class OnFinishEvent {
    private final String filePath;

    public OnFinishEvent(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
