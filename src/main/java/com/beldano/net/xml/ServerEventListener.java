/*
 * Declares the callbacks through which ServerMessageParser hands each decoded server tag to the
 * application, one method per message kind. Connection, login, registration, disconnect and
 * send-password tags go to the ProtocolListener instead. Calls arrive synchronously on whichever
 * thread calls ServerMessageParser.parse or setListener. Each list argument is a new ArrayList
 * built for that one message. Many id arguments are -1 when the tag lacks the attribute.
 */
package com.beldano.net.xml;

import com.beldano.net.GameResult;
import com.beldano.c.model.Challenge;
import com.beldano.c.model.TournamentGame;
import com.beldano.c.model.GameInfo;
import com.beldano.c.model.LabeledOption;
import com.beldano.c.model.MoveRecord;
import com.beldano.c.model.OnlinePlayer;
import com.beldano.c.model.PlayerGroup;
import com.beldano.c.model.PlayerProfile;
import com.beldano.c.model.PlayerRatings;
import com.beldano.c.model.Seek;
import com.beldano.c.model.SeekFilter;
import com.beldano.c.model.TeamRequest;
import com.beldano.c.model.Tournament;
import com.beldano.c.model.TournamentInfo;

import java.util.ArrayList;

public interface ServerEventListener
{

	void onPing();

	void onPong();

	void onConfirmation(String msg);

	void onAbortOffer(int gameId);

	/**
	 * event is GameResult.fromWireName applied to the stopgame tag's event attribute; id is
	 * mandatory on that tag.
	 */
	void onGameStopped(int gameId, GameResult event);

	void onPropsDeclined(int gameId);

	void onPasswordChangeConfirm(int value);

	void onWhisper(String t1, String t2, String msg, int gameId);

	void onTell(String t1, String t2, String msg);

	void onShout(String t1, String t2, String msg);

	void onGenericText(String msg, int gameId);

	void onKibitz(String t1, String t2, String msg, int gameId);

	void onGenericMessage(String msg);

	/**
	 * For generic or server text that passes the not-found check, this is called first and
	 * onGenericMessage follows with the same text.
	 */
	void onUserNotFound(String msg);

	void onServerMessage(String msg);

	void onServerText(String text);

	void onGameOpened(GameInfo info);

	void onMove(MoveRecord data);

	void onDrawOffer(int gameId);

	/**
	 * howMuch comes from the moves attribute and is 0 when it is absent; gameId falls back to -1.
	 */
	void onTakebackOffer(int gameId, int howMuch);

	void onTakebackAccepted(int gameId, int howMuch);

	void onPlayers(ArrayList<PlayerRatings> list);

	void onPlayersFiltered(ArrayList<PlayerRatings> list, int total);

	void onOwnInfo(PlayerProfile info);

	/**
	 * cookie is the raw attribute value and is null when the showfinger tag has none.
	 */
	void onShowFingerInfo(OnlinePlayer player, String cookie);

	void onFriends(ArrayList<PlayerGroup> list);

	void onFriendAdded(PlayerGroup obj);

	void onFriendRemoved(String login);

	void onChallengeAdded(Challenge chall);

	void onChallengeRemoved(String id);

	void onChallenges(ArrayList<Challenge> list);

	void onFormula(SeekFilter formula);

	void onTournList(ArrayList<TournamentInfo> list);

	/**
	 * value carries the list tag's mandatory cookie attribute; only teams with team_type "blitz"
	 * are in the list.
	 */
	void onTeamList(ArrayList<Tournament> list, int value);

	void onTeamNames(int id, String value);

	void onTeamPlayers(int id, ArrayList<String> list);

	void onTeamSeeks(ArrayList<Seek> list);

	void onTeamSeekRemoved(int id);

	void onTeamSeekAccepted(int seekId, int tournId);

	void onTeamSeekAdded(Seek seek);

	/**
	 * Holds only blitz teams whose id is not -1; cookie is -1 when absent.
	 */
	void onTeamsList(ArrayList<Tournament> list, int cookie);

	void onTeamDemandRemoved(int id);

	void onTeamDemands(ArrayList<TeamRequest> list);

	void onTeamDemandAdded(TeamRequest demand);

	/**
	 * size carries the team_show_info tag's cookie attribute, which is mandatory.
	 */
	void onTeamInfo(Tournament team, Integer size);

	void onTournTable(int id, ArrayList<TournamentGame> games);

	/**
	 * Each score has been cast to short, so only its low 16 bits survive.
	 */
	void onTournScores(int id, ArrayList<Short> score);

	void onTournRelation(int id, boolean playing);

	void onTournPlayers(int id, ArrayList<LabeledOption> list);

	void onGames(ArrayList<GameInfo> info);

	void onTimeAdded(int id);

	/**
	 * This are the times of user/opponent in game.
	 */
	void onGameTime(int gameId, int whiteMs, int blackMs, int whiteLag, int blackLag);

	void onIgnoreList(ArrayList<String> list);

	/**
	 * The user is added to the list of ignored.
	 */
	void onIgnoreAdded(String attribute);

	/**
	 * The user is removed from the list of ignored.
	 */
	void onIgnoreRemoved(String attribute);

	void onSeekAccepted(boolean accepted);

	void onFollowing(String login);
}
