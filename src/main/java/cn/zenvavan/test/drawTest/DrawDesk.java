/*
 * A custom View that lets the user draw with a pen, highlighter, brush or eraser onto an
 * off-screen ARGB bitmap. It also records brush, highlighter and eraser samples in a VectorData so
 * they can be saved and replayed. setPainter selects the tool and configures its Paint.
 * onTouchEvent then routes each down, move and up event to the matching draw method. That method
 * fills the gap between the previous sample (mHistoryPoint) and the current one with
 * generateSmoothPoints and paints the result into mBitmap. The bitmap is only created in the first
 * draw pass, so strokes made before then are recorded but not rasterized.
 */
package cn.zenvavan.test.drawTest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.zenvavan.test.drawTest.VectorData.PointCanvas;

public class DrawDesk extends View {
	/**
	 * Multiplier from touch pressure to stroke width in pixels; for example, pressure 0.5 gives a
	 * 15 px dot.
	 */
	private final float PRESSURE_RATE = 30f;
	private final float TIME_RATE = 0.1f;

	public enum Painter {
		NONE, PEN, PENCIL, HIGHLIGHTER, BRUSH, ERASER,
	}

	/**
	 * Shared by PEN and BRUSH, so selecting one overwrites the other's settings; it is also the
	 * colour source for recorded and interpolated points.
	 */
	private Paint mPaint = null;
	/**
	 * Default paint used to copy mBitmap onto the screen canvas.
	 */
	private Paint mRecoderPaint = null;
	private Paint mHlPaint = null;
	/**
	 * A bare Paint until ERASER is selected, after which it is replaced by a fully configured one
	 * each time.
	 */
	private Paint mErPaint = null;
	private Painter mPainter = Painter.NONE;
	private Bitmap mBitmap = null;
	/**
	 * Wall-clock time of the previous sample in the current stroke, or 0 between strokes; the pen
	 * turns it into elapsed milliseconds.
	 */
	private long mHistoryTime = 0;
	/**
	 * Last sample of the current stroke; null at stroke start, so the first sample is drawn alone
	 * (or, for the pen, not at all).
	 */
	private PointCanvas mHistoryPoint = null;
	private VectorData mVectorData = null;
	private Context mContext = null;

