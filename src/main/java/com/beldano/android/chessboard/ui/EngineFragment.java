package com.beldano.android.chessboard.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.beldano.android.chessboard.BoardSettings;
import com.beldano.android.chessboard.engine.AnalysisRequest;
import com.beldano.android.chessboard.engine.Engine;
import com.beldano.android.chessboard.engine.EngineAnalysis;
import com.beldano.android.chessboard.engine.EngineUtils;
import com.beldano.android.chessboard.engine.GameAnalyzer;
import com.beldano.android.chessboard.engine.Score;
import com.beldano.android.chessboard.engine.StrelkaEngine;
import com.beldano.android.chessboard.engine.UciEngine;
import com.beldano.android.chessboard.gesture.GestureType;
import com.beldano.android.chessboard.settings.BoardUtils;
import com.beldano.android.chessboard.positionsetup.PositionSetupDialog;
import com.beldano.android.chessboard.data.SquareMarks;
import com.beldano.android.resources.R;
import com.beldano.android.ui.DeferredHandler;
import com.beldano.gamer.Game;
import com.beldano.gamer.Move;
import com.beldano.gamer.PlayerSide;

import java.util.ArrayList;
import java.util.Locale;

public class EngineFragment extends BrowseGameFragment implements com.beldano.android.chessboard.engine.EngineListener {

	/**
	 * Static, so it is shared by every instance and by the GameAnalyzer created in onCreate. It is
	 * attached in onResume and detached in onPause.
	 */
	private static DeferredHandler messageHandler = new DeferredHandler();

	// region Move state
	private enum MoveState {USER_MOVE, ENGINE_MOVE, ANIMATING, FINISHED}

	/** Current game state, used to define the next action */
	private MoveState moveState = MoveState.USER_MOVE;
	// endregion
	// region Game mode
	/** Play mode or analysis mode */
	private boolean playMode = true;
	private PlayerSide playerColor = PlayerSide.white;
	// endregion
	// region Players info

	/** Human name */
	private String humanName = "";
	// endregion
	// region Game logic

	/** Engine move being animated */
	private Move engineMove = new Move("a1a1");

	/** Engine interaction logic */
	private Engine engine;
	/** Engine initialization status */
	private boolean engineInitialized = false;
	// endregion
	// region Background processing

	/** Flag that requests engine analysis after initialization */
	private boolean taskPending = false;
	/** TRUE if game analysis was requested when the game was loaded */
	private boolean analysePending = false;
	// endregion
	// region Callbacks
	private EngineListener listener;
	// endregion
	// region Log

	private EngineAnalysis pendingMove;
	private String engineLine;
	private int engineLineCounter;
	// endregion
	// region Analysis panel

	private TextView stateText;
	private View stateButton;

	/** Whole game analysis */
	private GameAnalyzer analysis;
	private int analysisProgress;
	// endregion
	// region UI elements

	/** Panel with engine line and analysis button */
	private View enginePanel;
	// endregion

	// region Restore state
	public void loadGame(Bundle savedInstanceState) {
		// Reset so a line from the previous game is not shown for the new one.
		engineLine = "";
		engineLineCounter = -1;
		chessPanel.pauseDrawing();
		restoreState(savedInstanceState);
		// A fresh game puts the human on white; otherwise the color flips. The board inversion
		// comes from the bundle only when the key is present, otherwise from the color.
		setPlayerColor(game.isInitialPosition() ? PlayerSide.white : getPlayerColor().opposite(), savedInstanceState.containsKey("key_invert_board"), savedInstanceState.getBoolean("key_invert_board", false));
		// The state names the side that just moved. ENGINE_MOVE at the start position makes
		// doNextAction hand the first move to the human; USER_MOVE makes it request an
		// engine reply.
		setMoveState(game.isInitialPosition() ? MoveState.ENGINE_MOVE : MoveState.USER_MOVE);
		onGameReset();
		// Process task
		taskPending = !engineInitialized;
		analysePending = savedInstanceState.getBoolean("key_analyse_game", false);
		setPlayMode(savedInstanceState.getBoolean("key_play_mode", true));
		refreshNotation();
		refreshBoard();
		chessPanel.resumeDrawing();
		// Update game mode controls and trigger next engine action
		if (engineInitialized) {
			updatePlayerNames();
			doNextAction();
		}
	}

