/*
 * Draws freehand strokes fed by down, moveTo and up calls, smoothing each move into a quadratic
 * curve through midpoints, and fades every ended stroke away. down takes a pooled Stroke, appends
 * it to strokes and starts redrawRunnable, which invalidates every 100 ms while the window has
 * focus and any stroke remains. up queues the stroke in fadingStrokes and schedules fadeRunnable,
 * which starts a 3000 ms fade on each queued stroke. onDraw advances each stroke's fade, draws the
 * live ones and removes finished ones. A static pool of up to 10 Stroke objects is shared by all
 * instances.
 */
package com.rentevio.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 鼠标指针拖动轨迹
 */
public final class SimplePathView extends View {
	/**
	 * Strokes in drawing order; a stroke stays here until onDraw sees it finished after its fade.
	 */
	private List<Stroke> strokes = new LinkedList<Stroke>();
	/**
	 * Scratch list that onDraw reuses so finished strokes are removed only after its index loop
	 * over strokes ends.
	 */
	private List<Stroke> finishedStrokes = new ArrayList<Stroke>();
	/**
	 * Ended strokes that wait for the shared fade timer. They all start fading together 500 ms
	 * after the most recent up.
	 */
	private List<Stroke> fadingStrokes = new ArrayList<Stroke>();
	private Stroke currentStroke;
	/**
	 * Previous raw touch point; moveTo uses it as the curve's control point.
	 */
	private float lastX, lastY;
	private Runnable fadeRunnable, redrawRunnable;
	private boolean fadeEnabled;
	private int strokeAlpha, strokeColor;
	private float strokeWidth;

	public SimplePathView(Context context) {
		super(context);
		initialize();
	}

	public SimplePathView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public SimplePathView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	private void initialize() {
		fadeRunnable = new Runnable() {
			@Override
			public void run() {
				// Starts the same 3000 ms fade on every queued stroke and empties the queue;
				// startFade ignores strokes that are already fading.
				final int size = fadingStrokes.size();
				if(size == 0)return;
				for(int i=0; i<size; i++){
					fadingStrokes.get(i).startFade(3000);
				}
				fadingStrokes.clear();
			}
		};

		redrawRunnable = new Runnable() {
			@Override
			public void run() {
				// The redraw loop stops while focus is lost; onWindowFocusChanged restarts it 100
				// ms after focus returns.
				if(!hasWindowFocus())return;
				invalidate();
				// Fades change only when onDraw runs, so this 100 ms repost is what animates them
				// until the last stroke is removed.
				if(strokes.size() > 0)
					postDelayed(this, 100);
			}
		};

		setStrokeWidth(5);
	}

	/**
	 * 清除所有线条
	 */
	public void clearStrokes() {
		// Strokes dropped here are not returned to the pool, and any pending fadeRunnable is left
		// in place.
		strokes.clear();
		finishedStrokes.clear();
		removeCallbacks(redrawRunnable);
	}

	/**
	 * Must be called before moveTo or up, which dereference currentStroke.
	 */
	public void down(float x, float y) {
		currentStroke = Stroke.obtain();
		currentStroke.paint.setColor(strokeColor);
		currentStroke.paint.setStrokeWidth(getStrokeWidth());
		currentStroke.paint.setAlpha(strokeAlpha);
		currentStroke.path.moveTo(x, y);
		lastX = x;
		lastY = y;
		// A new press cancels the pending fade, so earlier ended strokes stay visible until the
		// next up posts the timer again.
		removeCallbacks(fadeRunnable);
		removeCallbacks(redrawRunnable);
		strokes.add(currentStroke);
		post(redrawRunnable);
	}

	public void moveTo(float x, float y) {
		float x1 = lastX;
		float y1 = lastY;
		// The curve ends at the midpoint between the old and new point, with the old point as
		// control: from (0,0) to (10,4) it ends at (5,2).
		float x2 = ((x + lastX) / 2);
		float y2 = ((y + lastY) / 2);
		currentStroke.path.quadTo(x1, y1, x2, y2);
		lastX = x;
		lastY = y;
	}

	public void up(float x, float y) {
		// The final point is added as one more curved segment, so the stroke stops at the midpoint
		// before it.
		moveTo(x, y);
		removeCallbacks(fadeRunnable);
		fadingStrokes.add(currentStroke);
		postDelayed(fadeRunnable, 500);
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		clearStrokes();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int size = strokes.size();
		for (int i = 0; i < size; i++) {
			Stroke currentStroke = strokes.get(i);
			// fadeEnabled is false by default, and in that state every draw advances each stroke's
			// fade before choosing to draw it.
			if (!fadeEnabled) {
				currentStroke.updateFade();
			}
			if (currentStroke.finished) {
				finishedStrokes.add(currentStroke);
			} else {
				canvas.drawPath(currentStroke.path, currentStroke.paint);
			}
		}
		
		if(finishedStrokes.size() > 0) {
			strokes.removeAll(finishedStrokes);
			finishedStrokes.clear();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if(hasWindowFocus){
			postDelayed(redrawRunnable, 100);
		}
	}

	public void setAlpha(int alpha) {
		strokeAlpha = alpha;
	}

	public void setColor(int color) {
		strokeColor = color;
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	private static final class Stroke {
		/**
		 * Static and shared by every view; updateFade adds a finished stroke only while fewer than
		 * 10 are pooled.
		 */
		private static final List<Stroke> pool = new LinkedList<Stroke>();

		public static Stroke obtain() {
			if (pool.size() > 0) {
				final Stroke stroke = pool.remove(0);
				stroke.reset();
				return stroke;
			} else {
				return new Stroke();
			}
		}

		private Stroke() {
			this.path = new Path();
			this.paint = new Paint();
			reset();
		}

		private boolean finished;
		private long fadeDuration;
		private long fadeEndTime;
		private Path path;
		private Paint paint;

		void startFade(long duration) {
			// Only the first call counts; a stroke keeps its fade end time until reset clears it.
			if (fadeEndTime == 0) {
				fadeDuration = duration;
				fadeEndTime = SystemClock.uptimeMillis() + duration;
			}
		}

		void reset() {
			path.reset();
			paint.reset();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setColor(Color.argb(255, 255, 0, 0));
			paint.setStrokeWidth(6);
			fadeDuration = 0;
			fadeEndTime = 0;
			finished = false;
		}

		void updateFade() {
			if (fadeEndTime > 0 && !finished) {
				final long now = SystemClock.uptimeMillis();
				final long delta = fadeEndTime - now;
				if (delta > 0) {
					// The remaining fraction scales the current alpha rather than the start value,
					// so the fade compounds: at delta 1500 of 3000, f is 0.5 and whatever alpha
					// remains is halved.
					float f = (float) delta / fadeDuration;
					int alpha = (int) ((f * paint.getAlpha()));
					paint.setAlpha(alpha);
				} else {
					// The stroke enters the pool while still in strokes; onDraw removes it from
					// strokes in the same pass.
					finished = true;
					if (pool.size() < 10) {
						pool.add(this);
					}
				}
			}
		}
	}
}
