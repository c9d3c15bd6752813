/*
 * Holds the win, loss, draw and rating figures for a single game type, refilled in place by parse
 * from the current XML element. GameType names four kinds of game, classifies a time control into
 * one of them, and gives each kind's lowercase name.
 */
package com.beldano.c.model;

import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;

import com.beldano.net.xml.XmlAttributes;

public class Stats implements Serializable {

    public int wins;
    public int losses;
    public int draws;
    public int rating;
    public int minRating;
    public int maxRating;

    public void parse(final XmlPullParser event) {
        wins = XmlAttributes.getIntAttribute(event, null, "wins", 0);
        losses = XmlAttributes.getIntAttribute(event, null, "losses", 0);
        draws = XmlAttributes.getIntAttribute(event, null, "draws", 0);
        rating = XmlAttributes.getIntAttribute(event, null, "rating", 1600);
        // The defaults for min and max bracket 1600 and the parsed rating. For example, with
        // rating 1750 and no min or max, min is given 1600 and max 1750.
        minRating = XmlAttributes.getIntAttribute(event, null, "min", Math.min(rating, 1600));
        maxRating = XmlAttributes.getIntAttribute(event, null, "max", Math.max(rating, 1600));
    }

    public static enum GameType {
        Blitz, Bullet, Standard, Chess960;

        /**
         * Classifies game by its kind basing on given time control
         * info.
         *
         * @param base  base time
         * @param incr  time increment
         * @param chess960  whether the game is Chess960
         * @return game kind
         */
        public static GameType classify(int base, int incr, boolean chess960) {
            if (chess960) {
                return Chess960;
            }
            // The kind is decided by base plus increment, with no unit conversion. For example,
            // 2+0 is Bullet, 3+2 (total 5) is Blitz, 10+0 is still Blitz, and 15+10 is Standard.
            int total = base + incr;
            return total <= 2 ? Bullet : (total <= 10 ? Blitz :
                    Standard);
        }

        @Override
        public String toString() {
            // The lowercased name of Standard is only a starting value, since every constant has
            // its own case below.
            String name = Standard.name().toLowerCase();
            switch (this) {
                case Bullet:
                    name = "bullet";
                    break;
                case Blitz:
                    name = "blitz";
                    break;
                case Standard:
                    name = "standard";
                    break;
                case Chess960:
                    name = "chess960";
            }
            return name;
        }
    }
}
