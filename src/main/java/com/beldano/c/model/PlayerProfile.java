/*
 * Player profile filled in two steps: the parser constructor hands the element to Player, and
 * parseSettings later reads the email and visibility flags from a settings element.
 */
package com.beldano.c.model;

import org.xmlpull.v1.XmlPullParser;

import com.beldano.net.xml.XmlAttributes;

/**
 * Structure that represents player profile information.
 */
public class PlayerProfile extends Player {
    public String email2;
    public boolean nameVisible;
    public boolean addressVisible;
    public boolean titlesVisible;
    public boolean birthdateVisible;
    
    /**
     * Leaves every field at its default: a null email and all visibility flags false until
     * parseSettings runs.
     */
    public PlayerProfile() {}
    
    public PlayerProfile(XmlPullParser parser) {
        super(parser);
    }
    
    public void parseSettings(XmlPullParser parser) {
        // email2 is null if the email attribute is missing.
        email2 = parser.getAttributeValue(null, "email");
        nameVisible =
            XmlAttributes.getBooleanAttributeNoDefault(parser,
                null, "name");
        addressVisible =
            XmlAttributes.getBooleanAttributeNoDefault(parser,
                null, "address");
        titlesVisible =
            XmlAttributes.getBooleanAttributeNoDefault(parser,
                null, "titles");
        birthdateVisible =
            XmlAttributes.getBooleanAttributeNoDefault(parser,
                null, "birthdate");
    }
}
