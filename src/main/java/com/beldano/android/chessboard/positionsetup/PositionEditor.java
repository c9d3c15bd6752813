/*
 * Chess position editor built on the setup view: taps on tool views pick the active
 * PositionControl, and board drags become calls on that control. The controls act on a
 * PositionHistory model that receives this editor at construction. When onPositionChanged is
 * called, it redraws the pieces, the en passant highlight and the castling and side-to-move icons,
 * then forwards the FEN to an optional outer listener. Construction order matters: tools are
 * created first, then the model, tool flags and en passant markers are restored, and only a fresh
 * start loads the default position.
 */
package com.beldano.android.chessboard.positionsetup;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;

import com.beldano.android.resources.R;
import com.beldano.android.chessboard.drawing.OverlayFactory;
import com.beldano.android.chessboard.data.DragMove;
import com.beldano.android.chessboard.data.EditorFlags;
import com.beldano.android.chessboard.data.MoveHints;
import com.beldano.android.chessboard.data.PieceOnSquare;
import com.beldano.android.chessboard.positionsetup.board.PositionHistory;
import com.beldano.android.chessboard.positionsetup.board.PositionHistory.HistoryListener;
import com.beldano.android.chessboard.positionsetup.controls.ControlFactory;
import com.beldano.android.chessboard.positionsetup.controls.PositionControl;
import com.beldano.android.chessboard.positionsetup.controls.handlers.PieceMoveHandler;
import com.beldano.android.chessboard.positionsetup.view.PositionSetupView;

import java.util.LinkedList;
import java.util.List;

/**
 * chess board editor
 */
