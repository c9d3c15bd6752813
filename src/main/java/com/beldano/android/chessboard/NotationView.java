/*
 * Shows game notation in a WebView and keeps a Java-side copy of what it has sent: start,
 * annotation, moves, result and termination HTML, which moves are shown, the current move, and
 * whether the result shows. Each change is stored in a field and turned into a JavaScript call
 * through runScript. runScript queues calls while scripts are paused and plays them back in order
 * when the pause ends. saveState writes these fields to a Bundle, and restoreNotationState replays
 * them through the same setters, so restoring also rebuilds the page.
 */
package com.beldano.android.chessboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.beldano.android.util.WebViewUtil;
import com.beldano.android.util.WebViewUtil.JsEncoder;

import java.util.ArrayList;
import java.util.Locale;

public class NotationView extends WebView {
    private boolean interactionEnabled = true;

    // notation data, also sent to the web page
    private boolean htmlStatic = false;
    private String startHtml = null;
    private String annotationHtml = null;
    private String movesHtml = null;
    private String gameResultHtml = null;
    private String terminationHtml = null;
    /**
     * null means every move is shown; a list means only the listed move ids are shown.
     */
    private ArrayList<Integer> movesShow = null;
    private boolean gameResultShow = true;
    /**
     * -1 means no move is selected. It is reset whenever new moves HTML is set.
     */
    private int currentMove = -1;

    private final ArrayList<String> pendingScripts = new ArrayList<>();
    private boolean pauseScripts = false;

