/*
 * Drives the touch-drawing test under Robolectric with native graphics, so views really rasterise
 * and pixel colours can be checked. The helpers render a view into a fresh ARGB bitmap and feed it
 * synthetic single-pointer MotionEvents, and stroke sends one down, one move and one up. The first
 * test walks the whole flow: the test screen at position 3, then drawing, clearing, returning and
 * passing. The other tests open the drawing screen directly through openDesk and check saving and
 * reloading strokes, leftward strokes and pressure-driven brush width.
 */
package cn.zenvavan.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import telrinix.factory.test.R;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cn.zenvavan.test.db.TestItemDao;
import cn.zenvavan.test.drawTest.DrawActivity;
import cn.zenvavan.test.drawTest.DrawDesk;
import cn.zenvavan.test.drawTest.DrawTestActivity;
import cn.zenvavan.test.vo.TestItemBean;

import java.io.File;

/** The touch test, its drawing desk and the desk's saved strokes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawTest {

	/**
	 * The bitmap is sized to the view's current layout, so the view must already be laid out; a
	 * zero width or height makes createBitmap throw.
	 */
	private static Bitmap render(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Plain strokes use full pressure, 1.0.
	 */
	private static void touch(View view, int action, float x, float y) {
		touch(view, action, x, y, 1f);
	}

	private static void touch(View view, int action, float x, float y, float pressure) {
		// Down time is 0, with one pointer, size 1, no meta state, x and y precision 1, device id
		// 0 and edge flags 0, so only action, position and pressure vary between calls. The event
		// is recycled right after dispatch, so the view must not hold on to it.
		MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, pressure, 1f, 0, 1f, 1f, 0, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * A single move is enough, so the desk has to draw a segment straight from the down point to
	 * the move point.
	 */
	private static void stroke(View view, float x0, float y0, float x1, float y1) {
		touch(view, MotionEvent.ACTION_DOWN, x0, y0);
		touch(view, MotionEvent.ACTION_MOVE, x1, y1);
		touch(view, MotionEvent.ACTION_UP, x1, y1);
	}

	@Test
	public void penStrokesAreDrawnAndClearedThenPassOpensTheBatteryTest() throws Exception {
		AppStart.launch();
		DrawTestActivity test = AppStart.screen(DrawTestActivity.class, 3);
		test.findViewById(R.id.btn_begin).performClick();
		Intent drawIntent = AppStart.next(test, DrawActivity.class);
		DrawActivity draw = AppStart.open(DrawActivity.class, drawIntent);
		DrawDesk desk = (DrawDesk) draw.findViewById(R.id.drawtop);
		render(desk);

		stroke(desk, 20, 20, 120, 20);
		// (70, 20) is the midpoint of the horizontal stroke from x 20 to x 120, and it must be
		// pure green.
		assertEquals(Color.GREEN, render(desk).getPixel(70, 20));
		draw.findViewById(R.id.btn_remove_paint).performClick();
		// btn_remove_paint wipes the strokes, so the same pixel is no longer green.
		assertNotEquals(Color.GREEN, render(desk).getPixel(70, 20));

		draw.findViewById(R.id.btn_return).performClick();
		assertTrue(draw.isFinishing());
		// Robolectric does not pass the finished screen's result back by itself, so a cancelled
		// result is handed to the test screen here, which then shows its pass/fail bar.
		shadowOf(test).receiveResult(drawIntent, Activity.RESULT_CANCELED, null);
		assertEquals(View.VISIBLE, test.findViewById(R.id.test_bottom_layout).getVisibility());
		test.findViewById(R.id.btn_test_c_class_pass).performClick();
		// Pass stores status 2 on row 3 of the test-item table and opens the battery test at the
		// next position, 4.
		assertEquals(2, ((TestItemBean) new TestItemDao(test).findDataList().get(3)).status);
		assertEquals(4, AppStart.next(test, DeviceBatteryActivity.class).getIntExtra("position", -1));
	}

	/** Opens the drawing screen and readies its desk with the painter. */
	private static DrawDesk openDesk(DrawDesk.Painter painter) throws Exception {
		AppStart.launch();
		DrawDesk desk = (DrawDesk) AppStart.screen(DrawActivity.class, 0).findViewById(R.id.drawtop);
		// The painter is set before the first render, so every stroke in the calling test uses it.
		desk.setPainter(painter);
		render(desk);
		return desk;
	}

	@Test
	public void savedStrokesAreReplayedByLoad() throws Exception {
		DrawDesk desk = openDesk(DrawDesk.Painter.BRUSH);
		stroke(desk, 20, 60, 120, 60);
		File file = new File(desk.getContext().getFilesDir(), "strokes/desk.dat");
		// The file sits in a strokes subfolder of the app's files directory, and save reports
		// success as a boolean.
		assertTrue(desk.save(file.getPath()));

		// A second, empty desk with the pen painter is used, so green at (70, 60) after load can
		// only come from the replayed file.
		DrawDesk replay = new DrawDesk(desk.getContext());
		replay.setPainter(DrawDesk.Painter.PEN);
		// Without layout the new desk would have no width or height to render into.
		replay.layout(0, 0, desk.getWidth(), desk.getHeight());
		render(replay);
		assertNotEquals(Color.GREEN, render(replay).getPixel(70, 60));
		assertTrue(replay.load(file.getPath()));
		assertEquals(Color.GREEN, render(replay).getPixel(70, 60));
		// A file that does not exist makes load return false rather than throw.
		assertEquals(false, replay.load(new File(desk.getContext().getFilesDir(), "none.dat").getPath()));
		// The saved bytes are checked directly: bytes 2 to 5 must read as the four given
		// characters, and byte 7 must be 0xEF.
		byte[] header = java.nio.file.Files.readAllBytes(file.toPath());
		assertEquals("MM\0*", new String(header, 2, 4, "ISO-8859-1"));
		assertEquals((byte) 0xEF, header[7]); // APP15 marker
	}

	@Test
	public void leftwardStrokesReachTheirEndAndBrushWidthFollowsPressure() throws Exception {
		DrawDesk desk = openDesk(DrawDesk.Painter.PEN);
		// The stroke runs leftward from x 120 to x 20, and (18, 20) lies two pixels past its end,
		// so the mark must reach beyond the end point rather than stop short of it.
		stroke(desk, 120, 20, 20, 20);
		assertEquals(Color.GREEN, render(desk).getPixel(18, 20));

		desk.setPainter(DrawDesk.Painter.BRUSH);
		// The brush stroke runs leftward along y 100, from pressure 0.2 at x 120 to 0.6 at x 20.
		touch(desk, MotionEvent.ACTION_DOWN, 120, 100, 0.2f);
		touch(desk, MotionEvent.ACTION_MOVE, 20, 100, 0.6f);
		touch(desk, MotionEvent.ACTION_UP, 20, 100, 0.6f);
		Bitmap drawn = render(desk);
		// (70, 140), 40 pixels below the line, serves as background. Seven pixels below the line,
		// the high-pressure end at x 21 is painted but the low-pressure start at x 119 is not, so
		// the width grows with pressure.
		assertNotEquals(drawn.getPixel(70, 140), drawn.getPixel(21, 107));
		assertEquals(drawn.getPixel(70, 140), drawn.getPixel(119, 107));
	}
}
