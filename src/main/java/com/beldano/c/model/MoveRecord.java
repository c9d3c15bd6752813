/*
 * Record of one move parsed from a server XML element, together with the local time it arrived.
 * Every field except extra is final.
 */
package com.beldano.c.model;

import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;

import com.beldano.gamer.Move;
import com.beldano.gamer.PlayerSide;
import com.beldano.net.xml.XmlAttributes;

/**
 * Class for storing information about moves.
 */
public class MoveRecord implements Serializable {
    public final int id;
    public final Move move;
    public final String format;
    public final long clock;
    public final int lag;
    public final PlayerSide color;
    // helper fields
    public int extra;
    public final long timestamp;
    
    public MoveRecord(XmlPullParser parser) {
        id = XmlAttributes.getRequiredIntAttribute(parser, null, "id");        
        clock = XmlAttributes.getLongAttribute(parser, null, "clock");
        // Local receipt time, kept separately from the clock value sent by the server.
        timestamp = System.currentTimeMillis();
        // fmt is what toString returns, and it is null when the attribute is absent.
        format = parser.getAttributeValue(null, "fmt");
        move = new Move(parser.getAttributeValue(null, "mv"));
        color = PlayerSide.fromName(parser.getAttributeValue(null, "color"));
        // A missing lag defaults to 1450.
        lag = XmlAttributes.getIntAttribute(parser, null, "lag", 1450);
    }
    
    @Override
    public String toString() {
        return format;
    }
}
