/*
 * Static helpers that read one attribute of the parser's current start tag. The variants that take
 * a default fall back to it, while the others parse the raw value, throwing or yielding false when
 * the attribute is missing.
 */
package com.beldano.net.xml;

import org.xmlpull.v1.XmlPullParser;

public class XmlAttributes {
	
	/**
	 * Reads an int attribute from XML using the default or specified value.
	 */
	public static int getIntAttribute(XmlPullParser parser, String uri, String name, int defValue)
	{
		try
		{		
			// A missing attribute becomes the default's text and parses back to it. Malformed text
			// such as "12a" throws and is caught.
			String value = getStringAttribute(parser, uri, name, Integer.toString(defValue));			
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			return defValue;
		}
	}
	
	/**
	 * Reads a String attribute from XML using the default or specified value.
	 */
	public static String getStringAttribute(XmlPullParser parser, String uri, String name, String defValue)
	{
		String value = parser.getAttributeValue(uri, name);
		return (value != null) ? value : defValue;
	}

	public static boolean getBooleanAttribute(XmlPullParser parser, String uri, String name, boolean defValue)
	{
		// parseBoolean is true only for case-insensitive "true", so "yes" gives false even when
		// the default is true.
		return Boolean.parseBoolean(getStringAttribute(parser, uri, name, Boolean.toString(defValue)));
	}

	public static long getLongAttribute(XmlPullParser parser, String uri, String name) {
		return Long.parseLong(parser.getAttributeValue(uri, name));
	}

	public static boolean getBooleanAttributeNoDefault(XmlPullParser parser, String uri, String name) {
		return Boolean.parseBoolean(parser.getAttributeValue(uri, name));
	}

	public static int getRequiredIntAttribute(XmlPullParser parser, String uri, String name) {
		// A missing attribute makes parseInt throw NumberFormatException.
		return Integer.parseInt(parser.getAttributeValue(uri, name));
	}
}
