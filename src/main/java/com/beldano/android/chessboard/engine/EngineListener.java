/*
 * Callbacks an Engine delivers on its handler's thread: readiness, errors, results.
 */
package com.beldano.android.chessboard.engine;

public interface EngineListener {
	void onEngineReady();
	void onError(String message);
	void onAnalysisResult(EngineAnalysis result);
}
