/*
 * Login, flags and blitz, standard and bullet ratings, read from one XML element.
 */
package com.beldano.c.model;

import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;

import com.beldano.net.xml.XmlAttributes;

public class PlayerRatings extends DecoratedName implements Serializable {    
    public final int blitz;
    public final int standard;
    public final int bullet;
    
    public PlayerRatings(XmlPullParser parser) {
        super("", "");
        // title holds the login, and flags stays null when absent.
        title = parser.getAttributeValue(null, "login");
        flags = parser.getAttributeValue(null, "flags");
        // Each missing rating defaults to 1600.
        blitz = XmlAttributes.getIntAttribute(parser, null, "blitz", 1600);
        standard = XmlAttributes.getIntAttribute(parser, null, "standard", 1600);
        bullet = XmlAttributes.getIntAttribute(parser, null, "bullet", 1600);
    }
}
