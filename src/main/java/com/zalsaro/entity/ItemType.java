/*
 * Row types are String keys rather than ints.
 */
package com.zalsaro.entity;

/** A row of BaseRvNoTypeAdapter that carries its own row type and the text its row shows. */
public interface ItemType {
    String getItemType();

    CharSequence getText();
}
