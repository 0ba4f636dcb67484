package com.zalsaro.event;

/** The download failed: no answer, an error answer or no room to store it (sticky). */
public class OnDownloadErrorEvent {
}
