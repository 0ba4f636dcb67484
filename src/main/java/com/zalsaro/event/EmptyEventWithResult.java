package com.zalsaro.event;

/** Posted when something was paid or posted that the open pages should reload for; it carries nothing. */
public class EmptyEventWithResult {
}
