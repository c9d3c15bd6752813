/*
 * Part of the stand-in for the game server, which can't be had here: one XML element of the wire
 * protocol or of the seed file (name, attributes in order, children), with a small reader for the
 * few shapes the client sends and a writer for the replies.
 */
package com.beldano.stub.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Element {
	private static final Pattern TAG = Pattern.compile("<(/?)([\\w.:-]+)((?:\\s+[\\w.:-]+\\s*=\\s*(?:\"[^\"]*\"|'[^']*'))*)\\s*(/?)>");
	private static final Pattern ATTR = Pattern.compile("([\\w.:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

	final String name;
	final Map<String, String> attrs = new LinkedHashMap<>();
	final List<Element> children = new ArrayList<>();

	Element(String name) {
		this.name = name;
	}

	Element set(String key, Object value) {
		attrs.put(key, String.valueOf(value));
		return this;
	}

	String get(String key) {
		return attrs.get(key);
	}

	String get(String key, String def) {
		String v = attrs.get(key);
		return v == null || v.equals("null") ? def : v;
	}

	int num(String key, int def) {
		try {
			return Integer.parseInt(get(key, "").trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	boolean flag(String key) {
		return Boolean.parseBoolean(get(key));
	}

	Element add(Element child) {
		children.add(child);
		return this;
	}

	Element child(String childName) {
		for (Element c : children) {
			if (c.name.equals(childName)) {
				return c;
			}
		}
		return null;
	}

	/** A copy under another name holding the given attributes that are present. */
	Element copy(String newName, String... keys) {
		Element e = new Element(newName);
		for (String k : keys) {
			if (attrs.containsKey(k)) {
				e.attrs.put(k, attrs.get(k));
			}
		}
		return e;
	}

	/**
	 * Reads the start tags of a text into a tree. End tags close the open element of that name and
	 * are ignored otherwise, so fragments (an element cut by a NUL, a stray end tag) still read.
	 */
	static List<Element> parse(String text) {
		List<Element> roots = new ArrayList<>();
		List<Element> open = new ArrayList<>();
		Matcher m = TAG.matcher(text.replaceAll("(?s)<!--.*?-->", ""));
		while (m.find()) {
			if (m.group(1).length() > 0) {
				for (int i = open.size() - 1; i >= 0; i--) {
					if (open.get(i).name.equals(m.group(2))) {
						open.subList(i, open.size()).clear();
						break;
					}
				}
				continue;
			}
			Element e = new Element(m.group(2));
			Matcher a = ATTR.matcher(m.group(3));
			while (a.find()) {
				e.attrs.put(a.group(1), unescape(a.group(2) != null ? a.group(2) : a.group(3)));
			}
			(open.isEmpty() ? roots : open.get(open.size() - 1).children).add(e);
			if (m.group(4).isEmpty()) {
				open.add(e);
			}
		}
		return roots;
	}

	private static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(name);
		for (Map.Entry<String, String> a : attrs.entrySet()) {
			sb.append(' ').append(a.getKey()).append("=\"");
			for (char ch : a.getValue().toCharArray()) {
				switch (ch) {
					case '&': sb.append("&amp;"); break;
					case '<': sb.append("&lt;"); break;
					case '>': sb.append("&gt;"); break;
					case '"': sb.append("&quot;"); break;
					case '\0': break;
					default: sb.append(ch);
				}
			}
			sb.append('"');
		}
		if (children.isEmpty()) {
			return sb.append("/>").toString();
		}
		sb.append('>');
		for (Element c : children) {
			sb.append(c);
		}
		return sb.append("</").append(name).append('>').toString();
	}
}
