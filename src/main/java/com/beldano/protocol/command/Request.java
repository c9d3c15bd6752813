/*
 * Serializable request object for the protocol layer, identified by a RequestType fixed at
 * creation. It carries an optional payload, text, flag, id and sequence number. Callers obtain one
 * through create and fill it with chained setters that each return the same instance. Fields left
 * unset keep Java defaults, except that getText refuses to return an unset text.
 */
package com.beldano.protocol.command;

import java.io.Serializable;

public class Request
    implements Serializable {
  private final RequestType type;
  /**
   * The payload is typed Serializable so that the whole request stays serializable.
   */
  private Serializable payload;
  private String text;
  private boolean flag;
  /**
   * id and sequence read as 0 and flag as false when never set.
   */
  private int id;
  private int sequence;

  /**
   * The private constructor forces creation through create, so the type is always set.
   */
  private Request(RequestType type) {
    this.type = type;
  }

  /**
   * Provides chained calls for parameters
   */
  public static Request create(RequestType type) {
    return new Request(type);
  }

  public int getId() {
    return id;
  }

  public Request setId(int id) {
    this.id = id;
    return this;
  }

  public Request setPayload(Serializable payload) {
    this.payload = payload;
    return this;
  }

  public Request setText(String text) {
    this.text = text;
    return this;
  }

  public Request setFlag(boolean flag) {
    this.flag = flag;
    return this;
  }

  public RequestType getType() {
    return type;
  }

  public Request setSequence(int num) {
    // The sequence is kept apart from id; both are plain ints with no range checks.
    sequence = num;
    return this;
  }

  public String getText() {
    // An unset text fails fast, and the message names the request type by its ordinal; a
    // CHALLENGE_ACCEPT request with no text reports "in 2".
    if (text == null) {
      throw new NullPointerException(String.format(
          "Null Pointer Exception while processing string in %d", type.ordinal()
      ));
    }
    return text;
  }

  public boolean isFlag() {
    return flag;
  }

  public int getSequence() {
    return sequence;
  }

  public Serializable getPayload() {
    return payload;
  }

  /**
   * Kinds of requests.
   */
  public enum RequestType {
    // logon
    LOGON_DATA_GET,
    // challenges
    CHALLENGES_GET_LIST,
    CHALLENGE_ACCEPT,
    CHALLENGE_DECLINE,
    CHALLENGE_CANCEL,
    CHALLENGE_ADD,
    // formula
    FORMULA_GET,
    FORMULA_SET,
    // games
    GAMES_GET_LIST,
    GAME_GET_SERVER_DATA,
    GAME_LEAVE,
    GAME_CLOSE,
    GAME_MOVE,
    GAME_DRAW_PROP,
    GAME_ABORT_PROP,
    GAME_DRAW_ACPT,
    GAME_PROP_DECL,
    GAME_ABORT_ACPT,
    GAME_RESIGN,
    GAME_NOTIF_CHANGED,
    // teams
    TEAM_OFFER_ACCEPTED,
    TEAM_OFFER_DECLINED,
    TEAM_REMOVE_PLAYER,
    TEAM_GET_TEAM_NAME,
    TEAM_GET_PLAYERS,
    TEAMS_GET_LIST,
    TEAMS_GET_MY_TEAMS,
    TEAM_GET_INFO,
    // demands
    TEAM_DEMANDS_GET_LIST,
    TEAM_DEMAND,
    TEAM_DEMAND_ACCEPT,
    TEAM_DEMAND_DECLINE,
    TEAM_DEMAND_JOIN,
    TEAM_DEMAND_REJECT_JOIN,
    TEAM_DEMAND_LEAVE_TEAM,
    TEAM_DEMAND_CREATE_TEAM,
    // players
    PLAYERS_FINGER,
    FRIENDS_GET_LIST,
    FRIENDS_ADD,
    FRIENDS_REMOVE,
    FRIENDS_MESSAGE,
    // tournaments
    TOURN_GET_LIST,
    TOURN_GET_TABLE,
    TOURN_GET_PLAYERS,
    TOURN_JOIN,
    TOURN_LEAVE,
    // profile
    PROFILE_GET,
    PROFILE_SET,
    // chat
    CHAT_GET_HISTORY,
    CHAT_PUBLIC,
    CHAT_PRIVATE,
    CHAT_WHISPER,
    CHAT_KIBITZ,
    // observer
    OBSERVER_GET_GAMES_LIST,
    OBSERVE_OPEN_GAME,
    OBSERVE_UNOBSERVE_GAME,
    PLAYERS_ONLINE_GET_LIST,
    DASHBOARD_GET_OWN_INFO,
    OBSERVE_OPEN_MY_GAME,
    PLAYERS_FILTER,
    PLAYER_FOLLOW,
    PLAYER_UNFOLLOW,
    USER_ACTIONS,
    // captain
    TEAM_CAP_REMOVE_PLAYER,
    PLAYERS_SET_MOBILE_FILTER,
    TEAM_CHALLENGES_GET_LIST,
    TEAM_CHALLENGE_REMOVE,
    TEAM_CHALLENGE_ACCEPT,
    TEAM_CHALLENGE_CANCEL,
    TEAM_CHALLENGE_ADD,
    GAME_MORE_TIME,
    GAME_TAKEBACK,
    PLAYERS_COMPLAIN,
    SEEK_ACCEPT,
    GET_OWN_INFO,
    ACTIVE_GAMES,
    SET_CHALLENGES_SYNC,
    IGNORE_ADD,
    IGNORE_REMOVE,
    NEED_STOP_STAMP,
    /**
     * Ordinals follow declaration order, and getText's error message prints them, so inserting a
     * constant shifts the numbers reported for every later type.
     */
    CHANGE_PASSWORD
  }
}
