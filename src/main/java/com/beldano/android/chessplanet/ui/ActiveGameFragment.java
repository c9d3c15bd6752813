/*
 * Runs one online chess game on top of the clock-and-board base fragment. Server messages arrive
 * through onMessage and move the game along: moves, offers, takebacks, clock syncs and game end.
 * User input goes out as Request objects attached to the shared static serverConnection. Most
 * dialog buttons post codes through uiHandler2 that match the cases of onResultReceived, so
 * closing, saving and offer bookkeeping pass through that one switch. The gameData fields status
 * and relation decide what the user may do; they change under a lock on gameData and survive
 * recreation through saveState and applySavedState, and the premove logic and the options menu
 * read the same flags.
 */
package com.beldano.android.chessplanet.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.beldano.android.Analytics;
import com.beldano.android.chessboard.BoardSettings;
import com.beldano.android.chessboard.PieceSprite;
import com.beldano.android.chessboard.drawing.MoveDrawable;
import com.beldano.android.chessboard.drawing.OverlayFactory;
import com.beldano.android.chessboard.settings.BoardUtils;
import com.beldano.android.chessboard.data.DragMove;
import com.beldano.android.chessboard.data.EditorFlags;
import com.beldano.android.chessboard.data.MoveHints;
import com.beldano.android.chessboard.data.PieceOnSquare;
import com.beldano.android.chessboard.ui.GameClockFragment;
import com.beldano.android.chessplanet.AppHelper;
import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.CoreClient;
import com.beldano.android.chessplanet.GameFormatter;
import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.ads.AdManager;
import com.beldano.android.chessplanet.games.GamesClient;
import com.beldano.android.chessplanet.ui.dialog.AppRater;
import com.beldano.android.chessplanet.ui.dialog.DialogLauncher;
import com.beldano.android.chessplanet.ui.dialog.ProgressDialogFragment;
import com.beldano.android.chessplanet.ui.dialog.game.GameEndedDialog;
import com.beldano.android.chessplanet.ui.dialog.chat.PlayerActionsDialog;
import com.beldano.android.score.GameStorage;
import com.beldano.android.score.PersonalScoreDb;
import com.beldano.android.ui.DeferredHandler;
import com.beldano.android.ui.filechooser.AlertDialogFragment;
import com.beldano.net.GameResult;
import com.beldano.c.model.GameInfo;
import com.beldano.c.model.GameSnapshot;
import com.beldano.c.model.MoveRecord;
import com.beldano.c.model.OnlinePlayer;
import com.beldano.c.model.Stats;
import com.beldano.gamer.Game;
import com.beldano.gamer.Move;
import com.beldano.gamer.PlayerSide;
import com.beldano.gamer.Cells;
import com.beldano.protocol.command.Request;
import com.google.android.gms.games.Games;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ActiveGameFragment extends GameClockFragment implements GamesClient.ConnectionCallbacks {
    /**
     * Bundle keys written by saveState and read by applySavedState. SA_RESTORE_GAME only marks
     * that a game was saved, and its presence decides whether the board comes from the base class
     * state or is rebuilt from the server's start position.
     */
    private static final String SA_GAME_SERVER_DATA = "game_server_data";
    private static final String SA_LOGON_DATA = "logon_data";
    private static final String SA_RESTORE_GAME = "restore_game";

    /**
     * Keys for the two premove squares. applySavedState restores a premove only when all four are
     * present, so a half-chosen premove (a from square with no target) comes back empty.
     */
    private static final String PM_FROM_X = "premove_from_x";
    private static final String PM_FROM_Y = "premove_from_y";
    private static final String PM_TO_X = "premove_to_x";
    private static final String PM_TO_Y = "premove_to_y";

    /**
     * One fragment tag per dialog. createDialog builds each dialog by its tag, and hideGameDialogs
     * and findFragmentByTag look dialogs up by the same strings, so each tag must stay unique.
     */
    private static final String DIALOG_COUNTDOWN_DIALOG = "activegame_countdown";
    private static final String DIALOG_CONFIRM_DRAW_DIALOG = "activegame_confirm_draw";
    private static final String DIALOG_CONFIRM_ABORT_DIALOG = "activegame_confirm_abort";
    private static final String DIALOG_ACCEPT_DRAW_DIALOG = "activegame_accept_draw";
    private static final String DIALOG_ACCEPT_ABORT_DIALOG = "activegame_accept_abort";
    private static final String DIALOG_CONFIRM_RESIGN_DIALOG = "activegame_confirm_resign";
    private static final String DIALOG_LOADING_DIALOG = "activegame_loading";
    private static final String DIALOG_TAKEBACK_DIALOG = "activegame_takeback";
    private static final String DIALOG_CONFIRM_MOVE_DIALOG = "activegame_confirm_move";
    private static final String DIALOG_USER_ACTION_DIALOG = "activegame_user_action";
    private static final String DIALOG_LEAVE_GAME_DIALOG = "activegame_leave";
    private static final String DIALOG_SAVE_GAME_DIALOG = "activegame_save_game";
    private static final String DIALOG_LEAVE_COMMIT_DIALOG = "activegame_exit";
    private static final String DIALOG_RATE_US = "login_rate_us";
    /**
     * Bundle key that carries the countdown length in seconds into the countdown dialog, where it
     * is used as both the maximum and the start value.
     */
    private static final String GAME_COUNTDOWN = "GameCountdown";

    // offers
    private static final String SA_OUT_DRAW_OFFER = "outgoing_draw_offer";
    private static final String SA_IN_DRAW_OFFER = "incoming_draw_offer";
    private static final String SA_OUT_ABORT_OFFER = "outgoing_abort_offer";
    private static final String SA_IN_ABORT_OFFER = "incoming_abort_offer";

    /**
     * The incoming flags are set when an offer dialog is shown, so a repeated message does not
     * open a second one. The outgoing flags are set when the user sends an offer. updateMenu hides
     * the offer items while a relevant flag is set, and every received move clears all four.
     */
    private boolean outgoingDrawOffer = false;
    private boolean incomingDrawOffer = false;
    private boolean outgoingAbortOffer = false;
    private boolean incomingAbortOffer = false;

    private static final String SA_PING = "ping";
    private static final String SA_MOVE_SENT = "move_sent";

    /**
     * Static, so one connection and one handler are shared by every instance of this fragment.
     * onResume attaches this fragment by game id, and the handler reaches this instance only
     * between onResume and onPause.
     */
    protected static CoreClient serverConnection = new CoreClient();
    protected static DeferredHandler uiHandler2 = new DeferredHandler();
    protected ActiveGameCallbacks callbacks;
    /**
     * Ticks once a second on its own background thread during the pre-game countdown. It is
     * cancelled when a new countdown starts or when code 31 is posted by the countdown dialog's
     * hide button.
     */
    protected Timer countdownTimer;
    private GamesClient gamesClient;
    private AdManager ratingPrompt;

    /**
     * Server description of the game: players, ratings, clocks, status and relation. Fields
     * changed from several paths are written inside synchronized (gameData).
     */
    private GameInfo gameData;
    /**
     * Holds the logged-in user's key and rank. isParticipant compares that key with the two player
     * names, and onMessage case 47 replaces the whole object.
     */
    private GameSnapshot logonData = new GameSnapshot();
    /**
     * Snapshot of all game lines, taken at game end or on the first save. saveGame and
     * canLeaveGame compare it with the current lines to tell whether the user changed anything
     * since.
     */
    private String globalData;
    /**
     * Name of the player whose profile the user asked for. onMessage case 24 uses it to tell a
     * requested profile apart from a rating refresh, and result code 20 clears it.
     */
    private String fingerPlayerName = "";
    private static final String SA_TAKEBACK_ENABLED = "take_back_enabled";
    /**
     * takeBackPending is true when the last main-line move was the user's own, so an opponent's
     * takeback request then opens a dialog. takeBackNotShown lets a request at any other time
     * toast only once. pendingTakeBacks holds the move count of the latest request and drives the
     * accept-takeback menu item.
     */
    private boolean takeBackEnabled = true;
    private boolean takeBackPending = false;
    private boolean takeBackNotShown = true;
    private int pendingTakeBacks = 0;
    /**
     * Same pattern for abort offers: abortAwaited makes the next abort offer open the accept
     * dialog, and abortNotified lets it fall back to a single toast.
     */
    private boolean abortAwaited = false;
    private boolean abortNotified = true;
    /**
     * gameChanged becomes true once the user adds a move locally and is passed to GameStorage on
     * save. moveSent is true from sending a move until the next received move or the game end, and
     * blocks further moves at the end of the main line.
     */
    private boolean gameChanged = false;
    private boolean moveSent = false;
    private boolean beginningOfGame = true; // to show "Refuse to play" option

    /**
     * Last value delivered by onMessage case 53, shown in the title by updatePingTitle.
     */
    private int ping = 0;

    /**
     * Seconds left in the countdown, decremented by the timer thread. moreTimeRequested is set
     * when the user asks for more time, so the "minute added" toast in onMessage case 62 appears
     * only when the user did not ask.
     */
    private int countdownSeconds = 0;
    private boolean moreTimeRequested = false;

    // premove squares chosen while waiting for the opponent
    private Point premoveFrom = null;
    private Point premoveTo = null;
    /**
     * Overlay layer name for the premove arrow. drawPremove replaces the overlay under this key
     * and clearPremove removes it.
     */
    private static final String PM_LAYER = "pre_move";



    @Override
    protected String getHandlerSuffix() {
        return "active_game";
    }

    /**
     * Sets both clocks from gameData and charges the time since the server's start stamp to the
     * side to move only. With status 2, whiteClock 180000, startTime 4000 ms ago and white to
     * move, white shows 176000 and black keeps its stored value. Any other status charges nothing
     * and leaves the clocks stopped.
     */
    private void refreshClocks(GameInfo gameInfo) {
        stopClock();
        setClockCountingUp(false);
        // status 2: game in progress
        long startTime = (gameInfo.status == 2
                ? System.currentTimeMillis() - gameInfo.startTime : 0);
        setWhiteTime(gameInfo.whiteClock - ((game.getPlayer() == PlayerSide.white) ? startTime : 0));
        setBlackTime(gameInfo.blackClock - ((game.getPlayer() == PlayerSide.black) ? startTime : 0));
        if (gameInfo.status == 2) {
            updateClocks();
        } else {
            stopClock();
        }
    }

    /**
     * A received move passes false, so an open leave, save or user action dialog stays up.
     * Restoring a whole state passes true and closes those three as well.
     */
    private void hideGameDialogs(boolean isRestored) {
        hideDialog(DIALOG_COUNTDOWN_DIALOG);
        hideDialog(DIALOG_CONFIRM_DRAW_DIALOG);
        hideDialog(DIALOG_CONFIRM_ABORT_DIALOG);
        hideDialog(DIALOG_ACCEPT_DRAW_DIALOG);
        hideDialog(DIALOG_ACCEPT_ABORT_DIALOG);
        hideDialog(DIALOG_CONFIRM_RESIGN_DIALOG);
        hideDialog(DIALOG_LOADING_DIALOG);
        hideDialog(DIALOG_TAKEBACK_DIALOG);
        hideDialog(DIALOG_CONFIRM_MOVE_DIALOG);
        if (isRestored) {
            hideDialog(DIALOG_USER_ACTION_DIALOG);
            hideDialog(DIALOG_LEAVE_GAME_DIALOG);
            hideDialog(DIALOG_SAVE_GAME_DIALOG);
        }
    }

    /**
     * Calculates how many seconds passed since start of timeout and starts countdown accordingly.
     */
    private boolean startCountdown(int value, long startTime) {
        // Returns true only when a new timer was started. It returns false when there is no
        // countdown (value 0 or less), when a countdown dialog is already showing, or when the
        // time is already used up, in which case the game starts at once.
        boolean actionTaken = false;
        // skip if no countdown received or already counted
        if (value > 0 && getSupportFragmentManager().findFragmentByTag(DIALOG_COUNTDOWN_DIALOG) == null) {
            // The cast applies to the millisecond difference before the division, so the result is
            // whole seconds. For example, with value 20 and startTime 5500 ms ago, 5500 / 1000
            // gives 5, so 15 seconds remain.
            countdownSeconds = (int) (System.currentTimeMillis() - startTime) / 1000;
            countdownSeconds = (value - countdownSeconds);
            if (countdownSeconds <= 0) {
                onCountdownFinished();
            } else {
                // report about braveness achievement if user is waiting for this game
                if (AppSettings.isPlusAutoSignIn(getContext()) && (gameData.initialRelation == PlayerSide.white || (gameData.initialRelation == PlayerSide.black))) {
                    unlockAchievement(getString(R.string.achievement_brave));
                }
                // countdown dialog
                Bundle bundle = new Bundle();
                bundle.putInt(GAME_COUNTDOWN, countdownSeconds);
                showDialogByTag(DIALOG_COUNTDOWN_DIALOG, bundle);
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
                // A fixed-rate Timer with no initial delay fires at once on its own thread, so the
                // first tick already turns 15 into 14. At zero the tick finishes the countdown,
                // dismisses the dialog and cancels itself. An IllegalStateException from the
                // dismiss is only printed, so cancel() still runs.
                countdownTimer = new Timer();
                countdownTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            countdownSeconds--;
                            ProgressDialogFragment pb = getCountdownDialog();
                            if (pb != null) {
                                pb.updateProgress(countdownSeconds);
                            }
                            if (countdownSeconds <= 0) {
                                onCountdownFinished();
                                try {
                                    dismissByTag(DIALOG_COUNTDOWN_DIALOG);
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                                cancel();
                            }
                        } catch (NullPointerException e) {
                            // fragment detached, stop counting
                            cancel();
                        }
                    }
                }, 0, 1000);
                actionTaken = true;
            }
        }
        return actionTaken;
    }

    /**
     * Name of a player using this computer
     */
    private String getPlayerName() {
        String result = "";
        // The seat comes from initialRelation, not relation, which becomes examine after the game
        // ends. Observers get an empty string.
        if (gameData.initialRelation == PlayerSide.black) {
            result = gameData.black;
        } else if (gameData.initialRelation == PlayerSide.white) {
            result = gameData.white;
        }
        return result;
    }

    /**
     * Returns null when no countdown dialog is showing, which the timer tick checks before
     * updating the progress.
     */
    private ProgressDialogFragment getCountdownDialog() {
        return (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag(ActiveGameFragment.DIALOG_COUNTDOWN_DIALOG);
    }

    /**
     * Starts play after the countdown. Status 2 turns the live clock logic on, and relation goes
     * back to the initial seat, replacing the observe relation that applySavedState sets while
     * status is 1. It can run on the timer's thread.
     */
    private void onCountdownFinished() {
        gameData.status = 2;
        gameData.relation = gameData.initialRelation;
        // set the color of our pieces to the correct one
        setPlayerColor(gameData.initialRelation);
        callbacks.onGameUpdated();
        updateClocks();
    }

    /**
     * Writes PGN-style header fields for a newly loaded game. Result stays "*" until a finished
     * game is restored in applySavedState, which replaces it with the formatted result. Date is
     * the device's current date in yyyy.MM.dd form.
     */
    private void addGameHeaders() {
        game.addFieldToHeader("Site", GameFormatter.getServerName());
        game.addFieldToHeader("Event", GameFormatter.getCasualGameName() + GameFormatter.getTimeControlName(gameData.time, gameData.inc));
        SimpleDateFormat form = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
        game.addFieldToHeader("Date", form.format(new Date()));
        game.addFieldToHeader("White", gameData.white);
        game.addFieldToHeader("Black", gameData.black);
        game.addFieldToHeader("TimeControl", GameFormatter.formatClockTime(gameData.time, gameData.inc));
        game.addFieldToHeader("Result", "*");
    }

    /**
     * True when the logged-in key equals either player name. False when logonData is null, which
     * happens when a restored bundle lacks it.
     */
    private boolean isParticipant() {
        return (logonData != null) && (gameData.black.equals(logonData.key) || gameData.white.equals(logonData.key));
    }

    // observers and watchers have the same permissions
    private boolean isObserver() {
        return gameData != null && gameData.relation == PlayerSide.observe;
    }

    /**
     * Derives a lag allowance in milliseconds: base plus increment, both multiplied as minutes,
     * halved, plus 30 s, capped at 15 minutes. For time 5 and inc 3: 300000 + 180000 = 480000,
     * halved to 240000, plus 30000 gives 270000. For time 60 and inc 0 the result is 1830000,
     * which exceeds the cap, so it becomes 900000.
     */
    protected int calculateClockTime(int time, int inc) {
        int result = time * 60 * 1000;
        if (inc > 0) {
            result += inc * 60 * 1000;
        }
        result = result / 2 + 30 * 1000;
        if (result > 15 * 60 * 1000) {
            result = 15 * 60 * 1000;
        }
        return result;
    }

    /**
     * GAME_CLOSE goes out in every case. Participants then also leave the game, while anyone else
     * stops observing it.
     */
    private void notifyGameClosed() {
        serverConnection.attach(Request.create(Request.RequestType.GAME_CLOSE).setText(String.valueOf(gameData.id)));
        if (gameData != null && isParticipant()) {
            serverConnection.attach(Request.create(Request.RequestType.GAME_LEAVE).setText(String.valueOf(gameData.id)));
        } else {
            serverConnection.attach(Request.create(Request.RequestType.OBSERVE_UNOBSERVE_GAME).setText(String.valueOf(gameData.id)));
        }
    }

    /**
     * On the first call globalData is null, so the snapshot is taken and the game saved; later
     * calls save only when the lines differ from the snapshot. onGameEnd takes the snapshot
     * itself, so a finished game is saved here only if the user edited it afterwards. A NONE
     * result is stored as BREAK.
     */
    private void saveGame() {
        if (globalData == null) {
            globalData = game.formFlashAllLines();
        } else if (globalData.equals(game.formFlashAllLines())) {
            // nothing changed since the last save
            return;
        }
        synchronized (gameData) {
            GameStorage.getInstance(getContext().getApplicationContext()).addGame(GameStorage.buildFormat(gameData.white, gameData.black), new Date(),
                    gameData.result == GameResult.NONE ? GameResult.BREAK : gameData.result, false, true, gameChanged, game.formPgn());
        }
    }

    /**
     * Applies clock values and lags pushed by the server in onMessage case 60, then restarts the
     * clock display.
     */
    private void restoreClocks(int whiteTime, int blackTime, int whiteLag, int blackLag) {
        setWhiteTime(whiteTime);
        setBlackTime(blackTime);
        setWhiteLag(whiteLag);
        setBlackLag(blackLag);
        updateClocks();
    }

    /**
     * Rebuilds the game from a bundle written by saveState or passed to restoreState2. gameData
     * must be read before the relation switch and the board load use it. The relation is adjusted
     * before setPlayerColor, so a game in countdown or an ended game is shown read-only.
     */
    private void applySavedState(View view, Bundle savedInstanceState) {
        ping = savedInstanceState.getInt(SA_PING, 0);
        moveSent = savedInstanceState.getBoolean(SA_MOVE_SENT, false);

        incomingDrawOffer = savedInstanceState.getBoolean(SA_IN_DRAW_OFFER, false);
        incomingAbortOffer = savedInstanceState.getBoolean(SA_IN_ABORT_OFFER, false);
        outgoingDrawOffer = savedInstanceState.getBoolean(SA_OUT_DRAW_OFFER, false);
        outgoingAbortOffer = savedInstanceState.getBoolean(SA_OUT_ABORT_OFFER, false);

        logonData = (GameSnapshot) savedInstanceState.getSerializable(SA_LOGON_DATA);
        gameData = (GameInfo) savedInstanceState.getSerializable(SA_GAME_SERVER_DATA);
        takeBackEnabled = savedInstanceState.getBoolean(SA_TAKEBACK_ENABLED, takeBackEnabled);

        premoveFrom = null;
        premoveTo = null;
        // Both squares are restored only when all four keys exist. saveState writes each square
        // separately, so a premove with only a from square comes back empty.
        if (savedInstanceState.containsKey(PM_FROM_X) && savedInstanceState.containsKey(PM_FROM_Y)
                && savedInstanceState.containsKey(PM_TO_X) && savedInstanceState.containsKey(PM_TO_Y)) {
            premoveFrom = new Point(savedInstanceState.getInt(PM_FROM_X), savedInstanceState.getInt(PM_FROM_Y));
            premoveTo = new Point(savedInstanceState.getInt(PM_TO_X), savedInstanceState.getInt(PM_TO_Y));
        }

        // initRelation keeps the relation from before the adjustment below, so the board
        // orientation follows the seat even while relation is set to observe (status 1) or examine
        // (status 3).
        PlayerSide initRelation;
        synchronized (gameData) {
            initRelation = gameData.relation;
            switch (gameData.status) {
                case 1:
                    gameData.relation = PlayerSide.observe;
                    break;
                case 3:
                    gameData.relation = PlayerSide.examine;
                    onGameEnded();
                    break;
            }
        }

        // SA_RESTORE_GAME is written only by saveState, so its presence means the base class holds
        // the moves. Without it, the game comes fresh from the server's start FEN and move list
        // and gets new headers.
        if (savedInstanceState.containsKey(SA_RESTORE_GAME)) {
            // reuse existing game, don't recreate
            super.restoreState(savedInstanceState);
            setPlayerColor(gameData.relation);
        } else {
            // full game update for a case of starting new game
            loadPosition(gameData.startFen, gameData.flashMoves, gameData.relation);
            addGameHeaders();
        }
        setInverted(initRelation == PlayerSide.black);

        // calculate clock values
        if (!savedInstanceState.containsKey(SA_RESTORE_GAME) || gameData.status != 3) {
            // initialize countdown dialog and countdown itself
            if (gameData.status == 1) {
                // A restored finished game skips this block and keeps its stopped clocks.
                // Otherwise a status 1 game restarts its countdown from the server's update time,
                // and the clocks are recomputed.
                startCountdown(gameData.countdown, gameData.updateTime);
            }

            refreshClocks(gameData);
        }

        // For a game with a result, the end snapshot comes back from the bundle. If none was
        // saved, one is taken now and the Result header is set. A game without a result has no
        // snapshot, so the first saveGame call creates one.
        if (gameData.result != null) {
            globalData = savedInstanceState.getString("globaldata");
            if (globalData == null) {
                globalData = game.formFlashAllLines();
                game.addFieldToHeader("Result", GameFormatter.formatResult(gameData.result));
            }
        } else {
            globalData = null;
        }

        // More than 5 main-line entries ends the beginning phase. That phase switches the resign
        // item's title and, at game end, gates achievements, score records and prompts.
        beginningOfGame = game.getMainLineSize() > 5 ? false: true;
        setPlayerNames(gameData.black, String.valueOf(gameData.blackRating), gameData.white, String.valueOf(gameData.whiteRating));
        updatePingTitle();

        // All four lags get the same allowance, for example 270000 ms for time 5 and inc 3.
        int lag = calculateClockTime(gameData.time, gameData.inc);
        setLagValues(lag, lag, lag, lag);
        setupClockClicks(view);
        refreshNotation();
    }

    private void handleUserAction(Bundle args) {
        // Each flag string sets the direction of its toggle: "add_friend" sends FRIENDS_ADD and
        // any other value FRIENDS_REMOVE, and the same holds for follow and ignore.
        String login = args.getString("username");
        boolean addFriend = args.getString("is_friend").equals("add_friend");
        boolean follow = args.getString("is_followed").equals("follow_player");
        boolean ignored = args.getString("is_ignore").equals("ignore_player");

        // The action index selects friend, follow, profile, complaint or ignore, in that order. The
        // bundle must carry all three flag strings, because a missing one throws.
        switch (args.getInt("action_index")) {
            case 0:
                if (addFriend) {
                    serverConnection.attach(Request.create(Request.RequestType.FRIENDS_ADD).setText(login));
                } else {
                    serverConnection.attach(Request.create(Request.RequestType.FRIENDS_REMOVE).setText(login));
                }
                break;
            case 1:
                if (follow) {
                    serverConnection.attach(Request.create(Request.RequestType.PLAYER_FOLLOW).setText(login));
                } else {
                    serverConnection.attach(Request.create(Request.RequestType.PLAYER_UNFOLLOW));
                }
                break;
            // The name is stored before the request, so the answer in onMessage case 24 opens a
            // profile instead of being treated as a rating update.
            case 2:
                fingerPlayerName = login;
                serverConnection.attach(Request.create(Request.RequestType.PLAYERS_FINGER).setText(login).setId(gameData.id));
                break;
            case 3:
                DialogLauncher.showComplaint(this, login);

                break;
            // Ignore changes go through the static CoreClient.sendRequest with the context, not
            // through the attached serverConnection.
            case 4:
                if (ignored) {
                    CoreClient.sendRequest(getContext(), Request.create(Request.RequestType.IGNORE_ADD).setText(login));
                } else {
                    CoreClient.sendRequest(getContext(), Request.create(Request.RequestType.IGNORE_REMOVE).setText(login));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Toasts chat lines except those that start with one player's name. When the user is black,
     * lines starting with white's name are hidden; in every other relation, observers included,
     * lines starting with black's name are hidden. The message object must be a String.
     */
    private void showChatMessage(Message message) {
        String msg = (String) message.obj;
        if (!msg.startsWith(gameData.relation == PlayerSide.black ? gameData.white : gameData.black)) {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * mWhiteClock holds the clock_black view and opens black's actions, and mBlackClock holds
     * clock_white and opens white's. Each click first shows a loading dialog, which onMessage case
     * 54 replaces with the user action dialog.
     */
    private void setupClockClicks(View view) {
        LinearLayout mWhiteClock = (LinearLayout) view.findViewById(R.id.clock_black);
        LinearLayout mBlackClock = (LinearLayout) view.findViewById(R.id.clock_white);
        // players can call opponent profile only
        if (gameData.relation != PlayerSide.black) {
            mWhiteClock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialogByTagNoArgs(DIALOG_LOADING_DIALOG);
                    serverConnection.attach(Request.create(Request.RequestType.USER_ACTIONS).setText(gameData.black).setId(gameData.id));
                }
            });
        } else {
            mWhiteClock.setOnClickListener(null);
        }

        if (gameData.relation != PlayerSide.white) {
            mBlackClock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialogByTagNoArgs(DIALOG_LOADING_DIALOG);
                    serverConnection.attach(Request.create(Request.RequestType.USER_ACTIONS).setText(gameData.white).setId(gameData.id));
                }
            });
        } else {
            mBlackClock.setOnClickListener(null);
        }

        // Move navigation is shown only to observers and examiners; seated players get it when
        // onGameEnd turns it on.
        setNavigationVisible(view, gameData.relation == PlayerSide.observe || gameData.relation == PlayerSide.examine);
    }

    /**
     * isPlayerPiece checks the side to move, but a premove is chosen on the opponent's turn, so
     * the side is flipped, checked and flipped back. The y value is mirrored with 7 - y before
     * encoding the cell, as in every cell conversion here.
     */
    private boolean isOwnPieceAt(Point point) {
        boolean result;
        game.invertPlayer();
        result = game.isPlayerPiece(Cells.CellCodec.toCell(point.x, 7 - point.y));
        game.invertPlayer();
        return result;
    }

    /**
     * True only for a seated player (white or black) while the other side is to move; observers
     * and examiners never premove.
     */
    private boolean isPremoveTurn() {
        return game.getPlayer() != gameData.relation
                && (gameData.relation == PlayerSide.black || gameData.relation == PlayerSide.white);
    }

    /**
     * Legal when the target cell is among the targets generatePreMovesFromCell returns for the
     * start cell. An empty list makes every target illegal.
     */
    private boolean isPremoveLegal(Point from, Point to) {
        boolean result = false;
        byte startCell = Cells.CellCodec.toCell(from.x, 7 - from.y);
        byte endCell = Cells.CellCodec.toCell(to.x, 7 - to.y);
        for (byte target : game.generatePreMovesFromCell(startCell)) {
            if (target == endCell) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Any refresh drops the premove while the user browses history or while only one square is
     * chosen, so an incomplete selection does not survive a redraw.
     */
    @Override
    protected void refreshBoard() {
        if (!isAtMainLineEnd() || premoveFrom == null || premoveTo == null) {
            clearPremove();
        }
        super.refreshBoard();
    }

    /**
     * Opens analysis on a copy of the current line with the current board orientation. Does
     * nothing once the fragment has no activity.
     */
    private void openAnalysis() {
        if (getActivity() != null) {
            Game game = copyCurrentLine();
            Bundle args = BoardUtils.createAnalysisBundle(game.formPgn(), isBoardInverted());
            callbacks.onAnalyse(args);
        }
    }

    /**
     * Puts black at the bottom when the user plays black.
     */
    @Override
    public void resetGame(PlayerSide player) {
        super.resetGame(player);
        setInverted(player == PlayerSide.black);
    }

    /**
     * Redraws the premove arrow after every position change, so a complete premove stays drawn
     * while the position changes under it.
     */
    @Override
    public void onPositionChanged() {
        super.onPositionChanged();
        if (premoveFrom != null && premoveTo != null) {
            drawPremove();
        }
    }

    /**
     * Both squares must be set before calling. The overlay from OverlayFactory is stored under
     * PM_LAYER, replacing any earlier arrow.
     */
    protected void drawPremove() {
        MoveDrawable premove = (MoveDrawable) OverlayFactory.createOverlay(102);
        premove.setFrom(Cells.CellCodec.toCell(premoveFrom.x, 7 - premoveFrom.y));
        premove.setTo(Cells.CellCodec.toCell(premoveTo.x, 7 - premoveTo.y));
        chessPanel.setPieceOverlay(PM_LAYER, premove);
    }

    /**
     * Clears the squares and the drawn arrow together, so the two always match.
     */
    protected void clearPremove() {
        premoveFrom = null;
        premoveTo = null;
        chessPanel.removeOverlay(PM_LAYER);
    }

    /**
     * Returns true while the game is not finished (status other than 3, or no snapshot), so the
     * caller can leave at once. For a finished game it returns false and asks instead: the save
     * dialog if the lines differ from the end snapshot, a plain leave confirmation if not.
     */
    public boolean canLeaveGame() {
        boolean gameFinished = gameData.status == 3 && globalData != null;
        if (gameFinished) {
            if (!globalData.equals(game.formFlashAllLines())) {
                showDialogByTagNoArgs(DIALOG_SAVE_GAME_DIALOG);
            } else {
                showDialogByTagNoArgs(DIALOG_LEAVE_COMMIT_DIALOG);
            }
        }
        return !gameFinished;
    }

    /**
     * With Games connected, opens the leaderboard for this game's type. Otherwise it sets
     * leaderboardPending, so onSignInSucceeded opens the leaderboard after sign-in; both happen
     * under syncLock.
     */
    protected void openLeaderboard() {
        synchronized (syncLock) {
            if (gamesClient.getApiClient().isConnected()) {
                Stats.GameType type = Stats.GameType.classify(gameData.time, gameData.inc, gameData.chess960);
                startActivityForResult(Games.Leaderboards.getLeaderboardIntent(gamesClient.getApiClient(), getLeaderboardName(type)), 1000);
            } else {
                leaderboardPending = true;
            }
        }
    }

    /**
     * Blitz, Bullet and Chess960 have their own boards; every other type falls back to the
     * standard leaderboard.
     */
    protected String getLeaderboardName(Stats.GameType type) {
        String result;
        switch (type) {
            case Blitz:
                result = getString(R.string.leaderboard_blitz);
                break;
            case Bullet:
                result = getString(R.string.leaderboard_bullet);
                break;
            case Chess960:
                result = getString(R.string.leaderboard_chess_960);
                break;
            default:
                result = getString(R.string.leaderboard_standard);
        }
        return result;
    }

    /**
     * While the user browses history, a piece of the side to move at that position may be picked,
     * so a side line can be played. At the main line end only the base rules apply.
     */
    @Override
    public boolean canSelect(Point point) {
        boolean result = super.canSelect(point);

        if (!result) {
            if (!isAtMainLineEnd()) {
                byte cell = Cells.CellCodec.toCell(point.x, 7 - point.y);
                result = game.isPlayerPiece(cell);
            }
        }
        return result;
    }

    /**
     * At the main line end the base rules apply, and a live player cannot move again until the
     * sent move comes back; examiners are not blocked. In history any legal move is allowed, and
     * onMove then adds it locally.
     */
    @Override
    public boolean canMove(Point from, Point to) {
        boolean result;
        if (isAtMainLineEnd()) {
            result = super.canMove(from, to);
            result = result && (gameData.relation == PlayerSide.examine || !moveSent);
        } else {
            byte src = Cells.CellCodec.toCell(from.x, 7 - from.y);
            byte dst = Cells.CellCodec.toCell(to.x, 7 - to.y);
            result = game.canMakeMove(src, dst);
        }
        return result;
    }

    /**
     * Unknown tags fall through to the base class. Most buttons attach a server request and post a
     * code on uiHandler2 whose onResultReceived case updates the local flags.
     */
    @Override
    public DialogFragment createDialog(String tag, Bundle args) {
        if (DIALOG_COUNTDOWN_DIALOG.equals(tag)) {
            // The maximum and the start value are both the starting seconds; the timer thread then
            // updates the progress once a second.
            return new ProgressDialogFragment().setStyle(1)
                    .setMessage(getString(R.string.game_countdown_message))
                    .setMax(args.getInt(GAME_COUNTDOWN))
                    .setProgress2(args.getInt(GAME_COUNTDOWN))
                    .setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.game_hide_dialog), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Code 31 cancels the countdown timer in onResultReceived, so hiding
                            // the dialog also stops the ticking.
                            Message.obtain(uiHandler2, 254, 31, 0).sendToTarget();
                            dialog.dismiss();
                        }
                    });
        } else if (DIALOG_ACCEPT_ABORT_DIALOG.equals(tag)) {
            AlertDialogFragment acceptAbortFragment = new AlertDialogFragment()
                    .setMessage(getString(R.string.game_accept_abort_title))
                    .setPositiveButton(getString(R.string.button_accept), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            serverConnection.attach(Request.create(Request.RequestType.GAME_ABORT_ACPT).setText(String.valueOf(gameData.id)));
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getString(R.string.button_decline), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            serverConnection.attach(Request.create(Request.RequestType.GAME_PROP_DECL).setText(String.valueOf(gameData.id)));
                            Message.obtain(uiHandler2, 254, 21, 0).sendToTarget();

                            dialog.dismiss();
                        }
                    });
            // Accept and decline dialogs cannot be cancelled, so the offer is always answered.
            // Declining also posts 21, which clears both incoming offer flags.
            acceptAbortFragment.setCancelable(false);
            return acceptAbortFragment;
        } else if (DIALOG_ACCEPT_DRAW_DIALOG.equals(tag)) {
            AlertDialogFragment acceptDrawFragment = new AlertDialogFragment()
                    .setMessage(getString(R.string.game_accept_draw_title))
                    .setPositiveButton(getString(R.string.button_accept), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            serverConnection.attach(Request.create(Request.RequestType.GAME_DRAW_ACPT).setText(String.valueOf(gameData.id)));
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getString(R.string.button_decline), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            serverConnection.attach(Request.create(Request.RequestType.GAME_PROP_DECL).setText(String.valueOf(gameData.id)));
                            Message.obtain(uiHandler2, 254, 21, 0).sendToTarget();
                            dialog.dismiss();
                        }
                    });
            acceptDrawFragment.setCancelable(false);
            return acceptDrawFragment;
        } else if (DIALOG_CONFIRM_ABORT_DIALOG.equals(tag)) {
            AlertDialogFragment confirmAbortFragment = new AlertDialogFragment()
                    .setMessage(getString(R.string.game_confirm_abort_title))
                    .setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Code 22 (and 23 in the draw dialog) sets the outgoing flag and shows
                            // a toast, which makes updateMenu hide the offer item.
                            Message.obtain(uiHandler2, 254, 22, 0).sendToTarget();
                            serverConnection.attach(Request.create(Request.RequestType.GAME_ABORT_PROP).setText(String.valueOf(gameData.id)));
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            confirmAbortFragment.setCancelable(true);
            return confirmAbortFragment;
        } else if (DIALOG_CONFIRM_DRAW_DIALOG.equals(tag)) {
            AlertDialogFragment confirmDrawFragment = new AlertDialogFragment()
                    .setMessage(getString(R.string.game_confirm_draw_title))
                    .setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Message.obtain(uiHandler2, 254, 23, 0).sendToTarget();
                            serverConnection.attach(Request.create(Request.RequestType.GAME_DRAW_PROP).setText(String.valueOf(gameData.id)));
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            confirmDrawFragment.setCancelable(true);
            return confirmDrawFragment;
        } else if (DIALOG_CONFIRM_RESIGN_DIALOG.equals(tag)) {
            // During the beginning phase the same GAME_RESIGN request is worded as refusing to
            // play.
            AlertDialogFragment confirmResignFragment = new AlertDialogFragment()
                    .setMessage(beginningOfGame ? getString(R.string.game_confirm_refuse_to_play_title) : getString(R.string.game_confirm_resign_title))
                    .setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            serverConnection.attach(Request.create(Request.RequestType.GAME_RESIGN).setText(String.valueOf(gameData.id)));
                            dialog.dismiss();

                        }
                    })
                    .setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            confirmResignFragment.setCancelable(true);
            return confirmResignFragment;
        } else if (DIALOG_LEAVE_GAME_DIALOG.equals(tag)) {
            // The game-ended dialog gets the strings built in showLeaveDialog and uses the shared
            // handler for its own buttons.
            return GameEndedDialog.newInstance(args.getString("leave_cause"), args.getString("leave_relation"),
                    args.getString("leave_login"), args.getString("leave_opponent"), args.getString("leave_score")).setHandler(uiHandler2);
        } else if (DIALOG_LOADING_DIALOG.equals(tag)) {
            return new ProgressDialogFragment().setMessage(getString(R.string.common_loading));
        } else if (ActiveGameFragment.DIALOG_SAVE_GAME_DIALOG.equals(tag)) {
            // Yes posts 30, 26 and 24 in that order: save, send the close requests, then call
            // onGameClosed. No posts only 26 and 24, skipping the save. The neutral button just
            // closes the dialog.
            return new AlertDialogFragment().setMessage(getString(R.string.game_save))
                    .setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            Message.obtain(uiHandler2, 254, 30, 0).sendToTarget();
                            Message.obtain(uiHandler2, 254, 26, 0).sendToTarget();
                            Message.obtain(uiHandler2, 254, 24, 0).sendToTarget();
                        }
                    })
                    .setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            Message.obtain(uiHandler2, 254, 26, 0).sendToTarget();
                            Message.obtain(uiHandler2, 254, 24, 0).sendToTarget();
                        }
                    })
                    .setNeutralButton(getString(R.string.button_cancel), null);
        } else if (ActiveGameFragment.DIALOG_LEAVE_COMMIT_DIALOG.equals(tag)) {
            return new AlertDialogFragment().setMessage(getString(R.string.game_confirm_leave))
                    .setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            Message.obtain(uiHandler2, 254, 26, 0).sendToTarget();
                            Message.obtain(uiHandler2, 254, 24, 0).sendToTarget();
                        }
                    })
                    .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
        } else if (DIALOG_TAKEBACK_DIALOG.equals(tag)) {
            // The count of moves to withdraw arrives as "take_back" from handleTakeBack. The
            // message names black when the user is white and white otherwise. Accepting sends that
            // count and posts 28; declining posts 27; both reset pendingTakeBacks.
            final int toWithdraw = args.getInt("take_back");
            return new AlertDialogFragment()
                    .setMessage(String.format(getString(R.string.game_takeback_offer), gameData.relation == PlayerSide.white ? gameData.black : gameData.white, toWithdraw))
                    .setPositiveButton(getString(R.string.button_accept), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            serverConnection.attach(Request.create(Request.RequestType.GAME_TAKEBACK).setText(String.valueOf(toWithdraw)).setId(gameData.id));
                            Message.obtain(uiHandler2, 254, 28, 0).sendToTarget();

                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getString(R.string.button_decline), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Message.obtain(uiHandler2, 254, 27, 0).sendToTarget();
                            dialog.dismiss();
                        }
                    });
        } else if (DIALOG_CONFIRM_MOVE_DIALOG.equals(tag)) {
            // The move is long algebraic; its first two and next two characters become the bold
            // from and to squares, so "e2e4" shows as e2-e4. Confirming posts 32 with the move,
            // and that case sends GAME_MOVE. Cancelling or backing out posts 29, which redraws the
            // board and notation to drop the unsent move.
            String move = args.getString("game_move");
            final String strMove = "<b>" + move.substring(0, 2) + "-" + move.substring(2, 4) + "</b>";
            return new AlertDialogFragment().setTitle(getString(R.string.dialog_confirm_move_title)).setAlpha(204)
                    .setMessage(Html.fromHtml(String.format(getString(R.string.dialog_confirm_move_message), strMove)))
                    .setPositiveButton(getString(R.string.button_confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Bundle bundle = new Bundle();
                            bundle.putString("game_move", args.getString("game_move"));
                            Message.obtain(uiHandler2, 254, 32, 0, bundle).sendToTarget();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Message.obtain(uiHandler2, 254, 29, 0).sendToTarget();
                        }
                    }).setCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Message.obtain(uiHandler2, 254, 29, 0).sendToTarget();
                        }
                    });
        } else if (DIALOG_USER_ACTION_DIALOG.equals(tag)) {
            // The list carries one extra action, ignore or unignore, chosen by the "is_ignore"
            // flag in the received data.
            DialogFragment dialog;
            String[] actions = new String[1];
            if (args.getString("is_ignore").equals("ignore_player")) {
                actions[0] = getString(R.string.player_action_ignore);
            } else {
                actions[0] = getString(R.string.player_action_unignore);
            }
            dialog = PlayerActionsDialog.newInstance(args, actions).setHandler(uiHandler2);
            return dialog;
        } else if (ActiveGameFragment.DIALOG_RATE_US.equals(tag)) {
            return AppRater.getDialog(getContext());
        } else {
            return super.createDialog(tag, args);
        }
    }

    /**
     * Receives the codes posted to uiHandler2; codes not listed are ignored.
     */
    @Override
    protected void onResultReceived(int rc, Bundle args) {
        switch (rc) {
            case 20:
                fingerPlayerName = "";
                break;
            case 21:
                incomingDrawOffer = false;
                incomingAbortOffer = false;
                break;
            case 22:
                outgoingAbortOffer = true;
                Toast.makeText(getContext(), getString(R.string.game_abort_offer_sent), Toast.LENGTH_SHORT).show();
                break;
            case 23:
                outgoingDrawOffer = true;
                Toast.makeText(getContext(), getString(R.string.game_draw_offer_sent), Toast.LENGTH_SHORT).show();
                break;
            case 24:
                callbacks.onGameClosed();
                break;
            case 26:
                notifyGameClosed();
                break;
            // Code 28 falls through into 27, so accepting and declining a takeback both just reset
            // pendingTakeBacks.
            case 28:
                pendingTakeBacks = 0;
            case 27:
                pendingTakeBacks = 0;
                break;
            case 29:
                refreshBoard();
                refreshNotation();
                break;
            case 30:
                saveGame();
                break;
            case 31:
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
                break;
            case 32:
                serverConnection.attach(Request.create(Request.RequestType.GAME_MOVE).setText(args.getString("game_move")).setSequence(gameData.id));
                break;
            case 50:
                handleUserAction(args);
                break;
            // Leaving saves the game unless a setting skips it. With skip-empty on, an empty game
            // is not saved; with skip-aborted on, an ABORT result is not saved. The close requests
            // and onGameClosed follow in every case.
            case 257: {
                boolean skipEmpty = AppSettings.shouldSkipEmptyGames(getContext());
                boolean skipAborted = AppSettings.shouldSkipAbortedGames(getContext());
                if ((!skipEmpty || !game.isEmpty()) && (!skipAborted || gameData.result != GameResult.ABORT)) {
                    saveGame();
                }
                notifyGameClosed();
                callbacks.onGameClosed();
                break;
            }
            // Opens a challenge to the named opponent built from this game's settings and the
            // user's rank, and sends the close requests, but keeps the screen open.
            case 258:
                String name = args.getString("opponent_name");
                DialogLauncher.showAddChallengeFromData(this, uiHandler2, name, logonData.rank, gameData);
                notifyGameClosed();
                break;
            case 259:
                openLeaderboard();
                break;
            case 260:
                openAnalysis();
                break;
            default:
                break;
        }
    }

    /**
     * Sets the clock of the side that just moved. The game goes to the last main-line move so
     * getPlayer gives the side now to move, and the other side gets the server value minus the
     * time since its stamp. For example, if black moved with clock 60000 and a stamp 300 ms old,
     * white is to move and black shows 59700. pushPosition and popPosition keep the user's viewed
     * position.
     */
    protected void updateClocksAtMove(long clock, long timestamp, int lag) {
        game.pushPosition();
        game.goToPosition(game.getIdOfLastMoveInMainLine());
        stopClock();
        long elapsed = System.currentTimeMillis() - timestamp;
        if (game.getPlayer() == PlayerSide.white) {
            setBlackTime(clock - elapsed);
            setBlackLag(lag);
        } else if (game.getPlayer() == PlayerSide.black) {
            setWhiteTime(clock - elapsed);
            setWhiteLag(lag);
        }
        updateClocks();
        game.popPosition();
    }

    /**
     * Sends the player's rating for this game's type to the matching leaderboard. If a game-ended
     * dialog is open, it also shows the change from the rating stored in gameData: white's when
     * the login matches white, black's otherwise.
     */
    protected void onPlayerInfoReceived(OnlinePlayer onlinePlayer) {
        Stats.GameType type = Stats.GameType.classify(gameData.time, gameData.inc, gameData.chess960);
        int rating = onlinePlayer.statsFor(type).rating;
        submitScore(getLeaderboardName(type), rating);

        GameEndedDialog gameEndedDialog = (GameEndedDialog) getSupportFragmentManager().findFragmentByTag(ActiveGameFragment.DIALOG_LEAVE_GAME_DIALOG);
        if (gameEndedDialog != null) {
            int oldRating = (gameData.white.equals(onlinePlayer.login) ? gameData.whiteRating : gameData.blackRating);
            gameEndedDialog.updateRating(oldRating, rating);
        }
    }

    @Override
    public void onBoardReset() {

    }

    /**
     * Shows the accept dialog once per offer; the flag is cleared by a decline, a received move or
     * a local move.
     */
    protected void onDrawOffer() {
        if (!incomingDrawOffer) {
            showDialogByTagNoArgs(DIALOG_ACCEPT_DRAW_DIALOG);
            incomingDrawOffer = true;
        }
    }

    protected void updatePingTitle() {
        String message = getString(R.string.title_active_game, AppHelper.formatSecondsWithTenths(ping));
        callbacks.setGameTitle(message);
    }

    /**
     * Any received move ends all pending offers and the sent-move lock, and closes offer and
     * confirm dialogs but not leave or save dialogs.
     */
    protected void onMoveReceived(MoveRecord moveInfo) {
        incomingDrawOffer = false;
        incomingAbortOffer = false;
        outgoingDrawOffer = false;
        outgoingAbortOffer = false;
        callbacks.onGameUpdated();
        moveSent = false;

        hideGameDialogs(false);
        // accept move only if it increases current main line
        boolean sameMove = moveInfo.extra <= game.getMainLineSize();
        // extra is compared with the current main-line size, so a move already in the line is
        // ignored. With 10 entries, extra 10 does nothing and extra 11 is inserted.
        if (!sameMove) {
            // After the user's own move, an opponent's takeback or abort request is expected and
            // opens a dialog; after an opponent's move each produces at most one toast.
            takeBackPending = (gameData.relation == moveInfo.color);
            takeBackNotShown = !takeBackPending;
            abortAwaited = takeBackPending;
            abortNotified = !abortAwaited;
            pendingTakeBacks = 0;
            // The picked piece is read before insertMove and put back afterwards, so a piece the
            // user was holding stays picked across the opponent's move.
            PieceSprite pickedPiece = chessPanel.getPickedPiece();
            try {
                insertMove(moveInfo.move);
            } catch (Game.NativeGamerException ex) {
                // A NativeGamerException from the insert becomes a RuntimeException carrying the
                // move and the whole PGN.
                throw new RuntimeException("Failed adding " + moveInfo.move.toLongAlgebraic() + " to " + game.formPgn() + ". Native exception: " + ex.getMessage());
            }
            updateClocksAtMove(moveInfo.clock, moveInfo.timestamp, moveInfo.lag);
            synchronized (gameData) {
                if (moveInfo.color == PlayerSide.white) {
                    gameData.whiteClock = moveInfo.clock;
                } else {
                    gameData.blackClock = moveInfo.clock;
                }
                gameData.startTime = moveInfo.timestamp;
            }

            // when premove enabled, try to play the stored premove
            if (AppSettings.isPremoveEnabled(getContext()) && !isObserver()) {
                // The stored premove is handed to tryMove only after an opponent's move, and the
                // squares are cleared right after. The arrow is removed after any move while
                // premoves are on.
                if (moveInfo.color != gameData.relation) {
                    if (premoveFrom != null && premoveTo != null) {
                        tryMove(premoveFrom, premoveTo);
                    } else if (pickedPiece != null) {
                        chessPanel.setPickedPiece(pickedPiece);
                        if (BoardSettings.isShowAvailableMoves(getContext())) {
                            chessPanel.setHighlights(getLegalTargets(pickedPiece.getLocation()));
                        }
                    }
                    premoveFrom = null;
                    premoveTo = null;
                }
                chessPanel.removeOverlay(PM_LAYER);
            } else {
                if (pickedPiece != null) {
                    chessPanel.setPickedPiece(pickedPiece);
                    if (!isObserver() && BoardSettings.isShowAvailableMoves(getContext())) {
                        chessPanel.setHighlights(getLegalTargets(pickedPiece.getLocation()));
                    }
                }
            }
            // Crossing the beginning threshold rebuilds the menu, so the resign item gets its
            // resign title.
            if (beginningOfGame && (game.getMainLineSize() > 5)) {
                getActivity().supportInvalidateOptionsMenu();
                beginningOfGame = false;
            }
        }
    }

    /**
     * Both checks return false for observe or examine, since only white and black can win or lose.
     */
    protected boolean isWinner(PlayerSide player, GameResult result) {
        return ((player == PlayerSide.white) && result.isWhiteWin()) || ((player == PlayerSide.black) && result.isBlackWin());
    }

    protected boolean isLoser(PlayerSide player, GameResult result) {
        return ((player == PlayerSide.white) && result.isBlackWin()) || ((player == PlayerSide.black) && result.isWhiteWin());
    }

    /**
     * Bundles the result, the seat and both names for the game-ended dialog; for participants it
     * adds the running score between the two from PersonalScoreDb.
     */
    protected void showLeaveDialog(GameResult result) {
        Bundle bundle = new Bundle();
        bundle.putString("leave_cause", result.toString());
        bundle.putString("leave_relation", gameData.initialRelation.toString());
        bundle.putString("leave_login", getPlayerName());
        bundle.putString("leave_opponent", getOpponentName());

        if (isParticipant()) {
            String pcnStr = getPlayerName();
            String ocnStr = getOpponentName();
            int[] scores = PersonalScoreDb.getInstance(getContext()).getScores(pcnStr, ocnStr);
            // scores[0] and scores[1] count for the player and the opponent, and scores[2] is
            // split half to each. With 3, 1 and 3 this shows "4.5 - 2.5"; with 3, 1 and 2 it shows
            // "4 - 2", since only an odd third value leaves halves.
            double pscore = scores[0] + (double) (scores[2]) * 0.5;
            double oscore = scores[1] + (double) (scores[2]) * 0.5;
            if ((scores[2] & 1) != 0) {
                bundle.putString("leave_score", String.format(Locale.getDefault(), "%.1f - %.1f", pscore, oscore));
            } else {
                bundle.putString("leave_score", String.format(Locale.getDefault(), "%d - %d", (int) pscore, (int) oscore));
            }
        }
        showDialogByTag(DIALOG_LEAVE_GAME_DIALOG, bundle);
        // refresh own rating
        if (gameData.initialRelation == PlayerSide.white || gameData.initialRelation == PlayerSide.black) {
            // Seated users ask for their own profile. Unless fingerPlayerName holds the same name,
            // the answer goes to onPlayerInfoReceived, which updates the leaderboard and the
            // dialog's rating.
            serverConnection.attach(Request.create(Request.RequestType.PLAYERS_FINGER).setText(gameData.initialRelation == PlayerSide.white ? gameData.white: gameData.black ).setId(gameData.id));
        }
    }

    private String getOpponentName() {
        String result = "";
        if (gameData.initialRelation == PlayerSide.black) {
            result = gameData.white;
        } else if (gameData.initialRelation == PlayerSide.white) {
            result = gameData.black;
        }
        return result;
    }

    /**
     * Tells the server only when the user's own clock ran out.
     */
    @Override
    protected void onTimeOut(boolean isWhite) {
        if ((gameData.relation == PlayerSide.white && isWhite) || (gameData.relation == PlayerSide.black && !isWhite)) {
            serverConnection.attach(Request.create(Request.RequestType.NEED_STOP_STAMP));
        }
    }

    /**
     * Achievements and score records need a participant past the beginning phase, and achievements
     * also need automatic sign-in; the ad needs only the beginning phase to be over plus
     * shouldShowAd. The achievement win check uses relation, which still holds the seat here,
     * while scores use initialRelation.
     */
    protected void onGameEnd(GameResult result) {
        moveSent = false;
        if (AppSettings.isPlusAutoSignIn(getContext()) && isParticipant() && !beginningOfGame) {
            checkPlayStreak();
            unlockAchievement(getString(R.string.achievement_student));
            incrementAchievement(getString(R.string.achievement_student10));
            incrementAchievement(getString(R.string.achievement_student100));
            incrementAchievement(getString(R.string.achievement_the_graduate));
            if (isWinner(gameData.relation, result)) {
                unlockAchievement(getString(R.string.achievement_winner));
                incrementAchievement(getString(R.string.achievement_winner10));
                incrementAchievement(getString(R.string.achievement_winner100));
                incrementAchievement(getString(R.string.achievement_terminator));
            }
            // The stalemate achievement is granted only when the user is the side to move in the
            // final position.
            if (result == GameResult.STALEMATE && game.getPlayer() == gameData.relation) {
                unlockAchievement(getString(R.string.achievement_strongwilled));
            }
        }
        if (isParticipant()) {
            AppRater.remindLater();
        }

        // player scores are saved
        if (isParticipant() && !beginningOfGame) {
            PersonalScoreDb psDb = PersonalScoreDb.getInstance(getContext());
            if (result.isDraw()) {
                psDb.addDraw(getPlayerName(), getOpponentName());
            } else if (isWinner(gameData.initialRelation, result)) {
                psDb.addWin(getPlayerName(), getOpponentName());
            } else if (isLoser(gameData.initialRelation, result)) {
                psDb.addLoss(getPlayerName(), getOpponentName());
            }
        }
        showLeaveDialog(result);
        // The rate-us dialog shows only after a win past the beginning phase, and only when
        // refreshShouldShow agrees.
        if (!beginningOfGame && isWinner(gameData.relation, result) && AppRater.refreshShouldShow()) {
            showDialogByTagNoArgs(DIALOG_RATE_US);
        }
        // Marks the game as ended under the same lock that saveGame and onMoveReceived use, so a
        // reader sees relation, status and result change together.
        synchronized (gameData) {
            gameData.relation = PlayerSide.examine;
            gameData.status = 3;
            gameData.result = result;
        }

        setPlayerColor(PlayerSide.examine);
        refreshBoard();
        setNavigationVisible(getView(), true); // navigation settings
        callbacks.onGameLeft();

        incomingDrawOffer = false;
        incomingAbortOffer = false;
        outgoingDrawOffer = false;
        outgoingAbortOffer = false;
        setResult(GameFormatter.formatResult(result));
        onGameEnded();

        // The snapshot is taken after setResult, so later saves and canLeaveGame compare against
        // the final state, result included.
        globalData = game.formFlashAllLines();
        clearPremove();

        if (!beginningOfGame && ratingPrompt.shouldShowAd(logonData)) {
            ratingPrompt.getInterstitialAd().show();
        }
    }

    /**
     * Handles the user's own move. In live play at the main line end it is sent only on the user's
     * turn: through the confirm dialog when "confirmMovePref" is on, otherwise at once with
     * moveSent set. On the opponent's turn nothing happens here. In history or a finished game the
     * move is added locally and gameChanged is set.
     */
    @Override
    protected void onMove(Move move) {
        incomingDrawOffer = false;
        if (gameData.status == 2 && isAtMainLineEnd()) {
            if (gameData.relation == game.getPlayer()) {
                if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("confirmMovePref", false)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("game_move", move.toLongAlgebraic());
                    showDialogByTag(DIALOG_CONFIRM_MOVE_DIALOG, bundle);
                } else {
                    moveSent = true;
                    serverConnection.attach(Request.create(Request.RequestType.GAME_MOVE).setSequence(gameData.id).setText(move.toLongAlgebraic()));
                }
            }
        } else {
            super.onMove(move);
            if (!gameChanged) {
                gameChanged = true;
            }
        }
    }

    public boolean isReadOnly() {
        return this.gameData.relation == PlayerSide.observe || this.gameData.relation == PlayerSide.examine;
    }

    /**
     * Unknown codes go to the base class. A move message is applied only when its arg1 equals this
     * game's id.
     */
    @Override
    public void onMessage(Message msg) {
        Bundle args;
        switch (msg.what) {
            case 47:
                logonData = (GameSnapshot) msg.getData().getSerializable("logon_data");
                break;
            case 53:
                ping = msg.arg1;
                updatePingTitle();
                break;
            case 24:
                // The bundle must carry all three string flags. A login equal to fingerPlayerName
                // opens the requested profile; any other login is treated as a rating update.
                OnlinePlayer finger = (OnlinePlayer) msg.getData().getSerializable("finger_data");
                boolean addFriend = msg.getData().getString("is_friend").equals("add_friend");
                boolean toFollow = msg.getData().getString("is_followed").equals("follow_player");
                int rights = msg.getData().getInt("logon_rights");
                if (finger.login.equals(fingerPlayerName)) {
                    DialogLauncher.showPlayerProfile(this, finger, addFriend, toFollow, rights);
                } else {
                    onPlayerInfoReceived(finger);
                }
                break;
            case 61:
                handleTakeBack(msg);
                break;
            case 15:
                if (msg.arg1 == gameData.id) {
                    onMoveReceived((MoveRecord) msg.getData().getSerializable("move_server_data"));
                }
                break;
            case 63:
                onTakeBackMoves(msg.arg1);
                break;
            case 51:
                showChatMessage(msg);
                break;
            case 17:
                onAbortOffer();
                break;
            case 18:
                onDrawOffer();
                break;
            case 19:
                onOffersDeclined();
                break;
            case 54:
                args = msg.getData();
                dismissByTag(DIALOG_LOADING_DIALOG);
                showDialogByTag(DIALOG_USER_ACTION_DIALOG, args);
                break;
            case 16:
                onGameEnd(GameResult.fromWireName((String) msg.obj));
                break;
            // A server clock sync; it also ends a pending more-time request.
            case 60:
                moreTimeRequested = false;
                args = msg.getData();
                restoreClocks(args.getInt("game_white_time"),
                        args.getInt("game_black_time"),
                        args.getInt("game_white_lag"),
                        args.getInt("game_black_lag"));
                break;
            // The toast appears only when moreTimeRequested is false, that is, when the user did
            // not ask for the time.
            case 62:
                if (!moreTimeRequested) {
                    Toast.makeText(getContext(), getString(R.string.game_minute_added), Toast.LENGTH_LONG).show();
                }
                moreTimeRequested = false;
                break;
            default:
                super.onMessage(msg);
                break;
        }
    }

    /**
     * When takebacks are disabled only the count is kept, and updateMenu keeps the accept item
     * hidden. When enabled, a request right after the user's own move opens the accept dialog;
     * otherwise a single toast appears until a move or withdrawal resets takeBackNotShown.
     */
    protected void handleTakeBack(Message msg) {
        if (takeBackEnabled) {
            Bundle bundle = new Bundle();
            bundle.putInt("take_back", msg.arg1);
            Analytics.log("devlog", "take back proposal" + String.valueOf(takeBackPending));
            if (takeBackPending) {
                showDialogByTag(DIALOG_TAKEBACK_DIALOG, bundle);
                takeBackPending = false;
                takeBackNotShown = false;
            }
            if (!takeBackPending && takeBackNotShown) {
                Toast.makeText(getContext(), String.format(getString(R.string.game_takeback_prop_title), msg.arg1), Toast.LENGTH_LONG).show();
                takeBackNotShown = false;
            }
        }
        pendingTakeBacks = msg.arg1;
    }

    /**
     * Removes the withdrawn moves from the main line and re-enters the beginning phase at 5
     * entries or fewer. It then recomputes the takeback and abort expectations from whose turn it
     * now is, as a received move does, and rebuilds the menu for the resign title.
     */
    protected void onTakeBackMoves(int numberOfMoves) {
        for (int i = 0; i < numberOfMoves; i++) {
            deleteMainLineMove();
        }
        if (!beginningOfGame && (game.getMainLineSize() <= 5)) {
            beginningOfGame = true;
        }
        takeBackPending = (gameData.relation != game.getPlayer());
        takeBackNotShown = !takeBackPending;
        abortAwaited = takeBackPending;
        abortNotified = !abortAwaited;
        Analytics.log("devlog", "game take back " + String.valueOf(takeBackPending));
        if (gameData.relation == PlayerSide.white || gameData.relation == PlayerSide.black) {
            Toast.makeText(getContext(), String.format(getString(R.string.game_moves_withdrawn_own), numberOfMoves), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getContext(), String.format(getString(R.string.game_moves_withdrawn), numberOfMoves), Toast.LENGTH_LONG).show();
        }
        pendingTakeBacks = 0;
        getActivity().supportInvalidateOptionsMenu(); // update refuse to play/resign menu item title
    }

    /**
     * A decline clears only the incoming flags; outgoing flags stay set until the next received
     * move.
     */
    protected void onOffersDeclined() {
        incomingDrawOffer = false;
        incomingAbortOffer = false;
        Toast.makeText(getContext(), getString(R.string.game_offers_declined), Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the accept dialog when an abort is expected after the user's own move, and otherwise
     * only toasts. Either way incomingAbortOffer ends up true, so repeats are ignored until a move
     * or a decline clears it.
     */
    protected void onAbortOffer() {
        if (!incomingAbortOffer && abortAwaited) {
            showDialogByTagNoArgs(DIALOG_ACCEPT_ABORT_DIALOG);
            incomingAbortOffer = true;
            abortAwaited = false;
            abortNotified = true;
        }
        if (!incomingAbortOffer && abortNotified) {
            Toast.makeText(getContext(), getString(R.string.game_accept_abort_title), Toast.LENGTH_LONG).show();
            abortNotified = true;
            incomingAbortOffer = true;
        }
    }

    /**
     * Returns false for items that neither AppHelper nor this switch handles. The takeback items
     * send a count of 1, 2, or the opponent's pending count.
     */
    public boolean handleMenuItem(MenuItem item) {
        boolean result = true;
        if (!AppHelper.handleMenuItem(getContext(), item.getItemId())) {
            switch (item.getItemId()) {
                case R.id.game_chat:
                    // The chat title lists both players with their ratings, formatted under
                    // Locale.US.
                    String name = String.format(Locale.US, "%s. %s[%d] %s %s[%d]",
                            getString(R.string.title_game_chat), gameData.white, gameData.whiteRating,
                            getString(R.string.base_versus), gameData.black, gameData.blackRating);
                    startActivity(AppHelper.createGameChatIntent(getActivity(), gameData.id, name));
                    break;
                case R.id.analyze_game:
                    Game game = copyCurrentLine();
                    Bundle args = BoardUtils.createInvertedGameBundle(game.formPgn(), this.game.getLnDone(), true, isBoardInverted());
                    callbacks.onAnalyse(args);
                    break;
                case R.id.leave_game:
                    showDialogByTagNoArgs(DIALOG_SAVE_GAME_DIALOG);
                    break;
                case R.id.draw:
                    showDialogByTagNoArgs(DIALOG_CONFIRM_DRAW_DIALOG);
                    break;
                case R.id.abort:
                    showDialogByTagNoArgs(DIALOG_CONFIRM_ABORT_DIALOG);
                    break;
                case R.id.resign:
                    showDialogByTagNoArgs(DIALOG_CONFIRM_RESIGN_DIALOG);
                    break;
                case R.id.more_time:
                    moreTimeRequested = true;
                    serverConnection.attach(Request.create(Request.RequestType.GAME_MORE_TIME).setId(gameData.id));
                    break;
                case R.id.accept_abort:
                    serverConnection.attach(Request.create(Request.RequestType.GAME_ABORT_ACPT).setText(String.valueOf(gameData.id)));
                    break;
                case R.id.accept_takeback:
                    serverConnection.attach(Request.create(Request.RequestType.GAME_TAKEBACK).setText(String.valueOf(pendingTakeBacks)).setId(gameData.id));
                    break;
                case R.id.take_back_two:
                    serverConnection.attach(Request.create(Request.RequestType.GAME_TAKEBACK).setText("2").setId(gameData.id));
                    break;
                case R.id.menu_take_back:
                    serverConnection.attach(Request.create(Request.RequestType.GAME_TAKEBACK).setText("1").setId(gameData.id));
                    break;
                default:
                    result = false;
            }
        }
        return result;
    }

    /**
     * Reloads the game from the given state.
     *
     * @param savedInstanceState state
     */
    public void restoreState2(Bundle savedInstanceState) {
        // Closes every game dialog, including user action, leave and save, before resetting and
        // reloading. It then does what onLayoutReady does after a restore: drop pending requests
        // for this game and ask for fresh logon data.
        hideGameDialogs(true);
        onGameReset();
        applySavedState(getView(), savedInstanceState);
        serverConnection.clearPending(gameData.id, this);
        serverConnection.attach(Request.create(Request.RequestType.LOGON_DATA_GET).setId(gameData.id));
    }

    /**
     * Live games for non-observers show draw only on the user's turn with no offer either way,
     * abort only with no abort offer, and accept-abort only for an incoming offer. Takeback items
     * follow pendingTakeBacks, and the resign title follows the beginning phase. Observers,
     * countdown (status 1) and finished games lose every game action, and during countdown leave
     * and analyze are hidden too. This method only ever hides more-time.
     */
    public void updateMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.feedback);
        if (item != null) {
            item.setVisible(false);
        }
        MenuItem leave = menu.findItem(R.id.leave_game);
        MenuItem analyze = menu.findItem(R.id.analyze_game);
        MenuItem drawOffer = menu.findItem(R.id.draw);
        MenuItem abortOffer = menu.findItem(R.id.abort);
        MenuItem acceptAbort = menu.findItem(R.id.accept_abort);
        MenuItem acceptTakeback = menu.findItem(R.id.accept_takeback);
        MenuItem resign = menu.findItem(R.id.resign);
        MenuItem takeBack = menu.findItem(R.id.menu_take_back);
        MenuItem takeBackTwo = menu.findItem(R.id.take_back_two);
        MenuItem moreTime = menu.findItem(R.id.more_time);

        if ((gameData.status != 3) && (gameData.relation != PlayerSide.observe)) {
            leave.setVisible(true);
            analyze.setVisible(true);
            if (gameData.relation == game.getPlayer()) {
                if (!outgoingDrawOffer && !incomingDrawOffer) {
                    drawOffer.setVisible(true);
                } else {
                    drawOffer.setVisible(false);
                }
            } else {
                drawOffer.setVisible(false);
            }

            if (!outgoingAbortOffer && !incomingAbortOffer) {
                abortOffer.setVisible(true);
            } else {
                abortOffer.setVisible(false);
            }
            if (outgoingAbortOffer) {
                acceptAbort.setVisible(false);
            } else if (incomingAbortOffer) {
                acceptAbort.setVisible(true);
            } else {
                acceptAbort.setVisible(false);
            }
            if (takeBackEnabled) {
                if (pendingTakeBacks > 0) {
                    acceptTakeback.setVisible(true);
                    takeBack.setVisible(false);
                    takeBackTwo.setVisible(false);
                } else {
                    acceptTakeback.setVisible(false);
                    takeBack.setVisible(true);
                    takeBackTwo.setVisible(true);
                }
            } else {
                acceptTakeback.setVisible(false);
                takeBack.setVisible(false);
                takeBackTwo.setVisible(false);
            }
            if (beginningOfGame) {
                resign.setTitle(R.string.menu_refuse_to_play);
            } else {
                resign.setTitle(R.string.menu_resign);
            }
            resign.setVisible(true);
        } else {
            leave.setVisible(gameData.status != 1);
            analyze.setVisible(gameData.status != 1);
            drawOffer.setVisible(false);
            abortOffer.setVisible(false);
            resign.setVisible(false);
            takeBack.setVisible(false);
            takeBackTwo.setVisible(false);
            moreTime.setVisible(false);
            acceptAbort.setVisible(false);
            acceptTakeback.setVisible(false);
        }
    }

    /**
     * Connects to Games only when automatic sign-in is on; onStop disconnects in every case.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (AppSettings.isPlusAutoSignIn(getContext())) {
            gamesClient.connect(getActivity());
        }
    }

    @Override
    public void onStop() {
        gamesClient.disconnect();
        super.onStop();
    }

    /**
     * Tracks a play streak through two stored times, the first and the last game. Only the highest
     * tier reached is unlocked per call: with the first game 8 days back, persistent7 is unlocked
     * and the others are skipped. The month tier uses 29 days.
     */
    protected void checkPlayStreak() {
        long last = AppSettings.getContinuousPlayLast(getContext());
        long lastDate = new Date().getTime();
        long twoDays = 1000L * 60 * 60 * 24 * 2;
        long sixDays = 1000L * 60 * 60 * 24 * 6;
        long month = 1000L * 60 * 60 * 24 * 29;
        // a break of about 41 hours restarts the streak
        if ((last == 0) || (lastDate - last > 1.4688E08)) {
            AppSettings.setContinuousPlayFirst(getContext(), lastDate);
            AppSettings.setContinuousPlayLast(getContext(), lastDate);
        } else {
            AppSettings.setContinuousPlayLast(getContext(), lastDate);
            long first = AppSettings.getContinuousPlayFirst(getContext());

            if (lastDate - first > month) {
                unlockAchievement(getString(R.string.achievement_perfective));
            } else if (lastDate - first > sixDays) {
                unlockAchievement(getString(R.string.achievement_persistent7));
            } else if (lastDate - first > twoDays) {
                unlockAchievement(getString(R.string.achievement_persistent3));
            }
        }
    }

    protected void incrementAchievement(String achievement) {
        // The connection check and the offline queue update run under syncLock, the same lock held
        // while onSignInSucceeded flushes the queue.
        synchronized (syncLock) {
            if (gamesClient.getApiClient().isConnected()) {
                Games.Achievements.increment(gamesClient.getApiClient(), achievement, 1);
            } else {
                // While offline, achievements are queued by name with no duplicates.
                // onSignInSucceeded later applies each queued increment once, by 1.
                ArrayList<String> achievements = AppSettings.getUnincrementedAchievements(getContext());
                if (!achievements.contains(achievement)) {
                    achievements.add(achievement);
                    AppSettings.setUnincrementedAchievements(getContext(), achievements);
                }
            }
        }
    }

    /**
     * Same pattern as incrementAchievement, with a separate queue of achievements waiting to be
     * unlocked.
     */
    protected void unlockAchievement(String achievement) {
        synchronized (syncLock) {
            if (gamesClient.getApiClient().isConnected()) {
                Games.Achievements.unlock(gamesClient.getApiClient(), achievement);
            } else {
                ArrayList<String> achievements = AppSettings.getUnregisteredAchievements(getContext());
                if (!achievements.contains(achievement)) {
                    achievements.add(achievement);
                    AppSettings.setUnregisteredAchievements(getContext(), achievements);
                }
            }
        }
    }

    /**
     * Offline, each leaderboard keeps one pending score, so a later rating replaces an earlier
     * unsent one.
     */
    protected void submitScore(String leaderboard, int increment) {
        synchronized (syncLock) {
            if (gamesClient.getApiClient().isConnected()) {
                Games.Leaderboards.submitScore(gamesClient.getApiClient(), leaderboard, increment);
            } else {
                AppSettings.setUnsubmittedLeaderboardScore(getContext(), leaderboard, increment);
            }
        }
    }

    /**
     * Submits a stored score only when it is above zero, then stores -1 so it is not sent again; a
     * stored 0 is never submitted. Called only from onSignInSucceeded, inside syncLock.
     */
    protected void submitLeaderboardScore(String leaderboard) {
        int inc = AppSettings.getUnsubmittedLeaderboardScore(getContext(), leaderboard);
        if (inc > 0) {
            Games.Leaderboards.submitScore(gamesClient.getApiClient(), leaderboard, inc);
            AppSettings.setUnsubmittedLeaderboardScore(getContext(), leaderboard, -1);
        }
    }

    /**
     * Guards the Games connection checks and the offline queues. It is set when the instance is
     * constructed, so it exists before any method runs.
     */
    private final Object syncLock = new Object();
    private boolean leaderboardPending = false;

    /**
     * Flushes what was queued while offline: unlocks, increments of one each, each leaderboard's
     * stored score, then a leaderboard view the user asked for. Skipped when the fragment has no
     * context.
     */
    @Override
    public void onSignInSucceeded() {
        if (getContext() != null) {
            synchronized (syncLock) {
                ArrayList<String> achievements = AppSettings.getUnregisteredAchievements(getContext());
                for (int i = 0; i < achievements.size(); i++) {
                    Games.Achievements.unlock(gamesClient.getApiClient(), achievements.get(i));
                }
                achievements.clear();
                AppSettings.setUnregisteredAchievements(getContext(), achievements);

                achievements = AppSettings.getUnincrementedAchievements(getContext());
                for (int i = 0; i < achievements.size(); i++) {
                    Games.Achievements.increment(gamesClient.getApiClient(), achievements.get(i), 1);
                }
                achievements.clear();
                AppSettings.setUnincrementedAchievements(getContext(), achievements);

                submitLeaderboardScore(getString(R.string.leaderboard_blitz));
                submitLeaderboardScore(getString(R.string.leaderboard_bullet));
                submitLeaderboardScore(getString(R.string.leaderboard_chess_960));
                submitLeaderboardScore(getString(R.string.leaderboard_standard));

                if (leaderboardPending) {
                    Stats.GameType type = Stats.GameType.classify(gameData.time, gameData.inc, gameData.chess960);
                    startActivityForResult(Games.Leaderboards.getLeaderboardIntent(gamesClient.getApiClient(), getLeaderboardName(type)), 1000);
                    leaderboardPending = false;
                }
            }
        }
    }

    /**
     * Turns queueing off on the shared handler, sets up Games and the ad manager, and reads the
     * takeback setting, which a saved state may later override.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHandler2.setQueueing(false);
        gamesClient = new GamesClient(getActivity(), 1);
        gamesClient.setConnectionCallbacks(this);
        ratingPrompt = new AdManager(getActivity());
        ratingPrompt.initialize();
        takeBackEnabled = AppSettings.isTakebackEnabled(getContext());
    }

    /**
     * Registers this fragment with the shared connection for its game id. From here until onPause
     * it also receives uiHandler2 posts.
     */
    @Override
    public void onResume() {
        super.onResume();
        serverConnection.attachAndSend(gameData.id, this);
        // receive externally requested actions
        uiHandler2.attach(this);
    }

    /**
     * Mirrors onResume: sendCommand runs for the game id, and the handler is detached before the
     * base pause.
     */
    @Override
    public void onPause() {
        serverConnection.sendCommand(gameData.id);
        // stop receiving handler events
        uiHandler2.detach();
        super.onPause();
    }

    /**
     * Only the takeback setting is handled here; every other key goes to the base class.
     */
    @Override
    protected void onPreferenceChanged(String key) {
        if (getString(R.string.pref_game_takeback_enabled_key).equals(key)) {
            takeBackEnabled = AppSettings.isTakebackEnabled(getContext());
        } else {
            super.onPreferenceChanged(key);
        }
    }

    /**
     * Only a recreated fragment restores here. After the restore, pending requests for the game
     * are cleared and fresh logon data is requested.
     */
    @Override
    protected void onLayoutReady(View view, Bundle savedInstanceState) {
        super.onLayoutReady(view, savedInstanceState);
        setClockVisibility(true);
        if (savedInstanceState != null) {
            applySavedState(view, savedInstanceState);
            serverConnection.clearPending(gameData.id, this);
            serverConnection.attach(Request.create(Request.RequestType.LOGON_DATA_GET).setId(gameData.id));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        saveState(savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Writes what applySavedState reads back. SA_RESTORE_GAME tells it to take the board from the
     * base class state instead of reloading the server's position.
     */
    private void saveState(Bundle saveInstanceState) {
        saveInstanceState.putBoolean(SA_RESTORE_GAME, true);
        saveInstanceState.putBoolean(SA_MOVE_SENT, moveSent);
        // offers
        saveInstanceState.putBoolean(SA_IN_DRAW_OFFER, incomingDrawOffer);
        saveInstanceState.putBoolean(SA_IN_ABORT_OFFER, incomingAbortOffer);
        saveInstanceState.putBoolean(SA_OUT_DRAW_OFFER, outgoingDrawOffer);
        saveInstanceState.putBoolean(SA_OUT_ABORT_OFFER, outgoingAbortOffer);
        saveInstanceState.putSerializable(SA_GAME_SERVER_DATA, gameData);
        saveInstanceState.putSerializable(SA_LOGON_DATA, logonData);

        saveInstanceState.putInt(SA_PING, ping);
        saveInstanceState.putBoolean(SA_TAKEBACK_ENABLED, takeBackEnabled);

        // Each square is written only when it is set, so a lone from square is saved but not
        // restored.
        if (premoveFrom != null) {
            saveInstanceState.putInt(PM_FROM_X, premoveFrom.x);
            saveInstanceState.putInt(PM_FROM_Y, premoveFrom.y);
        }
        if (premoveTo != null) {
            saveInstanceState.putInt(PM_TO_X, premoveTo.x);
            saveInstanceState.putInt(PM_TO_Y, premoveTo.y);
        }

        // The end snapshot is kept only for games with a result, matching the check in
        // applySavedState.
        if (gameData.result != null && globalData != null) {
            saveInstanceState.putString("globaldata", globalData);
        }
    }

    /**
     * callbacks is set only when the host context implements ActiveGameCallbacks.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ActiveGameCallbacks) {
            callbacks = (ActiveGameCallbacks) context;
        }
    }

    /**
     * Host hooks: onGameUpdated after a move or the countdown end, onAnalyse with an analysis
     * bundle, setGameTitle with the ping title, onGameLeft when the game ends, and onGameClosed
     * when the screen should close.
     */
    public interface ActiveGameCallbacks {
        void onGameUpdated();

        void onAnalyse(Bundle args);

        void setGameTitle(String title);

        void onGameLeft();

        void onGameClosed();
    }

    /**
     * Swallows a NullPointerException from dismissByTag, so a failure on one tag does not stop
     * hideGameDialogs from closing the rest.
     */
    private void hideDialog(String tag) {
        try {
            dismissByTag(tag);
        } catch (NullPointerException e) {
            // ignored
        }
    }

    /**
     * A sent move still in flight denies drags at the main line end. On the opponent's turn, a
     * seated user's piece (not one of the side to move) is marked special and allowed, so it can
     * be dragged for a premove. With premoves on, the drag point then drives the selection below.
     */
    @Override
    public MoveHints getSquareInfo(DragMove dragFigure) {
        MoveHints hints = super.getSquareInfo(dragFigure);
        // check if move was sent and is in progress
        if (moveSent && isAtMainLineEnd()) {
            hints.setSpecial(false);
            hints.setPermission(MoveHints.Permission.Deny);
            hints.setTargets(null);
        }
        if (isAtMainLineEnd()) {
            PieceSprite piece = dragFigure.getFrom();
            if (piece != null && game.getPlayer() != gameData.relation
                    && (gameData.relation == PlayerSide.black || gameData.relation == PlayerSide.white)) {
                byte cell = Cells.CellCodec.toCell(piece.getX(), 7 - piece.getY());
                if (!game.isPlayerPiece(cell)) {
                    hints.setSpecial(true);
                    hints.setPermission(MoveHints.Permission.Allow);
                }
            }
            if (AppSettings.isPremoveEnabled(getContext())) {
                Point point = dragFigure.getPoint();
                // A full premove is replaced by a new start on an own piece, or cleared otherwise.
                // With no start, an own piece becomes the start. With a start only, the point
                // becomes the target: a legal pair draws the arrow, and an illegal one restarts
                // from the point if it holds an own piece. A -1 coordinate, or a turn that is not
                // a premove turn, clears the premove.
                if (isPremoveTurn() && point.x != -1 && point.y != -1) {
                    // selected from square should be own
                    if ((premoveFrom != null) && (premoveTo != null)) {
                        if (isOwnPieceAt(point)) {
                            premoveFrom = point;
                            premoveTo = null;
                            hints.setPermission(MoveHints.Permission.AllowSpecial);
                            hints.setSpecial(true);
                        } else {
                            premoveFrom = null;
                            premoveTo = null;
                            hints.setPermission(MoveHints.Permission.Deny);
                        }
                        chessPanel.removeOverlay(PM_LAYER);
                    } else if (premoveFrom == null) {
                        if (isOwnPieceAt(point)) {
                            premoveFrom = point;
                            hints.setPermission(MoveHints.Permission.AllowSpecial);
                            hints.setSpecial(true);
                        } else {
                            hints.setPermission(MoveHints.Permission.Deny);
                        }
                    } else {
                        premoveTo = point;
                        if (isPremoveLegal(premoveFrom, premoveTo)) {
                            drawPremove();
                            hints.setPermission(MoveHints.Permission.Allow);
                            hints.setEnabled(true);
                        } else {
                            premoveFrom = null;
                            premoveTo = null;
                            if (isOwnPieceAt(point)) {
                                premoveFrom = point;
                                hints.setPermission(MoveHints.Permission.AllowSpecial);
                                hints.setSpecial(true);
                            } else {
                                hints.setPermission(MoveHints.Permission.Deny);
                            }
                        }
                    }
                } else {
                    premoveFrom = null;
                    premoveTo = null;
                }
            }
        }
        return hints;
    }

    /**
     * Handles a selected square at the main line end with premoves on. Once a start is chosen, a
     * square that differs from both stored squares becomes the target: a legal pair draws the
     * arrow, and an illegal one clears both squares and sets AllowPassant on the result. With no
     * start chosen nothing changes here, and when it is not a premove turn the premove is cleared.
     */
    @Override
    public EditorFlags getMoveInfo(PieceOnSquare moveInfo) {
        EditorFlags result = super.getMoveInfo(moveInfo);
        if (isAtMainLineEnd() && AppSettings.isPremoveEnabled(getContext()) && moveInfo.getPiece() != null) {
            Point pointSelect = moveInfo.getSquare();
            if (pointSelect.x != -1 && pointSelect.y != -1) {
                if (isPremoveTurn()) {
                    if ((premoveFrom == null || !pointSelect.equals(premoveFrom)) && (premoveTo == null || !pointSelect.equals(premoveTo))) {
                        if (premoveFrom != null) {
                            // destination place is another
                            premoveTo = pointSelect;
                            if (isPremoveLegal(premoveFrom, premoveTo)) {
                                drawPremove();
                            } else {
                                premoveFrom = null;
                                premoveTo = null;
                                result.setAllowPassant(true);
                            }
                        }
                    }
                } else {
                    premoveFrom = null;
                    premoveTo = null;
                }
            }
        }
        return result;
    }
}
