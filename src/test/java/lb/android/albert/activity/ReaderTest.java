/*
 * Robolectric tests of the magazine reader: opening a downloaded magazine from the home tab,
 * turning pages by swipe and by the index strip, toggling the bars with a tap, pinch zoom, panning
 * and double-tap zoom steps. A second test checks the zoom limits of CustomZoomControl alone.
 * Touches are built as raw MotionEvents and sent straight to the pager. The main looper's clock is
 * advanced by hand with idle, so posted and delayed work runs between gestures.
 */
package lb.android.albert.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import com.sonyericsson.zoom.AspectQuotient;
import com.sonyericsson.zoom.ZoomState;

import lb.android.albert.AppTest;
import lb.android.albert.R;
import lb.android.albert.fragment.HomeFragment;
import lb.android.albert.reader.CustomZoomControl;
import lb.android.albert.reader.LBViewPager;
import lb.android.albert.reader.ReaderPage;

/**
 * The fixed screen size keeps the pixel widths and touch positions in the assertions valid.
 */
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start runs
public class ReaderTest extends AppTest {

    /** Sends a touch to v, pointers given as x, y pairs (a second pointer takes index 1). */
    static void touch(View v, int action, float... xy) {
        // Each pair of values is one pointer, so n is half the argument count. A trailing odd
        // value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            // Pointer ids are 0 to n − 1 in argument order.
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // The shift by 8 puts n − 1 into the pointer-index bits of the action. For
        // ACTION_POINTER_DOWN with two pointers, that marks pointer 1 as the one going down. Down
        // time and event time are the same instant, and x and y precision are 1.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action | (n - 1) << 8, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A one-finger drag from x0 to x1 at height 300, in two moves. */
    static void drag(View v, float x0, float x1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, 300);
        touch(v, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, 300);
        touch(v, MotionEvent.ACTION_MOVE, x1, 300);
        touch(v, MotionEvent.ACTION_UP, x1, 300);
        // The 50 ms advance lets the pager act on the finished drag.
        idle(50);
    }

