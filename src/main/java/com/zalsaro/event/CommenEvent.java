/*
 * Subscribers switch on getType to decide how to handle the event. data stays null when the
 * one-argument constructor is used.
 */
package com.zalsaro.event;

/** An EventBus event told apart by its type, with optional data. */
public class CommenEvent<T> {
    private final int type;
    private T data;

    public CommenEvent(int type) {
        this.type = type;
    }

    public CommenEvent(int type, T data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public T getData() {
        return data;
    }
}
