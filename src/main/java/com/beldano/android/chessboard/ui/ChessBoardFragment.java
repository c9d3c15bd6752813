/*
 * A chess board screen that keeps one Game model and mirrors it into three views: a ChessPanel
 * board, a WebView notation page and optional balance and evaluation widgets. User input enters as
 * board callbacks, JavaScript calls, dialog clicks, swipes or buttons, and is turned into messages
 * for uiHandler, so the Game changes and the screen refreshes on the main thread. The Game is
 * always changed first, the notation is then updated in small steps, and refreshBoard redraws
 * everything that comes from the current position. Each instance's handler is reached through a
 * static table of binders keyed by handlerKey. That binder is bound when the layout is ready and
 * released when the view is destroyed. Subclasses adjust behaviour through the empty hooks,
 * getActiveGame and getHandlerSuffix.
 */
package com.beldano.android.chessboard.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.TextView;
import android.widget.Toast;

import com.beldano.android.Analytics;
import com.beldano.android.chessboard.BalancePanel;
import com.beldano.android.chessboard.BoardControl;
import com.beldano.android.chessboard.BoardSettings;
import com.beldano.android.chessboard.ChessPanel;
import com.beldano.android.chessboard.NotationView;
import com.beldano.android.chessboard.PageReadyClient;
import com.beldano.android.chessboard.PageReadyListener;
import com.beldano.android.chessboard.gesture.GestureType;
import com.beldano.android.chessboard.drawing.BoardOverlay;
import com.beldano.android.chessboard.drawing.OverlayFactory;
import com.beldano.android.chessboard.settings.BoardUtils;
import com.beldano.android.chessboard.settings.LibrarySettings;
import com.beldano.android.chessboard.data.DragMove;
import com.beldano.android.chessboard.data.EditorFlags;
import com.beldano.android.chessboard.data.MoveHints;
import com.beldano.android.chessboard.data.PieceOnSquare;
import com.beldano.android.chessboard.data.SquareMarks;
import com.beldano.android.chessboard.ui.dialog.EvaluationDialog;
import com.beldano.android.chessboard.ui.dialog.PromotionAdapter;
import com.beldano.android.chessboard.ui.deferred.HandlerBinder;
import com.beldano.android.chessboard.ui.widget.EvaluationGraphView;
import com.beldano.android.resources.R;
import com.beldano.android.swipeactionslayout.SwipeActionsLayout;
import com.beldano.android.swipeactionslayout.SwipeDirection;
import com.beldano.android.ui.BaseFragment;
import com.beldano.android.ui.filechooser.AlertDialogFragment;
import com.beldano.android.util.ClipboardUtils;
import com.beldano.android.util.ShareUtils;
import com.beldano.android.util.TextLoader;
import com.beldano.gamer.Cells.CellCodec;
import com.beldano.gamer.Game;
import com.beldano.gamer.Move;
import com.beldano.gamer.PlayerSide;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Works as the board panel's callback (BoardControl) and as the listener that the notation page's
 * web client calls once the page has loaded. Nearly all of its public and protected methods assume
 * that onLayoutReady has already bound chessPanel and notationView.
 */
public class ChessBoardFragment extends BaseFragment implements BoardControl, PageReadyListener {
    /**
     * Passed to bindNotationView. With reload set, and no saved notation state, the page is loaded
     * from an empty template and then filled by refreshNotation, rather than being built with the
     * moves already in it.
     */
    public static class NotationOptions {
        public boolean reload = false;
    }

    /**
     * Exposed to the notation page's JavaScript under the name in ID. WebView calls these methods
     * on a thread other than the UI thread, so the navigation calls only post messages to
     * uiHandler and never touch the Game directly. While interactive is false they are dropped.
     */
    public class NotationJsBridge {
        public static final String ID = "Notation";

        /**
         * Receives the notation id of a clicked move as a string. Message 10 parses it with
         * Integer.parseInt, so the page must pass a decimal number.
         */
        @JavascriptInterface
        public void GoToPos(String id) {
            if (interactive)
                uiHandler.obtainMessage(10, id).sendToTarget();
        }

        @JavascriptInterface
        public void GoToStart() {
            if (interactive)
                uiHandler.obtainMessage(11).sendToTarget();
        }

        @JavascriptInterface
        public void LogCat(String sStr) {
            Analytics.log("nota_js_log", sStr);
        }

        @JavascriptInterface
        public void outHtml(String sStr) {
            sStr = "" + sStr;
        }
    }

    /**
     * Static, so a HandlerBinder outlives any one fragment instance and is shared by every
     * instance that has the same handlerKey. The promotion dialog uses it to reach whichever
     * handler is bound at click time, rather than holding on to this instance's uiHandler.
     */
    protected static final Hashtable<String, HandlerBinder> handlers = new Hashtable<>();
    protected NotationView notationView = null;
    protected PageReadyClient notationWebClient = null;
    protected ChessPanel chessPanel = null;
    protected SquareMarks boardOptions = null;
    protected BalancePanel balancePanel = null;
    protected TextView evalText = null;
    protected View evalTextContainer = null;
    protected EvaluationGraphView evalGraph = null;
    protected View evalGraphContainer = null;

    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    private GameImportListener moveListener = null;

    /**
     * Gates JavaScript navigation and the navigation methods. setInteractive changes it together
     * with the panel and notation interaction flags.
     */
    private boolean interactive = true;
    /**
     * Sticky: once any position has shown an evaluation, it stays true, so evaluation views are
     * kept in the layout for later positions that have none.
     */
    private boolean hasEval = false;
    /**
     * Number of tactic overlays currently on the panel, which are keyed cb_mrk0 up to cb_mrkN-1.
     * clearMarkers depends on this count to find them again.
     */
    private int markerCount = 0;

