/*
 * Builds the NUL-terminated, self-closing XML elements that every command class in the package
 * returns. Subclasses call tag, tagWithId or tagWithAttributes; attribute values pass through
 * escapeAttribute, and each result goes through terminate, which appends one NUL character.
 */
package com.beldano.protocol.command2;

import java.util.Iterator;
import java.util.Vector;

public class XmlCommandBuilder {

	protected static String tag(final String name) {
		return terminate(new StringBuffer().append('<').append(name).append("/>"));
	}

	protected static String tagWithId(final String name, final String id) {
		return terminate(new StringBuffer().append('<').append(name).append(" id=\"").append(escapeAttribute(id)).append("\"/>"));
	}

	protected static String tagWithAttributes(final String name, final Vector<CharSequence> c, final Vector<CharSequence> v) {
		StringBuffer buf = new StringBuffer();
		buf.append("<" + name);
		Iterator<CharSequence> ci =  c.iterator();
		Iterator<CharSequence> vi =  v.iterator();
		// Names and values pair by position; if one vector is longer, its extra entries are
		// dropped.
		while(ci.hasNext() && vi.hasNext()) {
			buf.append(' ').append(ci.next()).append("=\"").append(escapeAttribute(vi.next())).append('\"');
		}
		return terminate(buf.append("/>"));
	}

	/**
	 * Only values are escaped; element and attribute names are appended as given. NUL characters
	 * are removed, since terminate uses one as the end marker.
	 */
	private static CharSequence escapeAttribute(final CharSequence s) {
		if (s == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				case '\0': break;
				default: out.append(ch);
			}
		}
		return out;
	}

	protected static String terminate(final StringBuffer buf) {
		buf.append('\0');
		return buf.toString();
	}

	protected static <K> Vector<K> newVector() {
		return new Vector<K>();
	}

	protected static Vector<CharSequence> toVector(CharSequence... a) {
		Vector<CharSequence> v = new Vector<CharSequence>();
		for (int i = 0; i < a.length; i++) {
			v.add(a[i]);
		}
		return v;
	}
}
