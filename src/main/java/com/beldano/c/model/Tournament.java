/*
 * Holds one tournament's details. Only the id comes from the XML element, with -1 passed as its
 * default. The name, rounds, description, site, player list and playing flag are set afterwards
 * through setters.
 */
package com.beldano.c.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

import com.beldano.net.xml.XmlAttributes;

/**
 * Provides information about single tournament.
 */
public class Tournament implements Serializable {

    private int id;
    private String name;
    private int rounds;
    private String description;
    private String site;
    private boolean playing;
    /**
     * setPlayers copies names into this list, but getPlayers returns the list itself, so changes
     * made by a caller show up here.
     */
    private ArrayList<String> players = new ArrayList<>();

    public Tournament(final XmlPullParser event) {
        id = XmlAttributes.getIntAttribute(event, null, "id", -1);
    }

    public void setRounds(int rounds) {
        this.rounds = rounds;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlayers(ArrayList<String> players) {
        // Clearing first replaces the old names instead of adding to them. Passing the object's
        // own list leaves it empty.
        this.players.clear();
        this.players.addAll(players);
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayList<String> getPlayers() {
        return players;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public int getRounds() {
        return rounds;
    }

    public String getDescription() {
        return description;
    }

    public String getSite() {
        return site;
    }

    public boolean isPlaying() {
        return playing;
    }
}
