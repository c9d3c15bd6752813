/*
 * Named group with a required status code, built from an XML element.
 */
package com.beldano.c.model;

import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;

import com.beldano.net.xml.XmlAttributes;

public class PlayerGroup extends DecoratedName implements Serializable {
    public final int status;
    
    public PlayerGroup(XmlPullParser parser) {
        // Starts with an empty title and empty flags, then replaces the title with the name
        // attribute and keeps the flags empty.
        super("", "");
        title = parser.getAttributeValue(null, "name");
        status = XmlAttributes.getRequiredIntAttribute(parser, null, "status");
        flags = "";
    }
}