	private void restoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Analysis
			analysis.restoreState(savedInstanceState);
			analysisProgress = savedInstanceState.getInt("key_an_progress");
			// Other properties
			humanName = savedInstanceState.getString("key_human_name");
			engineLine = savedInstanceState.getString("key_engine_line");
			engineLineCounter = savedInstanceState.getInt("key_engine_line_counter");
			engineInitialized = savedInstanceState.getBoolean("key_engine_initialized");
			taskPending = savedInstanceState.getBoolean("task_pending");
			analysePending = savedInstanceState.getBoolean("key_an_pending");
			engineMove = new Move(savedInstanceState.getString("key_engine_move"));
			// Scheduled actions
			setPlayerColor(PlayerSide.values()[savedInstanceState.getInt("key_player_color")], true, savedInstanceState.getBoolean("key_invert_board"));
			setMoveState(MoveState.values()[savedInstanceState.getInt("key_move_state")]);
			setPlayMode(savedInstanceState.getBoolean("key_play_mode", playMode));
		}
	}

	// endregion
	// region Logic

	/**
	 * Decides what to do next: reply with engine, request engine move or nothing
	 */
	private void doNextAction() {
		if (playMode) {
			// Play vs engine mode
			switch (moveState) {
				case USER_MOVE:
					if (getGameEndState() != GameResult.NONE) {
						// The game is already finished
						setMoveState(MoveState.FINISHED);
					} else {
						// Request engine move
						setMoveState(MoveState.ENGINE_MOVE);
						requestEngineMove();
					}
					break;
				case ENGINE_MOVE:
					if (getGameEndState() != GameResult.NONE) {
						// The game is already finished
						setMoveState(MoveState.FINISHED);
					} else {
						// Switch to user move
						setMoveState(MoveState.USER_MOVE);
					}
					break;
				// The engine move animation has finished and its move has been applied through
				// onMove, so input is enabled again.
				case ANIMATING:
					setInteractive(true);
					if (getGameEndState() != GameResult.NONE) {
						setMoveState(MoveState.FINISHED);
					} else {
						setMoveState(MoveState.USER_MOVE);
					}
					break;
				// If the result no longer holds, the engine is asked to move again.
				case FINISHED:
					onGameEnded();
					if (getGameEndState() != GameResult.NONE) {
						setMoveState(MoveState.FINISHED);
					} else {
						setMoveState(MoveState.ENGINE_MOVE);
						requestEngineMove();
					}
					break;
			}
		} else {
			// Analyse mode
			if (moveState == MoveState.ANIMATING) {
				setInteractive(true);
			}
			// A whole-game analysis requested with the loaded game takes priority and runs once.
			// loadGame starts it, as in toggleAnalysis.
			if (analysePending) {
				// Analyse game
				analysePending = false;
				analysis.loadGame(game);
			} else if (!analysis.isStarted()) {
				GameResult result = getGameEndState();
				if (result != GameResult.NONE) {
					// The game is over: show the result
					evalGraph.setEval(result.getScore());
					// With the game over, the result symbol takes the place of the engine line.
					engineLine = result.getSymbol();
					engineLineCounter = game.getCounter();
					setMoveState(MoveState.FINISHED);
				} else {
					// Otherwise request engine evaluation
					setMoveState(MoveState.ENGINE_MOVE);
					requestEngineMove();
				}
			}
		}
	}

	/**
	 * Does whatever is necessary to wait for engine reply
	 */
	private void requestEngineMove() {
		// Request an engine move if:
		if ((moveState == MoveState.ENGINE_MOVE && playerColor != game.getPlayer() && !analysis.isStarted()) || !playMode) {
			// In analysis mode every call asks for an evaluation. In play mode it only asks on the
			// engine's turn and never while the whole game is being analysed.
			engine.analyze(new AnalysisRequest(2000, 15, game.getFen()));
		}
	}

	@Override
	public void onEngineReady() {
		engineInitialized = true;

		if (taskPending) {
			// Taken once: an engine chosen later must not step the move state again.
			taskPending = false;
			doNextAction();
		}

		updatePlayerNames();
		updateTitle();
	}

	@Override
	public void onMoveDone(byte moveFrom, byte moveTo) {
		chessPanel.pauseDrawing();
		super.onMoveDone(moveFrom, moveTo);
		if (!engineMove.isNull()) {
			// Apply the engine move once its animation is done
			Move move = engineMove;
			engineMove = new Move("a1a1");
			onMove(move);
		}
		chessPanel.resumeDrawing();
	}

	// Analysis logic
	private String buildMainLinePgn(ArrayList<String> moves) {
		// The PV is replayed on a separate Game from the current FEN, so the shown game is never
		// changed. Moves that fail to parse or are illegal are skipped, and the following moves
		// are still tried.
		Game g2 = new Game();
		g2.loadFen(game.getFen());
		for (String mv : moves) {
			if (!mv.isEmpty()) {
				try {
					Move move = new Move(mv);
					if (g2.canMakeMove(move.from, move.to)) {
						g2.addMove(move);
					}
				} catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
					// We are not interested in non-valid moves
				}
			}
		}
		return g2.formPgnMainLine();
	}

	@Override
	public void onAnalysisResult(EngineAnalysis result) {
		// The result is routed through messageHandler as 1001, so handleEngineResult runs from
		// onMessage while the fragment is attached between onResume and onPause.
		Message.obtain(messageHandler, 1001, result).sendToTarget();
	}

	private void applyAnnotatedMove(GameAnalyzer.AnnotatedMove evaluated) {
		EngineAnalysis result = evaluated.getResult();

		// Find the position to be changed
		game.pushPosition();
		game.goToStart();
		// The request's FEN is looked up from the start of the game, because the user may have
		// navigated away since the request was sent. The current position is saved first with
		// pushPosition. The search ends at the last position, where the counter stops growing.
		int last = -1;
		while (!game.getFen().equals(result.getRequest().getFen()) && last != game.getCounter()) {
			last = game.getCounter();
			game.goToPosition(last + 1);
		}
		// Make sure the game matches result
		if (game.getFen().equals(result.getRequest().getFen())) {
			setModified(true);
			int counter = game.getCounter();
			boolean whiteTurn = game.getPlayer() == PlayerSide.white;
			// Set new evaluation
			Score eval = new Score();
			// Set evaluation before move
			eval.setScore(evaluated.getEvalBefore());
			game.lnGoTo(game.getLnDone() + 1);
			// Replace the annotation and the evaluation of the move
			game.deleteAntDataType(game.getCounter(), (byte) 2);
			game.deleteAntDataType(game.getCounter(), (byte) 4);
			game.addAntDataType(game.getCounter(), (byte) 2, evaluated.getAnnotation());
			game.addAntDataType(game.getCounter(), (byte) 4, eval.format(!whiteTurn));
			if (!evaluated.isMistake()) {
				// Add evaluation after this move
				game.addAntDataType(game.getCounter(), (byte) 5, result.getScore().format(whiteTurn));
			}
			// Back at the analysed position, so the best move and its line go in from there rather
			// than after the move that was played.
			game.goToPosition(counter);
			if (evaluated.isMistake()) {
				try {
					// Add best move
					game.addMove(new Move(result.getBestMove()));
					// The best move's evaluation entry is replaced by the engine score for the
					// analysed position.
					game.deleteAntDataType(game.getCounter(), (byte) 4);
					game.addAntDataType(game.getCounter(), (byte) 4, result.getScore().format(whiteTurn));
				} catch (Game.NativeGamerException e) {
					e.printStackTrace();
				}
				// Add continuation of the best line
				ArrayList<String> moves = result.getShortPv();
				// Skip the first move as it's already included into the game
				if (moves.size() > 0) {
					moves.remove(0);
				}
				for (String moveString : moves) {
					try {
						game.addMove(new Move(moveString));
					} catch (Game.NativeGamerException e) {
						e.printStackTrace();
						// Later moves of the line depend on this one, so the rest is dropped once
						// one fails.
						break;
					}
				}
			}
			game.popPosition();
			refreshNotation();
			refreshBoard();
		} else {
			game.popPosition();
		}
	}

	/**
	 * Navigation buttons are shown in analysis mode, and in play mode only when asked for.
	 */
	private void setNavigationMode(boolean playMode, boolean visibleInPlay) {
		if (getView() != null) setNavigationVisible(getView(), visibleInPlay || !playMode);
	}

	private void onMovesDeleted() {
		refreshNotation();
		refreshBoard();
	}

	public void startNewGame() {
		Game newGame = new Game();
		loadGame(BoardUtils.createGameBundle(newGame.formPgn(), newGame.getMainLineSize(), true));
	}

	// endregion
	// region Game mode controls

	private void setPlayerColor(PlayerSide color, boolean b, boolean b1) {
		playerColor = color;
		setPlayerColor(playerColor);
		if (b) {
			setInverted(b1);
		} else {
			setInverted(playerColor == PlayerSide.black);
		}
	}

	private void updateTitle() {
		// getString needs an attached context.
		if (getContext() != null) {
			if (playMode) {
				listener.onEngineMessage(getString(R.string.engine_play_title));
			} else {
				String engineName = engine.getName();
				listener.onEngineMessage(engineName.isEmpty() ? getString(R.string.engine_analyse_title) : engineName);
			}
		}
	}

	private void switchSides() {
		// Swap the player color
		if (playMode && moveState != MoveState.ANIMATING) {
			setPlayerColor(playerColor.opposite(), false, false);
			updatePlayerNames();
			refreshBoard();
			doNextAction();
		}
	}

	public void takeBack() {
		if (game.getCurrentLineSize() > 0) {
			if (playMode) {
				// Take back one move if it's the engine's turn, otherwise two
				if (playerColor != game.getPlayer()) {
					game.deleteMoveCurrentLine();
				} else {
					game.deleteMoveCurrentLine();
					game.deleteMoveCurrentLine();
				}
				setMoveState(MoveState.ENGINE_MOVE);
				onGameReset();
			} else {
				// Take back one move
				game.deleteMoveCurrentLine();
			}
			onMovesDeleted();
			doNextAction();
		}
	}

	@Override
	protected void loadPgn2(String pgn) {
		super.loadPgn2(pgn);
		boolean mode = playMode;
		// Forcing play mode first means setPlayMode in loadGame sees a change when the bundle asks
		// for analysis, so the panel, navigation and examine color are all applied.
		playMode = true;
		loadGame(BoardUtils.createGameBundle(game.formPgn(), game.getMainLineSize(), mode));
	}

	/**
	 * Only analysis mode shows the status panel, so only then is it refreshed.
	 */
	private void setMoveState(MoveState moveState1) {
		moveState = moveState1;

		if (!playMode) {
			updateEngineStatus();
		}
	}

	/**
	 * Switches between play mode and analysis mode
	 *
	 * @param mode True for play mode, false for analysis mode
	 */
	private void setPlayMode(boolean mode) {
		if (playMode != mode) {
			playMode = mode;
			// Cancel engine analysis if it's currently in progress
			if (playMode && analysis.isStarted()) {
				analysis.stop();
			}
			setNavigationMode(playMode, false);
			setPanelVisible(!playMode);

			Toast.makeText(getContext(), getString(playMode ? R.string.engine_play_mode : R.string.engine_analyse_mode), Toast.LENGTH_SHORT).show();
			updatePlayerNames();
			updateTitle();
			listener.onEngineStop();

			if (playMode) {
				onGameReset();
				setPlayerColor(playerColor);
				// If the human's color is to move, ENGINE_MOVE hands the turn to the human;
				// otherwise doNextAction requests an engine reply.
				setMoveState(playerColor == game.getPlayer() ? MoveState.ENGINE_MOVE : MoveState.USER_MOVE);
			} else {
				onGameEnded();
				setPlayerColor(PlayerSide.examine);
			}
			if (engineInitialized) {
				doNextAction();
			}
		}
	}

	// endregion
	// region Analysis view

	private void updateEngineStatus() {
		if (analysis.isStarted()) {
			stateButton.setVisibility(View.VISIBLE);
			stateText.setText(getString(R.string.engine_analysing, analysisProgress));
			evalGraph.setVisibility(View.INVISIBLE);
		} else {
			evalGraph.setVisibility(View.VISIBLE);
			stateButton.setVisibility(View.GONE);
			switch (moveState) {
				case USER_MOVE:
				case FINISHED:
					// Show results if this move is loaded
					if (game.getCounter() == engineLineCounter) {
						stateText.setText(engineLine);
					} else {
						stateText.setText(R.string.engine_thinking);
					}
					break;
				case ENGINE_MOVE:
					stateText.setText(R.string.engine_thinking);
					break;
			}
		}
	}

	// endregion
	// region Engine UI
	@Override
	public DialogFragment createDialog(String tag, Bundle args) {
		DialogFragment dialogFragment;

		if ("pawn_promotion".equals(tag)) {
			args.putBoolean("show_autopromote_option", false);
		} else if ("computer_eval".equals(tag)) {
			return createEndDialog(evalGraph.getEval());
		} else if ("position_setup".equals(tag)) {
			// 1000 is the same code onMessage handles by loading a FEN string.
			dialogFragment = PositionSetupDialog.newInstance(game.getFen(), 1000);
			((PositionSetupDialog) dialogFragment).setHandler(messageHandler);
			return dialogFragment;
		}

		return super.createDialog(tag, args);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_engine;
	}

	@Override
	protected String getHandlerSuffix() {
		return "engine_game";
	}

	private void setPanelVisible(boolean b) {
		enginePanel.setVisibility(b ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void configureBoardOptions(SquareMarks options, Bundle arguments) {
		super.configureBoardOptions(options, arguments);
		options.removeSquare(GestureType.SCALE_IN);
		options.removeSquare(GestureType.SCALE_OUT);
	}

	public void setPositionFromFen(String fen) {
		Game game = new Game();
		// A negative result means the FEN was rejected; the shown game is left unchanged.
		if (game.loadFenWithKings(fen) < 0) {
			Toast.makeText(getContext(), R.string.ps_error_invalidposition, Toast.LENGTH_SHORT).show();
		} else {
			String pgn = game.formPgn();
			loadGame(BoardUtils.createGameBundle(pgn, 0, playMode));
		}
	}

	private void updatePlayerNames() {
		// getString needs an attached activity.
		if (getActivity() == null) {
			return;
		}
		if (playMode || game.getValueFromHeader("Black").isEmpty()) {
			// Show the computer name if available
			String engineName = engine.getName();
			if (engineName.isEmpty()) {
				engineName = getString(R.string.engine_engine_name);
			}
			String human = humanName.isEmpty() ? getString(R.string.engine_human_name) : humanName;
			boolean playerBlack = playerColor == PlayerSide.black;
			setPlayerNames(playerBlack ? human : engineName, null, playerBlack ? engineName : human, null);
		}
	}

	@Override
	protected void onMove(Move move) {
		super.onMove(move);
		doNextAction();
	}

	@Override
	protected void onGameEnd(GameResult result) {
		// Do NOT show result messages if we are in some other mode
		if (playMode) {
			super.onGameEnd(result);
		}
	}

	@Override
	protected void refreshEval() {
		// Nothing
	}

	@Override
	protected void onGameReset() {
		if (playMode) {
			super.onGameReset();
		}
	}

	// endregion
	// region General logic
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The host activity is expected to implement EngineListener; listener is used without null
		// checks in updateTitle, setPlayMode and onError.
		if (context instanceof EngineFragment.EngineListener) {
			listener = (EngineFragment.EngineListener) context;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createEngine();
		analysis = new GameAnalyzer(messageHandler);
	}

	private void handleEngineResult(EngineAnalysis result) {
		if (analysis.isStarted()) {
			// Pass the result to the game analysis
			analysis.onEngineResult(result);
		} else if (getContext() != null) {
			// Do not handle wrong evaluation
			if (!playMode) {
				// In analysis mode a result for a position the user has already left is dropped.
				if (!game.getFen().equals(result.getRequest().getFen())) {
					return;
				}
			}
			// Find the position to be changed
			game.pushPosition();
			game.goToStart();
			int last = -1;
			while (!game.getFen().equals(result.getRequest().getFen()) && last != game.getCounter()) {
				last = game.getCounter();
				game.goToPosition(last + 1);
			}
			// Make sure the game matches result
			if (game.getFen().equals(result.getRequest().getFen())) {
				pendingMove = result;
				boolean whiteTurn = game.getPlayer() == PlayerSide.white;
				engineLine = result.getScore().format(whiteTurn);
				// Make engine move immediately
				if (playMode && game.getPlayer() != playerColor) {
					engineMove = new Move(result.getBestMove());
					setMoveState(MoveState.ANIMATING);
					setInteractive(false);
					chessPanel.tryMove(engineMove.from, engineMove.to, BoardSettings.getDefaultSize(), BoardSettings.getAnimationDuration(getContext()));
				}
				evalGraph.setEval(result.getScore().getValueFor(game.getPlayer() == PlayerSide.white));
				engineLine += "  " + buildMainLinePgn(result.getShortPv());
				// Ties the shown line to this position; updateEngineStatus and the state text
				// click show it only while the game counter still matches.
				engineLineCounter = game.getCounter();
				if (!playMode) {
					setMoveState(MoveState.USER_MOVE);
				}
			} else {
				// Don't forget to return to the current position
				game.popPosition();
			}
		}
	}
	// endregion
	// region Engine

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.engine_actions, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_engine_mode) {
			setPlayMode(!playMode);
		} else if (item.getItemId() == R.id.menu_engine_switch_sides) {
			switchSides();
		} else if (item.getItemId() == R.id.menu_take_back) {
			takeBack();
		} else if (item.getItemId() == R.id.menu_engine_setup_position) {
			showDialogByTagNoArgs("position_setup");
		} else if (item.getItemId() == R.id.menu_engine_analyse) {
			toggleAnalysis();
		} else if (item.getItemId() == R.id.menu_engine_uci_install) {
			EngineUtils.chooseUciEngine(this, messageHandler);
		} else if (item.getItemId() == R.id.menu_engine_uci_manual) {
			EngineUtils.chooseEngineManually(this, messageHandler);
		} else if (item.getItemId() == R.id.menu_engine_uci_delete) {
			// An empty path makes createEngine fall back to StrelkaEngine.
			setEnginePath("");
		} else {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	private void toggleAnalysis() {
		if (analysis.isStarted()) {
			analysis.stop();
			doNextAction();
		} else {
			analysis.loadGame(game);
		}
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem item = menu.findItem(R.id.menu_animate);
		if (item != null) {
			item.setVisible(false);
		}

		item = menu.findItem(R.id.menu_take_back);
		if (item != null) {
			// Take back is offered only at the end of the current line, since it deletes moves
			// from there.
			item.setVisible(game.getIdOfCurrentMove() == game.getIdOfLastMoveInCurrentLine());
		}

		item = menu.findItem(R.id.menu_engine_mode);
		if (item != null) {
			item.setTitle(playMode ? R.string.engine_analyse_mode : R.string.engine_play_mode);
			item.setIcon(playMode ? R.drawable.ic_equalizer_white : R.drawable.ic_play_circle_outline_white);
		}

		item = menu.findItem(R.id.menu_engine_switch_sides);
		if (item != null) {
			item.setVisible(playMode);
		}

		item = menu.findItem(R.id.menu_engine_analyse);
		if (item != null) {
			item.setVisible(!playMode);
			item.setTitle(analysis.isStarted() ? R.string.engine_comp_analysis_stop : R.string.engine_comp_analysis);
		}
	}

	@Override
	public void onPause() {
		messageHandler.detach();
		super.onPause();
	}

	protected void setEnginePath(String enginePath) {
		BoardSettings.setEnginePath(getContext(), enginePath);
		// The old engine is stopped before createEngine replaces and starts a new one.
		engine.stop();
		createEngine();
	}

	private void createEngine() {
		String enginePath = BoardSettings.getEnginePath(getContext());
		if (enginePath.isEmpty()) {
			engine = new StrelkaEngine(this);
		} else {
			engine = new UciEngine(this, enginePath);
		}
		engine.start();
	}

	@Override
	public void onError(String error) {
		// The toast and getString need an attached activity.
		if (getActivity() != null) {
			Toast.makeText(getContext(), String.format(Locale.getDefault(), "%s: %s", getString(R.string.engine_error), error), Toast.LENGTH_LONG).show();
			listener.onEngineMessage(getString(R.string.engine_error));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (engine != null) {
			engine.stop();
		}
	}

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
			case 1000:
				setPositionFromFen((String) msg.obj);
				break;
			case 1001:
				handleEngineResult((EngineAnalysis) msg.obj);
				break;
			case 769:
				String path = EngineUtils.copyEngine(getContext(), (String) msg.obj);
				// An empty path from copyEngine leaves the current engine in place.
				if (!path.isEmpty()) {
					setEnginePath(path);
				}
				break;
			case 768:
				String enginePath = (String) msg.obj;
				if (!enginePath.isEmpty()) {
					setEnginePath(enginePath);
				}
				break;
			case 16:
				if (analysis.isStarted()) {
					// Requests from the whole-game analysis use their own parameters and are
					// ignored once that analysis has stopped.
					engine.analyze(new AnalysisRequest(1000, 10, (String) msg.obj));
				}
				break;
			case 18:
				if (analysis.isStarted()) {
					int max = msg.arg2 != 0 ? msg.arg2 : 1;
					// Integer percentage with the total clamped to at least 1, e.g. arg1 = 3 and
					// arg2 = 12 give 25, and arg2 = 0 cannot divide by zero.
					analysisProgress = 100 * msg.arg1 / max;
					updateEngineStatus();
				}
				break;
			case 17:
				applyAnnotatedMove((GameAnalyzer.AnnotatedMove) msg.obj);
				break;
			case 19:
				doNextAction();
				updateEngineStatus();
				break;
			default:
				super.onMessage(msg);
		}
	}

	@Override
	protected void onLayoutReady(View view, Bundle savedInstanceState) {
		super.onLayoutReady(view, savedInstanceState);

		setMenuVisibility(true);

		bindViews(view);

		// Must run after bindViews: setMoveState calls updateEngineStatus in analysis mode, which
		// touches stateText, stateButton and evalGraph.
		restoreInstanceState(savedInstanceState);
	}

	private void bindViews(View view) {
		enginePanel = view.findViewById(R.id.engine_panel);
		stateText = (TextView) enginePanel.findViewById(R.id.engine_state);
		stateText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (game.getCounter() == engineLineCounter) {
					if (pendingMove != null) {
						Toast.makeText(getContext(), buildMainLinePgn(pendingMove.getPv()), Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		stateButton = enginePanel.findViewById(R.id.engine_state_button);
		stateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (analysis.isStarted()) {
					analysis.stop();
					doNextAction();
				}
			}
		});

		evalGraphContainer.setVisibility(View.VISIBLE);
		// Hide evaluation text
		if (evalText != null && evalTextContainer != null) {
			evalText.setVisibility(View.GONE);
			evalTextContainer.setVisibility(View.GONE);
		}
	}

	public boolean hasGameAnalysis() {
		return analysis.getAnalysisTotal() != 0;
	}

	public boolean isPlayMode() {
		return playMode;
	}

	@Override
	protected void goToMove(int counter) {
		super.goToMove(counter);
		if (!playMode) {
			doNextAction();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		messageHandler.attach(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save analysis state
		analysis.saveState(outState);
		outState.putInt("key_an_progress", analysisProgress);
		// Save other properties
		outState.putString("key_human_name", humanName);
		outState.putString("key_engine_line", engineLine);
		outState.putInt("key_engine_line_counter", engineLineCounter);
		outState.putBoolean("key_engine_initialized", engineInitialized);
		outState.putBoolean("task_pending", taskPending);
		outState.putBoolean("key_an_pending", analysePending);
		// Saved as long algebraic and rebuilt with new Move in restoreInstanceState.
		outState.putString("key_engine_move", engineMove.toLongAlgebraic());
		// Scheduled actions
		outState.putInt("key_move_state", moveState.ordinal());
		outState.putInt("key_player_color", playerColor.ordinal());
		outState.putBoolean("key_play_mode", playMode);
		outState.putBoolean("key_invert_board", isBoardInverted());
	}
	// endregion

	public interface EngineListener {
		void onEngineStop();

		void onEngineMessage(String status);
	}
}
