/*
 * One process-wide instance holds the chosen index and price. setSelectedPrice always replaces
 * both together, so they stay paired.
 */
package com.zalsaro.manager;

import com.zalsaro.network.JsonObject;

/** The answer-card price that the user has chosen. */
public class AnswerMemberPriceManager {
    private static final AnswerMemberPriceManager INSTANCE = new AnswerMemberPriceManager();
    /**
     * -1, with a null price, until a choice is made.
     */
    private int selectedIndex = -1;
    private JsonObject selectedPrice;

    public static AnswerMemberPriceManager getInstance() {
        return INSTANCE;
    }

    public void setSelectedPrice(int index, JsonObject price) {
        selectedIndex = index;
        selectedPrice = price;
    }

    public JsonObject getSelectedPrice() {
        return selectedPrice;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }
}
