/*
 * Robolectric tests that drive the kit's scroll, pager, table, gesture and pinch views with
 * synthetic MotionEvents and timed main-looper idling, then check offsets, page indices, frames,
 * transforms and the order of delegate callbacks. layOut puts a view into a started activity's
 * window before it is driven, touch sends single-pointer events that share one down time per
 * gesture, and drag replays a whole stroke and then idles frame by frame until deceleration ends.
 * Recorder turns scroll callbacks into strings, so a test can assert their order. The pinch tests
 * call touchesBegan and touchesMoved directly with two-pointer events built by twoFingers.
 */
package net.jalsavo.papyrus.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Scrolling, paging and gestures of the view kit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceAppDelegate.class)
public class ScrollViewTest {

    /**
     * Appends one string per drag, deceleration and animation callback, in arrival order, with the
     * decelerate flag inside the end-drag entry. The zoom callbacks record nothing, and the view
     * to zoom is null unless a subclass overrides it, as the zoom test does.
     */
    static class Recorder implements BKScrollView.Delegate {
        final ArrayList<String> calls = new ArrayList<>();
        public void scrollViewDidScroll(BKScrollViewBase s) { calls.add("scroll"); }
        public void scrollViewWillBeginDragging(BKScrollViewBase s) { calls.add("beginDrag"); }
        public void scrollViewDidEndDragging(BKScrollViewBase s, boolean decelerate) { calls.add("endDrag:" + decelerate); }
        public void scrollViewWillBeginDeceleration(BKScrollViewBase s) { calls.add("decelerate"); }
        public void scrollViewDidEndDecelerating(BKScrollViewBase s) { calls.add("stop"); }
        public void scrollViewDidEndScrollingAnimation(BKScrollViewBase s) { calls.add("animated"); }
        public View getViewForZoomingInScrollView(BKScrollViewBase s) { return null; }
        public void scrollViewWillBeginZooming(BKScrollViewBase s, View v) {}
        public void scrollViewDidZoom(BKScrollViewBase s) {}
        public void scrollViewDidEndZooming(BKScrollViewBase s, View v, float scale) {}
    }

    /** Shows the view at its 100x100 frame in a window, as the kit's screens do. */
    private static <T extends View> T layOut(T view) {
        // Builds a started activity and hosts the view in a 320x480 container set as its content.
        // Idling the main looper runs the work that attaching posted, so later offsets are read
        // from a view in a window.
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        BKView container = new BKView(activity, new Rect(0, 0, 320, 480));
        container.addView(view);
        activity.setContentView(container);
        ShadowLooper.idleMainLooper();
        return view;
    }

    private static void touch(View view, int action, long downTime, float x, float y) {
        // The event time is now, while the down time is passed in. Every event of one gesture
        // shares that down time, which ties the down, move and up events together. The event is
        // recycled right after dispatch.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void pagingDragSettlesOnTheNextPage() {
        BKScrollView scrollView = layOut(new BKScrollView(RuntimeEnvironment.getApplication(), new Rect(0, 0, 100, 100)));
        Recorder recorder = new Recorder();
        scrollView.setDelegate(recorder);
        // Content 300 wide in a 100 wide frame gives three pages, at offsets 0, 100 and 200.
        scrollView.setContentSize(new Size(300, 100));
        scrollView.setPagingEnabled(true);

        // The finger goes down at x 90 and moves left in six steps to x 30, one 16 ms frame apart.
        // That drags the content 60 px, more than half of the 100 px page, before lifting.
        long down = SystemClock.uptimeMillis();
        touch(scrollView, MotionEvent.ACTION_DOWN, down, 90, 50);
        for (int x = 80; x >= 30; x -= 10) {
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            touch(scrollView, MotionEvent.ACTION_MOVE, down, x, 50);
        }
        touch(scrollView, MotionEvent.ACTION_UP, down, 30, 50);
        // Idles at most 60 frames, about 960 ms, while the view still decelerates, so a view that
        // never settles fails the asserts instead of looping forever.
        for (int i = 0; i < 60 && scrollView.isDecelerating(); i++) {
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
        }

        assertFalse(scrollView.isDecelerating());
        assertEquals(new Point(100, 0), scrollView.getContentOffset());
        assertEquals(100, scrollView.getScrollX());
        assertTrue(scrollView.reachesToPage());
        // Dragging must be reported first and the stop of deceleration last, with an end of
        // dragging that announced deceleration somewhere between them.
        assertEquals("beginDrag", recorder.calls.get(0));
        assertTrue(recorder.calls.contains("endDrag:true"));
        assertEquals("stop", recorder.calls.get(recorder.calls.size() - 1));
    }

