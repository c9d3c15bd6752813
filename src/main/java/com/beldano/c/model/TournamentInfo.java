/*
 * Holds the summary of one tournament for a list, read from the attributes of the current XML
 * element. The state and type strings are mapped to enums, and the start time is parsed with
 * dd.MM.yyyy HH:mm. formatStartTime shows only its hours and minutes. Both nested enums turn any
 * unmatched code into their last constant.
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
 * Provides tournament data for listing.
 */
@SuppressLint("SimpleDateFormat")
public class TournamentInfo implements Serializable {

    public int id;
    public String name;
    public TournamentFormat format;
    public TournamentState state;
    public int rounds;
    public Date startTime;
    public int players;
    public int time;
    public int increment;
    public String description;
    public boolean playing = false;
    public boolean chess960 = false;
    public boolean hasPassword = false;

    public TournamentInfo(final XmlPullParser ev) {
        id = XmlAttributes.getIntAttribute(ev, null, "id", 0);
        name = ev.getAttributeValue(null, "name");

        try {
            // The enum lookups shown throw no IllegalArgumentException themselves. A missing state
            // or type attribute throws NullPointerException, which this catch does not stop.
            state = TournamentState.fromCode(ev.getAttributeValue(null, "state"));
            format = TournamentFormat.parse(ev.getAttributeValue(null, "type"));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        rounds = XmlAttributes.getIntAttribute(ev, null, "rounds", 0);

        try {
            startTime = new SimpleDateFormat("dd.MM.yyyy HH:mm").parse(ev.getAttributeValue(null, "start"));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        players = XmlAttributes.getIntAttribute(ev, null, "players", 0);
        // time and inc are read as required attributes, unlike the other numbers, which are given
        // defaults.
        time = XmlAttributes.getRequiredIntAttribute(ev, null, "time");
        increment = XmlAttributes.getRequiredIntAttribute(ev, null, "inc");
        description = ev.getAttributeValue(null, "description");

        playing = XmlAttributes.getBooleanAttribute(ev, null, "playing", false);
        chess960 = XmlAttributes.getBooleanAttribute(ev, null, "chess960", false);
        hasPassword = XmlAttributes.getBooleanAttribute(ev, null, "password", false);
    }

    /**
     * Describes tournament queue state.
     */
    public static enum TournamentState {
        Started, Queued, Finished, Expired;

        private static final CharSequence queuedCode = "queued";
        private static final CharSequence startedCode = "started";
        private static final CharSequence finishedCode = "finished";
        private static final CharSequence expiredCode = "expired";

        public static TournamentState fromCode(CharSequence code) {
            // Any code other than queued, started or finished, including a misspelt one, becomes
            // Expired.
            return code.equals(queuedCode) ? Queued : (code.equals(startedCode) ?
                    Started : (code.equals(finishedCode) ? Finished :
                            Expired));
        }
    }

    /**
     * Describes available tournament formats.
     */
    public static enum TournamentFormat {
        One, Round, Swiss, Cup;

        public static TournamentFormat parse(CharSequence code) {
            // Unmatched codes become Cup; for example, "knockout" gives Cup.
            return code.equals("one_on_one") ? One : (code.equals("round") ? Round :
                    code.equals("swiss") ? Swiss : Cup);
        }
    }

    public String formatStartTime() {
        // Needs startTime to be set; a failed parse in the constructor leaves it null.
        return new SimpleDateFormat("HH:mm").format(startTime);
    }
}
