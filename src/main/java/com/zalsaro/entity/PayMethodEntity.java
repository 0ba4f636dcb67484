/*
 * A plain holder for one row of the pay-method list, filled field by field through setters. Every
 * text field starts as null and selected starts as false.
 */
package com.zalsaro.entity;

/** One pay method of the checkout: its title, message, image, pay type and whether it is chosen. */
public class PayMethodEntity {
    private String title;
    private String message;
    private String image;
    private String payType;
    /**
     * Nothing here keeps only one method selected, so whoever sets this flag on one entry must
     * clear it on the others.
     */
    private boolean selected;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
