/*
 * Drives a UCI engine process: startEngine launches it, starts a reader thread and sends uci, and
 * analyze queues the request and sends the search commands. The reader parses each output line,
 * posting code 0 on uciok, keeping the engine name and the latest info score and PV, and on each
 * bestmove building an EngineAnalysis from those values and posting code 2. When output ends, an
 * error with code 1 is posted unless stopAnalysis ran first.
 */
package com.beldano.android.chessboard.engine;

import android.os.Handler;

import com.beldano.android.Analytics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs UCI engine as a subprocess.
 * 
 */
public class UciWrapper {
    private static final Pattern idNamePattern = Pattern.compile("id name (.*)");
    /**
     * E.g. "info depth 12 score cp 35 nodes 900 pv e2e4 e7e5" yields depth 12, cp, 35 and PV "e2e4
     * e7e5"; at least one token must sit between the score number and pv.
     */
    private static final Pattern infoPattern   = Pattern.compile("info .*depth (.*) score (cp|mate) ([\\d-]*) .* pv (.*)");
    /**
     * E.g. "bestmove e2e4 ponder e7e5" gives e2e4; the ponder part is optional.
     */
    private static final Pattern bestMovePattern = Pattern.compile("bestmove ([\\S\\d=]*)( .*)?");

    private Handler handler;
    private String engineName = "UCI";
    private boolean stopRequested;
    private PrintWriter commandWriter;
    private Process process;
    private BufferedReader stdout, stderr;
    private final Queue<AnalysisRequest> requests = new ConcurrentLinkedQueue<>();

    /**
     * Constructs an engine class instance. Engine output is directed to Android Handler object for
     * further processing.
     *
     * @param handler
     *            Android Handler class instance to operate with responses from the engine
     */
    public UciWrapper(Handler handler) {
        this.stopRequested = false;
        this.handler = handler;
        this.process = null;
    }

    /**
     * Reads engine output and forwards it to the main application thread.
     */
    private class ReaderThread extends Thread {
        @Override
        public void run() {
            int lineno = 0;
            // These persist across searches, so a bestmove with no info line before it reuses the
            // previous search's score and PV.
            String moments = "", cpScore = "0", cpType = "cp";
            try {
                String line;
                while ((line = stdout.readLine()) != null) {
                    Analytics.debug("UCIWrapper", lineno++ + ">>" + line);
                    if (line.equals("uciok")) {
                        handler.sendEmptyMessage(0);
                    } else {
                        Matcher idName = idNamePattern.matcher(line);
                        if (idName.matches()) {
                            engineName = idName.group(1);
                        } else {
                        	Matcher info = infoPattern.matcher(line);
                            if (info.matches()) {
                                cpType = info.group(2);
                                cpScore = info.group(3);
                                moments = info.group(4);
							} else {
								Matcher bestMove = bestMovePattern.matcher(line);
								if (bestMove.matches()) {
									// Each bestmove answers the oldest open search; an answer is
									// delivered only when no newer search waits behind it.
									AnalysisRequest request = requests.poll();
									if (!requests.isEmpty()) continue;
									EngineAnalysis result = new EngineAnalysis(request);
									result.setBestMove(bestMove.group(1));
									if (cpType.equals("cp")) {
										// Centipawn values beyond +-29900 are turned into mate
										// distances by Score.setScore.
										result.getScore().setScore(Integer.valueOf(cpScore));
									} else {
										result.getScore().setMate(
												Integer.valueOf(cpScore));
									}
									// Splitting on single spaces adds each PV move; an empty PV
									// gives one empty entry.
									result.addPvMoves(moments.split(" "));
									handler.obtainMessage(2,
											result).sendToTarget();
												
								}
							}
                        }
                    }
                }
                Analytics.debug("UCIWrapper", lineno + ">>" + line);

                // End of output after stopAnalysis is expected and not reported; otherwise stderr
                // is joined without line breaks and sent as the error, or a fixed message if it is
                // empty.
                if (!stopRequested) {
                    StringBuilder sb = new StringBuilder();
                    while ((line = stderr.readLine()) != null) {
                        sb.append(line);
                    }

                    if (!sb.toString().isEmpty()) {
                        handler.obtainMessage(1, sb.toString())
                                .sendToTarget();
                    } else {
                        handler.obtainMessage(1,
                                "Unable to read engine response").sendToTarget();
                    }
                }
            } catch (Exception e) {
                handler.obtainMessage(1, e.toString()).sendToTarget();
                // A read failure also kills the process and clears it, so sendCommand stops
                // writing to it.
                if (process != null) {
                    process.destroy();
                    process = null;
                }
            }
        }
    }
    
    public String getEngineName() {
    	return engineName;
    }

    public void analyze(AnalysisRequest request) {
    	// Queued before the commands so the reader can match the bestmove to it; each search
    	// starts with ucinewgame.
    	requests.add(request);
    	sendCommand("ucinewgame");
    	sendCommand("position fen " + request.getFen());
    	sendCommand("go movetime " + request.getMoveTime());
    }

    /**
     * Inits engine by path to its executable file.
     *
     * @param enginePath
     *            String path to engine executable file
     */
    public void startEngine(String enginePath) {
        try {
            Analytics.debug("UCIWrapper", "initializing " + enginePath);
            process = Runtime.getRuntime().exec(enginePath);
            stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
            stderr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            commandWriter = new PrintWriter(new OutputStreamWriter(process.getOutputStream()));
            stopRequested = false;

            // The reader starts before uci is sent so the uciok reply is consumed.
            ReaderThread readerThread = new ReaderThread();
            readerThread.start();

            sendCommand("uci");
        } catch (Exception e) {
            Analytics.error("UCIWrapper", "init error: " + e);
            handler.obtainMessage(1, e.toString()).sendToTarget();
        }
    }

    /**
     * Sends UCI "stop" command.
     */
    public void stopAnalysis() {
        // The flag tells the reader not to report the end of output, which follows when quit kills
        // the process.
        stopRequested = true;
        sendCommand("stop");
    }

    /**
     * Sends command to the engine.
     *
     * @param command
     *            command line to be sent to the engine
     */
    public void sendCommand(String command) {
        // Commands sent before startEngine or after quit are silently dropped.
        if (process != null) {
            commandWriter.println(command);
            commandWriter.flush();
            Analytics.debug("UCIWrapper", "sendCommand: " + command);
        }
    }

    /**
     * Sends "quit" command to the engine and kills the process.
     */
    public void quit() {
        sendCommand("quit");
        if (process != null) {
            process.destroy();
            process = null;
        }
    }

}
