/*
 * Draws a row or grid of piece images on a SurfaceView, one square per entry in a list of piece
 * ids, with ids below 16 placed from one end and all others from the opposite end. The view
 * gathers the background, orientation, inversion and piece list, and hands them to a
 * BalanceRenderThread that it creates in surfaceCreated and joins in surfaceDestroyed. Settings
 * and pieces given while no thread exists are kept on the view and passed to the next thread. Each
 * setter that changes something requests one redraw with setState(RedrawMode.Single). After the
 * thread reports a drawn frame, the view's own background is cleared on the handler's thread.
 */
package com.beldano.android.chessboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.beldano.android.resources.R;

import java.util.ArrayList;

/**
 * Представление для отображения баланса сторон
 */
public class BalancePanel extends SurfaceView implements SurfaceHolder.Callback, DrawingThread.FrameListener
{

	/**
	 * Параметры отображения баланса сторон
	 */
	private static class BalanceSettings
	{
		/**
		 * showCaptured selects the two-band grid layout (layoutGrid) instead of a single line
		 * (layoutLinear), and changes the cell size limits used in drawOverlay.
		 */
		boolean showCaptured;
		/**
		 * inverted mirrors every cell along the axis the layout runs on; see flipVertical and
		 * flipHorizontal.
		 */
		boolean inverted;
		/**
		 * vertical lays the cells out along the height instead of the width.
		 */
		boolean vertical;

		public BalanceSettings()
		{
			this.showCaptured = false;
			this.inverted = false;
			this.vertical = false;
		}
	}

	/**
	 * Поток выполнения для отрисовки баланса сторон
	 */
	private static class BalanceRenderThread extends DrawingThread
	{
		/**
		 * After setSettings this is the same object the view holds, so the view's later field
		 * writes show up here; it is replaced and read under the pieceList lock.
		 */
		private BalanceSettings settings;
		/**
		 * The thread's own copy of the piece ids, filled by setPieces; its monitor also guards
		 * settings and backgroundDrawable.
		 */
		private final ArrayList<Integer> pieceList;
		private final Context context;
		/**
		 * Side of one square in pixels; starts at 40 and is recomputed from the surface size on
		 * every drawOverlay that has pieces.
		 */
		private int cellSize;// поле, размер ячейки доски;
		/**
		 * rowIndex and columnIndex count the cells placed so far for each side in the current
		 * frame, and drawOverlay resets both to 0. In layoutLinear rowIndex counts ids below 16;
		 * in layoutGrid it counts the other ids.
		 */
		private int rowIndex;
		private int columnIndex;
		private Drawable backgroundDrawable;
		private final PieceBitmapCache pieceBitmaps;
		/**
		 * Square image drawn under every piece, taken from BoardBitmaps.getWhiteImage; stays unset
		 * if that call throws IllegalArgumentException.
		 */
		private Bitmap boardBitmap;
		private final BoardBitmaps boardBackground;
		/**
		 * Current surface size; its monitor guards the size, the background bounds and the
		 * cellSize computation.
		 */
		private final Point surfaceSize;

		/**
		 * Конструктор
		 *
		 * @param con
		 *        {@link Context} для доступа к ресурсам приложения
		 * @param holder
		 *        {@link SurfaceHolder}, соответствующий данной серфейсвью
		 * @param listener
		 *        слушатель завершения отрисовки кадра
		 */
		public BalanceRenderThread(Context con, SurfaceHolder holder, DrawingThread.FrameListener listener)
		{
			super(holder, listener);
			settings = new BalanceSettings();
			surfaceSize = new Point();
			cellSize = 40;
			backgroundDrawable = null;
			pieceList = new ArrayList<>();
			rowIndex = 0;
			columnIndex = 0;
			context = con;
			pieceBitmaps = PieceBitmapCache.getInstance(context);
			boardBackground = BoardBitmaps.getInstance(context);
			try
			{
				boardBitmap = boardBackground.getWhiteImage();
			} catch (IllegalArgumentException exc)
			{
				exc.printStackTrace();
			}
		}

		/**
		 * Applies the inversion along the layout axis: y when vertical, x otherwise.
		 */
		private Rect toOrientedRect(Rect src)
		{
			return settings.vertical ? flipVertical(src) : flipHorizontal(src);
		}

