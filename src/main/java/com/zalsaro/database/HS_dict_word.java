/*
 * LitePal maps this DataSupport subclass's private fields to table columns. Only name can be read
 * back through this class; repo_id and chapter can only be set.
 */
package com.zalsaro.database;

import org.litepal.crud.DataSupport;

/** A word of a word book (repo_id) in one of its chapters, kept on the device (LitePal model). */
public class HS_dict_word extends DataSupport {
    private String repo_id;
    private String chapter;
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRepo_id(String repo_id) {
        this.repo_id = repo_id;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }
}