	public DrawDesk(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public DrawDesk(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public DrawDesk(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	/**
	 * NONE and PENCIL leave every paint unchanged, and onTouchEvent has no drawing case for them,
	 * so touches with them draw nothing.
	 */
	public void setPainter(Painter painter) {
		mPainter = painter;
		switch (mPainter) {
		case PEN:
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(Color.GREEN);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setAntiAlias(true);
			mPaint.setDither(true);
			break;
		case HIGHLIGHTER:
			mHlPaint.setColor(Color.argb(10, 0, 0, 255));
			break;
		case BRUSH:
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(Color.argb(10, 0, 255, 0));
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setAntiAlias(true);
			break;
		case ERASER:
			mErPaint = new Paint();
			mErPaint.setStrokeWidth(30f);
			mErPaint.setStyle(Paint.Style.FILL);
			mErPaint.setColor(Color.TRANSPARENT);
			// DST_IN with a transparent source multiplies the bitmap's alpha by zero under each
			// dot, which erases it to transparency.
			mErPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			mErPaint.setAntiAlias(true);
			break;
		}
	}

	/**
	 * Clears every pixel of mBitmap to transparent but leaves mVectorData untouched, so a later
	 * save still contains the cleared strokes; with no bitmap yet it only requests a redraw.
	 */
	public void removeAllPaint() {
		if (mBitmap != null) {
			Canvas canvas = new Canvas(mBitmap);
			Paint paint = new Paint();
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			canvas.drawPaint(paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		}
		invalidate();
	}

	/**
	 * Writes only what mVectorData recorded, which is brush, highlighter and eraser samples; pen
	 * samples are never appended.
	 */
	public boolean save(String file) {
		return mVectorData.saveToFile(file);
	}

	/**
	 * Returns false without touching the bitmap if reading fails. Otherwise the brush set is
	 * replayed first with the current mPaint, whose colour comes from the last setPainter rather
	 * than the file. The eraser set is replayed after it, so erasures apply on top. If the view
	 * has not been drawn yet, the data is loaded but nothing is painted.
	 */
	public boolean load(String file) {
		boolean ret = true;
		float pressBuf[] = new float[2];
		if (!mVectorData.loadFromFile(file)) {
			ret = false;
		} else {
			if (mBitmap != null) {
				Canvas memCanvas = new Canvas(mBitmap);
				int count = mVectorData.mBrushPointSet.size();
				// Points are replayed in pairs (0-1, 2-3, ...); an unpaired last point is left out.
				for (int i = 0; i + 1 < count; i += 2) {
					PointCanvas[] linkPointSet = generateSmoothPoints(
							mVectorData.mBrushPointSet.get(i),
							mVectorData.mBrushPointSet.get(i + 1));
					for (int j = 0; j < linkPointSet.length; ++j) {
						pressBuf[0] = linkPointSet[j].x;
						pressBuf[1] = linkPointSet[j].y;
						mPaint.setStrokeWidth(linkPointSet[j].pressure
								* PRESSURE_RATE);
						memCanvas.drawPoints(pressBuf, mPaint);
					}
				}
				// Built locally so replay works even if ERASER was never selected.
				Paint eraserPaint = new Paint();
				eraserPaint.setStrokeWidth(30f);
				eraserPaint.setStyle(Paint.Style.FILL);
				eraserPaint.setColor(Color.TRANSPARENT);
				eraserPaint.setXfermode(new PorterDuffXfermode(
						PorterDuff.Mode.DST_IN));
				eraserPaint.setAntiAlias(true);
				count = mVectorData.mEraserSet.size();
				for (int i = 0; i + 1 < count; i += 2) {
					PointCanvas[] linkPointSet = generateSmoothPoints(
							mVectorData.mEraserSet.get(i),
							mVectorData.mEraserSet.get(i + 1));
					for (int j = 0; j < linkPointSet.length; ++j) {
						pressBuf[0] = linkPointSet[j].x;
						pressBuf[1] = linkPointSet[j].y;
						mPaint.setStrokeWidth(linkPointSet[j].pressure
								* PRESSURE_RATE);
						memCanvas.drawPoints(pressBuf, eraserPaint);
					}
				}
			}
			invalidate();
		}
		return ret;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// Created lazily at the canvas size of the first draw pass and not resized afterwards.
		if (mBitmap == null) {
			mBitmap = Bitmap.createBitmap(canvas.getWidth(),
					canvas.getHeight(), Bitmap.Config.ARGB_8888);
		}
		canvas.drawBitmap(mBitmap, getMatrix(), mRecoderPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Stamps the stroke start on its first event, giving the pen a base for elapsed time.
		if (mHistoryTime == 0) {
			mHistoryTime = System.currentTimeMillis();
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// For NONE and PENCIL no case matches, but the event is still consumed.
			switch (mPainter) {
			case PEN:
				drawPenCurve(event);
				break;
			case HIGHLIGHTER:
				drawHighlighterCurve(event);
				break;
			case BRUSH:
				drawBrushCurve(event);
				break;
			case ERASER:
				drawEraser(event);
				break;
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			switch (mPainter) {
			case PEN:
				drawPenCurve(event);
				// Resetting both fields ends the stroke, so the next ACTION_DOWN is not joined to
				// this one.
				mHistoryTime = 0;
				mHistoryPoint = null;
				break;
			case HIGHLIGHTER:
				drawHighlighterCurve(event);
				mHistoryTime = 0;
				mHistoryPoint = null;
				break;
			case BRUSH:
				drawBrushCurve(event);
				mHistoryTime = 0;
				mHistoryPoint = null;
				break;
			case ERASER:
				drawEraser(event);
				mHistoryTime = 0;
				mHistoryPoint = null;
				break;
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			switch (mPainter) {
			case PEN:
				drawPenCurve(event);
				break;
			case HIGHLIGHTER:
				drawHighlighterCurve(event);
				break;
			case BRUSH:
				drawBrushCurve(event);
				break;
			case ERASER:
				drawEraser(event);
				break;
			}
			invalidate();
			return true;
		}
		// Any other action value is left unconsumed.
		return false;
	}

	/**
	 * Stamps translucent 10x16 px rectangles along the path, and with alpha 10 overlapping
	 * rectangles build up colour. The recorded point carries a fixed 0.8 pressure while the
	 * history point carries the real one, but rectangles ignore pressure either way.
	 */
	protected void drawHighlighterCurve(MotionEvent event) {
		float pressBuf[] = new float[2];
		float area = 0.8f;
		mHlPaint.setColor(Color.argb(10, 0, 0, 255));
		pressBuf[0] = event.getX();
		pressBuf[1] = event.getY();
		PointCanvas currentPt = new PointCanvas(pressBuf[0], pressBuf[1], area,
				mPaint.getColor());
		mVectorData.appendBrushPoint(currentPt);
		if (mBitmap != null) {
			Canvas memCanvas = new Canvas(mBitmap);
			if (mHistoryPoint != null) {
				PointCanvas[] linkPointSet = generateSmoothPoints(mHistoryPoint,
						currentPt);

				for (int i = 0; i < linkPointSet.length; ++i) {
					pressBuf[0] = linkPointSet[i].x;
					pressBuf[1] = linkPointSet[i].y;
					memCanvas.drawRect(new Rect((int) pressBuf[0] - 5,
							(int) pressBuf[1] - 8, (int) pressBuf[0] + 5,
							(int) pressBuf[1] + 8), mHlPaint);
				}
			} else {
				memCanvas.drawRect(new Rect((int) pressBuf[0] - 5,
						(int) pressBuf[1] - 8, (int) pressBuf[0] + 5,
						(int) pressBuf[1] + 8), mHlPaint);
			}
		}
		mHistoryPoint = new PointCanvas(event.getX(), event.getY(),
				event.getPressure(), mPaint.getColor());
	}

	/**
	 * Dot width follows pressure interpolated along the segment; for example, going from pressure
	 * 0.2 to 0.6 the dots grow from 6 px to 18 px.
	 */
	protected void drawBrushCurve(MotionEvent event) {
		float pressBuf[] = { event.getX(), event.getY() };
		float area = event.getPressure();
		PointCanvas currentPt = new PointCanvas(pressBuf[0], pressBuf[1], area,
				mPaint.getColor());
		mVectorData.appendBrushPoint(currentPt);
		if (mBitmap != null) {
			Canvas memCanvas = new Canvas(mBitmap);
			if (mHistoryPoint != null) {
				PointCanvas[] linkPointSet = generateSmoothPoints(mHistoryPoint,
						currentPt);
				for (int i = 0; i < linkPointSet.length; ++i) {
					pressBuf[0] = linkPointSet[i].x;
					pressBuf[1] = linkPointSet[i].y;
					mPaint.setStrokeWidth(linkPointSet[i].pressure
							* PRESSURE_RATE);
					memCanvas.drawPoints(pressBuf, mPaint);
				}
			} else {
				mPaint.setStrokeWidth(area * PRESSURE_RATE);
				memCanvas.drawPoints(pressBuf, mPaint);
			}
		}
		mHistoryPoint = new PointCanvas(event.getX(), event.getY(),
				event.getPressure(), mPaint.getColor());
	}

	/**
	 * Draws fixed 5 px dots. The pressure slot of its points holds milliseconds since the previous
	 * sample, which is interpolated but never used for width. On ACTION_DOWN mHistoryPoint is
	 * null, so generateSmoothPoints returns an empty array and the first sample paints nothing.
	 */
	protected void drawPenCurve(MotionEvent event) {
		float pressBuf[] = new float[2];
		float area = 5;
		long currentTime = System.currentTimeMillis();
		pressBuf[0] = event.getX();
		pressBuf[1] = event.getY();
		float time = currentTime - mHistoryTime;
		mPaint.setStrokeWidth(area);
		if (mBitmap != null) {
			Canvas memCanvas = new Canvas(mBitmap);
			PointCanvas[] linkPointSet = generateSmoothPoints(mHistoryPoint,
					new PointCanvas(pressBuf[0], pressBuf[1], time,
							mPaint.getColor()));
			for (int i = 0; i < linkPointSet.length; ++i) {
				pressBuf[0] = linkPointSet[i].x;
				pressBuf[1] = linkPointSet[i].y;
				mPaint.setStrokeWidth(area);
				memCanvas.drawPoints(pressBuf, mPaint);
			}
		}
		// pressBuf holds the last interpolated point when a segment was drawn, and the raw event
		// position otherwise.
		mHistoryPoint = new PointCanvas(pressBuf[0], pressBuf[1], time,
				mPaint.getColor());
		mHistoryTime = currentTime;
	}

	/**
	 * The recorded point stores the eraser's 30 px width in its pressure slot, and the dots are
	 * painted with mErPaint's stroke width.
	 */
	protected void drawEraser(MotionEvent event) {
		float pressBuf[] = { event.getX(), event.getY() };
		float area = event.getPressure();
		PointCanvas currentPt = new PointCanvas(pressBuf[0], pressBuf[1],
				mErPaint.getStrokeWidth(), mErPaint.getColor());
		mVectorData.appendEraser(currentPt);
		if (mBitmap != null) {
			Canvas memCanvas = new Canvas(mBitmap);
			if (mHistoryPoint != null) {
				PointCanvas[] linkPointSet = generateSmoothPoints(mHistoryPoint,
						currentPt);
				for (int i = 0; i < linkPointSet.length; ++i) {
					pressBuf[0] = linkPointSet[i].x;
					pressBuf[1] = linkPointSet[i].y;
					mPaint.setStrokeWidth(linkPointSet[i].pressure
							* PRESSURE_RATE);
					memCanvas.drawPoints(pressBuf, mErPaint);
				}
			} else {
				mPaint.setStrokeWidth(area * PRESSURE_RATE);
				memCanvas.drawPoints(pressBuf, mErPaint);
			}
		}
		mHistoryPoint = new PointCanvas(event.getX(), event.getY(),
				event.getPressure(), mErPaint.getColor());
	}

	// Interpolates points between two samples, one per pixel along the longer axis.
	private PointCanvas[] generateSmoothPoints(PointCanvas startPoint,
			PointCanvas stopPoint) {
		PointCanvas[] linkPointSet = null;
		if (startPoint != null && stopPoint != null) {
			int dX = Math.round(stopPoint.x - startPoint.x);
			int dY = Math.round(stopPoint.y - startPoint.y);
			float dP = stopPoint.pressure - startPoint.pressure;
			// Both endpoints are included. For example, from (0,0,p 0.2) to (3,1,p 0.5) the longer
			// axis gives 3 points and steps of 1.5, 0.5 and 0.15, yielding (0,0,0.2),
			// (1.5,0.5,0.35) and (3,1,0.5).
			int ABSDistance = Math.abs(dX) > Math.abs(dY) ? Math.abs(dX) : Math
					.abs(dY);
			// Samples that round to the same pixel, or a null endpoint, yield an empty array, so
			// callers draw nothing.
			if (ABSDistance > 0) {
				float stepX = 0.0f;
				float stepY = 0.0f;
				float stepP = 0.0f;
				// At distance 1 the steps stay 0, so the single point is the start point and no
				// division by zero occurs.
				if (ABSDistance > 1) {
					stepX = dX / (ABSDistance - 1.0f);
					stepY = dY / (ABSDistance - 1.0f);
					stepP = dP / (ABSDistance - 1.0f);
				}
				linkPointSet = new PointCanvas[ABSDistance];
				for (int i = 0; i < linkPointSet.length; ++i) {
					linkPointSet[i] = new PointCanvas(0, 0, 0,
							mPaint.getColor());
					linkPointSet[i].x = startPoint.x + i * stepX;
					linkPointSet[i].y = startPoint.y + i * stepY;
					linkPointSet[i].pressure = startPoint.pressure + i * stepP;
				}
				return linkPointSet;
			} else {
				linkPointSet = new PointCanvas[0];
			}
		} else {
			linkPointSet = new PointCanvas[0];
		}
		return linkPointSet;
	}

	/**
	 * Called by every constructor; all paints start as bare Paint objects until setPainter
	 * configures them.
	 */
	private void init() {
		mPaint = new Paint();
		mRecoderPaint = new Paint();
		mHlPaint = new Paint();
		mErPaint = new Paint();
		mVectorData = new VectorData();
	}
}
