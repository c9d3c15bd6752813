/*
 * Engine that drives an external UCI executable through a UciWrapper: start launches the path,
 * search queues a request, and stop sends stop then quit.
 */
package com.beldano.android.chessboard.engine;

public class UciEngine extends Engine {
	private final String enginePath;
	private UciWrapper wrapper;

	public UciEngine(EngineListener listener, String enginePath) {
		super(listener);
		wrapper = new UciWrapper(handler);
		this.enginePath = enginePath;
	}

	@Override
	public void start() {
		wrapper.startEngine(enginePath);
	}

	@Override
	public void stop() {
		wrapper.stopAnalysis();
		wrapper.quit();
	}

	@Override
	public void search(AnalysisRequest request) {
		wrapper.analyze(request);
	}

	@Override
	public String getName() {
		return wrapper.getEngineName();
	}
}
