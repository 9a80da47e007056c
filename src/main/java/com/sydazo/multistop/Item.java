package com.sydazo.multistop;

/**
 * A text with the value behind it. Spinners show the text.
 */
public class Item {
    public String text;
    public Object value;

    public Item(String text, Object value) {
        this.text = text;
        this.value = value;
    }

    @Override
    public String toString() {
        return text;
    }
}
