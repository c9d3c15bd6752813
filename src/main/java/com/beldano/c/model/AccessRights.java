package com.beldano.c.model;

import java.io.Serializable;

/**
 * Range of values together with the group of players it applies to.
 */
public class AccessRights implements Serializable {        
    // rights for different groups of players
    public int minValue;
    public int maxValue;
    public byte rights;
    
    public AccessRights(int minValue, int maxValue, byte rights) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.rights = rights;
    }
    
    /**
     * Maps rights 0, 1 and 2 to registered, guests and all. Any other value gives null.
     */
    public String name() {
        String result = null;
        switch (rights) {
        case 0:
            result = "registered";
            break;
        case 1:
            result = "guests";
            break;
        case 2:
            result = "all";
            break;
        }
        return result;
    }
}
