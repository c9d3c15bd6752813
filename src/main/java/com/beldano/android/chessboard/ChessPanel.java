/*
 * Shows a square chess board on a SurfaceView whose drawing is done by a BoardRenderThread,
 * created in surfaceCreated and joined in surfaceDestroyed. Most public methods are synchronized
 * on the panel and forward to that thread only while it exists, usually followed by a
 * single-redraw request. While no thread exists, those calls are dropped. The exceptions are
 * restoreState, which keeps its bundle in pendingState for the next thread, and saveState, which
 * falls back to the bundle saved when the last thread stopped. Touch events reach the thread only
 * when interaction is enabled and the callback does not report itself as interactive.
 */
package com.beldano.android.chessboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.beldano.android.chessboard.drawing.BoardOverlay;
import com.beldano.android.chessboard.data.IconSpec;
import com.beldano.android.chessboard.data.SquareMarks;
import com.beldano.android.resources.R;

import java.util.List;

/**
 * Android-представление для шахматной доски
 */
@SuppressLint("ClickableViewAccessibility")
public class ChessPanel extends SurfaceView implements SurfaceHolder.Callback, DrawingThread.FrameListener
{
	/**
	 * Non-null only between surfaceCreated and surfaceDestroyed; every forwarding method checks it
	 * for null.
	 */
	private BoardRenderThread chessThread;

	/**
	 * Bundle from a restoreState call made while no thread existed; applied and cleared in
	 * surfaceCreated.
	 */
	private Bundle pendingState;
	private BoardControl callback;
	@SuppressLint("HandlerLeak") private Handler handler;
	/**
	 * Filled from the thread in surfaceDestroyed so that saveState can still answer after the
	 * surface is gone; empty until the first destroy.
	 */
	private final Bundle state;
	private SquareMarks options;
	private final Context context;
	private IconSpec border;
	/**
	 * Read by onTouchEvent; set directly or from the saved flag in restoreState.
	 */
	private boolean interactionEnabled;

