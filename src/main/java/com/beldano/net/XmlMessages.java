/*
 * Builds the XML request strings the client sends. Each builder produces one self-closing element
 * and passes it through terminate, which appends a NUL separator. Attribute values go through
 * escapeAttribute. Shared helpers build elements with no attributes, with only an id, or with
 * paired name and value lists. Move, move-stamp and stamp messages embed the current time in
 * milliseconds as tick.
 */
package com.beldano.net;

import com.beldano.c.model.Challenge;
import com.beldano.c.model.SeekFilter;

import java.util.Iterator;
import java.util.Vector;

public class XmlMessages {
  public static String moveStamp(int activeId) {
    // activeId is an int, so it needs no escaping; moveStamp(5) yields <movestamp id="5"
    // tick="…"/> followed by NUL.
    String code = "\" tick=\"" + System.currentTimeMillis() + "\"/>";
    return terminate("<movestamp id=\"" + activeId + code);
  }

  public static String ping() {
    return emptyElement("ping");
  }

  public static String answerPing() {
    return emptyElement("answerping");
  }

  public static String connect(int ver, int xmlProto, String lang, String macAddress, long deviceId) {
    // Attributes are emitted in insertion order: ver, lang, xml_proto, device_mac, device_id.
    Vector<String> names = newVector();
    Vector<String> values = newVector();
    names.add("ver");
    values.add(String.valueOf(ver));
    names.add("lang");
    values.add(lang);
    names.add("xml_proto");
    values.add(String.valueOf(xmlProto));
    names.add("device_mac");
    values.add(macAddress);
    names.add("device_id");
    values.add(String.valueOf(deviceId));
    return buildElement("connect", names, values);
  }

  public static String sendPassword(String login) {
    String format = String.format("<send_password login=\"%s\"/>", escapeAttribute(login));
    return terminate(format);
  }

  public static String login(String login, String password) {
    String format = String.format("<login login=\"%s\" pass=\"%s\"/>", escapeAttribute(login), escapeAttribute(password));
    return terminate(format);
  }

  public static String guest() {
    return emptyElement("guest");
  }

  public static String disconnect() {
    return emptyElement("disconnect");
  }

  public static String register(String name, String pass, String mail) {
    // The real-name and public email fields are sent with fixed placeholder values; the supplied
    // mail goes into privatemail.
    Vector<String> names = newVector();
    Vector<String> values = newVector();
    names.add("login");
    values.add(name);
    names.add("pass");
    values.add(pass);
    names.add("realname");
    values.add("");
    names.add("realsecname");
    values.add("");
    names.add("realsurname");
    values.add("");
    names.add("showrealname");
    values.add("false");
    names.add("sex");
    values.add("male");
    names.add("email");
    values.add("");
    names.add("privatemail");
    values.add(mail);
    return buildElement("register", names, values);
  }

  public static String tell(String login, String text) {
    String format = String.format("<tell login=\"%s\" msg=\"%s\"/>", escapeAttribute(login), escapeAttribute(text));
    return terminate(format);
  }

  /**
   * The arguments come as text then id, but the attribute order on the wire is id then msg; kibitz
   * follows the same order.
   */
  public static String whisper(String text, String id) {
    String format = String.format("<whisper id=\"%s\" msg=\"%s\"/>", escapeAttribute(id), escapeAttribute(text));
    return terminate(format);
  }

  public static String kibitz(String text, String id) {
    String format = String.format("<kibitz id=\"%s\" msg=\"%s\"/>", escapeAttribute(id), escapeAttribute(text));
    return terminate(format);
  }

  public static String move(String id, String move) {
    String format = "<move id=\"" + escapeAttribute(id) + "\" move=\"" + escapeAttribute(move) + "\" tick=\"" + System.currentTimeMillis() + "\"/>";
    return terminate(format);
  }

  public static String resign(String id) {
    return simpleCommand("resign", id);
  }

  public static String draw(String id) {
    return simpleCommand("draw", id);
  }

