package com.beldano.c.model;

import java.io.Serializable;

/**
 * Option value with a selection flag and a position; anything after '|' in the value is dropped.
 */
public class LabeledOption implements Serializable {

    public final String value;
    public final boolean selected;
    public final int position;

    public LabeledOption(final String value, final boolean selected, final int pos) {
        // Only the first '|' matters. For example, "a|b|c" keeps "a", and "|x" keeps the empty
        // string. The value must be non-null.
        if (value.indexOf("|") >= 0) {
            this.value = value.substring(0, value.indexOf("|"));
        } else {
            this.value = value;
        }
        this.selected = selected;
        position = pos;
    }
}