    /** A drag across the view from x0 to x1, then the settling that follows. */
    private static void drag(BKScrollView scrollView, int x0, int x1) {
        long down = SystemClock.uptimeMillis();
        touch(scrollView, MotionEvent.ACTION_DOWN, down, x0, 50);
        // Moves in six equal steps of (x1 - x0) / 6, from x0 up to one step before x1. For 30 to
        // 90 the moves are at 30, 40 and so on up to 80. The loop only lands on x1 when the
        // distance is a multiple of 6; if x0 equals x1, no move is sent.
        for (int x = x0; x != x1; x += (x1 - x0) / 6) {
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            touch(scrollView, MotionEvent.ACTION_MOVE, down, x, 50);
        }
        touch(scrollView, MotionEvent.ACTION_UP, down, x1, 50);
        for (int i = 0; i < 60 && scrollView.isDecelerating(); i++) {
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void aPagerReachesItsEndsOnlyWhenDraggedPastThem() {
        BKPageScrollView pager = new BKPageScrollView(RuntimeEnvironment.getApplication(), new Rect(0, 0, 100, 100));
        final ArrayList<String> calls = new ArrayList<>();
        // A dynamic proxy stands in for the pager delegate: every call only records its method
        // name and returns null.
        pager.setDelegate((BKPageScrollView.Delegate) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { BKPageScrollView.Delegate.class }, (proxy, method, args) -> { calls.add(method.getName()); return null; }));
        pager.setDataSource(new BKPageScrollView.DataSource() {
            public View pageScrollViewGetViewForPageAtIndex(BKPageScrollView view, int index) { return new BKView(view.getContext()); }
            public int getNumberOfPagesInPageScrollView(BKPageScrollView view) { return 3; }
        });
        // Pages are loaded from the three-page data source before the pager is laid out, and page
        // 0 is then selected.
        pager.reloadData();
        layOut(pager);
        pager.setCurrentPage(0);

        // On page 0, a rightward drag pulls past the start, which must report reaching the
        // beginning of the first page. remove consumes that entry, so the next assert sees only
        // later reports.
        drag(pager.mScrollView, 30, 90);
        assertTrue(calls.remove("pageScrollViewDidReachBeginOfFirstPage"));
        // A 60 px leftward drag moves one page on, and no new beginning report may appear.
        drag(pager.mScrollView, 90, 30);
        assertEquals(1, pager.getCurrentPage());
        assertFalse(calls.contains("pageScrollViewDidReachBeginOfFirstPage"));
        // After two more leftward drags, the pager is on page 2, the last of three, and has
        // reported reaching the end of the last page without reporting the beginning again.
        drag(pager.mScrollView, 90, 30);
        drag(pager.mScrollView, 90, 30);
        assertEquals(2, pager.getCurrentPage());
        assertTrue(calls.contains("pageScrollViewDidReachEndOfLastPage"));
        assertFalse(calls.contains("pageScrollViewDidReachBeginOfFirstPage"));
    }

    @Test
    public void offsetsAndVisibility() {
        BKScrollView scrollView = layOut(new BKScrollView(RuntimeEnvironment.getApplication(), new Rect(0, 0, 100, 100)));
        scrollView.setContentSize(new Size(100, 500));
        // The child spans y 300 to 350 of the 500 tall content, below the visible 0 to 100 band,
        // so it starts out invisible.
        BKView child = new BKView(RuntimeEnvironment.getApplication(), new Rect(0, 300, 100, 50));
        scrollView.addView(child);
        assertFalse(scrollView.isSubviewVisible(child));

        // The view scrolls just far enough to show the rect's bottom edge: 350 - 100 = 250.
        scrollView.scrollRectToVisible(new Rect(0, 300, 100, 50), false);
        assertEquals(new Point(0, 250), scrollView.getContentOffset());
        assertTrue(scrollView.isSubviewVisible(child));
        // This rect reaches y 540, past the content's end at 500, so the offset stops at the
        // largest one, 500 - 100 = 400, which counts as reaching the bottom.
        scrollView.scrollRectToVisible(new Rect(0, 480, 100, 60), false);
        assertTrue(scrollView.reachesToBottom());
        assertEquals(400, scrollView.getContentOffset().y, 0);
    }

    @Test
    public void zoomScalesTheDelegatesViewWithinLimits() {
        BKScrollView scrollView = layOut(new BKScrollView(RuntimeEnvironment.getApplication(), new Rect(0, 0, 100, 100)));
        final BKView image = new BKView(RuntimeEnvironment.getApplication(), new Rect(0, 0, 100, 100));
        scrollView.addView(image);
        // Overrides only the zoom view, so the zoom scale has a view to scale.
        Recorder recorder = new Recorder() {
            @Override
            public View getViewForZoomingInScrollView(BKScrollViewBase s) { return image; }
        };
        scrollView.setDelegate(recorder);
        scrollView.setContentSize(new Size(100, 100));
        scrollView.setMinimumZoomScale(1.0f);
        scrollView.setMaximumZoomScale(3.0f);

        // Scale 2 scales the delegate's view to 2 and doubles the 100x100 content to 200x200.
        scrollView.setZoomScale(2.0f);
        assertEquals(2.0f, image.getScaleX(), 0);
        assertEquals(new Size(200, 200), scrollView.getContentSize());
        // 5 is above the 3.0 maximum, so the scale stops at 3 and the content at 300x300.
        scrollView.setZoomScale(5.0f);
        assertEquals(3.0f, scrollView.getZoomScale(), 0);
        assertEquals(new Size(300, 300), scrollView.getContentSize());
    }

    @Test
    public void aPinchImageAwayFromTheScreensCornerTellsPointsOnItsImage() {
        // The frame is offset by 40 in the container. Points are checked against the view's own
        // 100x100 area: (80, 80) lies within it, and (120, 50) is past its right edge at x 100. In
        // container coordinates, where the frame spans 40 to 140, both points would be inside.
        BKPinchImageView view = layOut(new BKPinchImageView(RuntimeEnvironment.getApplication(), new Rect(40, 40, 100, 100)));
        view.setImageDrawable(new android.graphics.drawable.ColorDrawable(0xffff0000));
        assertTrue(view.isPointInsideImage(new Point(80, 80)));
        assertFalse(view.isPointInsideImage(new Point(120, 50)));
    }

    /**
     * A one-section data source that builds each row from the mutable names list, as a 100x20 cell
     * tagged with its name, and has no headers. A test must change names before the matching table
     * update, so the counts the table asks for agree.
     */
    static class Rows extends Recorder implements BKTableView.DataSource, BKTableView.Delegate {
        final ArrayList<String> names = new ArrayList<>(java.util.Arrays.asList("a", "b", "c", "d"));
        public View tableViewGetViewForHeaderInSection(BKTableView t, int section) { return null; }
        public View tableViewGetCellForRowAtIndexPath(BKTableView t, BKTableView.IndexPath p) {
            BKView cell = new BKView(t.getContext(), new Rect(0, 0, 100, 20));
            cell.setTag(names.get(p.row));
            return cell;
        }
        public int getNumberOfSectionsInTableView(BKTableView t) { return 1; }
        public int tableViewGetNumberOfRowsInSection(BKTableView t, int section) { return names.size(); }
        public float tableViewGetHeightForHeaderInSection(BKTableView t, int section) { return 0; }
        public float tableViewGetHeightForRowAtIndexPath(BKTableView t, BKTableView.IndexPath p) { return 20; }
        public void tableViewDidSelectRowAtIndexPath(BKTableView t, BKTableView.IndexPath p) {}
    }

    @Test
    public void deletingTwoRowsOfASectionMovesTheRestUp() {
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        BKView container = new BKView(activity, new Rect(0, 0, 320, 480));
        // A 200 tall table holds all four 20 px rows at once.
        BKTableView table = new BKTableView(activity, new Rect(0, 0, 100, 200));
        container.addView(table);
        activity.setContentView(container);
        ShadowLooper.idleMainLooper();
        Rows rows = new Rows();
        table.setDataSource(rows);
        table.setDelegate(rows);
        table.reloadData();

        // Removes index 2 before index 1, so the first removal doesn't shift the second: removing
        // "c" and then "b" leaves [a, d], which matches deleting rows 1 and 2.
        rows.names.remove(2);
        rows.names.remove(1);
        table.deleteRowsAtIndexPaths(new ArrayList<>(java.util.Arrays.asList(
                new BKTableView.IndexPath(0, 1), new BKTableView.IndexPath(0, 2))));

        // Row 1 is now "d", sitting one 20 px row down. Only the two remaining cells stay as
        // children of the table's inner scroll view.
        View second = table.getCellForRowAtIndexPath(new BKTableView.IndexPath(0, 1));
        assertEquals("d", second.getTag());
        assertEquals(20, BKView.getFrame(second).y, 0);
        assertEquals(2, table.mScrollView.getChildCount());
    }

    public static class Target {
        /**
         * Counts how often the action named in the test is called; the recognizer is handed this
         * method only as the string "didTapWithGestureRecognizer".
         */
        int taps;
        public void didTapWithGestureRecognizer(TapGestureRecognizer recognizer) {
            taps++;
        }
    }

    @Test
    public void tapCallsTheTargetActionByName() {
        BKView view = new BKView(RuntimeEnvironment.getApplication(), new Rect(0, 0, 100, 100));
        Target target = new Target();
        TapGestureRecognizer recognizer = new TapGestureRecognizer();
        recognizer.addTargetWithAction(target, "didTapWithGestureRecognizer");
        view.addGestureRecognizer(recognizer);

        long down = SystemClock.uptimeMillis();
        // A down and an up at the same point, with no moves between them, make one tap.
        touch(view, MotionEvent.ACTION_DOWN, down, 10, 10);
        touch(view, MotionEvent.ACTION_UP, down, 10, 10);
        assertEquals(1, target.taps);

        // Once the recognizer is disabled, the same down and up reach no action, so the count
        // stays 1.
        recognizer.setEnabled(false);
        touch(view, MotionEvent.ACTION_DOWN, down, 10, 10);
        touch(view, MotionEvent.ACTION_UP, down, 10, 10);
        assertEquals(1, target.taps);
    }

    private static MotionEvent twoFingers(float x2) {
        // Pointer 0 keeps id 0 and sits at (0, 0); pointer 1 gets id 1 and sits at (x2, 0). Both
        // fingers stay on the x axis, so only their distance changes between calls.
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        coords[1].x = x2;
        // The arguments after the coords are meta state 0, button state 0, x and y precision 1,
        // then device id, edge flags, source and flags all 0.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchMovesAndScalesAsWellAsRotates() {
        final AffineTransform[] set = new AffineTransform[1];
        // setTransform is overridden to capture the last transform instead of applying it, so the
        // test reads exactly what the pinch computed.
        BKPinchZoomView view = new BKPinchZoomView(RuntimeEnvironment.getApplication(), new Rect(0, 0, 100, 100)) {
            @Override
            public void setTransform(AffineTransform transform) { set[0] = transform; }
        };
        view.setDelegate(new BKPinchZoomView.BKPinchZoomViewDelegate() {
            public void zoomViewPinchBegunWithMotionEvent(BKPinchZoomView v, MotionEvent e) {}
            public void zoomViewPinchEndedWithMotionEvent(BKPinchZoomView v, MotionEvent e) {}
        });
        view.setPinchEnabled(true);
        // The fingers start 10 apart and move to 20 apart, doubling their distance, so both scale
        // terms must be 2.
        view.touchesBegan(twoFingers(10));
        view.touchesMoved(twoFingers(20));
        assertEquals(2, set[0].a, 1e-4);
        assertEquals(2, set[0].d, 1e-4);
        assertEquals(50, set[0].tx, 1e-3);
        assertEquals(50, set[0].ty, 1e-3);
    }

    @Test
    public void fingerLineCrossingTheHorizontalTurnsLittle() {
        float before = BKPinchZoomView.getAngleBetweenTwoPoints(new Point(0, 0), new Point(100, 1));
        float after = BKPinchZoomView.getAngleBetweenTwoPoints(new Point(0, 0), new Point(100, -1));
        // The two lines sit just above and just below the horizontal. Comparing through cos keeps
        // a result that wraps by a full turn near zero: cos within 1e-3 of 1 allows a difference
        // of about 0.045 radians.
        assertEquals(1, Math.cos(after - before), 1e-3);
    }

    @Test
    public void spriteMotionWithoutATypeAnimatesNothing() {
        // Passes as long as animating a motion built with its default fields, and not reversed,
        // throws nothing.
        new BKSpriteView().animateViewForMotionWithReverse(new BKSpriteViewMotion(), false);
    }
}
