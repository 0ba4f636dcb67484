package com.zalsaro.event;

/** Posted (sticky) when the checkout hands an order to a payment app. */
public class DefaultNullEvent {
}