    /**
     * A tap at x 180, y 300. Two calls in a row, each advancing the clock only 100 ms, serve as a
     * double tap in the tests below.
     */
    static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 180, 300);
        touch(v, MotionEvent.ACTION_UP, 180, 300);
        idle(100);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static int shownWidth(ReaderPage p) {
        // Reads the page's private mBitmap by reflection. Its width shows which size of the page
        // image is currently shown.
        return ((Bitmap) ReflectionHelpers.getField(p, "mBitmap")).getWidth();
    }

    @Test
    public void tapOnADownloadedMagazineOpensTheReader() throws Exception {
        serve(LoadingTest.EXAMPLE);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = DownloadTest.started(c);
        HomeFragment home = (HomeFragment) LoadingTest.page(a, MainActivity.TAB_HOME);
        View cell = home.magCells[1];
        // The first click downloads magazine 103. The second click, once the cell shows the read
        // state, starts the reader with 103 under "flyerid".
        cell.performClick();
        assertTrue(waitFor(() -> DownloadTest.state(cell).equals(a.getString(R.string.state_read))));
        cell.performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(103, intent.getIntExtra("flyerid", 0));
        // The main screen is paused and stopped, as when the reader covers it.
        c.pause().stop();

        ActivityController<ReaderActivity> rc = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        ReaderActivity r = rc.get();
        LBViewPager pager = (LBViewPager) r.findViewById(R.id.awesomepager);
        ViewGroup index = (ViewGroup) r.findViewById(R.id.readerIndex);
        ReaderPage p0 = (ReaderPage) pager.getCurrentItem();
        ReaderPage p1 = (ReaderPage) pager.getItemOnPosition(1);
        assertEquals(0, p0.pageId);
        // A neighbouring page holds a 300-pixel-wide image; the shown page gets the 600-pixel full
        // size once it loads.
        assertEquals(300, shownWidth(p1)); // the middle size until it is shown
        assertTrue(waitFor(() -> p0.fullSizeLoaded));
        assertEquals(600, shownWidth(p0));
        // The index strip has one thumbnail per page, three here, and the current page's thumbnail
        // is selected.
        assertEquals(3, index.getChildCount());
        assertTrue(index.getChildAt(0).isSelected());

        // at the least zoom the image's width fills the page: a swipe turns it
        drag(pager, 300, 60);
        // Dragging 240 pixels left at the least zoom moves to page 1 and moves the index selection
        // with it.
        assertSame(p1, pager.getCurrentItem());
        assertTrue(index.getChildAt(1).isSelected() && !index.getChildAt(0).isSelected());
        assertTrue(waitFor(() -> p1.fullSizeLoaded));
        assertEquals(600, shownWidth(p1));

        // A click on a thumbnail jumps straight to that page and selects its thumbnail.
        index.getChildAt(2).performClick();
        assertEquals(2, ((ReaderPage) pager.getCurrentItem()).pageId);
        assertTrue(index.getChildAt(2).isSelected());
        index.getChildAt(0).performClick();
        ReaderPage p = (ReaderPage) pager.getCurrentItem();
        assertEquals(0, p.pageId);
        assertTrue(waitFor(() -> p.fullSizeLoaded));

        View strip = r.findViewById(R.id.horizontalScrollView1);
        // A single tap hides the action bar and makes the thumbnail strip INVISIBLE, and the next
        // one shows both again. The 300 ms lets each change finish.
        tap(pager);
        idle(300);
        assertFalse(r.getSupportActionBar().isShowing());
        assertEquals(View.INVISIBLE, strip.getVisibility());
        tap(pager);
        idle(300);
        assertTrue(r.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, strip.getVisibility());

        // pinch doubles the zoom; drags pan, held at the image's edge, and don't turn the page
        ZoomState z = p.zoomControl.getZoomState();
        // min is the zoom the page opened with.
        float min = z.getZoom();
        // The fingers start 100 pixels apart around x 180 and spread to 200 apart around the same
        // centre. The zoom therefore doubles while pan X stays at the middle, 0.5.
        touch(pager, MotionEvent.ACTION_DOWN, 130, 300);
        touch(pager, MotionEvent.ACTION_POINTER_DOWN, 130, 300, 230, 300);
        touch(pager, MotionEvent.ACTION_MOVE, 80, 300, 280, 300);
        touch(pager, MotionEvent.ACTION_POINTER_UP, 80, 300, 280, 300);
        touch(pager, MotionEvent.ACTION_UP, 80, 300);
        assertEquals(2 * min, z.getZoom(), 0.001);
        assertEquals(0.5f, z.getPanX(), 0.001);
        // A 50-pixel drag to the left pans toward the image's right side, so pan X grows.
        drag(pager, 200, 150);
        assertTrue(z.getPanX() > 0.5f);
        // A long drag clamps pan X at the right edge, 0.5 + (zoomX − 1) / zoomX / 2. With zoomX 2
        // that is 0.75, and the page must not turn.
        drag(pager, 340, 20);
        float zoomX = z.getZoomX(p.getAspectQuotient().get());
        assertEquals(0.5f + (zoomX - 1) / zoomX / 2, z.getPanX(), 0.0001);
        assertSame(p, pager.getCurrentItem());

        // a double tap goes back to the least zoom; there a swipe turns the page
        tap(pager);
        // The first double tap returns to the least zoom, where the image width fills the page
        // exactly (zoomX 1). The second one steps to the 1:1 zoom.
        tap(pager);
        assertEquals(min, z.getZoom(), 0.0001);
        assertEquals(1f, z.getZoomX(p.getAspectQuotient().get()), 0.0001);
        tap(pager);
        tap(pager);
        assertEquals(800f / p.getHeight(), z.getZoomY(p.getAspectQuotient().get()), 0.001); // 1:1 pixels
        tap(pager);
        // The third double tap returns to the least zoom, so the following swipe turns from page 0
        // to page 1.
        tap(pager);
        drag(pager, 300, 60);
        assertEquals(1, ((ReaderPage) pager.getCurrentItem()).pageId);

        // started again after a stop (another app, screen off): one thumbnail a page still
        rc.pause().stop().restart().resume();
        // After stop and restart the strip still holds three thumbnails, not a second set.
        assertEquals(3, index.getChildCount());
        rc.pause().stop().destroy();
    }

    @Test
    public void zoomStaysBetweenTheLeastAndSixteenAndPanInsideTheImage() {
        // The zoom control is tested on its own, with no views.
        CustomZoomControl zc = new CustomZoomControl();
        AspectQuotient aq = new AspectQuotient();
        zc.setAspectQuotient(aq);
        ZoomState z = zc.getZoomState();
        aq.updateAspectQuotient(400, 400, 800, 400); // twice as wide as the view in proportion
        // 0.1 is below the least zoom, so it clamps to 0.5. There zoomX is 1, meaning the image
        // width fills the view, and that counts as being at the edge.
        zc.zoom(0.1f, 0.5f, 0.5f);
        assertEquals(0.5f, z.getZoom(), 0);
        assertEquals(1f, z.getZoomX(aq.get()), 0);
        assertTrue(zc.atTheEdge());
        // 100 clamps to the upper limit, 16.
        zc.zoom(100f, 0.5f, 0.5f);
        assertEquals(16f, z.getZoom(), 0);
        // Huge pans clamp to the edges. At zoom 16, zoomX is 32 and zoomY 16, so the edge values
        // are 1 / (2 × 32) = 1/64 for X and 1 − 1 / (2 × 16) = 1 − 1/32 for Y.
        zc.pan(-10000f, 10000f);
        assertEquals(1f / 64, z.getPanX(), 0.00001); // left image edge at the left view edge
        assertEquals(1f - 1f / 32, z.getPanY(), 0.00001);
        assertTrue(zc.atTheEdge());
        // A small pan to the right leaves the left edge, so atTheEdge turns false.
        zc.pan(0.01f, 0f);
        assertFalse(zc.atTheEdge());
        // Resetting from zoom 16 returns to the least zoom and centres pan X.
        zc.resetZoom(0.5f, 0.5f);
        assertEquals(0.5f, z.getZoom(), 0);
        assertEquals(0.5f, z.getPanX(), 0);

        // The least zoom now is 1, with zoomX 1. The first reset steps zoomX to 2, and the next
        // reset brings the zoom back to 1.
        aq.updateAspectQuotient(400, 400, 800, 1600); // taller: least zoom 1, then 1:1 pixels
        zc.setMinZoom(0f, 0f);
        assertEquals(1f, z.getZoom(), 0);
        assertEquals(1f, z.getZoomX(aq.get()), 0);
        zc.resetZoom(0.5f, 0.5f);
        assertEquals(2f, z.getZoomX(aq.get()), 0);
        zc.resetZoom(0.5f, 0.5f);
        assertEquals(1f, z.getZoom(), 0);
    }
}
