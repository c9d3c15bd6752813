/*
 * Builds player-related commands: complaints, player list filters, profile updates, messages,
 * option flags, friend and ignore lists, follow, finger and password change. Most methods fill two
 * parallel vectors, attribute names and their values in the same order, and pass them to
 * tagWithAttributes, which writes them as one self-closing element; methods without parameters use
 * tag instead. Numbers and booleans become text through String.valueOf, so they appear as decimal
 * digits or as true and false.
 */
package com.beldano.protocol.command2;

import com.beldano.c.model.AccessRights;
import com.beldano.c.model.ListFilter;
import com.beldano.c.model.PlayerInfo;
import com.beldano.c.model.PlayerProfile;

import java.util.Vector;

public class PlayerCommand extends XmlCommandBuilder {

	/**
	 * The info object's key, note and value are written as the login, comment and text attributes
	 * respectively.
	 */
	public static String complaint(final PlayerInfo info) {
		Vector<CharSequence> c = newVector();
		Vector<CharSequence> v = newVector();
		c.add("login");
		v.add(info.key);
		c.add("comment");
		v.add(info.note);
		c.add("text");
		v.add(info.value);
		return tagWithAttributes("complaint", c, v);
	}

	/**
	 * The rating bounds are written as decimal text, e.g. minValue 1200 and maxValue 1800 give
	 * minrating="1200" maxrating="1800".
	 */
	public static String playersFilter(final AccessRights access) {
		Vector<CharSequence> c = newVector();
		Vector<CharSequence> v = newVector();
		c.add("reg");
		v.add(access.name());
		c.add("minrating");
		v.add(String.valueOf(access.minValue));
		c.add("maxrating");
		v.add(String.valueOf(access.maxValue));
		return tagWithAttributes("playersfilter", c, v);
	}

	/**
	 * Every filter field goes through String.valueOf, the name bounds included, so a maxLength of
	 * 50 is sent as limit="50".
	 */
	public static String getPlayersFiltered(ListFilter filter) {
		Vector<CharSequence> c = newVector();
		Vector<CharSequence> v = newVector();
		c.add("fromrat");
		v.add(String.valueOf(filter.minRating));        // Rating lower limit
		c.add("torat");
		v.add(String.valueOf(filter.maxRating));         // Rating upper limit
		c.add("fromname");
		v.add(String.valueOf(filter.minName));
		c.add("toname");
		v.add(String.valueOf(filter.maxName));
		c.add("limit");
		v.add(String.valueOf(filter.maxLength));           // How much to show
		return tagWithAttributes("getplayers_filtered", c, v);
	}

	/**
	 * profile.sex and profile.level are dereferenced here, so both must be set; computer is always
	 * sent as false and cookie always as own_info, whatever the profile holds.
	 */
	public static String optionsUpdateFinger(final PlayerProfile profile) {
		Vector<CharSequence> c = newVector();
		Vector<CharSequence> v = newVector();
		c.add("first");
		v.add(profile.firstName);
		c.add("second");
		v.add(profile.secondName);
		c.add("last");
		v.add(profile.lastName);
		c.add("sex");
		v.add(profile.sex.toCode());
		c.add("birthday");
		v.add(profile.formatBirthday());
		c.add("country");
		v.add(profile.country);
		c.add("city");
		v.add(profile.city);
		c.add("email");
		v.add(profile.email);
		c.add("level");
		v.add(profile.level.toString());
		c.add("ratingFIDE");
		v.add(String.valueOf(profile.fideRating));
		c.add("club");
		v.add(profile.club);
		c.add("hobbies");
		v.add(profile.hobbies);
		c.add("details");
		v.add(profile.details);
		c.add("computer");
		v.add("false");
		c.add("private_email");
		v.add(profile.email2);
		c.add("show_name");
		v.add(String.valueOf(profile.nameVisible));
		c.add("show_address");
		v.add(String.valueOf(profile.addressVisible));
		c.add("show_titles");
		v.add(String.valueOf(profile.titlesVisible));
		c.add("show_birthdate");
		v.add(String.valueOf(profile.birthdateVisible));
		c.add("cookie");
		v.add("own_info");
		return tagWithAttributes("options_update_finger", c, v);
	}

