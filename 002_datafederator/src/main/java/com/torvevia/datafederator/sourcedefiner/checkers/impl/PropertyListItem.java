package com.torvevia.datafederator.sourcedefiner.checkers.impl;

/**
 * One allowed value of a list checker, with the message shown for it.
 */
public class PropertyListItem {

    private String value;

    private String message;

    /**
     * Neither argument is checked for null. There are no setters, so an item keeps these values.
     */
    public PropertyListItem(String value, String message) {
        this.value = value;
        this.message = message;
    }

    public String getValue() {
        return value;
    }

    public String getMessage() {
        return message;
    }
}
