/*
 * Holds one team request read from the current XML element. parseAction turns the demand_type
 * string into a byte action code. getActionName and getGameKindName turn the codes back into
 * names. Participant holds a member's display name, login and email.
 */
package com.beldano.c.model;

import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;

import com.beldano.net.xml.XmlAttributes;

/**
 * Team related request.
 */
public class TeamRequest implements Serializable {

    public int id;
    public byte action;
    public int teamId;
    public byte gameKind;
    public String teamNameEn;
    public String teamNameRu;
    public String userLogin;
    public String senderLogin;
    public String demandType;

    public TeamRequest() {
    }

    public TeamRequest(final XmlPullParser event) {
        id = XmlAttributes.getRequiredIntAttribute(event, null, "id");
        // A missing demand_type throws NullPointerException in parseAction, because equals is
        // called on the value.
        parseAction(event.getAttributeValue(null, "demand_type"));
        // Passes -2 as the default team id.
        teamId = XmlAttributes.getIntAttribute(event, null, "team_id", -2);
        // gameKind is not read from the XML. It is set to 1 here, which getGameKindName reports as
        // "blitz".
        gameKind = 1;
        teamNameEn = XmlAttributes.getStringAttribute(event, null,
                "team_name_en", "team");
        teamNameRu = XmlAttributes.getStringAttribute(event, null,
                "team_name_ru", "comanda");
        userLogin = XmlAttributes.getStringAttribute(event, null,
                "user_login", "user");
        senderLogin = event.getAttributeValue(null, "sender_login");
    }

    /**
     * Gets action name.
     *
     * @return action name
     */
    public String getActionName() {
        // Returns null for any code outside 0 to 4.
        String action = null;
        switch (this.action) {
            case 0:
                action = "create";
                break;
            case 1:
                action = "delete";
                break;
            case 2:
                action = "join";
                break;
            case 3:
                action = "leave";
                break;
            case 4:
                action = "offer";
                break;
        }
        return action;
    }

    /**
     * Parses action string.
     *
     * @param action action string
     */
    public void parseAction(String action) {
        // An unknown string leaves action unchanged. On a new object that value is 0, which reads
        // back as "create".
        if (action.equals("create")) {
            this.action = 0;
        } else if (action.equals("delete")) {
            this.action = 1;
        } else if (action.equals("join")) {
            this.action = 2;
        } else if (action.equals("leave")) {
            this.action = 3;
        } else if (action.equals("offer")) {
            this.action = 4;
        }
    }

    /**
     * Gets game kind name.
     *
     * @return game kind name
     */
    public String getGameKindName() {
        // Uses the same mapping as ChallengeCodes.formatTeamType (0 corresp, 1 blitz, 2 official);
        // any other value gives null.
        String name = null;
        switch (this.gameKind) {
            case 0:
                name = "corresp";
                break;
            case 1:
                name = "blitz";
                break;
            case 2:
                name = "official";
                break;
        }
        return name;
    }

    public static class Participant implements Serializable {
        public String displayName;
        public String login;
        public String email;
    }
}
