package com.beldano.c.model;

import java.io.Serializable;

/**
 * Structure that represents player note.
 */
public class PlayerInfo implements Serializable {    
    /**
     * Plain holder with public fields; all three are null until assigned.
     */
    public String key;
    public String value;
    public String note;
}
