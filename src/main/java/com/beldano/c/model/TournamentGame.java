/*
 * Holds one tournament game read from the attributes of the current XML element. The result and
 * state texts become byte codes through the two private parsers. The start time is parsed with
 * dd.MM.yyyy HH:mm.
 */
package com.beldano.c.model;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;

import com.beldano.net.xml.XmlAttributes;

public class TournamentGame implements Serializable {
    public final String gameId;
    public final String whitePlayer;
    public final String blackPlayer;
    public final int cycle;
    public final byte result;
    public final int tour;
    public final int pair;
    public final byte state;
    public final int halfMoves;
    public Date startTime;

    @SuppressLint("SimpleDateFormat")
    public TournamentGame(final XmlPullParser event) {
        // By the XmlPullParser contract, getAttributeValue returns null for an absent attribute,
        // so the game id and player names may be null.
        gameId = event.getAttributeValue(null, "game_id");
        whitePlayer = event.getAttributeValue(null, "white");
        blackPlayer = event.getAttributeValue(null, "black");
        // cycle, tour, pair and half_moves are read as required attributes, with no default value.
        cycle = XmlAttributes.getRequiredIntAttribute(event, null, "cycle");
        result = parseResult(event.getAttributeValue(null, "result"));
        tour = XmlAttributes.getRequiredIntAttribute(event, null, "tour");
        pair = XmlAttributes.getRequiredIntAttribute(event, null, "pair");
        state = parseState(event.getAttributeValue(null, "state"));
        halfMoves = XmlAttributes.getRequiredIntAttribute(event, null, "half_moves");
        try {
            // A malformed time is logged and leaves startTime null.
            startTime = new SimpleDateFormat("dd.MM.yyyy HH:mm").parse(event.getAttributeValue(null, "start_time"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private static byte parseResult(String input) {
        // The codes are 1 white wins, 2 black wins, 3 draw and 4 defeat. Any other text gives 0,
        // and a null result throws NullPointerException.
        return (byte) (input.equals("defeat") ? 4 : (input.equals("white wins") ? 1 :
                (input.equals("black wins") ? 2 : (input.equals("draw") ? 3 : 0))));
    }

    private static byte parseState(String input) {
        // any unknown state maps to 1, same as "playing"
        return (byte) (input.equals("waiting") ? 0 : (input.equals("playing") ? 1 :
                input.equals("stored") ? 2 : 1));
    }
}
