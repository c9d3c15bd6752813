package com.beldano.strelka;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Stand-in for the built-in engine's native interface (com.beldano.strelka.StrelkaAPI), which
 * cannot be had. It hands the search to a UCI engine run as a subprocess, by default Debian's
 * stockfish; {@link #setEnginePath} (or the system property "strelka.engine") names another.
 * Results are those of the last search, for its principal line (line 0).
 */
public class StrelkaAPI {

    private static String enginePath = System.getProperty("strelka.engine", "/usr/games/stockfish");
    private static Process process;
    private static BufferedReader output;
    private static PrintWriter input;
    private static String fen;
    private static String bestMove;
    private static int cp, mate;
    private static final ArrayList<String> moves = new ArrayList<>();

    public static void setEnginePath(String path) {
        enginePath = path;
    }

    public static synchronized void initEngine() {
        try {
            if (process == null) {
                process = new ProcessBuilder(enginePath).redirectErrorStream(true).start();
                output = new BufferedReader(new InputStreamReader(process.getInputStream()));
                input = new PrintWriter(process.getOutputStream(), true);
            }
            input.println("uci");
            readUntil("uciok");
        } catch (IOException e) {
            process = null;
        }
    }

    public static synchronized void setupPosition(String position) {
        fen = position;
    }

    /**
     * Searches the position to the given depth within the given time; blocks until the engine
     * answers.
     */
    public static synchronized void runAnalysis(int depth, int moveTimeMs, String options) {
        bestMove = null;
        cp = mate = 0;
        moves.clear();
        if (process == null) return;
        input.println("position fen " + fen);
        input.println("go depth " + depth + " movetime " + moveTimeMs);
        try {
            String line;
            while ((line = output.readLine()) != null) {
                String[] t = line.trim().split("\\s+");
                if (t[0].equals("bestmove")) {
                    bestMove = t.length > 1 && !t[1].equals("(none)") ? t[1] : null;
                    return;
                }
                int score = indexOf(t, "score"), pv = indexOf(t, "pv");
                if (t[0].equals("info") && score >= 0 && pv >= 0 && score + 2 < t.length) {
                    int value = Integer.parseInt(t[score + 2]);
                    mate = t[score + 1].equals("mate") ? value : 0;
                    cp = mate == 0 ? value : 0;
                    moves.clear();
                    for (int i = pv + 1; i < t.length; i++) moves.add(t[i]);
                }
            }
        } catch (IOException | NumberFormatException ignored) {
        }
    }

    public static synchronized String getBestMove() {
        return bestMove;
    }

    /** Moves to mate from the side to move's view, 0 when no mate was found. */
    public static synchronized int getMate(int line) {
        return mate;
    }

    /** Centipawns from the side to move's view. */
    public static synchronized int getCP(int line) {
        return cp;
    }

    public static synchronized int getMovesCount(int line) {
        return moves.size();
    }

    public static synchronized String getMove(int line, int index) {
        return index < moves.size() ? moves.get(index) : null;
    }

    private static int indexOf(String[] tokens, String word) {
        for (int i = 0; i < tokens.length; i++) if (tokens[i].equals(word)) return i;
        return -1;
    }

    private static void readUntil(String word) throws IOException {
        String line;
        while ((line = output.readLine()) != null && !line.trim().equals(word)) ;
    }
}