public class PositionEditor extends PositionSetupView implements
        View.OnClickListener, HistoryListener {

    /**
     * Optional outer listener that receives each FEN after the editor has redrawn; it is null with
     * the four-argument constructor and cleared by detach.
     */
    private HistoryListener listener;

    private PositionControl activeTool;
    /**
     * Controls in creation order. The index of each control forms its saved-state key, so this
     * order must match between saving and restoring.
     */
    private List<PositionControl> tools = new LinkedList<>();
    /**
     * Created during field initialization, before the constructor body runs, and handed to the
     * controller below so the tools are built around this history.
     */
    private PositionHistory model = new PositionHistory(this);
    private ControlFactory controller = new ControlFactory(model);

    /**
     * Start square of the current drag in board coordinates after the row flip; null when no drag
     * started on the board.
     */
    private Point dragFrom; // drag coordinates on board
    /**
     * Marker squares read back from saved state for setPassantOverlay; both stay 0 on a fresh
     * start.
     */
    private byte passantFrom, passantTo; // en-passant marker positions

    protected ImageView playerIcon;
    protected ImageView whiteKingCastle;
    protected ImageView blackKingCastle;
    protected ImageView blackQueenCastle;
    protected ImageView whiteQueenCastle;

    /**
     * The listener is assigned only after the delegated constructor returns, so callbacks made
     * while loading the default position find it null.
     */
    public PositionEditor(ViewStub stub, Bundle savedInstanceState, int layout, Context context, HistoryListener listener) {
        this(stub, savedInstanceState, layout, context);
        this.listener = listener;
    }

	public PositionEditor(ViewStub stub, Bundle savedInstanceState, int layout, Context context) {
		super(stub, savedInstanceState, layout, context);
		addTools();
		initPanel(savedInstanceState);

        restoreTools(savedInstanceState);
        restorePassant(savedInstanceState);

		// Only a fresh start loads the default position, with kings on e1 and e8, white to move
		// and no castling or en passant rights; a restored instance keeps the state the model read
		// back.
		if (savedInstanceState == null) {
            loadFen("4k3/8/8/8/8/8/8/4K3 w - -");
        }
	}

    /**
     * Each add*Tool helper follows the same pattern: if the layout has the view, it becomes a
     * click source and its control is appended. A missing view adds nothing and shifts the indexes
     * of every later control.
     */
    private void addHistoryTool(int toolId, boolean back) {
        View tool = findToolView(toolId);
        if (tool != null) {
            tools.add(controller.navigateControl(tool, back));
        }
    }

    private void addPieceTool(int toolId, char piece) {
        View tool = findToolView(toolId);
        if (tool != null) {
            tools.add(controller.pieceSelectControl(tool, piece));
        }
    }

    private void addArrowTool(int toolId, int shiftX, int shiftY) {
        View tool = findToolView(toolId);
        if (tool != null) {
            tools.add(controller.shiftControl(tool, shiftX, shiftY));
        }
    }

    private void addDeleteTool(int toolId) {
        View tool = findToolView(toolId);
        if (tool != null) {
            tools.add(controller.startPositionControl(tool));
        }
    }

    private void addMoveTool(int toolId) {
        View tool = findToolView(toolId);
        if (tool != null) {
            tools.add(controller.clearCastlingControl(tool));
        }
    }

    private void addReflectTool(int toolId, boolean horizontal) {
        View tool = findToolView(toolId);
        if (tool != null) {
            tools.add(controller.flipControl(tool, horizontal));
        }
    }

    private void addCastlingTool(int toolId, char castle) {
        View tool = findToolView(toolId);
        if (tool != null) {
            tools.add(controller.castlingControl(tool, castle));
        }
    }

    private void addPlayerTool(int toolId) {
        View tool = findToolView(toolId);
        if (tool != null) {
            tools.add(controller.sideToggleControl(tool));
        }
    }

    private void addPassantTool(int toolId) {
        View tool = findToolView(toolId);
        if (tool != null) {
            tools.add(controller.emptyBoardControl(tool));
        }
    }

    private void addCleanTool(int toolId) {
        View tool = findToolView(toolId);
        if (tool != null) {
            tools.add(controller.clearControl(tool));
        }
    }

    /**
     * Accepts only points inside the 8x8 grid, so a drop such as x = 8 or y = -1 is ignored.
     */
    private boolean isOnBoard(Point p) {
        return p != null && p.y >= 0 && p.y <= 7 && p.x >= 0 && p.x <= 7;
    }



    private void initPanel(Bundle savedInstanceState) {
        model.restoreState(savedInstanceState);
    }

    /**
     * Puts a new passant overlay in place, then highlights the stored marker squares on it.
     */
    private void setPassantOverlay() {
        panel.replaceOverlay("passant", OverlayFactory.createOverlay(1));
        panel.highlightMove("passant", passantFrom, passantTo);
    }

    private void restorePassant(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Bundle.getByte yields 0 for a missing key, so a bundle without these keys restores
            // both markers to 0.
            passantFrom = savedInstanceState.getByte("PassantMarkerPositionFrom");
            passantTo = savedInstanceState.getByte("PassantMarkerPositionTo");
        }
    }

    private void restoreTools(Bundle savedInstanceState) {
        // restore flags
        for (int i = 0; i < tools.size(); ++i) {
            tools.get(i).restoreState(savedInstanceState, "tool" + i);
            if (tools.get(i).isActive()) {
                activeTool = tools.get(i);
            }
        }
        // With nothing active, this falls back to the first control whose exact class is
        // PieceMoveHandler, so subclasses do not match. If there is none, activeTool stays null.
        if (activeTool == null) {
            for (PositionControl tool : tools) {
                if (tool.getClass().equals(PieceMoveHandler.class)) {
                    activeTool = tool;
                    activeTool.setActive(true);
                    break;
                }
            }
        }
    }

    private View findToolView(int toolId) {
        // Searches the view inflated by the base class. Registering the click listener here is
        // what routes taps to onClick.
        View tool = view.findViewById(toolId);
        if (tool != null) {
            tool.setOnClickListener(this);
        }
        return tool;
    }

    private void addTools() {
        addPieceTool(R.id.tool_wp, 'P');
        addPieceTool(R.id.tool_bp, 'p');
        addPieceTool(R.id.tool_wk, 'K');
        addPieceTool(R.id.tool_bk, 'k');
        addPieceTool(R.id.tool_wb, 'B');
        addPieceTool(R.id.tool_bb, 'b');
        addPieceTool(R.id.tool_wn, 'N');
        addPieceTool(R.id.tool_bn, 'n');
        addPieceTool(R.id.tool_wq, 'Q');
        addPieceTool(R.id.tool_bq, 'q');
        addPieceTool(R.id.tool_wr, 'R');
        addPieceTool(R.id.tool_br, 'r');
        addArrowTool(R.id.tool_move_down, 0, -1);
        addArrowTool(R.id.tool_move_up, 0, 1);
        addArrowTool(R.id.tool_move_left, -1, 0);
        addArrowTool(R.id.tool_move_right, 1, 0);
        addHistoryTool(R.id.tool_undo, true);
        addHistoryTool(R.id.tool_redo, false);
        addDeleteTool(R.id.tool_delete);
        addMoveTool(R.id.tool_move);
        addReflectTool(R.id.tool_reflect_horizontal, true);
        addReflectTool(R.id.tool_reflect_vertical, false);
        addPlayerTool(R.id.tool_player_change);
        addPassantTool(R.id.tool_set_passant);
        addCleanTool(R.id.tool_clean);
        addCastlingTool(R.id.tool_set_roque_black_long, 'q');
        addCastlingTool(R.id.tool_set_roque_black_short, 'k');
        addCastlingTool(R.id.tool_set_roque_white_long, 'Q');
        addCastlingTool(R.id.tool_set_roque_white_short, 'K');
        // The icon views are looked up here, before the constructor can load a FEN, so they are
        // assigned by the time a position change updates them.
        playerIcon = (ImageView)view.findViewById(R.id.tool_player_change);
        whiteQueenCastle = (ImageView)view.findViewById(R.id.tool_set_roque_white_long);
        whiteKingCastle = (ImageView)view.findViewById(R.id.tool_set_roque_white_short);
        blackQueenCastle = (ImageView)view.findViewById(R.id.tool_set_roque_black_long);
        blackKingCastle = (ImageView)view.findViewById(R.id.tool_set_roque_black_short);
    }

    /**
     * Highlights the model's en passant pair, or passes 0 for both squares when the model has
     * none.
     */
    private void syncPassant() {
        if (model.hasEnPassant()) {
            byte left = model.getEpLeftSquare();
            byte right = model.getEpRightSquare();
            panel.highlightMove("passant", left, right);
        } else {
            panel.highlightMove("passant", (byte) 0, (byte) 0);
        }
    }

    /**
     * Each castling icon shows its _no drawable when the model lacks that right for that side and
     * wing.
     */
    private void syncCastling() {
        blackKingCastle.setImageResource(model.hasBlackKingside() ? R.drawable.vector_roque_black_short : R.drawable.vector_roque_black_short_no);
        whiteKingCastle.setImageResource(model.hasWhiteKingside() ? R.drawable.vector_roque_white_short : R.drawable.vector_roque_white_short_no);
        blackQueenCastle.setImageResource(model.hasBlackQueenside() ? R.drawable.vector_roque_black_long : R.drawable.vector_roque_black_long_no);
        whiteQueenCastle.setImageResource(model.hasWhiteQueenside() ? R.drawable.vector_roque_white_long : R.drawable.vector_roque_white_long_no);
    }

    @Override
    public MoveHints getSquareInfo(DragMove dragMove) {
        MoveHints result = new MoveHints();
        result.setSpecial(true);
        Point p = dragMove.getPoint();
        // The row is mirrored in place on the gesture's own Point, so y becomes 7 - y (2 becomes
        // 5) and the caller sees the changed value.
        p.y = 7 - p.y;
        // The previous start is always forgotten first, so a press off the board leaves no stale
        // square for the drop.
        dragFrom = null;
        if (isOnBoard(p)) {
            dragFrom = p;
            // The active control learns the pressed square before any move; this needs activeTool
            // to have been set during construction.
            activeTool.onPieceSelected((byte) dragFrom.x, (byte) dragFrom.y);
        }
        // The hints carry only the special flag; the permission stays None and no targets are
        // given.
        return result;

    }

    @Override
    public EditorFlags getMoveInfo(PieceOnSquare movement) {
        EditorFlags result = new EditorFlags();
        Point p = movement.getSquare();
        // Mirrors the drop row in place the same way as getSquareInfo, so both ends of the move
        // use one coordinate system.
        p.y = 7 - p.y;
        if (isOnBoard(p)) {
            // A move is reported only when both the start and the drop squares are on the board.
            if (dragFrom != null) {
                activeTool.onMove((byte) dragFrom.x, (byte) dragFrom.y,
                        (byte) p.x, (byte) p.y);
            }
        }
        // Cleared after every drop, on or off the board, so each move needs a new press.
        dragFrom = null;
        // Returns default flags: castling, en passant and editing allowed, and nothing selected.
        return result;
    }

    @Override
    public void resetBoard() {
        super.resetBoard();
        // The passant overlay is added again after the base reset, using the stored marker
        // squares.
        setPassantOverlay();
    }

    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);
        model.saveState(outState);
        for (int i = 0; i < tools.size(); ++i) {
            tools.get(i).saveState(outState, "tool" + i);
        }
        // The marker values come from the model's current en passant squares, not from passantFrom
        // and passantTo, so a restore reflects the latest position.
        outState.putByte("PassantMarkerPositionFrom", model.getEpLeftSquare());
        outState.putByte("PassantMarkerPositionTo", model.getEpRightSquare());
    }

    @Override
    public void onPositionChanged(String fen) {
        // Pieces are redrawn first, then the en passant highlight and the castling and
        // side-to-move icons; the outer listener hears the FEN last.
        setPosition(model.getPieces(), model.getPieceSquares());
        syncPassant();
        syncCastling();
        setPlayerWhite(model.isWhiteToMove());
        if (null != listener) {
            listener.onPositionChanged(fen);
        }
    }

    public void setPlayerWhite(boolean isWhite) {
        playerIcon.setImageResource(isWhite ? R.drawable.vector_player_white : R.drawable.vector_player_black);
    }

    public void loadFen(String fen) {
        // The FEN is applied through a control from the same controller that was built with the
        // model.
        controller.fenControl(fen).execute();
    }

    @Override
    public void detach() {
        super.detach();
        listener = null;
    }

    @Override
    public void onClick(View v) {
        // Every control sees the click. Those that return true become active, with the last one
        // winning; if none claims the click, the current active control is set active again.
        boolean change = true;
        for (PositionControl tool : tools) {
            if (tool.onClick(v)) {
                change = false;
                activeTool = tool;
            }
        }
        if (change) {
            activeTool.setActive(true);
        }
    }
}