    protected Game game = new Game();
    protected PlayerSide playerColor = PlayerSide.white;
    /**
     * onCreate replaces this with the base string plus getHandlerSuffix(), so fragments that must
     * not share a binder should return different suffixes.
     */
    protected String handlerKey = "ChessBoardHandler";

    /**
     * Message codes: 100 is a move, 103 move animation done, 101 page ready, 102 gesture, 10 and 11
     * notation navigation, and 104 a cell touch.
     */
    @SuppressLint("HandlerLeak")
    protected Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread. This lets the board callbacks, JavaScript and dialogs post
            // here from anywhere, while every change to the Game and to the views happens in one
            // place.
            Move move;
            switch (msg.what) {
                // A Move object comes from the promotion dialog. Otherwise arg1 and arg2 hold the
                // cells posted by tryMove, and a new Move is built from them.
                case 100:
                    if (msg.obj != null)
                        move = (Move) msg.obj;
                    else
                        move = game.createMove((byte) msg.arg1, (byte) msg.arg2);
                    // When the promotion is still unchosen and auto-promote is off, the move is
                    // parked in the dialog and nothing is applied yet. It comes back here as a
                    // message 100 with its promotion set, and then passes this check.
                    if (checkPromotion(move)) {
                        onMove(move);
                        if (moveListener != null)
                            moveListener.onMoveChosen(move);
                    }
                    break;
                case 103:
                    onMoveDone((byte) msg.arg1, (byte) msg.arg2);
                    break;
                case 101:
                    notationView.setVisibility(View.VISIBLE);
                    notationView.setPauseScripts(false);
                    break;
                case 102:
                    handleGesture((GestureType) msg.obj);
                    break;
                case 11:
                    beforeNavigate();
                    goToFirstMove();
                    break;
                case 10:
                    beforeNavigate();
                    goToMove(Integer.parseInt((String) msg.obj));
                    break;
                case 104:
                    onCellTouched((byte) msg.arg1);
                default:
                    break;
            }
        }
    };

    /**
     * Builds a separate Game with the same PGN header and the first length moves of the current
     * line. With isCurrentLine the whole line is copied, for example all 40 moves even when the
     * user has stepped back to move 12. Otherwise only the moves up to the shown position are
     * copied, which is 12 in that example.
     */
    private Game copyGame(boolean isCurrentLine) {
        Game copy = new Game();
        copy.loadPgn(game.formPgnHeader());
        int length = isCurrentLine
                ? game.getCurrentLineSize()
                : game.getLnDone();
        for (int i = 0; i < length; i++)
            copy.addMove(game.getLnMove(i));
        return copy;
    }

    /**
     * Fills the notation page template. Callers pass empty strings when the content will be
     * restored or sent afterwards through notationView, rather than built into the HTML.
     */
    private String fillNotationTemplate(String template, String annotation, String moves, String result, String termination) {
        return template
                .replace("%%NOTATION_STYLES%%", LibrarySettings.getSettings().getNotationHtml(getContext()))
                .replace("%%INITIAL_ANNOTATION%%", annotation)
                .replace("%%INITIAL_MOVES%%", moves)
                .replace("%%INITIAL_GAME_RESULT%%", result)
                .replace("%%INITIAL_TERMINATION%%", termination);
    }

    /**
     * Only codes that start with X are turned into overlays. Tokens that OverlayFactory cannot
     * parse are skipped without using up a number, so two valid tokens get cb_mrk0 and cb_mrk1,
     * and markerCount becomes 2.
     */
    private void addMarkers(String code) {
        if (code != null && code.charAt(0) == 'X') {
            ArrayList<String> tokens = BoardUtils.parseTokens(code);
            BoardOverlay errorOverlay;
            for (int i = 0; i < tokens.size(); i++) {
                errorOverlay = OverlayFactory.parseOverlay(tokens.get(i));
                if (errorOverlay != null) {
                    chessPanel.setPieceOverlay("cb_mrk" + markerCount, errorOverlay);
                    markerCount++;
                }
            }
        }
    }

    protected static HandlerBinder handlerFor(String handlerKey) {
        return handlers.get(handlerKey);
    }

    /**
     * Returns false only when a dialog has taken over the move. When auto-promote is on, an
     * unchosen promotion is filled in at once and the move goes ahead.
     */
    private boolean checkPromotion(Move move) {
        if (move.isPromotion() && move.promotion == 0) {
            if (!BoardSettings.isAutoPromote(getContext())) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("game_current_move", move);
                showDialogByTag("pawn_promotion", bundle);
                return false;
            } else
                move.promotion = 5;
        }
        return true;
    }

    /**
     * Builds a material balance from the 32 piece slots. Codes below 16 add to a counter and codes
     * of 16 and above subtract from the same counter, with 16 removed. Codes 7 and 23 are both
     * counted in slot 3.
     */
    private ArrayList<Integer> getMissingPieces() {
        ArrayList<Integer> pieces = new ArrayList<>();
        byte[] availablePieces = game.getPieces();
        byte[] realPieces = new byte[7];
        // For example, codes 2 and 18 both land on slot 1 and cancel each other. A lone code 5
        // leaves slot 4 at +1, and two unmatched code-21 entries leave slot 4 at -2.
        for (int i = 0; i < 32; i++) {
            if (availablePieces[i] != 0)
                if (availablePieces[i] < 16) {
                    if (availablePieces[i] != 7)
                        realPieces[availablePieces[i] - 1]++;
                    else
                        realPieces[3]++;
                } else {
                    if (availablePieces[i] != 23)
                        realPieces[availablePieces[i] - 16 - 1]--;
                    else
                        realPieces[3]--;
                }
        }
        // Each surplus is written out again as one code per unit: +1 in slot 4 gives code 5, and
        // -2 in slot 4 gives code 21 twice. Slots that balance out add nothing. Code 7 and code 23
        // are never emitted, because their counts were folded into slot 3.
        for (int i = 0; i < 7; i++)
            if (realPieces[i] != 0)
                if (realPieces[i] > 0)
                    for (int j = 0; j < realPieces[i]; j++)
                        pieces.add(i + 1);
                else
                    for (int j = 0; j < -realPieces[i]; j++)
                        pieces.add(i + 16 + 1);
        return pieces;
    }

    private ArrayList<Integer> getCapturedPieces() {
        ArrayList<Integer> pieces = new ArrayList<>();
        byte[] capturedPieces = game.getCapturedPieces();
        for (int piece : capturedPieces)
            pieces.add(piece);
        return pieces;
    }

    private void enableAutoPromote() {
        BoardSettings.setAutoPromote(getContext(), true);
    }

    /**
     * A finished game (mate, stalemate or insufficient material) reports the fixed score of its
     * result. Otherwise the value is the evaluation annotation stored for the current ply.
     */
    private int getComputerEval() {
        GameResult gameEndState = getGameEndState();
        return gameEndState != GameResult.NONE
                ? gameEndState.getScore()
                : game.getAntComputerValue(game.getCounter());
    }

    /**
     * Drawing is paused so that removing many overlays causes one redraw. The counter is reset so
     * that the next addMarkers starts again at cb_mrk0.
     */
    private void clearMarkers() {
        chessPanel.pauseDrawing();
        for (int i = 0; i < markerCount; i++)
            chessPanel.removeOverlay("cb_mrk" + i);
        chessPanel.resumeDrawing();
        markerCount = 0;
    }

    /**
     * Redraws everything that comes from the current position inside one pause/resume pair:
     * pieces, the last-move highlight, balance, evaluation and tactic markers. The old markers are
     * cleared first, so that markers from the previous position do not pile up. onPositionChanged
     * runs before drawing resumes, so subclass changes are drawn in the same pass.
     */
    protected void refreshBoard() {
        chessPanel.pauseDrawing();
        clearMarkers();
        chessPanel.setHighlights(null);
        chessPanel.setBoardState(game.getPieces(), game.getPlaces());
        Move previousMove = game.getCurrentMove();
        chessPanel.highlightMove("last_move", previousMove.from, previousMove.to);
        refreshBalance();
        refreshEval();
        // Annotation type 15 of the current ply holds the tactic marker codes that addMarkers
        // parses.
        for (String tactic : game.getAntDataType(game.getCounter(), (byte) 15))
            addMarkers(tactic);
        onPositionChanged();
        chessPanel.resumeDrawing();
    }

    /**
     * Replaces all four notation sections and then selects the current move. It is used after
     * changes that the incremental makeMove2/appendMove2 calls cannot express, such as a new game
     * or a change of notation language.
     */
    protected void refreshNotation() {
        notationView.setAnnotationHtml(game.formHTMLGameAnnotation());
        notationView.setMovesHtml(game.formHTMLPgn());
        notationView.setGameResultHtml(game.formHTMLGameResult());
        notationView.setTerminationHtml(game.formHTMLGameTermination());
        notationView.goToMove2(game.getIdOfCurrentMove());
    }

    protected void refreshBalance() {
        if (balancePanel != null && getContext() != null) {
            ArrayList<Integer> balance;
            if (BoardSettings.isShowCaptured(getContext())) {
                balancePanel.setShowCaptured(true);
                balance = getCapturedPieces();
            } else {
                balancePanel.setShowCaptured(false);
                balance = getMissingPieces();
            }
            balancePanel.setBalance(balance);
        }
    }

    /**
     * Text is hidden with INVISIBLE, rather than GONE, once any evaluation has been seen, so the
     * layout does not jump. For example: no evaluation yet gives both GONE; a value of 35 gives
     * both VISIBLE; a later position with no value gives VISIBLE containers and INVISIBLE text and
     * graph.
     */
    protected void refreshEval() {
        // -32768 means no evaluation is available
        int eval = getComputerEval();
        hasEval = hasEval || eval != -32768;
        int fullVis = (eval != -32768 || hasEval) ? View.VISIBLE : View.GONE;
        int textVis = eval != -32768 ? View.VISIBLE : (hasEval ? View.INVISIBLE : View.GONE);
        if (evalText != null && evalTextContainer != null) {
            if (eval != -32768)
                evalText.setText(BoardUtils.formatEvalText(getContext(), eval, false));
            evalText.setVisibility(textVis);
            evalTextContainer.setVisibility(fullVis);
        }
        if (evalGraph != null && evalGraphContainer != null) {
            evalGraph.setEval(eval);
            evalGraph.setVisibility(textVis);
            evalGraphContainer.setVisibility(fullVis);
        }
    }

    /**
     * True only on the main line with every move of that line played, so insertMove can append and
     * move forward instead of saving and restoring the position.
     */
    protected boolean isAtMainLineEnd() {
        return game.isMainLine() && game.getLnDone() == game.getCurrentLineSize();
    }

    protected void swipePrev() {
        goToPrevMove();
    }

    protected void swipeNext() {
        goToNextMove();
    }

    public PlayerSide getPlayerColor() {
        return playerColor;
    }

    public Game getGame() {
        return game;
    }

    public boolean isBoardInverted() {
        return boardOptions.getActive();
    }

    /**
     * Notation comes first, and then the board, which itself refreshes balance and evaluation.
     */
    public void refreshAll() {
        refreshNotation();
        refreshBoard();
        refreshBalance();
    }

    @Override
    public DialogFragment createDialog(String type, Bundle params) {
        DialogFragment dialog;
        if ("pawn_promotion".equals(type)) {
            // When the auto-promote row is hidden, the adapter list starts one row later, so the
            // click handler adds 1 to which to keep the same case numbers.
            final boolean showAutoPromote = params.getBoolean("show_autopromote_option", true);
            final Move move = (Move) params.getSerializable("game_current_move");
            final PromotionAdapter adapter = new PromotionAdapter(getContext(), android.R.layout.select_dialog_singlechoice);
            final String key = handlerKey;
            adapter.setIncludeFirst(showAutoPromote);
            adapter.setBlack(game.getPlayer() == PlayerSide.black);
            dialog = new AlertDialogFragment().setTitle(getString(R.string.game_pawn_promotion_title)).setAlpha(204).setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Case 0, the auto-promote row, falls through on purpose: it turns the setting
                    // on and also picks the same promotion as case 1.
                    switch (!showAutoPromote ? which + 1 : which) {
                        case 0:
                            enableAutoPromote();
                        case 1:
                            move.promotion = 5;
                            break;
                        case 2:
                            move.promotion = 4;
                            break;
                        case 3:
                            move.promotion = 3;
                            break;
                        case 4:
                            move.promotion = 2;
                            break;
                    }
                    // The move is sent through the binder found by the captured key, and not
                    // through a direct handler reference, because the dialog can outlive the
                    // fragment that opened it. It then reaches message 100 again with its
                    // promotion set.
                    handlerFor(key).dispatchOrQueue(Message.obtain(null, 100, move));
                    dialog.dismiss();
                }
            });
            // It cannot be cancelled, because the move stays pending until one of the pieces is
            // picked.
            dialog.setCancelable(false);
        } else if ("computer_eval".equals(type))
            dialog = createEndDialog(getComputerEval());
        else
            dialog = super.createDialog(type, params);
        return dialog;
    }

    /**
     * Tells the panel how to treat a drag or tap. In two-click mode, with a piece already chosen
     * and a target on the board that is a legal move, it only enables the move. Otherwise the
     * touched square is allowed, and optionally shown with its legal targets, only if the side to
     * move may select that piece there.
     */
    @Override
    public MoveHints getSquareInfo(DragMove drag) {
        MoveHints info = new MoveHints();
        if (drag.getFrom() != null && BoardSettings.isTwoClicks(getContext())) {
            Point end = drag.getPoint();
            if (end.x != -1 && end.y != -1 && canMove(drag.getFrom().getLocation(), end)) {
                info.setEnabled(true);
                return info;
            }
        }
        if (drag.getTo() != null) {
            if (canSelect(drag.getTo().getLocation())) {
                info.setPermission(MoveHints.Permission.Allow);
                info.setSpecial(true);
                if (BoardSettings.isShowAvailableMoves(getContext()))
                    info.setTargets(getLegalTargets(drag.getTo().getLocation()));
            } else {
                info.setSpecial(false);
                info.setPermission(MoveHints.Permission.Deny);
            }
        }
        return info;
    }

    /**
     * tryMove does more than check: when the move is legal it also posts message 100, so asking
     * for this info is what actually plays the move. An x or y of -1 marks a square off the board,
     * and tryMove is skipped for it.
     */
    @Override
    public EditorFlags getMoveInfo(PieceOnSquare rel) {
        EditorFlags info = new EditorFlags();
        if (rel.getPiece() != null) {
            Boolean twoClicks = BoardSettings.isTwoClicks(getContext());
            if (rel.getSquare().x != -1 && rel.getSquare().y != -1 && tryMove(rel.getPiece().getLocation(), rel.getSquare())) {
                info.setAllowEdit(true);
                info.setAllowPassant(true);
                info.setSelected(rel.getSquare());
            } else {
                info.setAllowPassant(true);
                info.setAllowEdit(!twoClicks);
                info.setAllowCastling(!twoClicks);
            }
        }
        return info;
    }

    /**
     * The last-move overlay is created again from the current marker theme before the redraw, so
     * the highlightMove call in refreshBoard has an overlay to draw.
     */
    @Override
    public void resetBoard() {
        chessPanel.setPieceOverlay("last_move", OverlayFactory.createOverlay(BoardSettings.getMarkerTheme(getContext())));
        refreshBoard();
        onBoardReset();
    }

    protected void onCellTouched(byte cell) {

    }

    /**
     * Called by refreshBoard, so after every change of the shown position.
     */
    protected void onPositionChanged() {
    }

    /**
     * Called when the panel has reset the board, after the board is drawn again.
     */
    protected void onBoardReset() {
    }

    /**
     * Panel callbacks may arrive off the main thread, so the finished animation is handed to
     * uiHandler as message 103.
     */
    @Override
    public void onMoveAnimationDone(byte source, byte target) {
        Message.obtain(uiHandler, 103, source, target).sendToTarget();
    }

    /**
     * Does nothing once the fragment is detached. The Game is moved only when the id differs, but
     * the notation selection and the board are always refreshed, so callers that have already
     * moved the Game still get the screen updated.
     */
    protected void goToMove(int id) {
        if (getActivity() == null || !interactive)
            return;
        if (game.getIdOfCurrentMove() != id)
            game.goToMove(id);
        notationView.goToMove2(id);
        refreshBoard();
    }

    /**
     * A PGN that fails to load, or a saved ply that cannot be reached, is swallowed, and the Game
     * is kept as far as it got. When no color was saved, the side to move in the restored position
     * is used.
     */
    public void restoreState(Bundle state) {
        String pgn = state.getString("game_pgn");
        int counter = state.getInt("game_current_move", 0);
        game = new Game();
        if (pgn != null) {
            try {
                game.loadPgn(pgn);
                game.goToPosition(counter);
            } catch (Game.NativeGamerException ignore) {
            }
        }
        playerColor = PlayerSide.values()[state.getInt("game_color", game.getPlayer().ordinal())];
    }

    /**
     * Each evaluation view is optional in the layout. A tap on either one opens the computer_eval
     * dialog built by createEndDialog.
     */
    protected void bindEvalViews(View root) {
        evalText = (TextView) root.findViewById(R.id.board_eval_text);
        evalTextContainer = root.findViewById(R.id.board_eval_text_container);
        evalGraph = (EvaluationGraphView) root.findViewById(R.id.board_eval_graph);
        evalGraphContainer = root.findViewById(R.id.board_eval_graph_container);
        if (evalText != null)
            evalText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDialogByTagNoArgs("computer_eval");
                }
            });
        if (evalGraph != null)
            evalGraph.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDialogByTagNoArgs("computer_eval");
                }
            });
        refreshEval();
    }

    @Override
    protected void onLayoutReady(View inflated, Bundle savedInstanceState) {
        super.onLayoutReady(inflated, savedInstanceState);
        // The Game must be restored before the panel and notation are bound, because
        // bindNotationView builds the first page from it.
        if (savedInstanceState != null)
            restoreState(savedInstanceState);
        bindChessPanel((ChessPanel) inflated.findViewById(R.id.board_panel), savedInstanceState);
        bindBalancePanel((BalancePanel) inflated.findViewById(R.id.balance_panel));
        bindNotationView((NotationView) inflated.findViewById(R.id.nota), savedInstanceState, new NotationOptions());
        bindEvalViews(inflated);
        bindNavigationButtons(inflated);
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                onPreferenceChanged(key);
            }
        };
        // The listener is kept in a field because SharedPreferences holds listeners weakly and
        // because onDestroyView needs the same instance to unregister it.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(prefListener);
        // The binder was created in onCreate. Binding here means messages sent through it, for
        // example by a promotion dialog, can reach this view's handler.
        handlers.get(handlerKey).bind(uiHandler);
    }

    protected void setNavigationVisible(View root, boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        View navButtons = root.findViewById(R.id.navigation_buttons);
        if (navButtons != null) navButtons.setVisibility(visibility);
    }

    protected void bindBalancePanel(BalancePanel panel) {
        balancePanel = panel;
    }

    /**
     * Options are configured, including the inverted flag from the saved state, before they are
     * given to the panel and before the panel restores its own state.
     */
    protected void bindChessPanel(ChessPanel panel, Bundle savedInstanceState) {
        chessPanel = panel;
        boardOptions = new SquareMarks();
        configureBoardOptions(boardOptions, savedInstanceState);
        chessPanel.setOptions(boardOptions);
        chessPanel.setCallback(this);
        chessPanel.restoreState(savedInstanceState);
    }

    /**
     * Three load paths. With saved notation state, an empty template is loaded and the state is
     * restored into it. With reload requested, an empty template is filled by refreshNotation.
     * Otherwise the HTML is built with the current game already in it.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void bindNotationView(NotationView view, Bundle savedInstanceState, NotationOptions options) {
        notationWebClient = new PageReadyClient(this);
        notationView = view;
        // The view is kept hidden and its scripts paused until the page reports ready, when
        // message 101 shows it and resumes them.
        notationView.setVisibility(View.INVISIBLE);
        notationView.getSettings().setJavaScriptEnabled(true);
        notationView.addJavascriptInterface(new NotationJsBridge(), NotationJsBridge.ID);
        notationView.setWebViewClient(notationWebClient);
        registerForContextMenu(notationView);
        notationView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        StringBuilder builder = new StringBuilder();
        TextLoader.readRawResource(getActivity(), builder, R.raw.notation_html);
        notationView.setPauseScripts(true);
        if (savedInstanceState != null && savedInstanceState.containsKey("key_notation_state")) {
            TextLoader.loadHtml(notationView, fillNotationTemplate(builder.toString(), "", "", "", ""));
            notationView.restoreNotationState(savedInstanceState);
        } else {
            notationView.restoreNotationState(savedInstanceState);
            if (options != null && options.reload) {
                TextLoader.loadHtml(notationView, fillNotationTemplate(builder.toString(), "", "", "", ""));
                refreshNotation();
            } else {
                String annotation = game.formHTMLGameAnnotation();
                String moves = game.formHTMLPgn();
                String result = game.formHTMLGameResult();
                String termination = game.formHTMLGameTermination();
                TextLoader.loadHtml(notationView, fillNotationTemplate(builder.toString(), annotation, moves, result, termination));
                notationView.setNotationHtml(annotation, moves, result, termination);
            }
        }
    }

    /**
     * Passed on as message 102 so that handleGesture runs on the main thread.
     */
    @Override
    public void onGesture(GestureType type) {
        uiHandler.obtainMessage(102, type).sendToTarget();
    }

    /**
     * The board is set to respond to the rotate gesture, and coordinates follow the current
     * preference. The inverted flag is read from the key written by onSaveInstanceState.
     */
    protected void configureBoardOptions(SquareMarks mask, Bundle state) {
        mask.addSquare(GestureType.ROTATE);
        mask.setVisible(BoardSettings.isShowCoordinates(getActivity()));
        if (state != null)
            mask.setActive(state.getBoolean("game_board_inverted", false));
    }

    /**
     * Hook that subclasses can override to handle a played move before or instead of adding it to
     * the game.
     */
    protected void onMove(Move move) {
        addMoveToGame(move);
    }

    public void resetGame(PlayerSide playerSide) {
        playerColor = playerSide;
        game.clear();
        refreshAll();
    }

    /**
     * A null fen keeps the start position left by clear. When the move list fails, the error is
     * rethrown as is. When a fen was given, it is wrapped with the moves and fen in the message.
     * Only the board is refreshed here, not the notation.
     */
    protected void loadPosition(String fen, String moves, PlayerSide playerSide) {
        playerColor = playerSide;
        game.clear();
        if (fen != null) game.loadFen(fen);
        try {
            game.addMovesInMainLine(moves);
        } catch (Game.NativeGamerException e) {
            if (fen != null)
                throw new RuntimeException("Error loading " + moves + " from " + fen + ". Native message = " + e.getMessage());
            else
                throw e;
        }
        refreshBoard();
    }

    /**
     * In examine mode either side may act. Otherwise only the player whose turn it is, and only on
     * that side's pieces. The point's y is flipped with 7 - y before it is encoded, so a point at
     * (4, 7) becomes toCell(4, 0).
     */
    public boolean canSelect(Point piecePosition) {
        boolean hasRight = playerColor == PlayerSide.examine || game.getPlayer() == playerColor;
        if (hasRight) {
            byte sq = CellCodec.toCell(piecePosition.x, 7 - piecePosition.y);
            return game.isPlayerPiece(sq);
        }
        return false;
    }

    public boolean canMove(Point start, Point finish) {
        boolean hasRight = playerColor == PlayerSide.examine || game.getPlayer() == playerColor;
        if (hasRight) {
            byte from = CellCodec.toCell(start.x, 7 - start.y);
            byte to = CellCodec.toCell(finish.x, 7 - finish.y);
            return game.canMakeMove(from, to);
        }
        return false;
    }

    protected void beforeNavigate() {
    }

    /**
     * When the game has ended, the passed value is replaced by the result's fixed score, and the
     * cause text is taken from game_end_causes by the result's ordinal, so that array must follow
     * GameResult's order.
     */
    protected EvaluationDialog createEndDialog(int eval) {
        GameResult result = getGameEndState();
        String header, cause;
        if (result != GameResult.NONE) {
            header = result.getSymbol();
            cause = getResources().getStringArray(R.array.game_end_causes)[result.ordinal()];
            eval = result.getScore();
        } else {
            header = BoardUtils.formatEvalText(getContext(), eval, false);
            cause = BoardUtils.formatEvalText(getContext(), eval, true);
        }
        return EvaluationDialog.newInstance(eval, "", header, cause);
    }

    /**
     * Uses the same 7 - y flip in both directions, so the target points line up with the panel's
     * coordinates. A null move list gives an empty list.
     */
    public ArrayList<Point> getLegalTargets(Point src) {
        int sq = CellCodec.toCell(src.x, 7 - src.y);
        byte[] legalMoves = game.generateMovesFromCell((byte) sq);
        ArrayList<Point> targets = new ArrayList<>();
        if (legalMoves != null)
            for (byte legalMove : legalMoves)
                targets.add(new Point(CellCodec.getFile(legalMove), 7 - CellCodec.getRank(legalMove)));
        return targets;
    }

    @Override
    public void redraw() {
        chessPanel.redrawBoard();
    }

    /**
     * The board is redrawn only after the animation, and only while the fragment is still
     * attached.
     */
    protected void onMoveDone(byte from, byte to) {
        if (getActivity() != null)
            refreshBoard();
    }

    /**
     * All four buttons must be in the layout, while the swipe layout is optional. A left swipe
     * steps back and a right swipe steps forward.
     */
    protected void bindNavigationButtons(View inflated) {
        View goToFirst = inflated.findViewById(R.id.move_first);
        goToFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToFirstMove();
            }
        });

        View goToLast = inflated.findViewById(R.id.move_last);
        goToLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToLastMove();
            }
        });

        View goNext = inflated.findViewById(R.id.move_next);
        goNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToNextMove();
            }
        });

        View goPrev = inflated.findViewById(R.id.move_prev);
        goPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToPrevMove();
            }
        });

        SwipeActionsLayout swipeLayout = (SwipeActionsLayout) inflated.findViewById(R.id.nota_actions_layout);
        if (swipeLayout != null)
            swipeLayout.setActionsListener(new SwipeActionsLayout.SwipeActionsListener() {
                @Override
                public void onSwipe(SwipeDirection direction) {
                    if (direction == SwipeDirection.LEFT)
                        swipePrev();
                    else if (direction == SwipeDirection.RIGHT)
                        swipeNext();
                }
            });
    }

    /**
     * Rotate is the only gesture handled here. It flips the current orientation.
     */
    protected void handleGesture(GestureType type) {
        if (type == GestureType.ROTATE)
            setInverted(!isBoardInverted());
    }

    /**
     * The notation gets a new move node only when the Game reports that one was added. Replaying a
     * move that already exists just selects it.
     */
    protected void addMoveToGame(Move move) {
        game.addMove(move);
        if (game.isNewMoveAdded())
            notationView.makeMove2(game.formHTMLPgnOfLastMove());
        notationView.goToMove2(game.getIdOfCurrentMove());
        refreshBoard();
    }

    public void setPlayerColor(PlayerSide color) {
        playerColor = color;
    }

    /**
     * Does nothing when the orientation does not change. Otherwise the balance panel is flipped to
     * match and the panel receives the changed options.
     */
    public void setInverted(boolean isInverted) {
        if (boardOptions.getActive() != isInverted) {
            boardOptions.setActive(isInverted);
            if (balancePanel != null)
                balancePanel.setInverted(isInverted);
            chessPanel.setThreadOptions(boardOptions);
        }
    }

    /**
     * The cells are encoded before the check, so that a legal move can be posted at once as
     * message 100 with from and to in arg1 and arg2.
     */
    public boolean tryMove(Point start, Point finish) {
        byte from = CellCodec.toCell(start.x, 7 - start.y);
        byte to = CellCodec.toCell(finish.x, 7 - finish.y);
        boolean canMove;
        if (canMove = canMove(start, finish))
            uiHandler.obtainMessage(100, from, to).sendToTarget();
        return canMove;
    }

    /**
     * At the end of the main line, the move is appended and shown. Elsewhere, the position is
     * saved, the move is added to the main line, the notation gets the move, and the position is
     * restored, so the board stays where the user was and is not refreshed.
     */
    protected void insertMove(Move move) {
        chessPanel.pauseDrawing();
        if (isAtMainLineEnd()) {
            game.addMovesInMainLine(move.toLongAlgebraic());
            notationView.appendMove2(game.formHTMLPgnOfLastMove());
            notationView.goToMove2(game.getIdOfLastMoveInMainLine());
            refreshBoard();
        } else {
            game.pushPosition();
            game.addMovesInMainLine(move.toLongAlgebraic());
            notationView.appendMove2(game.formHTMLPgnOfLastMove());
            game.popPosition();
        }
        chessPanel.resumeDrawing();
    }

    /**
     * Each watched preference key updates only the part that depends on it. A text size change
     * reloads the notation page, saving its state before and restoring it after, because the
     * styles are written into the template.
     */
    protected void onPreferenceChanged(String key) {
        if (getContext() != null) {
            if (key.equals(getContext().getString(R.string.pref_board_show_captured_key)))
                refreshBalance();
            else if (key.equals(getContext().getString(R.string.pref_board_show_coordinates_key))) {
                boardOptions.setVisible(BoardSettings.isShowCoordinates(getContext()));
                chessPanel.setThreadOptions(boardOptions);
            } else if (key.equals(getContext().getString(R.string.pref_board_marker_key))) {
                int marker = BoardSettings.getMarkerTheme(getContext());
                BoardOverlay overlay = OverlayFactory.createOverlay(marker);
                chessPanel.replaceOverlay("last_move", overlay);
            } else if (key.equals(getContext().getString(R.string.pref_nota_nationalize_key))) {
                // Language setting 1 selects the national table and 0 the international table, and
                // any other value selects figurine. The table is set on the Game class, so it
                // applies to every Game, and the notation is rebuilt to use it.
                if (BoardSettings.getNotationLanguage(getContext()) == 1)
                    Game.setNationalTable(BoardUtils.getNationalNotation(getContext()));
                else if (BoardSettings.getNotationLanguage(getContext()) == 0)
                    Game.setNationalTable(BoardUtils.getInternationalNotation(getContext()));
                else
                    Game.setNationalTable(BoardUtils.getFigurineNotation(getContext()));
                refreshNotation();
            } else if (key.equals(getContext().getString(R.string.pref_nota_text_size_key))) {
                notationView.setPauseScripts(true);
                Bundle notationState = new Bundle();
                notationView.saveState(notationState, true);
                StringBuilder builder = new StringBuilder();
                TextLoader.readRawResource(getActivity(), builder, R.raw.notation_html);
                TextLoader.loadHtml(notationView, fillNotationTemplate(builder.toString(), "", "", "", ""));
                notationView.restoreNotationState(notationState);
            }
        }
    }

    /**
     * The flag gates JavaScript and button navigation, and the panel and notation get their own
     * interaction switches.
     */
    protected void setInteractive(boolean interactive) {
        this.interactive = interactive;
        chessPanel.setInteractionEnabled(interactive);
        notationView.setInteractionEnabled(interactive);
    }

    /**
     * Called by the notation web client, which may not be on the main thread, so showing the page
     * is done through message 101.
     */
    @Override
    public void onPageReady() {
        uiHandler.sendEmptyMessage(101);
    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    /**
     * Only the result header and the notation's result section change. The board is not refreshed.
     */
    public void setResult(String result) {
        game.addFieldToHeader("Result", result);
        notationView.setGameResultHtml(game.formHTMLGameResult());
    }

    /**
     * Steps forward along the current line only while a move remains. With 3 of 5 moves done it
     * goes to 4, and with 5 of 5 it does nothing.
     */
    public void goToNextMove() {
        if (interactive) {
            Game game = getActiveGame();
            int nextPos = game.getLnDone() + 1;
            if (nextPos <= game.getCurrentLineSize()) {
                game.lnGoTo(nextPos);
                goToMove(game.getIdOfCurrentMove());
            }
        }
    }

    /**
     * Runs when the view is on a side line or before the end of the main line, and then jumps to
     * the end of the line.
     */
    public void goToLastMove() {
        if (interactive) {
            Game game = getActiveGame();
            if (!game.isMainLine() || game.getLnDone() < game.getCurrentLineSize()) {
                game.goToEnd();
                goToMove(game.getIdOfCurrentMove());
            }
        }
    }

    /**
     * goToMove is called even when already at the start, so the board and notation are still
     * brought back into step.
     */
    public void goToFirstMove() {
        if (interactive) {
            Game game = getActiveGame();
            if (game.getLnDone() > 0)
                game.goToStart();
            goToMove(game.getIdOfCurrentMove());
        }
    }

    /**
     * Plies 1 and 0 both end at the start, through goToFirstMove. With 1 move done, prevPos is 0,
     * which fails the test, and goToStart is used.
     */
    public void goToPrevMove() {
        if (interactive) {
            Game game = getActiveGame();
            int prevPos = game.getLnDone() - 1;
            if (prevPos > 0) {
                game.lnGoTo(prevPos);
                goToMove(game.getIdOfCurrentMove());
            } else
                goToFirstMove();
        }
    }

    /**
     * Both copy and share read from getActiveGame, so subclasses that show another game export
     * what is on screen. Returns false when detached, meaning the item is not handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (getContext() != null) {
            int itemId = item.getItemId();
            if (itemId == R.id.nota_popup_export_fen) {
                ClipboardUtils.copyText(getContext().getApplicationContext(), getActiveGame().getFen());
                Toast.makeText(getContext().getApplicationContext(), R.string.game_export_fen_success, Toast.LENGTH_SHORT).show();
            } else if (itemId == R.id.nota_popup_export_pgn) {
                ClipboardUtils.copyText(getContext().getApplicationContext(), getPgnMoves());
                Toast.makeText(getContext().getApplicationContext(), R.string.game_export_pgn_success, Toast.LENGTH_SHORT).show();
            } else if (itemId == R.id.nota_popup_share_fen) {
                ShareUtils.shareText(getContext(), getActiveGame().getFen());
            } else if (itemId == R.id.nota_popup_share_pgn) {
                ShareUtils.sharePgn(getContext(), getPgnMoves());
            } else {
                return super.onContextItemSelected(item);
            }
            return true;
        }

        return false;
    }

    /**
     * The key and its binder are set up before super.onCreate, and each key gets one binder, kept
     * across recreations, which later instances with the same key reuse.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        handlerKey = "ChessBoardHandler" + getHandlerSuffix();
        if (!handlers.containsKey(handlerKey))
            handlers.put(handlerKey, new HandlerBinder());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (getActivity() != null && v.getId() == R.id.nota) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.notation_popup, menu);
        }
    }

    /**
     * The binder is released before the view goes, so messages sent through it while there is no
     * view are not delivered to a dead handler. The preference listener is removed with the same
     * instance that was registered.
     */
    @Override
    public void onDestroyView() {
        handlers.get(handlerKey).release();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(prefListener);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (BoardSettings.isKeepScreenOn(getContext()))
            keepScreenOn();
        else
            allowScreenOff();
    }

    /**
     * Keys match restoreState and configureBoardOptions. The ply counter is what goToPosition
     * later restores.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("game_pgn", game.formPgn());
        outState.putInt("game_current_move", game.getCounter());
        outState.putInt("game_color", playerColor.ordinal());
        outState.putBoolean("game_board_inverted", isBoardInverted());
        chessPanel.saveState(outState);
        notationView.saveState(outState, false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.chessboard_default;
    }

    protected String getHandlerSuffix() {
        return "";
    }

    protected void keepScreenOn() {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void allowScreenOff() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The id is read before deleting, because afterwards that move no longer has one. The notation
     * is pointed at the current move only when moves remain.
     */
    protected void deleteCurrentLineMove() {
        int lastMoveId = game.getIdOfLastMoveInCurrentLine();
        game.deleteMoveCurrentLine();
        notationView.deleteMove(lastMoveId);
        if (!game.isEmpty())
            notationView.goToMove2(game.getIdOfCurrentMove());
        refreshBoard();
    }

    /**
     * Same order as deleteCurrentLineMove, but for the last move of the main line.
     */
    protected void deleteMainLineMove() {
        int lastMoveId = game.getIdOfLastMoveInMainLine();
        game.deleteMoveMainLine();
        notationView.deleteMove(lastMoveId);
        if (!game.isEmpty())
            notationView.goToMove2(game.getIdOfCurrentMove());
        refreshBoard();
    }

    /**
     * Copies the full current line, not just the moves up to the shown position.
     */
    public Game copyCurrentLine() {
        return copyGame(true);
    }

    /**
     * Defaults to the fragment's own game. Subclasses can return another Game for navigation,
     * export and the end-state checks.
     */
    protected Game getActiveGame() {
        return getGame();
    }

    protected String getPgnMoves() {
        return getActiveGame().formPgnMoves();
    }

    /**
     * Mate is checked first. A mated side to move of black gives a white win, and white gives a
     * black win. Stalemate comes next, then insufficient material, and NONE otherwise.
     */
    protected GameResult getGameEndState() {
        Game game = getActiveGame();
        return game.isPlayerMate()
                ? (game.getPlayer() == PlayerSide.black
                ? GameResult.WHITE_WIN : GameResult.BLACK_WIN)
                : game.isStalemate()
                ? GameResult.STALEMATE : game.isDrawOnMaterial()
                ? GameResult.DRAW_ON_MATERIAL : GameResult.NONE;
    }
}