  private static String simpleCommand(String command, String id) {
    // command is inserted without escaping; every caller here passes a fixed element name.
    String format = String.format("<%s id=\"%s\"/>", command, escapeAttribute(id));
    return terminate(format);
  }

  public static String declineProps(String id) {
    return simpleCommand("declprop", id);
  }

  public static String abort(String id) {
    return simpleCommand("abort", id);
  }

  public static String getFormula() {
    return emptyElement("getformula");
  }

  public static String stamp() {
    String format = "<stamp tick=\"" + System.currentTimeMillis() + "\"/>";
    return terminate(format);
  }

  public static String encodeFormula(SeekFilter filter) {
    // The element text comes from filter.toXml and is only terminated here, with no escaping;
    // encodeSeek does the same with the challenge.
    return terminate(filter.toXml());
  }

  public static String encodeSeek(Challenge challenge) {
    return terminate(challenge.toXml());
  }

  public static String getChallenges() {
    return emptyElement("getchall");
  }

  public static String declineChallenge(String activeId) {
    return simpleCommand("declinech", activeId);
  }

  public static String removeChallenge(String activeId) {
    return simpleCommand("removechall", activeId);
  }

  public static String acceptChallenge(String activeId) {
    return simpleCommand("acceptch", activeId);
  }

  public static String takeback(String gameid, String moves) {
    Vector<String> names = newVector();
    Vector<String> values = newVector();
    names.add("gameid");
    values.add(gameid);
    names.add("moves");
    values.add(moves);
    return buildElement("game_takeback", names, values);
  }

  public static String shout(String msg) {
    String format = String.format("<shout msg=\"%s\"/>", escapeAttribute(msg));
    return terminate(format);
  }

  public static String moreTime(String gameid) {
    Vector<String> names = newVector();
    Vector<String> values = newVector();
    names.add("gameid");
    values.add(gameid);
    names.add("seconds");
    // The extension requested is always the fixed value of 60 seconds.
    values.add("60");
    return buildElement("game_moretime", names, values);
  }

  public static String acceptSeek(Challenge challenge) {
    // Time and increment are written as decimal numbers, and rated as true or false.
    Vector<String> names = newVector();
    Vector<String> values = newVector();

    names.add("id");
    values.add(challenge.getId());
    names.add("login");
    values.add(challenge.getLogin());
    names.add("time");
    values.add(String.valueOf(challenge.getTime()));
    names.add("inc");
    values.add(String.valueOf(challenge.getInc()));
    names.add("rated");
    values.add(String.valueOf(challenge.isRated()));

    return buildElement("accept_seek", names, values);
  }

  private static <K> Vector<K> newVector() {
    return new Vector<K>();
  }

  private static String emptyElement(String command) {
    String format = String.format("<%s/>", command);
    return terminate(format);
  }

  /**
   * Names and values are paired by position, and the loop stops at the shorter list, so extra
   * entries are dropped. Names go in raw while values are escaped, so takeback("g1", "e2e4") gives
   * <game_takeback gameid="g1" moves="e2e4"/> plus NUL.
   */
  private static String buildElement(String command, Vector<String> argNames, Vector<String> argValues) {
    StringBuilder s = new StringBuilder();
    s.append("<" + command);

    Iterator<String> nameIter = argNames.iterator();
    Iterator<String> valuesIter = argValues.iterator();

    while (nameIter.hasNext() && valuesIter.hasNext()) {
      s.append(" ");
      s.append(nameIter.next());
      s.append("=\"");
      s.append(escapeAttribute(valuesIter.next()));
      s.append("\"");
    }
    s.append("/>");

    return terminate(s.toString());
  }

  /**
   * The five XML special characters become entities and NUL characters are dropped, so a value
   * cannot split a message. For example, a"b<c becomes a&quot;b&lt;c. A null input returns null,
   * which String.format and StringBuilder then render as the text null.
   */
  private static String escapeAttribute(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); ++i) {
      char c = value.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        case '\0': break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  // Messages are separated by a zero character
  private static String terminate(String xmlRequest) {
    return xmlRequest + '\0';
  }
}
