package com.beldano.android.chessplanet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import com.beldano.android.chessplanet.net.ChatMessage;
import com.beldano.android.score.GameStorage;
import com.beldano.c.model.AccessRights;
import com.beldano.c.model.Challenge;
import com.beldano.c.model.GameInfo;
import com.beldano.c.model.GameSnapshot;
import com.beldano.c.model.TournamentGame;
import com.beldano.c.model.LabeledOption;
import com.beldano.c.model.ListFilter;
import com.beldano.c.model.MoveRecord;
import com.beldano.c.model.OnlinePlayer;
import com.beldano.c.model.PlayerGroup;
import com.beldano.c.model.PlayerInfo;
import com.beldano.c.model.PlayerProfile;
import com.beldano.c.model.PlayerRatings;
import com.beldano.c.model.Seek;
import com.beldano.c.model.SeekFilter;
import com.beldano.c.model.TeamRequest;
import com.beldano.c.model.Tournament;
import com.beldano.c.model.TournamentInfo;
import com.beldano.net.GameResult;
import com.beldano.net.XmlMessages;
import com.beldano.net.xml.ServerEventListener;
import com.beldano.protocol.command.Request;
import com.beldano.protocol.command2.GameListCommand;
import com.beldano.protocol.command2.LeaveGameCommand;
import com.beldano.protocol.command2.PlayerCommand;
import com.beldano.protocol.command2.TeamCommand;
import com.beldano.protocol.command2.TournamentCommand;
import com.beldano.protocol.command2.TrackSeeksCommand;
import com.beldano.gamer.Game;
import com.beldano.gamer.PlayerSide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Provides real-time interaction with chess server. Receives {@link Request} and sends response
 * packets to the connection handler.
 */
