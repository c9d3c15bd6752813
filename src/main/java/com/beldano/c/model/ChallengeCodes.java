/*
 * Converts the seek, team and tour type strings of a challenge to byte codes and back. Each parse
 * method matches exact strings and returns -1 for anything else. The paired format method returns
 * null for any code it does not know, so -1 turns back into null.
 */
package com.beldano.c.model;

public class ChallengeCodes {

    /**
     * Parses string constant and returns related byte code.
     * @param seekType seek type string code
     * @return seek type byte code
     */
    public static byte parseSeekType(String seekType) {
        // A null argument throws NullPointerException, because equals is called on it. For
        // example, "chall" gives 1, while "Chall" (case differs) gives -1.
        return (byte) (seekType.equals("seek") ? 0 : seekType.equals("chall") ? 1 :
                (seekType.equals("own")?2:-1));
    }

    public static String formatSeekType(byte seekType) {
        switch (seekType) {
            case 0:
                return "seek";
            case 1:
                return "chall";
            case 2:
                return "own";
            default:
                return null;
        }
    }

    public static byte parseTeamType(String teamType) {
        // The codes do not follow the order of the tests: "corresp" is 0, "blitz" 1 and "official"
        // 2, which matches formatTeamType.
        return (byte) (teamType.equals("blitz") ? 1 : teamType.equals("corresp") ? 0 :
                (teamType.equals("official")?2:-1));
    }

    public static String formatTeamType(byte teamType) {
        switch (teamType) {
            case 0:
                return "corresp";
            case 1:
                return "blitz";
            case 2:
                return "official";
            default:
                return null;
        }
    }

    public static byte parseTourType(String tourType) {
        return (byte) (tourType.equals("round") ? 0 :
                (tourType.equals("one_on_one")?1:-1));
    }

    public static String formatTourType(byte tourType) {
        switch (tourType) {
            case 0:
                return "round";
            case 1:
                return "one_on_one";
            default:
                return null;
        }
    }

}
