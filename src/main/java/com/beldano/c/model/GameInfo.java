/*
 * Snapshot of one game as described by the attributes of a server XML element, with public fields
 * that callers can change in place. The constructor parses the id, players, ratings, clocks and
 * time control, maps the relation and status strings to a PlayerSide and an int code, and stamps
 * local receipt times.
 */
package com.beldano.c.model;

import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;

import com.beldano.gamer.PlayerSide;
import com.beldano.net.GameResult;
import com.beldano.net.xml.XmlAttributes;

/**
 * Class for storing information about currently played game.
 */
public class GameInfo implements Serializable {
    public final int id;
    public String white;
    public String black;
    public int whiteRating;
    public int blackRating;
    public boolean rated;
    public boolean chess960;
    public int time;
    public int inc;
    public String startFen;
    /** game status: 1 for "W", 2 for "P", 3 otherwise **/
    public int status;
    public int countdown;
    /** game result **/
    public GameResult result;
    public String flashMoves;       

    public PlayerSide relation;
    public PlayerSide initialRelation;
    public long whiteClock;
    public long blackClock;
    /** the time when the game had been received from server **/
    public long updateTime;
    public long startTime;
    
    public GameInfo(XmlPullParser parser) {
        // The id is required: Integer.parseInt throws NumberFormatException when the attribute is
        // missing or is not a number.
        id = Integer.parseInt(parser.getAttributeValue(null, "id"));
        white = parser.getAttributeValue(null, "white");
        black = parser.getAttributeValue(null, "black");
        whiteRating = XmlAttributes.getIntAttribute(parser, null, "wrat", 0);
        blackRating = XmlAttributes.getIntAttribute(parser, null, "brat", 0);
        rated = XmlAttributes.getBooleanAttribute(parser, null, "rated", false);
        chess960 = XmlAttributes.getBooleanAttribute(parser, null, "chess960", false);
        time = XmlAttributes.getIntAttribute(parser, null, "time", 3);
        inc = XmlAttributes.getIntAttribute(parser, null, "inc", 0);
        flashMoves = XmlAttributes.getStringAttribute(parser, null, "flash_moves", "");
        // Clocks are read as ints and widened to long, and absent values become 0.
        whiteClock = XmlAttributes.getIntAttribute(parser, null, "wclock", 0);
        blackClock = XmlAttributes.getIntAttribute(parser, null, "bclock", 0);
        startTime = System.currentTimeMillis();
        
        final String relStr = XmlAttributes.getStringAttribute(
                parser, null, "relation", "pysh");
        // Any relation other than white, black or observe, including a missing one, maps to
        // examine.
        if (relStr.equals("white")) {
            relation = PlayerSide.white;
        } else if (relStr.equals("black")) {
            relation = PlayerSide.black;
        } else if (relStr.equals("observe")) {
            relation = PlayerSide.observe;
        } else {
            relation = PlayerSide.examine;
        }
        // Keeps the relation as first parsed, so a later change to relation can be compared
        // against it.
        initialRelation = relation;
        final String statStr = XmlAttributes.getStringAttribute(
                parser, null, "status", "pysh");
        // W gives 1, P gives 2, and any other or missing value gives 3.
        if (statStr.equals("W")) {
            status = 1;
        } else if (statStr.equals("P")) {
            status = 2;
        } else {
            status = 3;
        }
        countdown = XmlAttributes.getIntAttribute(parser, null, "countdown", 0);
        // startTime and updateTime both take the local clock at parse time, so they start out
        // nearly equal.
        updateTime = System.currentTimeMillis();
        // startfen stays null when absent, unlike the string attributes that default to empty.
        startFen = XmlAttributes.getStringAttribute(parser, null, "startfen", null);
        final String resultString = XmlAttributes.getStringAttribute(parser, null, "result", "none");
        // A missing result is looked up under the name none.
        result = GameResult.fromWireName(resultString);
    }
    
    public String whiteLabel() {
        // Builds the name, a space and the rating in parentheses; a rating of 1600 gives the white
        // name followed by (1600).
        return new StringBuffer().append(white).append(' ')
                .append('(').append(whiteRating).append(')').toString();
    }
    
    public String blackLabel() {
        return new StringBuffer().append(black).append(' ')
                .append('(').append(blackRating).append(')').toString();
    }
    
    @Override
    public String toString() {
        return "id: " + id + " wclock: " + whiteClock + " bclock: " + blackClock
                + " rel: " + relation + " stat: " + status + " count: " + countdown
                + " stop: " + result.toString();
    }
}
