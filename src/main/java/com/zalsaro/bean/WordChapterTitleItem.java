/*
 * Wraps a chapter's JSON as an expandable row whose text is the "name" field. Its type and level
 * are fixed when it is built, and AbstractExpandableItem holds its word rows and the expanded
 * state that BaseRvNoTypeAdapter toggles.
 */
package com.zalsaro.bean;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.zalsaro.entity.ItemType;
import com.zalsaro.network.JsonObject;

/** A chapter's title row (the chapter's json from the server); its words are its sub items. */
public class WordChapterTitleItem extends AbstractExpandableItem<WordChapterContentItem> implements ItemType {
    /**
     * Public and mutable; getText() reads it again at each bind, so a replaced json shows on the
     * next redraw.
     */
    public JsonObject json;
    private final String itemType;
    private final int level;

    public WordChapterTitleItem(JsonObject json, String itemType, int level) {
        this.json = json;
        this.itemType = itemType;
        this.level = level;
    }

    @Override
    public String getItemType() {
        return itemType;
    }

    @Override
    public CharSequence getText() {
        return json.getString("name");
    }

    @Override
    public int getLevel() {
        return level;
    }
}
