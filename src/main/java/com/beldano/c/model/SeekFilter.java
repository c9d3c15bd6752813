/*
 * Settings that limit which seeks are offered: rating, time, increment and lag ranges, a rated
 * mode, computer play and chess960. It is built with defaults or from a filter XML element, edited
 * by setters, and sent as a setformula element by toXml(). The rated mode is stored as a byte
 * code, converted by parseRated and formatRated.
 */
package com.beldano.c.model;

import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;

import com.beldano.net.xml.XmlAttributes;

/**
 * Class for storing information about games filter settings.
 */
public class SeekFilter implements Serializable {    
    private boolean active;
    /**
     * These defaults apply only to the no-arg constructor; the parser constructor reads every
     * bound with getRequiredIntAttribute.
     */
    private int minRating = 0;
    private int maxRating = 4000;
    private int minTime = 0;
    private int maxTime = 120;
    private int minInc = 0;
    private int maxInc = 300;
    private int maxLag = 3000;
    /**
     * 0 means rated only, 1 unrated only, 2 both.
     */
    private byte rated = 2;
    private boolean computerPlay;
    private boolean chess960;
    
    public SeekFilter() {}
    
    public SeekFilter(XmlPullParser parser) {
        active = XmlAttributes.getBooleanAttributeNoDefault(parser, null, "active");
        minRating = XmlAttributes.getRequiredIntAttribute(parser, null, "minrating");
        maxRating = XmlAttributes.getRequiredIntAttribute(parser, null, "maxrating");
        minTime = XmlAttributes.getRequiredIntAttribute(parser, null, "mintime");
        maxTime = XmlAttributes.getRequiredIntAttribute(parser, null, "maxtime");
        minInc = XmlAttributes.getRequiredIntAttribute(parser, null, "mininc");
        maxInc = XmlAttributes.getRequiredIntAttribute(parser, null, "maxinc");
        maxLag = XmlAttributes.getRequiredIntAttribute(parser, null, "maxlag");
        // The rated attribute must be present, because parseRated calls equals on the value.
        rated = parseRated(parser.getAttributeValue(null, "rated"));
        computerPlay = XmlAttributes.getBooleanAttribute(parser, null, "computerplay", false);
        // chess960 defaults to true when the attribute is missing, although the no-arg constructor
        // leaves it false.
        chess960 = XmlAttributes.getBooleanAttribute(parser, null, "chess960", true);
    }
    
    private static byte parseRated(String v) {
        // yes gives 0, no gives 1, and any other string, such as both, gives 2.
        byte result = 2;
        if (v.equals("yes")) {
            result = 0;
        } else if (v.equals("no")) {
            result = 1;
        }
        return result;
    }

    private static String formatRated(byte v) {
        // Inverse of parseRated: 0 gives yes, 1 gives no, and 2 or any other byte gives both. An
        // unrecognised input string therefore reads back as both.
        String result = "both";
        switch (v) {
        case 0:
            result = "yes";
            break;
        case 1:
            result = "no";
            break;
        }
        return result;
    }

    /**
     * Stores the code as given; toXml writes any value outside 0 and 1 as both.
     */
    public void setRated(byte rated) {
        this.rated = rated;
    }
    
    /**
     * The setters store values as given, without checking that a minimum stays at or below its
     * maximum.
     */
    public void setMinRating(int minRating) {
        this.minRating = minRating;
    }
    
    public int getMinRating() {
        return minRating;
    }
    
    public void setMaxRating(int maxRating) {
        this.maxRating = maxRating;
    }
    
    public void setActive(boolean active) {
        this.active = active;
    }
    
    public boolean isActive() {
        return active;
    }
    
    public void setChess960(boolean chess960) {
        this.chess960 = chess960;
    }
    
    public int getMaxRating() {
        return maxRating;
    }
    
    public void setComputerPlay(boolean computerPlay) {
        this.computerPlay = computerPlay;
    }
    
    public void setMinTime(int minTime) {
        this.minTime = minTime;
    }
    
    public int getMinTime() {
        return minTime;
    }
    
    public void setMaxTime(int maxTime) {
        this.maxTime = maxTime;
    }
    
    public int getMaxTime() {
        return maxTime;
    }
    
    public void setMinInc(int minInc) {
        this.minInc = minInc;
    }
    
    public int getMinInc() {
        return minInc;
    }
    
    public void setMaxInc(int maxInc) {
        this.maxInc = maxInc;
    }
    
    public int getMaxInc() {
        return maxInc;
    }
    
    public void setMaxLag(int maxLag) {
        this.maxLag = maxLag;
    }
    
    public int getMaxLag() {
        return maxLag;
    }
    
    public byte getRated() {
        return rated;
    }
    
    public boolean isChess960() {
        return chess960;
    }

    /**
     * Create XML message from this object.
     * 
     * @return XML message
     */
    public String toXml() {
        final StringBuilder sb = new StringBuilder();
        // Every field is written, with rated in its string form. The defaults give active false,
        // minrating 0, maxrating 4000, rated both, mintime 0, maxtime 120, mininc 0, maxinc 300,
        // maxlag 3000, computerplay false and chess960 false.
        sb.append("<setformula");
        sb.append(" active=\"");
        sb.append(active);
        sb.append("\" minrating=\"");
        sb.append(minRating);
        sb.append("\" maxrating=\"");
        sb.append(maxRating);
        sb.append("\" rated=\"");
        sb.append(formatRated(rated));
        sb.append("\" mintime=\"");
        sb.append(minTime);
        sb.append("\" maxtime=\"");
        sb.append(maxTime);
        sb.append("\" mininc=\"");
        sb.append(minInc);
        sb.append("\" maxinc=\"");
        sb.append(maxInc);
        sb.append("\" maxlag=\"");
        sb.append(maxLag);
        sb.append("\" computerplay=\"");
        sb.append(computerPlay);
        sb.append("\" chess960=\"");
        sb.append(chess960);
        sb.append("\"/>");
        return sb.toString();
    }

    public boolean isComputerPlay() {
        return computerPlay;
    }
}