		/**
		 * When inverted, mirrors the rectangle in y in place and keeps its height of one cell:
		 * with height 600, cell 40, top 0 and bottom 40, top becomes 600 - 0 - 40 = 560 and bottom
		 * becomes 600 - 40 + 40 = 600.
		 */
		private Rect flipVertical(Rect src)
		{
			if (settings.inverted)
			{
				src.top = surfaceSize.y - src.top - cellSize;
				src.bottom = surfaceSize.y - src.bottom + cellSize;
			}
			return src;
		}

		/**
		 * The same mirroring along x: with width 480 and cell 40, left 80 and right 120 become
		 * left 360 and right 400.
		 */
		private Rect flipHorizontal(Rect src)
		{
			if (settings.inverted)
			{
				src.left = surfaceSize.x - src.left - cellSize;
				src.right = surfaceSize.x - src.right + cellSize;
			}
			return src;
		}

		/**
		 * Places the next cell on a single line. Ids below 16 start at the bottom (vertical) or
		 * left edge and move inward with rowIndex; other ids start at the opposite edge with
		 * columnIndex. Example, horizontal, width 480, cell 40: the third id below 16 gets left
		 * 80, and the first other id gets left 480 - 40 = 440. Each call advances one counter, so
		 * calls must follow list order within a frame.
		 */
		private Rect layoutLinear(boolean isWhite)
		{
			int left, top;
			if (isWhite)
			{
				top = settings.vertical ? surfaceSize.y - cellSize * (rowIndex + 1) : 0;
				left = settings.vertical ? 0 : cellSize * rowIndex;
				++rowIndex;
			} else
			{
				top = settings.vertical ? cellSize * columnIndex : 0;
				left = settings.vertical ? 0 : surfaceSize.x - cellSize * (columnIndex + 1);
				++columnIndex;
			}
			return toOrientedRect(new Rect(left, top, left + cellSize, top + cellSize));
		}

		/**
		 * Places the next cell in lines of 8: index % 8 gives the position along a line and index
		 * / 8 the line. Horizontally, ids below 16 fill leftwards from the right edge using
		 * columnIndex, and the others fill rightwards from the left edge using rowIndex. Example:
		 * width 640, cell 40, index 9 gives left 640 - 40 * 2 = 560 and top 40. Vertically, ids
		 * below 16 fill from the top and the others from the bottom, starting a new column every
		 * 8.
		 */
		private Rect layoutGrid(boolean isWhite)
		{
			int left, top;
			if (isWhite)
			{
				left = settings.vertical ? cellSize * (columnIndex / 8) : surfaceSize.x - cellSize * (columnIndex % 8 + 1);
				top = settings.vertical ? cellSize * (columnIndex % 8) : cellSize * (columnIndex / 8);
				columnIndex++;
			} else
			{
				left = settings.vertical ? cellSize * (rowIndex / 8) : cellSize * (rowIndex % 8);
				top = settings.vertical ? surfaceSize.y - cellSize * (rowIndex % 8 + 1) : cellSize * (rowIndex / 8);
				rowIndex++;
			}
			return toOrientedRect(new Rect(left, top, left + cellSize, top + cellSize));
		}

		/**
		 * Called from the view while the render thread may be drawing, hence the lock; it keeps
		 * the background stretched over the whole surface.
		 */
		public void setSurfaceSize(int width, int height)
		{
			synchronized (surfaceSize)
			{
				surfaceSize.set(width, height);
				if (backgroundDrawable != null)
					backgroundDrawable.setBounds(0, 0, surfaceSize.x, surfaceSize.y);
			}
		}

		/**
		 * Paints only the background; drawOverlay paints it again before the pieces.
		 */
		@Override
		protected void drawBase(Canvas canvas)
		{
			synchronized (surfaceSize)
			{
				if (backgroundDrawable != null)
					backgroundDrawable.draw(canvas);
			}
		}

		public void setBackgroundDrawable(Drawable drw)
		{
			synchronized (pieceList)
			{
				backgroundDrawable = drw;
			}
		}

		public void setSettings(BalanceSettings settings)
		{
			synchronized (pieceList)
			{
				this.settings = settings;
			}
		}

