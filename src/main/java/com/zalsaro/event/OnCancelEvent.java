package com.zalsaro.event;

/** A running download was stopped by HSApplication.stopDownload(). */
public class OnCancelEvent {
}
