/*
 * Engine backed by a NativeEngineThread created in start; search hands each request to it and stop
 * interrupts it.
 */
package com.beldano.android.chessboard.engine;

public class StrelkaEngine extends Engine {
	private NativeEngineThread worker;

	public StrelkaEngine(EngineListener listener) {
		super(listener);
	}

	@Override
	public void start() {
		worker = new NativeEngineThread(handler);
		worker.start();
	}

	@Override
	public void stop() {
		worker.interrupt();
	}

	@Override
	public void search(AnalysisRequest request) {
		worker.submit(request);
	}
}