		/**
		 * Copies the list, so later changes to the caller's list do not reach the thread until the
		 * next call.
		 */
		public void setPieces(ArrayList<Integer> pieces)
		{
			synchronized (pieceList)
			{
				pieceList.clear();
				pieceList.addAll(pieces);
			}
		}

		/**
		 * Recomputes cellSize and lays out every piece in list order on each frame. The pieceList
		 * lock is held throughout, so settings and pieces cannot change mid-frame, and surfaceSize
		 * is taken inside it.
		 */
		@Override
		protected void drawOverlay(Canvas canvas)
		{
			synchronized (pieceList)
			{
				synchronized (surfaceSize)
				{
					if (backgroundDrawable != null)
						backgroundDrawable.draw(canvas);
				}
				if (pieceList.size() > 0)
				{
					synchronized (surfaceSize)
					{
						rowIndex = 0;
						columnIndex = 0;
						// With showCaptured, each band holds 16 cells across and two bands fit in
						// the depth, capped at 40 px; otherwise there is one cell per piece along
						// the line, capped at 60 px. Example: horizontal 640x100 with showCaptured
						// gives min(min(50, 40), 40) = 40; vertical 60x600 with five pieces and no
						// showCaptured gives min(min(60, 120), 60) = 60.
						if (settings.vertical)
							if (settings.showCaptured)
								this.cellSize = Math.min(Math.min(surfaceSize.x / 2, surfaceSize.y / 16), 40);
							else
								this.cellSize = Math.min(Math.min(surfaceSize.x, surfaceSize.y / pieceList.size()), 60);
						else
							if (settings.showCaptured)
								this.cellSize = Math.min(Math.min(surfaceSize.y / 2, surfaceSize.x / 16), 40);
							else
								this.cellSize = Math.min(Math.min(surfaceSize.y, surfaceSize.x / pieceList.size()), 60);

					}
					// Integer division yields 0 on a surface too small for the cells (for example
					// a width below 16 with showCaptured), and then nothing is drawn.
					if (cellSize > 0)
					{
						for (int curPiece = 0; curPiece < pieceList.size(); curPiece++)
						{
							Integer pieceId = pieceList.get(curPiece);
							// Ids below 16 are laid out as one side and every other id as the
							// other side.
							Rect dst = settings.showCaptured ? layoutGrid(pieceId < 16) : layoutLinear(pieceId < 16);
							// The id is passed as a byte together with the cell size. A null
							// bitmap skips the cell, but its layout counter has already advanced,
							// so a gap is left.
							Bitmap curPieceBitmap = pieceBitmaps.getBitmap(pieceId.byteValue(), cellSize);
							if (curPieceBitmap != null)
							{
								// отрисовку производим в два шага - вначале битмап доски,
								canvas.drawBitmap(boardBitmap, null, dst, null);
								// затем соответствующий фигурке битмап
								canvas.drawBitmap(curPieceBitmap, null, dst, null);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * View-side settings; handed to each new render thread in surfaceCreated and to the current
	 * thread on each change.
	 */
	private BalanceSettings settings;
	private final Context context;// поле, контекст;
	/**
	 * Background from the balanceBackground attribute or from the constructor's fallback; given to
	 * each new thread.
	 */
	private Drawable background;
	private BalanceRenderThread renderThread;
	/**
	 * The last list passed to setBalance, kept so that a thread created later starts with it.
	 */
	private final ArrayList<Integer> balanceList;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the view, so messages
	 * sent from onFrameDrawn are handled there and not on the render thread.
	 */
	@SuppressLint("HandlerLeak") private Handler handler = new Handler()
	{
		@Override public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// Message 1 clears the view's background drawable.
				case 1:
					BalancePanel.this.setBackgroundResource(0);
					break;
			}
		}
	};

	/**
	 * Конструктор
	 *
	 * @param con
	 *        {@link Context}, в рамках которого работает серфейсвью
	 * @param attrs
	 *        {@link AttributeSet}, настройки представления
	 */
	public BalancePanel(final Context con, final AttributeSet attrs)
	{
		super(con, attrs);
		settings = new BalanceSettings();
		renderThread = null;
		balanceList = new ArrayList<>();
		context = con;
		// подписка на события Surface'а
		getHolder().addCallback(this);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		TypedArray ta = con.obtainStyledAttributes(attrs, R.styleable.BalancePanel);
		background = ta.getDrawable(R.styleable.BalancePanel_balanceBackground);
		// Without a balanceBackground attribute, the theme's windowBackground is used when it
		// resolves to a colour; any other kind of value falls back to black.
		if (background == null)
		{
			int backColor = Color.BLACK;
			TypedValue windowBackground = new TypedValue();
			con.getTheme().resolveAttribute(android.R.attr.windowBackground, windowBackground, true);
			if (windowBackground.type >= TypedValue.TYPE_FIRST_COLOR_INT && windowBackground.type <= TypedValue.TYPE_LAST_COLOR_INT)
			{
				backColor = windowBackground.data;
			}
			background = new ColorDrawable(backColor);
		}

		// Only the value 1 turns on the vertical layout; 0 or any other value keeps the horizontal
		// one.
		int orientation = ta.getInt(R.styleable.BalancePanel_balanceOrientation, 0);
		if (orientation == 1)  //vertical
			settings.vertical = true;
		ta.recycle();
	}

	@Override
	public void onFrameDrawn()
	{
		// Runs on the render thread after each frame, so it only posts message 1 to the handler.
		handler.sendEmptyMessage(1);
	}

	/**
	 * Остановка потока отрисовки
	 */
	public void stopRenderThread()
	{
		if (renderThread != null)
		{
			boolean retry = true;
			// The thread is marked not running before a single redraw is requested.
			renderThread.setRunning(false);
			renderThread.setState(RedrawMode.Single);
			// join is retried after an InterruptedException until the thread ends. Only then is
			// renderThread cleared, after which setters stop forwarding to it.
			while (retry)
			{
				try
				{
					renderThread.join();
					retry = false;
					renderThread = null;
				} catch (InterruptedException e)
				{
				}
			}
		}
	}

	/**
	 * Задание баланса
	 */
	public void setBalance(ArrayList<Integer> balance)
	{
		// The thread gets its own copy through setPieces; with no thread, the list waits for
		// surfaceCreated.
		balanceList.clear();
		balanceList.addAll(balance);
		if (renderThread != null)
		{
			renderThread.setPieces(balanceList);
			renderThread.setState(RedrawMode.Single);
		}
	}

	/**
	 * Задание параметра развернутости доски
	 *
	 * @param inverted
	 *        {@link Boolean} флаг, true - развернуть относительно
	 *        исходного состояния, false - отрисовка в базовой ориентации
	 */
	public synchronized void setInverted(boolean inverted)
	{
		// Only a real change updates the thread and requests a redraw; repeating the same value
		// does nothing.
		if (settings.inverted != inverted)
		{
			settings.inverted = inverted;
			if (renderThread != null)
			{
				renderThread.setSettings(settings);
				renderThread.setState(RedrawMode.Single);
			}
		}
	}

	/**
	 * Показывать кучки съеденных фигур
	 */
	public synchronized void setShowCaptured(boolean state)
	{
		// Same rule as setInverted: only a change reaches the thread.
		if(settings.showCaptured != state)
		{
			settings.showCaptured = state;
			if (renderThread != null)
			{
				renderThread.setSettings(settings);
				renderThread.setState(RedrawMode.Single);
			}
		}
	}

	/*
	 * Реализация SurfaceHolder.Callback
	 */

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int width, int height)
	{
		// width and height come from the surface; arg1, the format, is not used.
		if (renderThread != null)
		{
			renderThread.setSurfaceSize(width, height);
			renderThread.setState(RedrawMode.Single);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// Everything is handed over before start, so the first frame already has its background,
		// size, settings and pieces. getWidth and getHeight give the initial size, which
		// surfaceChanged later replaces.
		renderThread = new BalanceRenderThread(context, getHolder(), this);
		renderThread.setBackgroundDrawable(background);
		renderThread.setSurfaceSize(getWidth(), getHeight());
		renderThread.setSettings(settings);
		renderThread.setPieces(balanceList);
		renderThread.setState(RedrawMode.Single);
		renderThread.setRunning(true);
		renderThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// в этом месте нам нужно по-честному остановить поток
		stopRenderThread();
	}
}
