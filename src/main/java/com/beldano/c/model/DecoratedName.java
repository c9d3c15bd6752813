package com.beldano.c.model;

import java.io.Serializable;

public class DecoratedName implements Serializable {

    public String title;
    public String flags;

    public DecoratedName(final String title, final String flags) {
        this.title = title;
        this.flags = flags;
    }

    /**
     * Appends to the title the parts of the given list selected by the flags.
     *
     * @param list parts to append, picked by index
     * @return decorated name
     */
    public String format(String[] list) {
        // Parts are appended in a fixed order: the C part, then A or a, then one digit part. For
        // example, flags "aC" give title + " (" + list[2] + ") (" + list[1] + ")". The flags must
        // not be null.
        String res = title;
        if (flags.contains("C")) {
            res += " (" + list[2] + ")";
        }
        // A wins over a, and only the first digit found among 1 to 4 is used. Any digit flag needs
        // list to hold at least seven entries.
        if (flags.contains("A")) {
            res += " (" + list[0] + ")";
        } else if (flags.contains("a")) {
            res += " (" + list[1] + ")";
        }
        if (flags.contains("1")) {
            res += " (" + list[3] + ")";
        } else if (flags.contains("2")) {
            res += " (" + list[4] + ")";
        } else if (flags.contains("3")) {
            res += " (" + list[5] + ")";
        } else if (flags.contains("4")) {
            res += " (" + list[6] + ")";
        }
        return res;
    }
}
