/*
 * Title levels together with the wire strings they are parsed from and written as. UNDEFINED
 * stands for any string that is not recognised.
 */
package com.beldano.c.model;

public enum TitleLevel {
    /**
     * UNDEFINED is what fromString falls back to and writes as undefined, which fromString maps
     * back to UNDEFINED, so every constant round-trips through its string.
     */
    UNDEFINED, 
    NONE, 
    LEVEL4, 
    LEVEL3, 
    LEVEL2, 
    LEVEL1, 
    CANDIDATE, 
    MASTER, 
    INTERNATIONAL_MASTER,
    GRANDMASTER,
    GRANDMASTER_F,
    FIDE_MASTER,
    FIDE_MASTER_F;
    
    /**
     * Convert string to title level.
     * 
     * @param titleLevel title level string
     * @return converted title level
     */
    public static TitleLevel fromString(String titleLevel) {
        // Matches exactly and case-sensitively, so none gives NONE but None gives UNDEFINED. A
        // null argument throws NullPointerException.
        if (titleLevel.equals("none")) {
            return NONE;
        }
        if (titleLevel.equals("level4")) {
            return LEVEL4;
        }
        if (titleLevel.equals("level3")) {
            return LEVEL3;
        }
        if (titleLevel.equals("level2")) {
            return LEVEL2;
        }
        if (titleLevel.equals("level1")) {
            return LEVEL1;
        }
        if (titleLevel.equals("candidate")) {
            return CANDIDATE;
        }
        if (titleLevel.equals("master")) {
            return MASTER;
        }
        if (titleLevel.equals("int_master")) {
            return INTERNATIONAL_MASTER;
        } 
        if (titleLevel.equals("grandmaster")) {
            return GRANDMASTER;
        }
        // The two F-suffixed constants correspond to woman_grandmaster and masterFIDEf.
        if (titleLevel.equals("woman_grandmaster")) {
            return GRANDMASTER_F;
        }
        if (titleLevel.equals("masterFIDEm")) {
            return FIDE_MASTER;
        }
        if (titleLevel.equals("masterFIDEf")) {
            return FIDE_MASTER_F;
        }

        return UNDEFINED;
    }
    
    @Override
    public String toString() {
        // Returns the wire string rather than the constant name; INTERNATIONAL_MASTER prints as
        // int_master, so code that needs the constant name must use name().
        String result = "undefined";
        switch (this) {
        case NONE:
            result = "none";
            break;
        case LEVEL4:
            result = "level4";
            break;
        case LEVEL3:
            result = "level3";
            break;
        case LEVEL2:
            result = "level2";
            break;
        case LEVEL1:
            result = "level1";
            break;
        case CANDIDATE:
            result = "candidate";
            break;
        case MASTER:
            result = "master";
            break;
        case INTERNATIONAL_MASTER:
            result = "int_master";
            break;
        case GRANDMASTER:
            result = "grandmaster";
            break;
        case GRANDMASTER_F:
            result = "woman_grandmaster";
            break;
        case FIDE_MASTER:
            result = "masterFIDEm";
            break;
        case FIDE_MASTER_F:
            result = "masterFIDEf";
            break;
        }
        return result;
    }
}