	/**
	 * The first argument is the recipient and the second the sender, but the element lists from
	 * before to, so meName is written first.
	 */
	public static String sendMessage(final String youName, final String meName, final String subject, final String text) {
		Vector<CharSequence> c = newVector();
		Vector<CharSequence> v = newVector();
		c.add("from");
		v.add(meName);
		c.add("to");
		v.add(youName);
		c.add("subject");
		v.add(subject);
		c.add("message");
		v.add(text);
		return tagWithAttributes("send_message", c, v);
	}

	/**
	 * The single flag is written as simul_games="true" or simul_games="false".
	 */
	public static String optionsSetVarsFlags(boolean simulGames) {
		Vector<CharSequence> c = newVector();
		Vector<CharSequence> v = newVector();
		c.add("simul_games");
		v.add(String.valueOf(simulGames));
		return tagWithAttributes("options_set_vars_flags", c, v);
	}

	/**
	 * The flags go out in parameter order, e.g. (true, false, true) gives full_table="true"
	 * no_shouts="false" native_language_only="true".
	 */
	public static String optionsSetTrafficFlags(boolean full, boolean noShouts, boolean nativeLang) {
		Vector<CharSequence> c = newVector();
		Vector<CharSequence> v = newVector();
		c.add("full_table");
		v.add(String.valueOf(full));
		c.add("no_shouts");
		v.add(String.valueOf(noShouts));
		c.add("native_language_only");
		v.add(String.valueOf(nativeLang));
		return tagWithAttributes("options_set_traffic_flags", c, v);
	}

	public static String friendsGetList() {
		return tag("friends_get_list");
	}

	/**
	 * updateObject is the login of the player to add to the friends list.
	 */
	public static String friendsAdd(String updateObject) {
		Vector<CharSequence> c = newVector();
		Vector<CharSequence> v = newVector();
		c.add("login");
		v.add(updateObject);
		return tagWithAttributes("friends_add", c, v);
	}

	/**
	 * Requests profile data for the login in updateObject; the caller's cookie is sent unchanged
	 * next to it.
	 */
	public static String finger(final String updateObject, final String cookie) {
		Vector<CharSequence> c = newVector();
		Vector<CharSequence> v = newVector();
		c.add("login");
		v.add(updateObject);
		c.add("cookie");
		v.add(cookie);
		return tagWithAttributes("finger", c, v);
	}

	public static String ignoreGetList() {
		return tag("ignore_get_list");
	}

	public static String friendsRemove(String updateObject) {
		Vector<CharSequence> c = newVector();
		Vector<CharSequence> v = newVector();
		c.add("login");
		v.add(updateObject);
		return tagWithAttributes("friends_remove", c, v);
	}

	/**
	 * updateObject is sent as the old password and updateAction as the new one.
	 */
	public static String changePassword(final String updateObject, final String updateAction) {
		Vector<CharSequence> c = newVector();
		Vector<CharSequence> v = newVector();
		c.add("old");
		v.add(updateObject);
		c.add("new");
		v.add(updateAction);
		return tagWithAttributes("change_password", c, v);
	}

	public static String getPlayers() {
		return tag("getplayers");
	}

	/**
	 * As in friendsAdd, updateObject is a login; ignoreAdd and ignoreRemove differ only in the
	 * element name.
	 */
	public static String ignoreAdd(String updateObject) {
		Vector<CharSequence> c = newVector();
		Vector<CharSequence> v = newVector();
		c.add("login");
		v.add(updateObject);
		return tagWithAttributes("ignore_add", c, v);
	}

	/**
	 * Unlike follow, this takes no login and sends a bare element.
	 */
	public static String unfollow() {
		return tag("unfollow");
	}

	public static String ignoreRemove(String updateObject) {
		Vector<CharSequence> c = newVector();
		Vector<CharSequence> v = newVector();
		c.add("login");
		v.add(updateObject);
		return tagWithAttributes("ignore_remove", c, v);
	}

	public static String follow(String updateObject) {
		Vector<CharSequence> c = newVector();
		Vector<CharSequence> v = newVector();
		c.add("login");
		v.add(updateObject);
		return tagWithAttributes("follow", c, v);
	}
}
