/*
 * Holds one seek or challenge, built either from explicit values or from the attributes of the
 * current XML element. The XML constructor turns the type strings into byte codes through
 * ChallengeCodes. It parses the start and expiry times with the dd.MM.yyyy HH:mm pattern. Only the
 * XML constructor sets id, accepted and tournId; the value constructor leaves them at 0, false and
 * 0.
 */
package com.beldano.c.model;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;

import com.beldano.net.xml.XmlAttributes;

public class Seek implements Serializable {
    /**
     * seekType, teamType and tourType hold ChallengeCodes byte codes, where -1 means the string
     * was not recognised.
     */
    public final byte seekType;
    public final byte teamType;
    public final int callerTeamId;
    public int accepterTeamId;
    public final boolean teamRated;
    public final byte tourType;
    public final int cycles;
    public final int boardCount;
    public Date startTime;
    public Date expires;

    public final int time;
    public final int inc;
    public int id;
    public boolean accepted;
    public int tournId;

    public Seek(byte seekType, byte teamType, int callerTeamId, int accepterTeamId, boolean teamRated, byte tourType, int cycles, int boardCount, Date startTime, Date expires, int time, int inc) {
        this.seekType=seekType;
        this.teamType=teamType;
        this.callerTeamId=callerTeamId;
        this.accepterTeamId=accepterTeamId;
        this.teamRated=teamRated;
        this.tourType=tourType;
        this.cycles=cycles;
        this.boardCount=boardCount;
        this.startTime=startTime;
        this.expires=expires;
        this.time=time;
        this.inc=inc;
    }

    @SuppressLint("SimpleDateFormat")
    public Seek(final XmlPullParser event) {
        // Passes -1 as the default for id, as it also does for the team ids and tournId.
        id = XmlAttributes.getIntAttribute(event, null, "id", -1);
        // A missing seek_type, team_type or tour_type attribute throws NullPointerException inside
        // ChallengeCodes, because the parse methods call equals on the value.
        seekType = ChallengeCodes.parseSeekType(event.getAttributeValue(null, "seek_type"));
        teamType = ChallengeCodes.parseTeamType(event.getAttributeValue(null, "team_type"));
        callerTeamId = XmlAttributes.getIntAttribute(event, null, "caller_team_id", -1);
        accepterTeamId = XmlAttributes.getIntAttribute(event, null, "accepter_team_id", -1);
        teamRated = XmlAttributes.getBooleanAttribute(event, null, "team_rated", true);
        tourType = ChallengeCodes.parseTourType(event.getAttributeValue(null, "tour_type"));
        cycles = XmlAttributes.getIntAttribute(event, null, "cycles", 0);
        boardCount = XmlAttributes.getIntAttribute(event, null, "board_count", 0);
        try {
            // A malformed time is only logged and leaves startTime null. expires goes through its
            // own try block, so one bad value does not stop the other from being parsed.
            startTime = new SimpleDateFormat("dd.MM.yyyy HH:mm").parse(event.getAttributeValue(null, "start_time"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            expires = new SimpleDateFormat("dd.MM.yyyy HH:mm").parse(event.getAttributeValue(null, "expires"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        accepted = XmlAttributes.getBooleanAttribute(event, null, "accepted", false);
        tournId = XmlAttributes.getIntAttribute(event, null, "tourn_id", -1);
        // time and inc default to 0. Unlike startTime and expires, they are final, which is why
        // the value constructor must supply them.
        time = XmlAttributes.getIntAttribute(event, null, "time", 0);
        inc = XmlAttributes.getIntAttribute(event, null, "inc", 0);
    }
}
