/*
 * Base for analysis engines: subclasses run the search and post to a shared handler that turns
 * message codes into listener calls. analyze loads the FEN into a Game first and answers mate,
 * stalemate and dead-material positions itself with an empty best move, so only playable positions
 * reach search.
 */
package com.beldano.android.chessboard.engine;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.beldano.gamer.Game;

public abstract class Engine {
	protected final EngineListener listener;
	@SuppressLint("HandlerLeak")
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Codes match what NativeEngineThread and UciWrapper post: 0 ready, 1 error text, 2
			// EngineAnalysis.
			switch (msg.what) {
				case 0:
					listener.onEngineReady();
					break;
				case 1:
					listener.onError((String) msg.obj);
					break;
				case 2:
					listener.onAnalysisResult((EngineAnalysis) msg.obj);
					break;
				default:
					super.handleMessage(msg);
			}
		}
	};

	public Engine(EngineListener listener) {
		this.listener = listener;
	}

	public abstract void start();
	public void analyze(AnalysisRequest request) {
		Game dummy = new Game();
		dummy.loadFen(request.getFen());
		if (dummy.isPlayerMate()) {
			/* end node -- just return mate=0 score */
			EngineAnalysis result = new EngineAnalysis(request);
			result.setBestMove("");
			// Mate 0 makes getValue() return -30000.
			result.getScore().setMate(0);
			// Terminal results still go through the handler, so callers receive them
			// asynchronously like engine results.
			handler.obtainMessage(2, result).sendToTarget();
		} else if (dummy.isStalemate() || dummy.isDrawOnMaterial()) {
			/* A stalemate or dead position -- just return draw score */
			EngineAnalysis result = new EngineAnalysis(request);
			result.setBestMove("");
			result.getScore().setScore(0);
			handler.obtainMessage(2, result).sendToTarget();
		} else {
			search(request);
		}
	}
	public abstract void stop();
	public abstract void search(AnalysisRequest request);
	public String getName() {
		return "";
	}
}
