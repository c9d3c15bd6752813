/*
 * Holds one seek or challenge offer. It is read from a challenge XML element's attributes, edited
 * through setters, and written back as a challenge element by toXml(). Context-based getters turn
 * the color, time type and chess960 flag into localized labels.
 */
package com.beldano.c.model;

import android.content.Context;

import com.beldano.android.chessplanet.R;
import com.beldano.gamer.PlayerSide;
import com.beldano.net.xml.XmlAttributes;

import java.io.Serializable;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

/**
 * Class for storing information about seeks and challenges.
 */
public class Challenge implements Serializable {
    
    private String id = "";
    private ChallengeKind kind = ChallengeKind.Seek;
    private boolean rated = false;
    private String login = "";
    private int rating = 0;
    /**
     * Defaults to 3, the same value the parser uses when the time attribute is missing.
     */
    private int time = 3;
    private int inc = 0;
    // 0 - bullet, 1 - blitz, 2 - other
    private byte timeType = 1;
    /**
     * examine is the default only for the no-arg constructor. Parsed offers get
     * PlayerSide.fromName of the color attribute, or of auto when it is absent.
     */
    private PlayerSide color = PlayerSide.examine;
    private boolean chess960 = false;
    private long lag = 0;
    
    /*
     * The following constants are used to define challenge kind
     */
    public static enum ChallengeKind {
        /**
         * Quick is never produced by the parser; it is only set through setKind.
         */
        Quick, Challenge, Own, Seek
    };
    
    public Challenge() {}
    
    /**
     * Constructor.
     * 
     * @param parser XML parser
     */
    public Challenge(XmlPullParser parser) {
        id = XmlAttributes.getStringAttribute(parser, null, "id", "");
        final String kindStr = XmlAttributes.getStringAttribute(parser, null, "kind", "chall");
        // A missing kind counts as chall, and any value other than chall or seek becomes Own.
        if (kindStr.equals("chall")) {
            kind = ChallengeKind.Challenge;
        } else if (kindStr.equals("seek")) {
            kind = ChallengeKind.Seek;
        } else {
            kind = ChallengeKind.Own;
        }
        login = XmlAttributes.getStringAttribute(parser, null, "login", "");
        rating = XmlAttributes.getIntAttribute(parser, null, "rating", 0);
        time = XmlAttributes.getIntAttribute(parser, null, "time", 3);
        inc = XmlAttributes.getIntAttribute(parser, null, "inc", 0);
        final String tType = XmlAttributes.getStringAttribute(parser, null, "timetype", "blitz");
        // bullet gives 0, blitz or a missing attribute gives 1, and any other value gives 2.
        if (tType.equals("bullet")) {
            timeType = 0;
        } else if (tType.equals("blitz")) {
            timeType = 1;
        } else {
            timeType = 2;
        }
        rated = XmlAttributes.getBooleanAttribute(parser, null, "rated", false);
        final String colorStr = XmlAttributes.getStringAttribute(parser, null, "color", "auto");
        color = PlayerSide.fromName(colorStr);
        // Read as an int and widened into the long field.
        lag = XmlAttributes.getIntAttribute(parser, null, "lag", 0);
        chess960 = XmlAttributes.getBooleanAttribute(parser, null, "chess960", false);
    }
    
    public String getId() {
        return id;
    }

    public String getColorName(Context ctx) {
        String result = "";
        // Sides other than white and black yield an empty string.
        switch (getColor()) {
        case white:
            result = ctx.getString(R.string.color_white);
            break;
        case black:
            result = ctx.getString(R.string.color_black);
            break;
        }
        return result;
    }
    
    public void setTime(int time) {
        this.time = time;
    }
    
    public void setKind(ChallengeKind kind) {
        this.kind = kind;
    }

    public void setColor(PlayerSide color) {
        this.color = color;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setRated(boolean rated) {
        this.rated = rated;
    }
    
    public ChallengeKind getKind() {
        return kind;
    }

    public String getGameTypeName(Context ctx) {
        String result = "";
        // Chess960 takes precedence over the time type. Type 2, and any value other than 0 or 1,
        // falls to the standard label.
        if (isChess960()) {
            result = ctx.getString(R.string.game_type_chess960);
        } else {
            switch (getTimeType()) {
            case 0:
                result = ctx.getString(R.string.game_type_bullet);
                break;
            case 1:
                result = ctx.getString(R.string.game_type_blitz);
                break;
            default:
                result = ctx.getString(R.string.game_type_standard);
                break;
            }
        }
        return result;
    }

    public void setInc(int inc) {
        this.inc = inc;
    }

    public void setChess960(boolean chess960) {
        this.chess960 = chess960;
    }

    public boolean isRated() {
        return rated;
    }

    public PlayerSide getColor() {
        return color;
    }
    
    public String getLogin() {
        return login;
    }

    public String getLoginWithRating() {
        // Locale.US keeps the digits Western; login player with rating 1850 gives player (1850).
        return String.format(Locale.US, "%s (%d)", login, rating);
    }
    
    public int getTimeType() {
        return timeType;
    }
    
    public int getTime() {
        return time;
    }

    public int getInc() {
        return inc;
    }

    /**
     * Create XML string from the object.
     * 
     * @return XML message
     */
    public String toXml() {
        // Only kind, login, time, inc, rated, color and chess960 are written; id, rating, lag and
        // timeType are not. Own and Seek both become seek, so a parsed Own offer reads back as
        // Seek, while Challenge and Quick become chall.
        final StringBuilder sb = new StringBuilder();
        sb.append("<challenge kind=\"");
        sb.append(kind == ChallengeKind.Seek || kind == ChallengeKind.Own ? "seek" : "chall");
        sb.append("\" login=\"");
        sb.append(login);
        sb.append("\" time=\"");
        sb.append(time);
        sb.append("\" inc=\"");
        sb.append(inc);
        sb.append("\" rated=\"");
        sb.append(rated);
        sb.append("\" color=\"");
        sb.append(color.toString());
        sb.append("\" chess960=\"");
        sb.append(chess960);
        sb.append("\"/>");
        return sb.toString();
    }

    public boolean isChess960() {
        return chess960;
    }

    public String getClockString() {
        // With time 5 and inc 3 this gives a leading space, then 5' 3''.
        return String.format(" %s' %s''", getTime(), getInc());
    }
}
