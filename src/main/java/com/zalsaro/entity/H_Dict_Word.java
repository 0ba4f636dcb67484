/*
 * LitePal maps this DataSupport subclass's private fields to table columns. The class offers
 * setters only, so its values are filled in one by one and nothing here reads them back.
 */
package com.zalsaro.entity;

import org.litepal.crud.DataSupport;

/** A word of a downloaded dictionary, imported from its h_dict_word table (LitePal model). */
public class H_Dict_Word extends DataSupport {
    private String name;
    private String symbol;
    private String mean;
    private String source;
    private String story;
    private String dictionary;
    private String remember;
    /**
     * Like marked below, this flag is false on a new object until its setter is called.
     */
    private boolean killed;
    private boolean marked;
    /**
     * Set through setSchedual; held as text.
     */
    private String schedual;

    public void setName(String name) {
        this.name = name;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setMean(String mean) {
        this.mean = mean;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setStory(String story) {
        this.story = story;
    }

    public void setDictionary(String dictionary) {
        this.dictionary = dictionary;
    }

    public void setRemember(String remember) {
        this.remember = remember;
    }

    public void setKilled(boolean killed) {
        this.killed = killed;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public void setSchedual(String schedual) {
        this.schedual = schedual;
    }
}
