/*
 * Mutable serializable record of a key, a value, a note and a rank, with empty, copying and
 * all-field constructors.
 */
package com.beldano.c.model;

import java.io.Serializable;

/**
 * Structure holding a key, a value, a note and a rank.
 */
public class GameSnapshot implements Serializable {
    
    public String key;
    public String value;
    public String note;
    public int rank;
    
    public GameSnapshot() {
        key = null;
        value = null;
        note = null;
        // The empty constructor uses -1 for the rank and null for all three strings.
        rank = -1;
    }
    
    public GameSnapshot(GameSnapshot source) {
        // Copies field by field, so both objects share the same immutable strings. A null source
        // throws NullPointerException.
        key = source.key;
        value = source.value;
        note = source.note;
        rank = source.rank;
    }
    
    public GameSnapshot(String key, String value, String note, int rank) {
        this.key = key;
        this.value = value;
        this.note = note;
        this.rank = rank;
    }
}
