/*
 * Player read from an XML element, adding login, registration date, last login and an online flag.
 */
package com.beldano.c.model;

import org.xmlpull.v1.XmlPullParser;

import com.beldano.net.xml.XmlAttributes;

/**
 * Player with login, registration and online information.
 */
public class OnlinePlayer extends Player {
    public final String login;    
    public final String registered;
    public final String lastLogin;
    public final boolean online;

    public OnlinePlayer(XmlPullParser parser) {
        // The Player constructor reads from the parser first. The three strings read here are null
        // when their attributes are absent.
        super(parser);
        login = parser.getAttributeValue(null, "login");
        registered = parser.getAttributeValue(null, "registered");
        lastLogin = parser.getAttributeValue(null, "lastlogin");
        online = XmlAttributes.getBooleanAttributeNoDefault(parser, null, "online");
    }
}