	/**
	 * Конструктор
	 *
	 * @param con
	 *        {@link Context}, в рамках которого работает серфейсвью
	 * @param attrs
	 *        {@link AttributeSet}, настройки представления
	 */
	public ChessPanel(final Context con, final AttributeSet attrs)
	{
		super(con, attrs);
		callback = null;
		options = null;
		border = new IconSpec();
		interactionEnabled = true;
		pendingState = null;
		state = new Bundle();
		// Handler() binds to the Looper of the constructing thread, so message 1 sent from
		// onFrameDrawn clears the background there and not on the render thread.
		handler = new Handler()
		{
			@Override public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case 1:
						ChessPanel.this.setBackgroundResource(0);
						break;
				}
			}
		};

		context = con;
		getHolder().addCallback(this);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setFocusableInTouchMode(true);
		TypedArray ta = con.obtainStyledAttributes(attrs, R.styleable.ChessPanel);
		// The IconSpec carries the border colour in index (default opaque white), the border width
		// in pixels in kind (default 0), and the background drawable in icon.
		border.index = ta.getColor(R.styleable.ChessPanel_chessPanelBorderColor, 0xFFFFFFFF);
		border.kind = ta.getDimensionPixelSize(R.styleable.ChessPanel_chessPanelBorderWidth, 0);
		border.icon = ta.getDrawable(R.styleable.ChessPanel_chessPanelBackground);
		// Without the background attribute, the theme's windowBackground is used if it is a colour
		// value; otherwise the board background is transparent.
		if (border.icon == null)
		{
			int backColor = Color.TRANSPARENT;
			TypedValue windowBackground = new TypedValue();
			con.getTheme().resolveAttribute(android.R.attr.windowBackground, windowBackground, true);
			if (windowBackground.type >= TypedValue.TYPE_FIRST_COLOR_INT && windowBackground.type <= TypedValue.TYPE_LAST_COLOR_INT)
			{
				backColor = windowBackground.data;
			}
			border.icon = new ColorDrawable(backColor);
		}
		ta.recycle();
	}

	@Override
	public void onFrameDrawn()
	{
		handler.sendEmptyMessage(1);
	}

	/**
	 * Сохранение состояния
	 */
	public synchronized void saveState(Bundle params)
	{
		// With a live thread, the thread's saveState fills params, the same call
		// surfaceDestroyed uses to fill state.
		if (chessThread != null)
			chessThread.saveState(params);
		else
			params.putAll(state);
		// The key spelling must match the one restoreState reads.
		params.putBoolean("key_interraction_enabled", interactionEnabled);
	}

	/**
	 * Установка подсветки
	 */
	public synchronized void setHighlights(List<Point> highlights)
	{
		if (chessThread != null)
		{
			chessThread.setHighlights(highlights);
			chessThread.setState(RedrawMode.Single);
		}
	}

	/**
	 * Удаление подсветки
	 */
	public synchronized void removeOverlay(String key)
	{
		if (chessThread != null)
		{
			chessThread.removeOverlay(key);
			chessThread.setState(RedrawMode.Single);
		}
	}

	/**
	 * Подсветка хода
	 */
	public synchronized void highlightMove(String key, byte aFrom, byte aTo)
	{
		if (chessThread != null)
		{
			chessThread.setOverlayMove(key, aFrom, aTo);
			chessThread.setState(RedrawMode.Single);
		}
	}

	/**
	 * Replaces the overlay under the key, keeping the move of the overlay it replaces
	 */
	public synchronized void replaceOverlay(String key, BoardOverlay moveOverlay)
	{
		if (chessThread != null)
		{
			chessThread.replaceOverlay(key, moveOverlay);
			chessThread.setState(RedrawMode.Single);
		}
	}

	/**
	 * Обновление настроек отображения
	 */
	public synchronized void setThreadOptions(SquareMarks model)
	{
		if (chessThread != null)
		{
			chessThread.setModel(model);
			chessThread.setState(RedrawMode.Single);
		}
	}

	public synchronized void resumeDrawing(boolean completely)
	{
		if (chessThread != null)
			chessThread.resume(completely);
	}

	/**
	 * Задание текущей расстановки
	 */
	public synchronized void setBoardState(byte[] aPieces, byte[] aStates)
	{
		if (chessThread != null)
		{
			chessThread.setPieces(aPieces, aStates);
			chessThread.setState(RedrawMode.Single);
		}
	}

	/**
	 * Попытка выполнения хода
	 */
	public synchronized boolean tryMove(byte src, byte dst, int timeout, int duration)
	{
		// Returns false when no thread exists; otherwise returns the thread's answer.
		return chessThread != null && chessThread.tryMove(src, dst, timeout, duration);
	}

	/**
	 * Pauses the drawing thread until a matching resumeDrawing call
	 */
	public synchronized void pauseDrawing()
	{
		if (chessThread != null)
			chessThread.pause();
	}

	/**
	 * Восстановление состояния из параметров
	 */
	public synchronized void restoreState(Bundle params)
	{
		// A null bundle is ignored entirely, including the interaction flag.
		if (params != null)
		{
			if (chessThread != null)
				chessThread.restoreState(params);
			else
				pendingState = params;
			// Bundle.getBoolean returns false for a missing key, so a bundle without the flag
			// disables interaction.
			setInteractionEnabled(params.getBoolean("key_interraction_enabled"));
		}
	}

	public synchronized void setPieceOverlay(String key, BoardOverlay pieceOverlay)
	{
		if (chessThread != null)
		{
			chessThread.addOverlay(key, pieceOverlay);
			chessThread.setState(RedrawMode.Single);
		}
	}

	public void resumeDrawing()
	{
		// This passes false to resumeDrawing(boolean), so it undoes one pauseDrawing call, and
		// leaves interactionEnabled unchanged.
		resumeDrawing(false);
	}

	public synchronized void redrawBoard()
	{
		if (chessThread != null)
			chessThread.setState(RedrawMode.Single);
	}

	/**
	 * Ready means a render thread exists, that is, between surfaceCreated and surfaceDestroyed.
	 */
	public synchronized boolean isReady()
	{
		return (chessThread != null);
	}

	public synchronized PieceSprite getPickedPiece()
	{
		return chessThread != null ? chessThread.getSelection() : null;
	}

	/*
	 * Реализация View/SurfaceView
	 */
	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// квадрат со стороной по меньшему из размеров
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Both sides take the smaller of the two spec sizes, ignoring the spec modes: 1080 by 1600
		// gives 1080 by 1080.
		if (height >= width)
			height = width;
		else
			width = height;
		setMeasuredDimension(width, height);
	}

	@Override public synchronized boolean onTouchEvent(MotionEvent event)
	{
		// With interaction disabled the event is refused with false. If the callback reports
		// isInteractive, the event is consumed without reaching the thread. Otherwise the thread
		// handles it and a redraw follows; with no thread, the base class handles it.
		if (interactionEnabled)
		{
			if (callback != null && callback.isInteractive())
			{
				return true;
			} else if (chessThread != null)
			{
				boolean res = chessThread.handleTouch(event);
				chessThread.setState(RedrawMode.Single);
				return res;
			} else
				return super.onTouchEvent(event);
		}
		return false;
	}

	@Override
	protected void onVisibilityChanged(@NonNull View changedView, int visibility)
	{
		super.onVisibilityChanged(changedView, visibility);
	}

	@Override
	public synchronized void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);
		// Regaining window focus requests a redraw of the current board.
		if (hasWindowFocus)
			if (chessThread != null)
				chessThread.setState(RedrawMode.Single);
	}

	/**
	 * Реализация {@link SurfaceHolder.Callback}
	 */

	@Override public synchronized void surfaceChanged(SurfaceHolder arg0, int arg1, int width, int height)
	{
		// width and height come from the surface; arg1, the format, is not used.
		if (chessThread != null)
		{
			chessThread.resize(width, height);
			chessThread.setState(RedrawMode.Single);
		}
	}

	@Override public synchronized void surfaceCreated(SurfaceHolder holder)
	{
		// создаем поток отрисовки
		chessThread = new BoardRenderThread(getHolder(), this, context, options, border, callback);
		// A state restored before the surface existed is applied before the thread starts.
		if (pendingState != null)
		{
			chessThread.restoreState(pendingState);
			pendingState = null;
		}
		chessThread.setRunning(true);
		chessThread.start();
		// resetBoard runs after the thread has started, and the redraw request comes last.
		if (callback != null)
			callback.resetBoard();
		chessThread.setState(RedrawMode.Single);
	}

	@Override public synchronized void surfaceDestroyed(SurfaceHolder holder)
	{
		// в этом месте нам нужно по-честному остановить поток
		// сохранение настроек
		boolean retry = true;
		// State is saved before the thread stops, so saveState can still return it while no thread
		// exists.
		chessThread.saveState(state);
		chessThread.setRunning(false);
		chessThread.setState(RedrawMode.Single);
		// join is retried after an InterruptedException until the thread ends; only then is
		// chessThread cleared.
		while (retry)
		{
			try
			{
				chessThread.join();
				retry = false;
				chessThread = null;
			} catch (InterruptedException e)
			{
			}
		}
	}

	public void setCallback(BoardControl callback)
	{
		// onTouchEvent reads the callback at once, but a thread receives it only at the next
		// surfaceCreated.
		this.callback = callback;
	}

	public synchronized void setInactiveElements(String squares)
	{
		// Unlike the other setters, this one requests no redraw.
		if (chessThread != null)
			chessThread.setInactiveSquares(squares);
	}

	public void setInteractionEnabled(boolean interactionEnabled)
	{
		this.interactionEnabled = interactionEnabled;
	}

	public void setOptions(SquareMarks options)
	{
		// Only stored until the next surfaceCreated; setThreadOptions is the path that changes a
		// running thread.
		this.options = options;
	}

	public synchronized void setPickedPiece(PieceSprite piece)
	{
		if (chessThread != null)
		{
			chessThread.setPiece(piece);
			chessThread.setState(RedrawMode.Single);
		}
	}
}
