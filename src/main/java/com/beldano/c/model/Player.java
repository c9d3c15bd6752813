/*
 * Holds a player's profile. It is filled either through the public fields or in one pass from the
 * attributes of the current XML start tag. Stats for four game types are kept in separate objects
 * created with the player. statsFor picks one of them by game type, and the getters return the
 * same instances, so callers fill or read them in place. Sex maps one-letter codes to values.
 */
package com.beldano.c.model;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;

import com.beldano.net.xml.XmlAttributes;

/**
 * Player profile info.
 */
@SuppressLint("SimpleDateFormat")
public class Player implements Serializable {

    public String firstName;
    public String secondName;
    public String lastName;
    public Sex sex = Sex.Undefined;
    public Date birthday;
    public boolean hasBirthday;
    public String country;
    public String city;
    public String email;
    public TitleLevel level;
    public int fideRating;
    public String hobbies;
    public String details;
    public String club;
    public boolean computer;

    /**
     * Created along with the player, so statsFor and the getters never return null, even before
     * any stats are parsed.
     */
    private Stats blitzStats = new Stats();
    private Stats bulletStats = new Stats();
    private Stats standardStats = new Stats();
    private Stats chess960Stats = new Stats();

    public Player() {
    }

    public Player(final XmlPullParser ev) {
        firstName = ev.getAttributeValue(null, "first");
        secondName = ev.getAttributeValue(null, "second");
        lastName = ev.getAttributeValue(null, "last");
        sex = Sex.fromCode(ev.getAttributeValue(null, "sex"));

        try {
            // hasBirthday is false for the placeholder "00.00.0000", but the date is still parsed
            // on the next line. A missing attribute throws NullPointerException, which the
            // ParseException catch does not stop.
            hasBirthday = !ev.getAttributeValue(null, "birthday").equals("00.00.0000");
            // On a ParseException, birthday stays null and hasBirthday keeps the value set just
            // above. formatBirthday needs a non-null birthday.
            birthday = new SimpleDateFormat("dd.MM.yyyy").parse(ev.getAttributeValue(null, "birthday"));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        country = ev.getAttributeValue(null, "country");
        city = ev.getAttributeValue(null, "city");
        email = ev.getAttributeValue(null, "email");

        level = TitleLevel.fromString(ev.getAttributeValue(null, "level"));
        // Passes 1600 as the default rating, the same value Stats uses.
        fideRating = XmlAttributes.getIntAttribute(ev, null, "ratingFIDE", 1600);
        club = ev.getAttributeValue(null, "club");

        hobbies = ev.getAttributeValue(null, "hobbies");
        details = ev.getAttributeValue(null, "details");

        computer = XmlAttributes.getBooleanAttributeNoDefault(ev, null, "computer");
    }

    /**
     * Provides player stats instance.
     *
     * @param type game type of the stats
     * @return stats instance
     */
    public Stats statsFor(Stats.GameType type) {
        // Starts at standardStats, so standard stats are returned when no case matches; the switch
        // covers all four GameType values.
        Stats stats = standardStats;
        switch (type) {
            case Blitz:
                stats = blitzStats;
                break;
            case Bullet:
                stats = bulletStats;
                break;
            case Standard:
                stats = standardStats;
                break;
            case Chess960:
                stats = chess960Stats;
        }
        return stats;
    }

    /**
     * Formats player birthday date.
     *
     * @return formatted birthday date
     */
    public CharSequence formatBirthday() {
        // Uses the same dd.MM.yyyy pattern the constructor parses, so a birthday parsed from
        // 05.03.1990 formats back to that text.
        return new SimpleDateFormat("dd.MM.yyyy").format(birthday);
    }

    public Stats getBlitzStats() {
        return blitzStats;
    }

    public Stats getBulletStats() {
        return bulletStats;
    }

    public Stats getStandardStats() {
        return standardStats;
    }

    public Stats getChess960Stats() {
        return chess960Stats;
    }

    /**
     * Describes available genders.
     */
    public static enum Sex {
        Male, Female, Undefined;

        private static final CharSequence maleCode = "m", femaleCode = "f", unknownCode = "u";

        public static Sex fromCode(CharSequence code) {
            // A null code throws. Any code other than "m" or "f", including "u", gives Undefined.
            return code.equals(maleCode) ? Male : (code.equals(femaleCode) ? Female : Undefined);
        }

        /**
         * Undefined falls through the switch to the "u" code.
         */
        public CharSequence toCode() {
            switch (this) {
                case Male:
                    return maleCode;
                case Female:
                    return femaleCode;
            }
            return unknownCode;
        }
    };

}
