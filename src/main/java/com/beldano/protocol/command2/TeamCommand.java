/*
 * Builds team commands: team info and lists, membership demands, player removal and team seeks
 * between teams. Most methods fill parallel name and value vectors and hand them to
 * tagWithAttributes; teamSeekAdd and getTeamNames instead nest one element inside a wrapper
 * element. Several list requests carry an integer level, sent under the attribute name cookie.
 */
package com.beldano.protocol.command2;

import android.annotation.SuppressLint;

import com.beldano.c.model.ChallengeCodes;
import com.beldano.c.model.Seek;
import com.beldano.c.model.TeamRequest;

import java.text.SimpleDateFormat;
import java.util.Vector;

public class TeamCommand extends XmlCommandBuilder {

	/**
	 * getTeamInfo("7", 2) gives <team_get_info id="7" cookie="2"/> followed by the NUL terminator.
	 */
	public static String getTeamInfo(String id, int level) {
		Vector<CharSequence> c = newVector();
		Vector<CharSequence> v = newVector();
		c.add("id");
		v.add(id);
		c.add("cookie");
		v.add(String.valueOf(level));
		return tagWithAttributes("team_get_info", c, v);
	}

	public static String getMyTeams(int level) {
		Vector<CharSequence> c = newVector();
		Vector<CharSequence> v = newVector();
		c.add("cookie");
		v.add(String.valueOf(level));
		return tagWithAttributes("team_get_my_teams", c, v);
	}

	/**
	 * The suppression covers the SimpleDateFormat instances below, which format with the device's
	 * default locale and time zone.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String teamSeekAdd(Seek seek) {
		Vector c = newVector();
		Vector v = newVector();
		c.add("seek_type");
		v.add(ChallengeCodes.formatSeekType(seek.seekType));
		c.add("team_type");
		v.add(ChallengeCodes.formatTeamType(seek.teamType));
		c.add("caller_team_id");
		v.add(String.valueOf(seek.callerTeamId));
		// An accepter id of -1 means no target team, so the attribute is left out entirely rather
		// than sent as -1.
		if (seek.accepterTeamId != -1) {
			c.add("accepter_team_id");
			v.add(String.valueOf(seek.accepterTeamId));
		}
		c.add("team_rated");
		v.add(String.valueOf(seek.teamRated));
		c.add("tour_type");
		v.add(ChallengeCodes.formatTourType(seek.tourType));
		c.add("cycles");
		v.add(String.valueOf(seek.cycles));
		c.add("board_count");
		v.add(String.valueOf(seek.boardCount));
		c.add("start_time");
		// Dates are written as two-digit day and month, four-digit year, then hour and minute on a
		// 24-hour clock.
		v.add(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(seek.startTime));
		c.add("expires");
		v.add(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(seek.expires));
		c.add("time");
		v.add(String.valueOf(seek.time));
		c.add("inc");
		v.add(String.valueOf(seek.inc));
		String seekTag = tagWithAttributes("team_seek", c, v);
		// The inner tag ends with the NUL from terminate; copying all but its last character drops
		// that NUL, so only the outer wrapper carries one.
		return terminate(new StringBuffer("<team_seek_add>").append(seekTag, 0, seekTag.length() - 1).append("</team_seek_add>"));
	}

	/**
	 * Fields go out in a fixed order, and the comment attribute carries the request's demandType
	 * value.
	 */
	public static String teamDemand(TeamRequest request) {
		Vector<CharSequence> c = newVector();
		Vector<CharSequence> v = newVector();
		c.add("demand_type");
		v.add(request.getActionName());
		c.add("sender_login");
		v.add(request.senderLogin);
		c.add("team_type");
		v.add(request.getGameKindName());
		c.add("team_id");
		v.add(String.valueOf(request.teamId));
		c.add("team_name_en");
		v.add(request.teamNameEn);
		c.add("team_name_ru");
		v.add(request.teamNameRu);
		c.add("user_login");
		v.add(request.userLogin);
		c.add("comment");
		v.add(request.demandType);
		return tagWithAttributes("team_demand", c, v);
	}

	public static String getTeamDemandList() {
		return tag("team_demand_get_list");
	}

	public static String getTeamList(int level) {
		Vector<CharSequence> c = newVector();
		Vector<CharSequence> v = newVector();
		c.add("cookie");
		v.add(String.valueOf(level));
		return tagWithAttributes("team_get_list", c, v);
	}

	// <team_demand_accept id="453"/>
	public static String acceptTeamDemand(String id) {
		return tagWithId("team_demand_accept", id);
	}

	//TEAM_REMOVE_PLAYER <team_remove_player team_id="0" player_login="0"/>
	public static String removeTeamPlayer(String playerLogin, int teamId) {
		Vector<CharSequence> c = newVector();
		Vector<CharSequence> v = newVector();
		c.add("team_id");
		v.add(String.valueOf(teamId));
		c.add("player_login");
		v.add(playerLogin);
		return tagWithAttributes("team_remove_player", c, v);
	}

	/**
	 * Builds the same element as removeTeamPlayer, but takes the team id already as text and the
	 * arguments in the opposite order.
	 */
	public static String removeTeamPlayerByLogin(String teamId, String playerLogin) {
		Vector<CharSequence> c = newVector();
		Vector<CharSequence> v = newVector();
		c.add("team_id");
		v.add(teamId);
		c.add("player_login");
		v.add(playerLogin);
		return tagWithAttributes("team_remove_player", c, v);
	}

	public static String getTeamSeekList() {
		return tag("team_get_seek_list");
	}

	/**
	 * Same element as declineTeamDemand, plus a fixed cookie value of offer_declined.
	 */
	public static String declineTeamDemandWithCookie(String id) {
		Vector<CharSequence> c = newVector();
		Vector<CharSequence> v = newVector();
		c.add("id");
		v.add(id);
		c.add("cookie");
		v.add("offer_declined");
		return tagWithAttributes("team_demand_decline", c, v);
	}

	// <team_demand_decline id="453"/>
	public static String declineTeamDemand(String id) {
		return tagWithId("team_demand_decline", id);
	}

	public static String getTeamPlayers(String teamId) {
		return tagWithId("team_get_players", teamId);
	}

	public static String getTeamNames(String teamId) {
		String teamTag = tagWithId("team", teamId);
		// Same nesting as teamSeekAdd: the inner team element loses its NUL, giving
		// <team_get_names><team id="…"/></team_get_names> followed by one NUL.
		return terminate(new StringBuffer().append("<team_get_names>").append(teamTag, 0, teamTag.length() - 1).append("</team_get_names>"));
	}

	// <team_seek_accept id="453"/>
	public static String acceptTeamSeek(String id) {
		return tagWithId("team_seek_accept", id);
	}

	public static String removeTeamSeek(String id) {
		return tagWithId("team_seek_remove", id);
	}

	/**
	 * Sends exactly the same team_seek_remove element as removeTeamSeek.
	 */
	public static String cancelTeamSeek(String id) {
		return tagWithId("team_seek_remove", id);
	}
}
