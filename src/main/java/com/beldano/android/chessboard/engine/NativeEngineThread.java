/*
 * Worker thread that keeps at most one pending request: submit replaces it and wakes the thread,
 * while run posts code 0 once the engine is initialised, then waits for a request, searches it on
 * the native engine and posts code 2 with the result. A request replaced during its search is
 * computed but its result is dropped.
 */
package com.beldano.android.chessboard.engine;

import android.os.Handler;

import com.beldano.strelka.StrelkaAPI;

/**
 * Thread that runs analysis requests on the native Strelka engine one at a time.
 * Calls into the native engine are serialized with a lock.
 * 
 */
public class NativeEngineThread extends Thread {
    /**
     * Static, so every instance shares it and native calls never overlap across threads.
     */
    private static final Object nativeLock = new Object();
    private volatile AnalysisRequest pending;
    private Handler handler;

    public NativeEngineThread(Handler handler) {
        this.handler = handler;
    }

    private void initEngine() {
        synchronized (nativeLock) {
            StrelkaAPI.initEngine();
        }
        handler.sendEmptyMessage(0);
    }

    private synchronized void waitForRequest() throws InterruptedException {
        while (pending == null) {
            wait();
        }
    }

    private void runAnalysis(AnalysisRequest request) {
        EngineAnalysis analysis;
        synchronized (nativeLock) {
            StrelkaAPI.setupPosition(request.getFen());
            StrelkaAPI.runAnalysis(request.getDepth(), request.getMoveTime(),
                    "");
            analysis = readResult(request);
        }
        // If a newer request replaced this one, pending is left set and the loop runs the newer
        // request at once; otherwise clearing it makes the loop wait again.
        synchronized (this) {
            // The request can be replaced while the analysis is running;
            // deliver the result only if it is still the pending request.
            if (request.equals(pending)) {
                handler.obtainMessage(2, analysis).sendToTarget();
                pending = null;
            }
        }
    }

    private EngineAnalysis readResult(AnalysisRequest request) {
        EngineAnalysis analysis = new EngineAnalysis(request);
        analysis.setBestMove(StrelkaAPI.getBestMove());

        // A mate distance of 0 counts as no mate, so the centipawn score is used instead.
        int mate = StrelkaAPI.getMate(0);
        if (mate != 0) {
            analysis.getScore().setMate(mate);
        } else {
            analysis.getScore().setScore(StrelkaAPI.getCP(0));
        }

        for (int i = 0; i < StrelkaAPI.getMovesCount(0); i++) {
            String move = StrelkaAPI.getMove(0, i);
            if (move != null) {
                analysis.addMove(move);
            }
        }
        return analysis;
    }

    public synchronized void submit(AnalysisRequest request) {
        pending = request;
        notify();
    }

    @Override
    public void run() {
        initEngine();

        try {
            // interrupt ends the loop: wait throws while idle, or this check fails after the
            // current search.
            while (!isInterrupted()) {
                waitForRequest();
                runAnalysis(pending);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
