/*
 * Wraps one HS_dict_word as a list row. Its text is the word's name and its row type is the one
 * given by the caller, which BaseRvNoTypeAdapter uses to pick the layout.
 */
package com.zalsaro.bean;

import com.zalsaro.database.HS_dict_word;
import com.zalsaro.entity.ItemType;

/** A word row under its chapter's title row; level is its depth in the list (2). */
public class WordChapterContentItem implements ItemType {
    private final HS_dict_word word;
    private final String itemType;

    public WordChapterContentItem(HS_dict_word word, String itemType, int level) {
        this.word = word;
        this.itemType = itemType;
    }

    @Override
    public String getItemType() {
        return itemType;
    }

    @Override
    public CharSequence getText() {
        return word.getName();
    }
}