public class ServerEventRelay implements ServerEventListener {
  protected final ConnectionHandler sink;
  protected final Context context;
  private final ArrayList<Challenge> challenges = new ArrayList<Challenge>();
  private final ArrayList<Challenge> seeks = new ArrayList<Challenge>();
  private final ArrayList<TeamRequest> teamDemands = new ArrayList<TeamRequest>();
  private final Map<Integer, GameSession> games = new Hashtable<Integer, GameSession>();
  private final GameSnapshot logonData;
  private ArrayList<PlayerGroup> friends = new ArrayList<PlayerGroup>();
  private PlayerProfile ownProfile;
  private boolean ownInfoPending;
  private int pendingOwnInfoCode;
  private ArrayList<String> ignoreList = new ArrayList<String>();
  private final Timer clockTimer = new Timer();
  private final Timer keepAliveTimer = new Timer();
  private final Timer timeoutTimer = new Timer();
  private final NotificationHelper notifications;
  private boolean clockTicking = false;
  private TimerTask clockTask, timeoutTask;
  private Boolean closed = false;
  private String followedPlayer = "";
  private long lastPingTime = 0;
  private final BroadcastReceiver challengeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Notification buttons deliver the challenge id in the "id" extra. Any other action reaching
      // this receiver is ignored.
      if (intent.getAction().equals("cast_challenge_accept"))
        acceptChallenge(intent.getExtras().getString("id"));
      else if (intent.getAction().equals("cast_challenge_decline"))
        declineChallenge(intent.getExtras().getString("id"));
    }
  };

  /**
   * Interface to communicate with back-end thread.
   */
  public interface ConnectionHandler {
    /**
     * Send specified {@code Message} to the given destination.
     *
     * @param msg message to send
     * @param sendTo destination selector
     * @return true in case of success, false otherwise
     */
    boolean post(Message msg, int sendTo);

    /**
     * Send specified {@code Message} to the given destination with an extra flag.
     *
     * @param msg message to send
     * @param sendTo destination selector
     * @param alwaysQueue extra delivery flag
     * @return true in case of success, false otherwise
     */
    boolean postFlagged(Message msg, int sendTo, boolean alwaysQueue);

    /**
     * Command from client to server.
     *
     * @param command from the client.
     */
    void transmit(String command);

    void onTimeout();
  }

  private class GameSession {
    private final ArrayList<ChatMessage> chatLog = new ArrayList<ChatMessage>();
    private final GameInfo gameInfo;
    private final Game game;
    private boolean soundEnabled;

    /**
     * soundEnabled starts from the chat setting. Result stays "*" until onGameStopped overwrites
     * it.
     */
    public GameSession(GameInfo info) {
      gameInfo = info;
      soundEnabled = AppSettings.isGameChatEnabled(context);
      game = new Game();
      game.addFieldToHeader("Event",
          GameFormatter.getCasualGameName() + GameFormatter.getTimeControlName(gameInfo.time, gameInfo.inc));
      game.addFieldToHeader("Site", GameFormatter.getServerName());
      game.addFieldToHeader("Date", new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(new Date()));
      game.addFieldToHeader("White", gameInfo.white);
      game.addFieldToHeader("Black", gameInfo.black);
      game.addFieldToHeader("WhiteElo", String.valueOf(gameInfo.whiteRating));
      game.addFieldToHeader("BlackElo", String.valueOf(gameInfo.blackRating));
      game.addFieldToHeader("Result", "*");
      game.addFieldToHeader("TimeControl", GameFormatter.formatClockTime(gameInfo.time, gameInfo.inc));
    }
  }

  public ServerEventRelay(Context context, ConnectionHandler handler, GameSnapshot data) {
    this.context = context;
    sink = handler;
    logonData = data;
    notifications = NotificationHelper.getInstance(context.getApplicationContext());

    //start KEEP ALIVE task
    keepAliveTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        try {
          // The timeout task is rebuilt on every keep-alive tick because a TimerTask cannot be
          // scheduled twice. It is stored in timeoutTask before the ping goes out, so onPong
          // cancels the task for the latest ping. If no pong arrives within 10 seconds,
          // sink.onTimeout() runs once and the task cancels itself.
          timeoutTask = new TimerTask() {
            @Override
            public void run() {
              sink.onTimeout();
              cancel();
            }
          };
          // The closed flag is checked before anything is scheduled. After dispose has set it and
          // cancelled timeoutTimer, no timeout is armed and no ping is sent, because scheduling on
          // a cancelled Timer throws IllegalStateException.
          synchronized (closed) {
            if (!closed) {
              timeoutTimer.schedule(timeoutTask, 10000L);
              send(XmlMessages.ping());
              lastPingTime = System.currentTimeMillis();
            }
          }
        } catch (NullPointerException ex) {
          // A NullPointerException inside the tick stops keep-alive for good. Only this periodic
          // task is cancelled; the keepAliveTimer thread stays alive until dispose.
          cancel();
        }
      }
    }, 1000L, 30000L);

    // register broadcast receiver to handle notification commands
    IntentFilter filter = new IntentFilter("cast_challenge_accept");
    filter.addAction("cast_challenge_decline");
    // RECEIVER_NOT_EXPORTED only exists from API 33 on. With it, the accept and decline actions
    // can come only from this app's own broadcasts.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      context.registerReceiver(challengeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else
      context.registerReceiver(challengeReceiver, filter);

    // Traffic and variant flags are sent only when logonData.key is set. The friends, ignore and
    // own-info requests below go out in either case.
    if (data.key != null) {
      send(PlayerCommand.optionsSetTrafficFlags(AppSettings.isFullTablesEnabled(context),
              AppSettings.isShoutsDisabled(context), AppSettings.isChatNativeLanguage(context)));
      send(PlayerCommand.optionsSetVarsFlags(AppSettings.isSimulGamesEnabled(context)));
    }
    //receive initial lists
    send(PlayerCommand.friendsGetList());
    send(PlayerCommand.ignoreGetList());
    // At this point the profile has not arrived yet, so this call only records -17 as the pending
    // destination. onOwnInfo serves it later.
    requestOwnInfo(-17);
  }

  /**
   * Pass message to the connection handler.
   *
   * @param message message to send
   * @param target destination selector
   * @return true in case of success, false otherwise
   */
  private boolean sendToSink(Message message, int target) {
    return sink.post(message, target);
  }

  /**
   * Pass message to the connection handler with an extra flag.
   *
   * @param msg message to send
   * @param sendTo destination selector
   * @param alwaysQueue extra delivery flag
   * @return true in case of success, false otherwise
   */
  private boolean sendToSinkFlagged(Message msg, int sendTo, boolean alwaysQueue) {
    return sink.postFlagged(msg, sendTo, alwaysQueue);
  }

  /**
   * Send move to server.
   *
   * @param gameId game identifier
   * @param moveText move text
   */
  private void sendGameAction(int gameId, String moveText) {
    GameSession game = games.get(gameId);
    // A move is forwarded only for an open game whose status is 2, or once more whole seconds than
    // countdown have passed since updateTime. For example, with countdown 7 and 7,900 ms elapsed,
    // 7 < 7 fails and the move is dropped; at 8,000 ms, 8 > 7 and it is sent. Moves that fail the
    // check are dropped without any reply.
    if (game != null && // need valid game reference
        (game.gameInfo.status == 2 ||
            game.gameInfo.countdown < (System.currentTimeMillis()
                - game.gameInfo.updateTime) / 1000L))
      send(XmlMessages.move(String.valueOf(gameId), moveText));
  }

  /**
   * Store chat message in the game's log and pass it to the game window.
   *
   * @param msg chat message
   * @param gameId game identifier
   */
  private void deliverGameMessage(ChatMessage msg, int gameId) {
    // Messages for games that are not in the map are dropped, including the chat notification. The
    // sound notice is skipped when the sender equals the own login, so echoes of the user's own
    // lines stay silent. Game chat windows are addressed as 32768 + gameId.
    if (games.get(gameId) != null && // check game reference is valid
        games.get(gameId) != null) { // check game reference is valid
      // sound notification is enabled and it is not echo of local message
      if (games.get(gameId).soundEnabled && (logonData.key == null || !logonData.key.equals(msg.getSender())))
        notifications.notifyChat(gameId, msg.getText(), msg.getSender());
      games.get(gameId).chatLog.add(msg);
      sendChatMessage(msg, 32768 + gameId);
    }
  }

  /**
   * Pass chat message to the specified destination.
   *
   * @param msg chat message
   * @param gameId destination selector
   */
  private void sendChatMessage(ChatMessage msg, int gameId) {
    Bundle bundle = new Bundle();
    bundle.putSerializable("chat_msg", msg);
    Message message = Message.obtain(null, 2);
    message.setData(bundle);
    sendToSink(message, gameId);
  }

  /**
   * Send public chat text to server.
   *
   * @param text text from user
   */
  public void sendShout(String text) {
    send(XmlMessages.shout(text));
  }

  /**
   * Send private message to user.
   *
   * @param text message to send
   * @param username receiver
   * @param gameId game identifier for windows management
   */
  public void sendPrivateChat(String text, String username, int gameId) {
    // Callers pass the chat window address. Subtracting 32768 recovers the game key, so 32773
    // becomes game 5. The tell is sent to the server even when no game matches; it is only logged
    // locally if one does.
    gameId = gameId - 32768;
    if (games.containsKey(gameId))
      games.get(gameId).chatLog.add(new ChatMessage(ChatMessage.MessageType.OWN_PRIVATE, username, text));
    send(XmlMessages.tell(username, text));
  }

  /**
   * Send whisper message to observers
   *
   * @param text message to send
   * @param gameId game identifier
   */
  private void sendWhisper(String text, String gameId) {
    send(XmlMessages.whisper(text, gameId));
    int id = Integer.valueOf(gameId);
    // The whisper is sent to the server first. It is logged only if the game is open; a
    // non-numeric id throws NumberFormatException after the send.
    if (games.get(id) != null)
      games.get(id).chatLog.add(new ChatMessage(ChatMessage.MessageType.OWN_WHISPER, text));
  }

  /**
   * Send message for players in game.
   *
   * @param text message to send
   * @param gameId game identifier
   */
  private void sendKibitz(String text, String gameId) {
    send(XmlMessages.kibitz(text, gameId));
  }

  /**
   * Send server login data to requester.
   */
  private void sendLogonData(int sendTo) {
    Bundle bundle = new Bundle();
    bundle.putSerializable("logon_data", logonData);
    Message message = Message.obtain(null, 47);
    message.setData(bundle);
    sendToSink(message, sendTo);
  }

  /**
   * Send own profile and ignore list to settings.
   */
  private void sendOwnInfo() {
    Bundle bundle = new Bundle();
    bundle.putSerializable("own_info", ownProfile);
    bundle.putSerializable("ignore_list", ignoreList);
    Message message = Message.obtain(null, 69);
    message.setData(bundle);
    sendToSink(message, -8);
  }

  /**
   * Send number of games the user plays in.
   */
  private void sendActiveGamesCount(int sendTo) {
    Message message = Message.obtain(null, 67);
    Bundle bundle = new Bundle();
    int count = 0;
    // Only games where the user plays white or black are counted. Observed and examined games are
    // excluded.
    for (GameSession gs : games.values()) {
      if (gs.gameInfo.relation == PlayerSide.black || gs.gameInfo.relation == PlayerSide.white)
        count++;
    }
    bundle.putInt("active_games_count", count);
    message.setData(bundle);
    sendToSink(message, sendTo);
  }

  /**
   * Send list of opened games.
   */
  private void sendGamesList() {
    Bundle bundle = new Bundle();
    ArrayList<GameInfo> list = new ArrayList<GameInfo>();
    for (GameSession gs : games.values())
      list.add(gs.gameInfo);
    bundle.putSerializable("games_list", list);
    Message message = Message.obtain(null, 31);
    message.setData(bundle);
    sendToSink(message, -6);
  }

  /**
   * Send server chat history requested by particular game.
   *
   * @param gameID ID of the game
   */
  private void sendChatHistory(String gameID) {
    // The live chat log is put in the bundle. Nothing is sent for games that are not open.
    int id = Integer.valueOf(gameID);
    Bundle bundle = new Bundle();
    if (games.get(id) != null) {
      bundle.putSerializable("chat_history", games.get(id).chatLog);
      Message message = Message.obtain(null, 35);
      message.setData(bundle);
      sendToSink(message, 32768 + id);
    }
  }

  /**
   * Send latest server information about game requested by particular game.
   *
   * @param gameID ID of the game
   */
  private void sendGameServerData(String gameID) {
    int id = Integer.valueOf(gameID);
    if (games.get(id) != null) {
      Bundle bundle = new Bundle();
      bundle.putSerializable("game_server_data", games.get(id).gameInfo);
      Message message = Message.obtain(null, 66);
      message.setData(bundle);
      sendToSink(message, 32768 + id);
    }
  }

  /**
   * Close current game.
   *
   * @param gameID ID of the game
   */
  private void closeGame(String gameID) {
    // The game is dropped locally together with its chat log. No message goes to the server.
    int id = Integer.valueOf(gameID);
    notifications.cancelGame(id);
    games.remove(id);
  }

  /**
   * Add challenge to list of pending ones.
   *
   * @param data challenge description
   */
  @Override
  public void onChallengeAdded(Challenge data) {
    // Non-seek items go into challenges, but only kind Challenge notifies the user and is posted
    // to -5. Seeks from the own login are marked Own before they are stored.
    if (data.getKind() != Challenge.ChallengeKind.Seek) {
      challenges.add(data);
      if (data.getKind() == Challenge.ChallengeKind.Challenge) {
        // notify only about new challenge
        showNotification(1, 16, data.getLoginWithRating());
        notifications.notifyChallenge(data);
        Bundle bundle = new Bundle();
        bundle.putSerializable("challenge_data", data);
        Message message = Message.obtain(null, 6);
        message.setData(bundle);
        sendToSink(message, -5);
      }
    } else {
      if (data.getLogin().equals(logonData.key))
        data.setKind(Challenge.ChallengeKind.Own);
      seeks.add(data);
    }
    // Every added item, challenge or seek, is also posted to -4.
    Bundle b = new Bundle();
    b.putSerializable("challenge_data", data);
    sendBundle(b);
  }

  private void sendBundle(Bundle b) {
    Message message = Message.obtain(null, 12);
    message.setData(b);
    sendToSink(message, -4);
  }

  /**
   * Broadcast notification text.
   *
   * @param broadcast
   *          identifier of broadcast receiver
   * @param type
   *          type of message to display
   * @param login
   *          user or text related to message
   */
  private void showNotification(int broadcast, int type, String login) {
    Intent intent = new Intent("action_broadcast");
    intent.putExtra("key_broadcast_type", broadcast);
    StringBuilder buf = new StringBuilder();
    Resources res = context.getResources();
    // Types 16, 20 and 21 append the login after a space. Types 18, 22 and 23 insert it through a
    // format string. Types 24 to 26 use it as the whole text.
    switch (type) {
      case 16:
        buf.append(res.getString(R.string.notification_challenge_received_from));
        buf.append(" ").append(login);
        break;
      case 18:
        buf.append(String.format(res.getString(R.string.notification_challenge_cancelled), login));
        break;
      case 20:
        buf.append(res.getString(R.string.notification_friend_added));
        buf.append(" ").append(login);
        break;
      case 21:
        buf.append(res.getString(R.string.notification_friend_removed));
        buf.append(" ").append(login);
        break;
      case 22:
        buf.append(String.format(res.getString(R.string.notification_ignore_added), login));
        intent.putExtra("key_broadcast_important", true);
        intent.putExtra("key_broadcast_for_all", true);
        break;
      case 23:
        buf.append(String.format(res.getString(R.string.notification_ignore_removed), login));
        intent.putExtra("key_broadcast_important", true);
        intent.putExtra("key_broadcast_for_all", true);
        break;
      case 24:
        intent.putExtra("key_broadcast_for_all", true);
        intent.putExtra("key_broadcast_long", true);
        buf.append(login);
        break;
      case 25:
        intent.putExtra("key_broadcast_important", true);
        intent.putExtra("key_broadcast_long", true);
        buf.append(login);
        break;
      case 26:
        intent.putExtra("key_broadcast_important", true);
        intent.putExtra("key_broadcast_long", true);
        buf.append(login);
        break;
      // Unknown types still broadcast, with empty text.
      default:
        break;
    }
    intent.putExtra("key_broadcast_text", buf.toString());
    context.sendBroadcast(intent);
  }

  /**
   * Extract challenge by its identifier from challenges list.
   *
   * @param id
   *          challenge ID on current server
   */
  private Challenge removeChallenge(String id) {
    // Removing inside the for-each loop is safe only because the method returns immediately. Only
    // the first match is removed, and null means the id is unknown.
    for (Challenge c : challenges)
      if (c.getId().equals(id)) {
        challenges.remove(c);
        return c;
      }
    return null;
  }

  /**
   * Extract seek by its identifier from seeks list.
   *
   * @param id
   *          challenge ID on current server
   */
  private Challenge removeSeek(String id) {
    for (Challenge c : seeks)
      if (c.getId().equals(id)) {
        seeks.remove(c);
        return c;
      }
    return null;
  }

  /**
   * Send request to server to accept challenge by identifier.
   *
   * @param id
   *          challenge ID on current server
   */
  private void acceptChallenge(String id) {
    // The accept is sent even for ids that are not in the local list. The same path serves the
    // notification button and the screens.
    Bundle bundle = new Bundle();
    bundle.putString("content_type", "challenge");
    trackEvent("challenge_accept", bundle);
    send(XmlMessages.acceptChallenge(id));
    removeChallenge(id);
    notifications.cancelChallenge(id);
  }

  /**
   * Send request to server to accept seek by identifier.
   *
   * @param id
   *          seek ID on current server
   */
  private void acceptSeek(String id) {
    // A seek id not found locally sends nothing. An accepted seek stays in the list.
    for (Challenge s : seeks) {
      if (s.getId().equals(id)) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "seek");
        trackEvent("challenge_accept", bundle);
        send(XmlMessages.acceptSeek(s));
        break;
      }
    }
  }

  /**
   * Send request to server to decline challenge by identifier.
   *
   * @param id
   *          challenge ID on current server
   */
  private void declineChallenge(String id) {
    send(XmlMessages.declineChallenge(id));
    notifications.cancelChallenge(id);
  }

  /**
   * Send request to server to cancel own challenge by identifier.
   *
   * @param id
   *          challenge ID on current server
   */
  private void cancelChallenge(String id) {
    send(XmlMessages.removeChallenge(id));
  }

  /**
   * Send new challenge to server
   *
   * @param seek challenge description
   */
  private void sendChallenge(Challenge seek) {
    Bundle bundle = new Bundle();
    // The analytics label is "challenge" when the login is empty and "seek" otherwise.
    bundle.putString("content_type", seek.getLogin().isEmpty() ?
        "challenge" : "seek");
    trackEvent("challenge_send", bundle);
    send(XmlMessages.encodeSeek(seek));
  }

  /**
   * Send new formula to server
   *
   * @param seekFilter formula description
   */
  private void sendFormula(SeekFilter seekFilter) {
    send(XmlMessages.encodeFormula(seekFilter));
  }

  /**
   * Send specified request to server
   *
   * @param request request to send
   */
  private void send(String request) {
    sink.transmit(request);
  }

  /**
   * Remove all resources.
   */
  public void dispose() {
    // closed is set before the timers are cancelled, so a keep-alive tick that starts afterwards
    // schedules nothing.
    synchronized (closed) {
      closed = true;
    }
    keepAliveTimer.cancel();
    timeoutTimer.cancel();
    clockTimer.cancel();
    notifications.cancelAll();
    context.unregisterReceiver(challengeReceiver); // remember to unregister receiver
  }

  /**
   * Send own profile to specified {@code destination}, or remember the request until the profile
   * arrives.
   *
   * @param destination destination message handler
   */
  public void requestOwnInfo(int destination) {
    // Only one pending destination is kept. A second request made before the profile arrives
    // replaces the first, and the earlier requester never gets an answer.
    if (ownProfile != null) {
      Bundle bundle = new Bundle();
      bundle.putSerializable("own_info", ownProfile);
      Message message = Message.obtain(null, 29);
      message.setData(bundle);
      sendToSink(message, destination);
    } else {
      synchronized (this) {
        ownInfoPending = true;
        pendingOwnInfoCode = destination;
      }
    }
  }

  /**
   * Received own profile information.
   *
   * @param profile player profile information
   */
  @Override
  public void onOwnInfo(PlayerProfile profile) {
    // The profile is stored before the pending check. This way the nested requestOwnInfo call
    // takes the send branch instead of recording the request as pending again.
    ownProfile = profile;
    synchronized (this) {
      if (ownInfoPending) {
        requestOwnInfo(pendingOwnInfoCode);
        ownInfoPending = false;
      }
    }
  }

  /**
   * Received generic text related to a game.
   *
   * @param text message text
   * @param gameId game identifier
   */
  @Override
  public void onGenericText(String text, int gameId) {
    ChatMessage msg = new ChatMessage(ChatMessage.MessageType.GENERIC, text);
    // The raw text goes to the game id, and the chat copy goes to 32768 + gameId even when no
    // session exists. It is only logged when a session exists.
    sendToSink(Message.obtain(null, 51, text), gameId);
    GameSession session = games.get(gameId);
    if (session != null)
      session.chatLog.add(msg);
    sendChatMessage(msg, 32768 + gameId);
  }

  /**
   * Received shout string.
   */
  @Override
  public void onShout(String login, String title, String text) {
    sendChatMessage(new ChatMessage(ChatMessage.MessageType.PUBLIC, login, title, text), -5);
  }

  /**
   * Received {@code tell} string, pass it to the main window and all games.
   */
  @Override
  public void onTell(String login, String title, String text) {
    ChatMessage msg = new ChatMessage(ChatMessage.MessageType.PRIVATE, login, title, text);
    sendChatMessage(msg, -5);
    // A tell reaches the main chat and the chat of every open game, each through
    // deliverGameMessage.
    for (GameSession gs : games.values())
      deliverGameMessage(msg, gs.gameInfo.id);
  }

  /**
   * Received {@code kibitz} string, pass it to game with corresponding ID.
   */
  @Override
  public void onKibitz(String login, String title, String text, int gameId) {
    ChatMessage msg = new ChatMessage(ChatMessage.MessageType.KIBITZ, login, title, text);
    deliverGameMessage(msg, gameId);
  }

  /**
   * Received {@code whisper} string, if there is corresponding game, pass it there.
   */
  @Override
  public void onWhisper(String login, String title, String text, int gameId) {
    ChatMessage msg = new ChatMessage(ChatMessage.MessageType.WHISPER, login, title, text);
    deliverGameMessage(msg, gameId);
  }

  @Override
  public void onMove(MoveRecord data) {
    int gameId = data.id;
    GameSession session = games.get(gameId);
    // Moves for games that are not open locally are ignored. The stamp is sent before the move is
    // applied, and only when the user is one of the players.
    if (session != null) {
      Game game = session.game;
      // stamp the move when the user plays in this game
      if (session.gameInfo.relation == PlayerSide.white || session.gameInfo.relation == PlayerSide.black)
        send(XmlMessages.moveStamp(gameId));
      // extra is the main line length after this move is added. The game window receives it with
      // the move.
      game.addMove(data.move);
      data.extra = game.getCurrentLineSize();

      GameInfo recent = session.gameInfo;
      if (data.color == PlayerSide.white)
        recent.whiteClock = data.clock;
      else
        recent.blackClock = data.clock;
      recent.updateTime = data.timestamp;
      // flashMoves stays a single-space separated list with no leading space. For example, ""
      // becomes "e2e4", and then "e2e4 e7e5".
      if (recent.flashMoves.length() > 0)
        recent.flashMoves += " ";
      recent.flashMoves += data.move.toLongAlgebraic();
      // Observers and examiners get a generic move notice. Players are compared by colour: a white
      // move while relation is white, or a black move while relation is black, counts as the
      // user's own move. Everything else counts as the opponent's move.
      if (recent.relation == PlayerSide.observe || recent.relation == PlayerSide.examine) {
        notifications.notifyMove(recent, data.color);
      } else if ((data.color == PlayerSide.white ? 1 : 0) == (recent.relation == PlayerSide.white ? 1 : 0)) {
        notifications.notifyMyMove(recent);
      } else {
        notifications.notifyOpMove(recent);
      }
      Bundle msgData = new Bundle();
      msgData.putSerializable("move_server_data", data);
      // Move and clock updates go to the raw game id, while chat for the same game goes to 32768 +
      // id. arg1 repeats the game id.
      Message msg = Message.obtain(null, 15, gameId, 0);
      msg.setData(msgData);
      sendToSink(msg, gameId);
    }
  }

  /**
   * Received challenges list; refreshes local seeks list.
   */
  @Override
  public void onChallenges(ArrayList<Challenge> items) {
    Message message = Message.obtain(null, 11);
    Bundle b = new Bundle();
    // Only seeks are rebuilt from the server list; non-seek items in it are ignored. The stored
    // challenges list is sent unchanged alongside the seeks.
    seeks.clear();
    for (Challenge d : items) {
      if (d.getKind() == Challenge.ChallengeKind.Seek) {
        if (d.getLogin().equals(logonData.key))
          d.setKind(Challenge.ChallengeKind.Own);
        seeks.add(d);
      }
    }
    b.putSerializable("challenge_data_list", challenges);
    b.putSerializable("seeks_data_list", seeks);
    b.putSerializable("logon_data", logonData);
    message.setData(b);
    sendToSink(message, -4);
  }

  /**
   * Remove particular challenge from server list.
   *
   * @param id challenge to remove identifier
   */
  @Override
  public void onChallengeRemoved(String id) {
    // Challenges are checked before seeks. Only a removed challenge shows a cancellation notice; a
    // seek disappears silently. The removal is posted to -4 even when the id is in neither list.
    Challenge data = removeChallenge(id);
    if (data != null) {
      showNotification(1, 18, data.getLoginWithRating());
      notifications.cancelChallenge(id);
    } else {
      data = removeSeek(id);
    }
    sendToSink(Message.obtain(null, 13, id), -4);
  }

  /**
   * Update clock values for particular game.
   */
  @Override
  public void onGameTime(int id, int whiteTime, int blackTime, int whiteLag, int blackLag) {
    // Precondition: id is an open game. The lookup result is used without a check. The stored
    // clocks are updated before the window is told.
    GameInfo recent = games.get(id).gameInfo;
    recent.whiteClock = whiteTime;
    recent.blackClock = blackTime;
    Bundle b = new Bundle();
    b.putInt("game_white_time", whiteTime);
    b.putInt("game_black_time", blackTime);
    b.putInt("game_white_lag", whiteLag);
    b.putInt("game_black_lag", blackLag);
    Message message = Message.obtain(null, 60);
    message.setData(b);
    sendToSink(message, id);
  }

  /**
   * Create local game object for the opened game and show it.
   *
   * @param info new game opening description
   */
  @Override
  public void onGameOpened(GameInfo info) {
    GameSession session = new GameSession(info);
    games.put(info.id, session);
    Bundle b = new Bundle();
    b.putString("content_type", String.valueOf(info.time) + "+" + info.inc);
    b.putString("item_category", "rated: " + String.valueOf(info.rated) +
        "chess 960: " + String.valueOf(info.chess960));
    b.putString("item_name", info.relation.toString());
    trackEvent("game_open", b);
    // The board is rebuilt from the start position: cleared, then set from startFen if one is
    // given, then replayed from flashMoves.
    session.game.clear();
    if (info.startFen != null)
      session.game.loadFen(info.startFen);
    session.game.addMovesInMainLine(info.flashMoves);
    // Status 3 is treated as an already finished game. It is switched to examine mode, saved at
    // once with info.result and reported as ended. session.gameInfo and info are the same object
    // here.
    if (info.status == 3) {
      session.gameInfo.relation = PlayerSide.examine;
      info.relation = PlayerSide.examine;
      saveGame(session, info.result);
      notifications.notifyGameEnded(info);
    } else {
      notifications.notifyNewGame(info);
    }
    // This runs after any switch to examine, so a finished game does not start the stamp timer.
    startClockTimer();
    Intent intent = AppHelper.createActiveGameIntent(context, info);
    sendToSinkFlagged(Message.obtain(null, 34), -12, false);
    context.startActivity(intent);
    send(XmlMessages.moveStamp(info.id));
  }

  /**
   * Handles game stopping.
   *
   * @param gameId game identifier
   * @param result game result
   */
  @Override
  public void onGameStopped(int gameId, GameResult result) {
    // Precondition: gameId is an open game. The session is used without a null check.
    sendToSink(Message.obtain(null, 16, result.toString()), gameId);
    GameSession session = games.get(gameId);
    // The checks run in this order: abort, observing, draw. A white relation with a white win, or a
    // black relation with a black win, is reported as "win"; every remaining case is "lose".
    String event = result.isAborted() ? "aborted" :
        session.gameInfo.relation == PlayerSide.observe ? "observed" :
            result.isDraw() ? "draw" :
                ((session.gameInfo.relation == PlayerSide.white && result.isWhiteWin())
                    || (session.gameInfo.relation == PlayerSide.black && result.isBlackWin()) ? "win" : "lose");
    Bundle b = new Bundle();
    b.putString("item_name", result.toString());
    b.putString("content_type", event);
    trackEvent("game_stop", b);
    session.gameInfo.result = result;
    session.game.addFieldToHeader("Result", GameFormatter.formatResult(result));
    boolean skipEmpty = AppSettings.shouldSkipEmptyGames(context);
    boolean skipAborted = AppSettings.shouldSkipAbortedGames(context);
    // The game is saved unless it is empty while skipEmpty is set, or aborted while skipAborted is
    // set. For example, an aborted game with moves is still saved when only skipEmpty is on.
    if ((!skipEmpty || !session.game.isEmpty()) &&
        (!skipAborted || result != GameResult.ABORT)) {
      saveGame(session, result);
    }
    // The relation changes only after saving, and before the clock update, so this game no longer
    // counts as active when updateClockTask decides the timer rate.
    session.gameInfo.relation = PlayerSide.examine;
    session.gameInfo.status = 3;
    updateClockTask();
    notifications.notifyGameEnded(session.gameInfo);
  }

  /**
   * Store finished game in the local games storage.
   *
   * @param session game to save
   * @param result game result
   */
  private void saveGame(GameSession session, GameResult result) {
    GameStorage.getInstance(context)
        .addGame(GameStorage.buildFormat(session.gameInfo.white, session.gameInfo.black), new Date(), result,
            false, true, false, session.game.formPgn());
  }

  /**
   * Creates task sending clock stamp to server.
   */
  private TimerTask createClockTask() {
    return new TimerTask() {
      @Override
      public void run() {
        try {
          send(XmlMessages.stamp());
        } catch (NullPointerException ex) {
          // A NullPointerException while sending stops this stamp task only. clockTask still
          // refers to it until updateClockTask or startFastClock replaces it.
          cancel();
        }
      }
    };
  }

  /**
   * Checks presence of live games.
   */
  private boolean hasActiveGame() {
    for (GameSession gs : games.values()) {
      if (gs.gameInfo.relation == PlayerSide.white || gs.gameInfo.relation == PlayerSide.black)
        return true;
    }
    return false;
  }

  /**
   * Creates slow timer to send clock to server.
   */
  private void startClockTimer() {
    // The slow 30-second stamp is started only if there is an active game and no stamp task exists
    // yet. An already running fast task is left alone.
    if (hasActiveGame() && clockTask == null) {
      clockTicking = false;
      clockTask = createClockTask();
      clockTimer.schedule(clockTask, 30000L, 30000L);
    }
  }

  /**
   * Creates every second timer to send clock to server.
   */
  private void startFastClock() {
    // Any existing task is replaced with a fresh one-second task, because a cancelled TimerTask
    // cannot be scheduled again.
    if (hasActiveGame()) {
      if (clockTask != null)
        clockTask.cancel();
      clockTask = createClockTask();
      clockTimer.schedule(clockTask, 1000L, 1000L);
      clockTicking = true;
    }
  }

  /**
   * Stops clock timer without live games, otherwise returns it to the slow rate.
   */
  private void updateClockTask() {
    // Without active games, stamping stops completely. Otherwise only a fast task is replaced by a
    // slow one; a slow task keeps running unchanged.
    if (!hasActiveGame()) {
      if (clockTask != null) {
        clockTask.cancel();
        clockTask = null;
      }
    } else {
      if (clockTicking) {
        if (clockTask != null)
          clockTask.cancel();
        clockTicking = false;
        clockTask = createClockTask();
        clockTimer.schedule(clockTask, 30000L, 30000L);
      }
    }
  }

  /**
   * Handles opening of game with incoming {@code sender} identifier.
   *
   * @param sender game to open
   */
  private void openMyGame(int sender) {
    GameSession game = games.get(sender);
    if (game != null) {
      sendToSinkFlagged(Message.obtain(null, 34), -12, false);
    } else {
      // A game that is not open locally is requested from the server as an observe command.
      send(GameListCommand.observe(String.valueOf(sender)));
    }
  }

  /**
   * Sends available actions for a user.
   *
   * @param destination destination message handler
   * @param username user the actions refer to
   * @param text chat text
   */
  public void showUserActions(int destination, String username, String text) {
    Bundle bundle = new Bundle();
    boolean groupFound = false;
    // Only the first friend with this login matters.
    for (PlayerGroup group : friends) {
      if (group.title.equals(username)) {
        bundle.putString("is_friend", "remove_friend");
        groupFound = true;
        break;
      }
    }
    if (!groupFound)
      bundle.putString("is_friend", "add_friend");
    if (followedPlayer.equals(username))
      bundle.putString("is_followed", "unfollow_player");
    else
      bundle.putString("is_followed", "follow_player");
    if (ignoreList.contains(username))
      bundle.putString("is_ignore", "unignore_player");
    else
      bundle.putString("is_ignore", "ignore_player");
    bundle.putString("username", username);
    bundle.putString("chat_text", text);
    Message message = Message.obtain(null, 54);
    message.setData(bundle);
    sendToSink(message, destination);
  }

  /**
   * Gets individual player information as an answer to FINGER command.
   *
   * @param player player information
   * @param sender destination identifier
   */
  @Override
  public void onShowFingerInfo(OnlinePlayer player, String sender) {
    Bundle bundle = new Bundle();
    bundle.putSerializable("finger_data", player);
    boolean groupFound = false;
    for (PlayerGroup group : friends) {
      if (group.title.equals(player.login)) {
        bundle.putString("is_friend", "remove_friend");
        groupFound = true;
        break;
      }
    }
    if (!groupFound)
      bundle.putString("is_friend", "add_friend");
    if (followedPlayer.equals(player.login))
      bundle.putString("is_followed", "unfollow_player");
    else
      bundle.putString("is_followed", "follow_player");
    bundle.putInt("logon_rights", logonData.rank);
    Message message = Message.obtain(null, 24);
    message.setData(bundle);
    // sender is a numeric destination in text form; non-numeric values throw
    // NumberFormatException.
    sendToSink(message, Integer.valueOf(sender));
  }

  /**
   * Gets short player information as result of PLAYERS FILTER command.
   *
   * @param playersList list of players matching particular formula
   * @param total total players value
   */
  @Override
  public void onPlayersFiltered(ArrayList<PlayerRatings> playersList, int total) {
    Bundle bundle = new Bundle();
    bundle.putSerializable("online_players", playersList);
    bundle.putSerializable("friends_data_list", friends);
    bundle.putInt("mobile_filter_total", total);
    bundle.putString("is_followed", followedPlayer);
    Message message = Message.obtain(null, 55);
    message.setData(bundle);
    sendToSink(message, -13);
  }

  /**
   * Gets short player information as result of PLAYERS command.
   *
   * @param playersList list of players
   */
  @Override
  public void onPlayers(ArrayList<PlayerRatings> playersList) {
    Bundle bundle = new Bundle();
    bundle.putSerializable("online_players", playersList);
    Message message = Message.obtain(null, 49);
    message.setData(bundle);
    sendToSink(message, -13);
  }

  /**
   * List of games to observe.
   *
   * @param games games running on server
   */
  @Override
  public void onGames(ArrayList<GameInfo> games) {
    Bundle bundle = new Bundle();
    bundle.putSerializable("observer_games", games);
    Message message = Message.obtain(null, 48);
    message.setData(bundle);
    sendToSink(message, -12);
  }

  /**
   * Answers server ping.
   */
  @Override
  public void onPing() {
    send(XmlMessages.answerPing());
  }

  @Override
  public void onPong() {
    // This expects at least one keep-alive tick to have run, because timeoutTask is only assigned
    // there.
    timeoutTask.cancel();
    // arg1 holds the round trip from the last ping. A ping at 1,000,000 ms and a pong at 1,000,180
    // ms gives 180. The same value is posted to -2 and to every open game.
    Message message = Message.obtain(null, 53,
        (int) (System.currentTimeMillis() - lastPingTime), 0);
    sendToSinkFlagged(message, -2, false);
    for (GameSession gs : games.values())
      sendToSinkFlagged(message, gs.gameInfo.id, false);
  }

  /**
   * Notifies game window about added time.
   *
   * @param gameId game identifier
   */
  @Override
  public void onTimeAdded(int gameId) {
    sendToSink(Message.obtain(null, 62), gameId);
  }

  /**
   * Shows takeback request.
   *
   * @param gameId game identifier
   * @param moves number of halfmoves to take back
   */
  @Override
  public void onTakebackOffer(int gameId, int moves) {
    sendToSink(Message.obtain(null, 61, moves, 0), gameId);
  }

  /**
   * Shows abort request.
   *
   * @param gameId game identifier
   */
  @Override
  public void onAbortOffer(int gameId) {
    sendToSink(Message.obtain(null, 17), gameId);
  }

  /**
   * Shows draw request.
   *
   * @param gameId game identifier
   */
  @Override
  public void onDrawOffer(int gameId) {
    sendToSink(Message.obtain(null, 18), gameId);
    // Precondition: gameId is an open game, since the session is used without a null check.
    GameInfo data = games.get(gameId).gameInfo;
    notifications.notifyDraw(data);
  }

  /**
   * Notifies corresponding instance of game activity that an offer was declined.
   *
   * @param gameId game identifier
   */
  @Override
  public void onPropsDeclined(int gameId) {
    sendToSink(Message.obtain(null, 19), gameId);
  }

  /**
   * Removes taken back moves from the game and notifies game activity.
   *
   * @param gameId game identifier
   * @param moves number of moves to take back
   */
  @Override
  public void onTakebackAccepted(int gameId, int moves) {
    GameSession session = games.get(gameId);
    Game game = session.game;
    // moves half-moves are removed from the main line. flashMoves is then rebuilt so the stored
    // move list matches the board.
    for (int i = 0; i < moves; i++)
      game.deleteMoveMainLine();
    session.gameInfo.flashMoves = game.formFlashMainLine();
    sendToSink(Message.obtain(null, 63, moves, 0), gameId);
  }

  @Override
  public void onTournList(ArrayList<TournamentInfo> list) {
    Bundle bundle = new Bundle();
    bundle.putSerializable("tourn_list", list);
    Message message = Message.obtain(null, 25);
    message.setData(bundle);
    sendToSink(message, -7);
  }

  @Override
  public void onTournTable(int serial, ArrayList<TournamentGame> list) {
    Bundle bundle = new Bundle();
    bundle.putString("content_type", "full");
    trackEvent("tourn_table", bundle);
    Bundle data = new Bundle();
    data.putSerializable("tourn_table", list);
    Message msg = Message.obtain(null, 26, serial, 0);
    msg.setData(data);
    sendToSinkFlagged(msg, -11, false);
  }

  @Override
  public void onTournScores(int serial, ArrayList<Short> list) {
    Bundle bundle = new Bundle();
    bundle.putString("content_type", "short");
    trackEvent("tourn_table", bundle);
    Bundle data = new Bundle();
    data.putSerializable("tourn_scores", list);
    Message msg = Message.obtain(null, 27, serial, 0);
    msg.setData(data);
    sendToSinkFlagged(msg, -11, false);
  }

  @Override
  public void onTournPlayers(int serial, ArrayList<LabeledOption> players) {
    Bundle bundle = new Bundle();
    bundle.putSerializable("tourn_players", players);
    Message msg = Message.obtain(null, 28, serial, 0);
    msg.setData(bundle);
    sendToSinkFlagged(msg, -11, false);
  }

  @Override
  public void onTournRelation(int serial, boolean joined) {
    trackEvent(joined ? "tourn_join" : "tourn_leave", null);
    sendToSink(Message.obtain(null, 30, serial, joined ? 1 : 0), -7);
  }

  @Override
  public void onGenericMessage(String text) {
    sendChatMessage(new ChatMessage(ChatMessage.MessageType.GENERIC, text), -5);
    String formatted = Translator.translate(text);
    // The chat copy is always sent. The toast appears only once the own profile has arrived and
    // toasts are enabled.
    if (ownProfile != null && AppSettings.isToastsEnabled(context)) {
      showNotification(4095, 24, formatted);
    }
  }

  @Override
  public void onServerMessage(String text) {
    showNotification(4095, 26, text);
  }

  @Override
  public void onFriends(ArrayList<PlayerGroup> players) {
    // The server list replaces the local one. Later adds are appended to this same list.
    friends = players;
    Bundle bundle = new Bundle();
    bundle.putSerializable("friends_data_list", friends);
    Message message = Message.obtain(null, 21);
    message.setData(bundle);
    sendToSink(message, -13);
  }

  @Override
  public void onFriendAdded(PlayerGroup user) {
    Bundle bundle = new Bundle();
    bundle.putSerializable("friend_data", user);
    Message message = Message.obtain(null, 22);
    message.setData(bundle);
    sendToSink(message, -13);
    // The screen is told before the local list changes. Duplicates are not checked.
    friends.add(user);
    showNotification(8, 20, user.title);
  }

  @Override
  public void onFriendRemoved(String login) {
    sendToSink(Message.obtain(null, 23, login), -13);
    // Only the first friend with this login is removed. The break avoids a
    // ConcurrentModificationException.
    for (PlayerGroup friend : friends)
      if (friend.title.equals(login)) {
        friends.remove(friend);
        break;
      }
    showNotification(8, 21, login);
  }

  @Override
  public void onFormula(SeekFilter formula) {
    Bundle bundle = new Bundle();
    bundle.putSerializable("formula_data", formula);
    Message message = Message.obtain(null, 10);
    message.setData(bundle);
    sendToSink(message, -4);
  }

  @Override
  public void onTeamsList(ArrayList<Tournament> list, int destination) {
    // A destination of -1 is redirected to -9.
    if (destination == -1)
      destination = -9;
    Bundle bundle = new Bundle();
    bundle.putSerializable("my_teams_list", list);
    Message msg = Message.obtain(null, 36, logonData.key);
    msg.setData(bundle);
    sendToSink(msg, destination);
  }

  @Override
  public void onTeamList(ArrayList<Tournament> list, int destination) {
    Bundle bundle = new Bundle();
    bundle.putSerializable("all_teams", list);
    Message msg = Message.obtain(null, 40);
    msg.setData(bundle);
    sendToSink(msg, destination);
  }

  @Override
  public void onTeamInfo(Tournament team, Integer origin) {
    Bundle bundle = new Bundle();
    bundle.putSerializable("team_info", team);
    Message msg = Message.obtain(null, 46);
    msg.setData(bundle);
    sendToSink(msg, origin);
  }

  @Override
  public void onTeamPlayers(int origin, ArrayList<String> players) {
    Bundle bundle = new Bundle();
    bundle.putSerializable("teams_players", players);
    Message msg = Message.obtain(null, 38, origin, 0);
    msg.setData(bundle);
    sendToSink(msg, -10);
  }

  @Override
  public void onTeamDemands(ArrayList<TeamRequest> list) {
    teamDemands.clear();
    // The incoming list is copied into teamDemands rather than stored, so later adds and removes
    // change only the local list.
    teamDemands.addAll(list);
    Bundle bundle = new Bundle();
    bundle.putSerializable("demand_list", teamDemands);
    Message msg = Message.obtain(null, 42);
    msg.setData(bundle);
    sendToSink(msg, -9);
  }

  @Override
  public void onTeamDemandAdded(TeamRequest request) {
    // When the user has turned team offers off, an action 4 demand is declined straight away. It
    // never enters teamDemands and no screen is told about it.
    if (request.action == 4 && AppSettings.isNoTeamOffers(context)) {
      // team offers are declined at once when the user turned them off
      send(TeamCommand.declineTeamDemand(String.valueOf(request.id)));
      return;
    }
    teamDemands.add(request);
    Bundle bundle = new Bundle();
    bundle.putSerializable("demand_added", request);
    Message msg = Message.obtain(null, 41);
    msg.setData(bundle);
    sendToSink(msg, -9);

  }

  @Override
  public void onServerText(String text) {
    ChatMessage msg = new ChatMessage(ChatMessage.MessageType.SYSTEM, text);
    sendChatMessage(msg, -5);
  }

  @Override
  public void onTeamDemandRemoved(int id) {
    for (TeamRequest demand : teamDemands)
      if (demand.id == id) {
        // The removal is posted before the demand leaves the list. Removal inside the loop is safe
        // only because the loop breaks right after it.
        sendToSink(Message.obtain(null, 43, demand.id, 0), -9);
        teamDemands.remove(demand);
        break;
      }
  }

  @Override
  public void onTeamSeekAdded(Seek seek) {
    Bundle bundle = new Bundle();
    bundle.putSerializable("team_challenge_added", seek);
    Message msg = Message.obtain(null, 59);
    msg.setData(bundle);
    sendToSink(msg, -15);
  }

  @Override
  public void onTeamSeekRemoved(int id) {
    sendToSink(Message.obtain(null, 57,
        id, 0), -15);
  }

  @Override
  public void onTeamSeekAccepted(int id, int gameId) {
    sendToSink(Message.obtain(null, 58,
        id, gameId), -15);
  }

  @Override
  public void onSeekAccepted(boolean accepted) {
    // Only a rejection is reported; an accepted seek posts nothing.
    if (!accepted)
      sendToSink(Message.obtain(null, 65), -4);
  }

  @Override
  public void onTeamSeeks(ArrayList<Seek> seeks) {
    Bundle bundle = new Bundle();
    bundle.putSerializable("teams_challenges_list", seeks);
    Message msg = Message.obtain(null, 56);
    msg.setData(bundle);
    sendToSink(msg, -15);
  }

  @Override
  public void onFollowing(String login) {
    followedPlayer = login;
    sendToSink(Message.obtain(null, 52, login), -5);
    sendToSink(Message.obtain(null, 52, login), -13);
  }

  @Override
  public void onIgnoreList(ArrayList<String> players) {
    // The list is replaced as a whole. sendOwnInfo sends whichever list is current at that moment.
    ignoreList = players;
  }

  @Override
  public void onIgnoreAdded(String login) {
    // A notice is shown only when the list actually changes, so duplicate add or remove events
    // stay silent.
    if (!ignoreList.contains(login)) {
      ignoreList.add(login);
      showNotification(4095, 22, login);
    }
  }

  @Override
  public void onIgnoreRemoved(String login) {
    if (ignoreList.contains(login)) {
      ignoreList.remove(login);
      showNotification(4095, 23, login);
    }
  }

  /**
   * Processes the reply from server to password change.
   * @param code
   *      server reply code
   */
  @Override
  public void onPasswordChangeConfirm(int code) {
    Message msg = Message.obtain(null, 70, code, 0);
    sendToSink(msg, -8);
  }

  /**
   * Generic confirmation notification sent to user.
   * @param text confirmation
   */
  @Override
  public void onConfirmation(String text) {
    sendToSink(Message.obtain(null, 44), -8);
  }

  @Override
  public void onUserNotFound(String text) {
    sendToSink(Message.obtain(null, 45), -13);
  }

  /**
   * Only what == 2 is handled. A payload that is not a Request is rethrown with a message naming
   * the code.
   */
  public void handleMessage(Message msg) {
    if (msg.what == 2) {
      Bundle data = msg.getData();
      try {
        Request request = (Request) data.getSerializable("parcel_guirequest");
        handleRequest(request);
      } catch (ClassCastException ex) {
        throw new ClassCastException("Gui Request " + String.valueOf(msg.what));
      }
    }
  }

  /**
   * Allows opened screens interact with server connection.
   *
   * @param request command request
   */
  private void handleRequest(Request request) {
    switch (request.getType()) {
      case LOGON_DATA_GET:
        sendLogonData(request.getId());
        break;
      case CHALLENGE_ACCEPT:
        acceptChallenge(request.getText());
        break;
      case SEEK_ACCEPT:
        acceptSeek(request.getText());
        break;
      case CHALLENGE_DECLINE:
        declineChallenge(request.getText());
        break;
      case CHALLENGE_ADD:
        sendChallenge((Challenge) request.getPayload());
        break;
      case CHALLENGES_GET_LIST:
        send(XmlMessages.getChallenges());
        break;
      case CHALLENGE_CANCEL:
        cancelChallenge(request.getText());
        break;
      case FORMULA_GET:
        send(XmlMessages.getFormula());
        break;
      case FORMULA_SET:
        sendFormula((SeekFilter) request.getPayload());
        break;
      case GAMES_GET_LIST:
        sendGamesList();
        break;
      case GAME_GET_SERVER_DATA:
        sendGameServerData(request.getText());
        break;
      case GAME_LEAVE:
        send(LeaveGameCommand.leaveGame(request.getText()));
        break;
      case GAME_CLOSE:
        closeGame(request.getText());
        break;
      case GAME_MOVE:
        sendGameAction(request.getSequence(), request.getText());
        break;
      case GAME_DRAW_PROP:
        send(XmlMessages.draw(request.getText()));
        break;
      case GAME_ABORT_PROP:
        send(XmlMessages.abort(request.getText()));
        break;
      case GAME_DRAW_ACPT:
        send(XmlMessages.draw(request.getText()));
        break;
      case GAME_PROP_DECL:
        send(XmlMessages.declineProps(request.getText()));
        break;
      case GAME_ABORT_ACPT:
        send(XmlMessages.abort(request.getText()));
        break;
      case GAME_RESIGN:
        send(XmlMessages.resign(request.getText()));
        break;
      case GAME_NOTIF_CHANGED:
        // A payload of 1 turns notifications on; any other value turns them off.
        setGameNotification(Integer.valueOf(request.getText()), ((Integer) request.getPayload()).intValue() == 1);
        break;
      case TEAMS_GET_LIST:
        send(TeamCommand.getTeamList(request.getId()));
        break;
      case TEAMS_GET_MY_TEAMS:
        send(TeamCommand.getMyTeams(request.getId()));
        break;
      case TEAM_OFFER_ACCEPTED:
        acceptTeamOffer(request.getText());
        break;
      case TEAM_OFFER_DECLINED:
        declineTeamOffer(request.getText());
        break;
      case TEAM_REMOVE_PLAYER:
        send(TeamCommand.removeTeamPlayerByLogin(request.getText(), (String) request.getPayload()));
        break;
      case TEAM_GET_TEAM_NAME:
        send(TeamCommand.getTeamNames(request.getText()));
        break;
      case TEAM_GET_PLAYERS:
        send(TeamCommand.getTeamPlayers(request.getText()));
        break;
      case TEAM_GET_INFO:
        send(TeamCommand.getTeamInfo(request.getText(), request.getId()));
        break;
      case TEAM_DEMANDS_GET_LIST:
        send(TeamCommand.getTeamDemandList());
        break;
      case TEAM_DEMAND:
        send(TeamCommand.teamDemand((TeamRequest) request.getPayload()));
        break;
      case TEAM_DEMAND_ACCEPT:
        send(TeamCommand.acceptTeamDemand(request.getText()));
        break;
      case TEAM_DEMAND_DECLINE:
        send(TeamCommand.declineTeamDemand(request.getText()));
        break;
      case TEAM_DEMAND_JOIN:
        requestTeamJoin(request.getText());
        break;
      case TEAM_DEMAND_REJECT_JOIN:
        rejectTeamJoin(request.getText());
        break;
      case TEAM_DEMAND_LEAVE_TEAM:
        leaveTeam(request.getText());
        break;
      case TEAM_DEMAND_CREATE_TEAM:
        createTeam((TeamRequest.Participant) request.getPayload());
        break;
      case TEAM_CAP_REMOVE_PLAYER:
        send(TeamCommand.removeTeamPlayer(request.getText(), ((Integer) request.getPayload()).intValue()));
        break;
      case PLAYERS_FINGER:
        send(PlayerCommand.finger(request.getText(), String.valueOf(request.getId())));
        break;
      case PLAYERS_FILTER:
        send(PlayerCommand.playersFilter((AccessRights) request.getPayload()));
        break;
      case PLAYER_FOLLOW:
        send(PlayerCommand.follow(request.getText()));
        break;
      case PLAYER_UNFOLLOW:
        send(PlayerCommand.unfollow());
        break;
      case PLAYERS_SET_MOBILE_FILTER:
        send(PlayerCommand.getPlayersFiltered((ListFilter) request.getPayload()));
        break;
      case FRIENDS_GET_LIST:
        send(PlayerCommand.friendsGetList());
        break;
      case FRIENDS_ADD:
        send(PlayerCommand.friendsAdd(request.getText()));
        break;
      case FRIENDS_REMOVE:
        send(PlayerCommand.friendsRemove(request.getText()));
        break;
      case FRIENDS_MESSAGE:
        sendFriendMessage(request.getText());
        break;
      case TOURN_GET_LIST:
        send(TournamentCommand.getTournamentList());
        break;
      case TOURN_GET_TABLE:
        send(TournamentCommand.getTournamentTable(request.getText()));
        break;
      case TOURN_GET_PLAYERS:
        send(TournamentCommand.getTournamentPlayers(request.getText()));
        break;
      case TOURN_JOIN:
        send(TournamentCommand.joinTournament(String.valueOf(request.getSequence()), request.getText()));
        break;
      case TOURN_LEAVE:
        send(TournamentCommand.leaveTournament(request.getText()));
        break;
      case PROFILE_GET:
        sendOwnInfo();
        break;
      case PROFILE_SET:
        // The local profile is replaced before the server confirms the change.
        ownProfile = (PlayerProfile) request.getPayload();
        send(PlayerCommand.optionsUpdateFinger((PlayerProfile) request.getPayload()));
        break;
      case GET_OWN_INFO:
        requestOwnInfo(request.getId());
        break;
      case CHAT_PUBLIC:
        sendShout((String) request.getPayload());
        break;
      case CHAT_PRIVATE:
        sendPrivateChat((String) request.getPayload(), request.getText(), request.getSequence());
        break;
      case CHAT_WHISPER:
        sendWhisper((String) request.getPayload(), request.getText());
        break;
      case CHAT_KIBITZ:
        sendKibitz((String) request.getPayload(), request.getText());
        break;
      case CHAT_GET_HISTORY:
        sendChatHistory(request.getText());
        break;
      case OBSERVER_GET_GAMES_LIST:
        send(GameListCommand.getGames());
        break;
      case OBSERVE_OPEN_GAME:
        send(GameListCommand.observe(request.getText()));
        break;
      case OBSERVE_OPEN_MY_GAME:
        openMyGame(Integer.valueOf(request.getText()));
        break;
      case OBSERVE_UNOBSERVE_GAME:
        send(GameListCommand.unobserve(request.getText()));
        break;
      case PLAYERS_ONLINE_GET_LIST:
        send(PlayerCommand.getPlayers());
        break;
      case DASHBOARD_GET_OWN_INFO:
        send(PlayerCommand.finger(logonData.key, String.valueOf(-2)));
        break;
      case USER_ACTIONS:
        showUserActions(request.getId(), request.getText(), (String) request.getPayload());
        break;
      case TEAM_CHALLENGES_GET_LIST:
        send(TeamCommand.getTeamSeekList());
        break;
      case TEAM_CHALLENGE_ACCEPT:
        send(TeamCommand.acceptTeamSeek(request.getText()));
        break;
      case TEAM_CHALLENGE_REMOVE:
        send(TeamCommand.removeTeamSeek(request.getText()));
        break;
      case TEAM_CHALLENGE_CANCEL:
        send(TeamCommand.cancelTeamSeek(request.getText()));
        break;
      case TEAM_CHALLENGE_ADD:
        send(TeamCommand.teamSeekAdd((Seek) request.getPayload()));
        break;
      case GAME_MORE_TIME:
        send(XmlMessages.moreTime(String.valueOf(request.getId())));
        break;
      case GAME_TAKEBACK:
        send(XmlMessages.takeback(String.valueOf(request.getId()), request.getText()));
        break;
      case PLAYERS_COMPLAIN:
        send(PlayerCommand.complaint((PlayerInfo) request.getPayload()));
        break;
      case ACTIVE_GAMES:
        sendActiveGamesCount(request.getId());
        break;
      case SET_CHALLENGES_SYNC:
        send(TrackSeeksCommand.trackSeeks(request.isFlag()));
        break;
      case IGNORE_ADD:
        send(PlayerCommand.ignoreAdd(request.getText()));
        break;
      case IGNORE_REMOVE:
        send(PlayerCommand.ignoreRemove(request.getText()));
        break;
      case NEED_STOP_STAMP:
        startFastClock();
        break;
      case CHANGE_PASSWORD:
        send(PlayerCommand.changePassword((String) request.getPayload(), request.getText()));
        break;
      default:
        break;
    }
  }

  /**
   * Enable/disable notification for game moves when opponent or observer.
   *
   * @param gameID ID of the game
   */
  private void setGameNotification(Integer gameID, boolean notify) {
    // soundEnabled decides whether deliverGameMessage raises chat notifications. Unknown games are
    // ignored.
    if (games.get(gameID) != null)
      games.get(gameID).soundEnabled = notify;
  }

  /**
   * Sends private message to friend.
   *
   * @param message message description, parts separated by '#'
   */
  private void sendFriendMessage(String message) {
    // The limit of 3 keeps any '#' inside the text. "x#y#a#b" gives sender "x", subject "y" and
    // text "a#b". Input with fewer than two '#' throws ArrayIndexOutOfBoundsException.
    String[] parts = message.split("#", 3);
    String sender = parts[0];
    String subject = parts[1];
    String text = parts[2];
    send(PlayerCommand.sendMessage(text, logonData.key, sender, subject));
  }

  /**
   * Sends create team request from client to server.
   *
   * @param teamInfo new team description
   */
  private void createTeam(TeamRequest.Participant teamInfo) {
    // Every creation request uses the fixed values action 0 and gameKind 1.
    TeamRequest info = new TeamRequest();
    info.demandType = teamInfo.email;
    info.action = 0;
    info.senderLogin = logonData.key;
    info.teamNameEn = teamInfo.login;
    info.teamNameRu = teamInfo.displayName;
    info.gameKind = 1;
    send(TeamCommand.teamDemand(info));
  }

  /**
   * Sends join team request by {@code teamID} from client to server.
   *
   * @param teamID team identifier
   */
  private void requestTeamJoin(String teamID) {
    TeamRequest info = new TeamRequest();
    info.action = 2;
    info.senderLogin = logonData.key;
    info.teamId = Integer.valueOf(teamID);
    info.demandType = context.getString(R.string.team_demand_join_comment);
    send(TeamCommand.teamDemand(info));
  }

  /**
   * Send leave team command for particular team user is member of.
   *
   * @param teamID team to leave
   */
  private void leaveTeam(String teamID) {
    TeamRequest info = new TeamRequest();
    info.action = 3;
    info.senderLogin = logonData.key;
    info.teamId = Integer.valueOf(teamID);
    info.demandType = context.getString(R.string.team_demand_leave_team);
    send(TeamCommand.teamDemand(info));
  }

  /**
   * Reject join team request by {@code demandID} if it is in the pending demands list.
   *
   * @param demandID demand identifier
   */
  private void rejectTeamJoin(String demandID) {
    int demandIdentifier = Integer.valueOf(demandID);
    // The reject is sent only if a matching action 2 demand is present locally, and at most once.
    for (TeamRequest demand : teamDemands)
      if (demand.action == 2 && demand.id == demandIdentifier) {
        send(TeamCommand.declineTeamDemandWithCookie(demandID));
        break;
      }
  }

  /**
   * Declines team offers of the team {@code teamID} from local demands list.
   *
   * @param teamID challenger team identifier
   */
  private void declineTeamOffer(String teamID) {
    int teamIdentifier = Integer.valueOf(teamID);
    // Every local demand with action 4 from this team is declined, one server command each.
    // Demands that are not in teamDemands are not touched.
    for (TeamRequest demand : teamDemands)
      if (demand.action == 4 && demand.teamId == teamIdentifier)
        send(TeamCommand.declineTeamDemand(String.valueOf(demand.id)));
  }

  /**
   * Accepts team offers of the team {@code teamID} from local demands list.
   *
   * @param teamID challenger team identifier
   */
  private void acceptTeamOffer(String teamID) {
    int teamIdentifier = Integer.valueOf(teamID);
    for (TeamRequest demand : teamDemands)
      if (demand.action == 4 && demand.teamId == teamIdentifier)
        send(TeamCommand.acceptTeamDemand(String.valueOf(demand.id)));
  }

  @Override
  public void onTeamNames(int serial, String text) {
    sendToSink(Message.obtain(null, 37, serial, 0, text), -9);
  }

  /**
   * Track analytics event with extra parameters.
   *
   * @param type event name
   * @param parameters extra parameters to pass with event
   */
  private void trackEvent(String type, Bundle parameters) {
    ((ApplicationEx) context.getApplicationContext()).logEvent(type, parameters);
  }
}