    public NotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScrollbarFadingEnabled(true);
    }

    /**
     * Runs queued scripts in the order they were added, then empties the queue.
     */
    private void flushPendingScripts() {
        for (String script : pendingScripts)
            evaluateScript(script);
        pendingScripts.clear();
    }

    private void evaluateScript(String script){
        String encoded = JsEncoder.encodeScript(script);
        WebViewUtil.evaluate(this, encoded);
    }

    public void goToStart2 () {
        runScript("goToStart()");
    }

    public void goToMove2(int index) {
        currentMove = index;
        // A negative index only records the value and sends no script, and 0 goes to the start
        // position.
        if (index > 0)
            runScript(String.format(Locale.US, "goToMove('%d')", index));
        else if (index == 0)
            goToStart2();
    }

    public void restoreNotationState(Bundle input) {
        if (input != null) {
            // Only the presence of this key is checked. saveState stores it with a null value as a
            // marker.
            if (input.containsKey("key_notation_state")) {
                htmlStatic = true;
                setAnnotationHtml(input.getString("annotation_html"));
                setMovesHtml(input.getString("moves_html"));
                setGameResultHtml(input.getString("game_result_html"));
                setTerminationHtml(input.getString("termination_html"));
                setGameResultShow(input.getBoolean("game_result_show", true));
                // Hiding all moves first creates the list that showMove2 needs, since showMove2
                // ignores ids while all moves are shown.
                ArrayList<Integer> moves = input.getIntegerArrayList("moves_show");
                if (moves != null) {
                    setAllMovesShown(false);
                    for (int i : moves)
                        showMove2(i);
                } else {
                    setAllMovesShown(true);
                }
                // Runs after setMovesHtml, which resets currentMove to -1, so the saved position
                // is applied last.
                goToMove2(input.getInt("current_move", 0));
            }
            // A missing start HTML keeps the current one, because setStartHtml skips null. A
            // missing interaction flag reads as false.
            setStartHtml(input.getString("start_html"));
            setInteractionEnabled(input.getBoolean("interaction_enabled"));
        }
    }

    public void saveState(Bundle output, boolean asStatic) {
        // asStatic forces a full save even when this view is not static.
        if (htmlStatic || asStatic) {
            output.putString("key_notation_state", null);
            output.putString("annotation_html", annotationHtml);
            output.putString("moves_html", movesHtml);
            output.putString("game_result_html", gameResultHtml);
            output.putString("termination_html", terminationHtml);

            output.putBoolean("game_result_show", gameResultShow);
            // A null list is saved when all moves are shown and reads back as null, which restores
            // the show-all state.
            output.putIntegerArrayList("moves_show", movesShow);
            output.putInt("current_move", currentMove);
        }
        output.putString("start_html", startHtml);
        output.putBoolean("interaction_enabled", interactionEnabled);
    }

    protected void runScript(String script) {
        if (pauseScripts)
            pendingScripts.add(script);
        else evaluateScript(script);
    }

    // notation details (moves, annotations, etc.)
    public void setNotationHtml(String annotation, String moves, String result, String terminations) {

        // Stores the values for saveState only. No script is sent, so the page is not updated
        // here.
        annotationHtml = annotation;
        movesHtml = moves;
        gameResultHtml = result;
        terminationHtml = terminations;
    }


    public void setGameResultShow(boolean show) {
        // Sends a script only when the value changes, so repeated calls with the same value do
        // nothing.
        if (gameResultShow != show) {
            gameResultShow = show;
            runScript(String.format( "showGameResult(%b)", show));
        }
    }

    public void deleteMove(int id) {
        runScript(String.format(Locale.US, "deleteMoveWithId('%d')", id));
    }

    public void appendMove2 (String moveJson) {
        runScript(String.format("appendMove('%s')",
                JsEncoder.encodeArg(moveJson)));
    }

    public void setAllMovesShown(boolean value) {
        // Acts only on a real change: turning on while a list exists, or turning off while none
        // does.
        if (value && movesShow != null || !value && movesShow == null) {
            if (value) {
                movesShow.clear();
                movesShow = null;
            } else
                movesShow = new ArrayList<>();
            runScript(String.format( "showAllMoves(%b)", value));
        }
    }

    public void showMove2(int id) {
        // Ignored while all moves are shown.
        if (movesShow != null) {
            movesShow.add(id);
            runScript(String.format(Locale.US, "showMove('%d')", id));
        }
    }

    public void makeMove2 (String moveJson) {
        runScript(String.format("makeMove('%s')",
                JsEncoder.encodeArg(moveJson)));
    }

    public void setStartHtml(String html) {
        // Null is skipped, so restoring from a Bundle without this key keeps the current HTML. The
        // setters below do the same.
        if (html != null) {
            startHtml = html;
            runScript(String.format("replaceStart('%s')",
                    JsEncoder.encodeArg(html)));
        }
    }

    public void setAnnotationHtml(String html) {
        if (html != null) {
            annotationHtml = html;
            runScript(String.format("setAnnotation('%s')",
                    JsEncoder.encodeArg(html)));
        }
    }

    public void setMovesHtml(String html){
        if (html != null) {
            currentMove = -1;
            movesHtml = html;
            runScript(String.format("setMoves('%s')",
                    JsEncoder.encodeArg(html)));
        }
    }

    public void setGameResultHtml(String html) {
        if (html != null) {
            gameResultHtml = html;
            runScript(String.format("setGameResult('%s')",
                    JsEncoder.encodeArg(html)));
        }
    }

    public void setTerminationHtml(String html) {
        if (html != null) {
            terminationHtml = html;
            runScript(String.format("setTermination('%s')",
                    JsEncoder.encodeArg(html)));
        }
    }
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // With interaction disabled the event is reported as unhandled and never reaches the
        // WebView's own handling, so it neither scrolls nor takes taps.
        return interactionEnabled && super.onTouchEvent(event);
    }

    public void setHtmlStatic(boolean value) {
        htmlStatic = value;
    }

    public void setInteractionEnabled(boolean value) {
        interactionEnabled = value;
    }

    public void setPauseScripts(boolean pause) {
        // Queued scripts run only on a change from paused to running. The flush calls
        // evaluateScript directly, so scripts are not queued again even though the flag is still
        // set.
        if (pauseScripts && !pause)
            flushPendingScripts();
        pauseScripts = pause;
    }
}
