/*
 * Tests SpeedoOverlay's three floating windows through Robolectric's window manager: the pill of
 * four texts and a close button, the edge band of two bars, and the corner arcs. Each test grants
 * or denies the overlay permission with ShadowSettings and calls the static SpeedoOverlay methods.
 * It then runs the posted work with idle() and inspects the views that windows() reports as added.
 * draw lays a view out at a given size and renders it natively, so pixel colours can be checked.
 * touch feeds drags and taps. hideAll after every test removes any window and lifts a close by the
 * user, because that state outlives a single test.
 */
package io.github.valvovel.escargot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/**
 * Native graphics makes draw render real pixels, which the getPixel checks below need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpeedoOverlayTest {
    /**
     * The colour the edge fill and the corner arcs flash for a fault or while parked; it is
     * compared exactly.
     */
    private static final int FAULT = 0xFF8A1FB0;
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs what the calls posted to the main looper. */
    static void idle() {
        // Runs only the tasks that are already due; delayed ones need idleFor, as the edge test
        // does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The overlay windows that are up. */
    static List<View> windows(Context ctx) {
        // The WindowManager service is backed by ShadowWindowManagerImpl, whose getViews lists the
        // views added and not yet removed.
        ShadowWindowManagerImpl wm = Shadow.extract(ctx.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    /** The view laid out at w x h (or its own size where 0) and drawn onto a bitmap. */
    static Bitmap draw(View view, int w, int h) {
        // A spec of 0 is MeasureSpec.UNSPECIFIED with size 0, so a side given as 0 lets the view
        // choose its own size.
        view.measure(w > 0 ? View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY) : 0,
                h > 0 ? View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY) : 0);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // createBitmap throws for a width or height of 0, so the view must measure to a non-empty
        // size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Dispatches one touch event at raw screen position (x, y) to the view. */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // obtain with no offset gives the same (x, y) as both view-local and raw coordinates.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        // The event goes back to the pool after dispatch and must not be touched again.
        e.recycle();
    }

    private LinearLayout showPill() {
        ShadowSettings.setCanDrawOverlays(true);
        SpeedoOverlay.show(app, 0xFF202020, 0xFFFFFFFF, 0xFF40C0FF);
        idle();
        return (LinearLayout) windows(app).get(0);
    }

    @After
    public void hideAll() {
        // Idling after hide removes the window before the next test looks. Rearm clears a close by
        // the user that would otherwise keep every later pill away.
        SpeedoOverlay.hide();
        idle();
        SpeedoOverlay.rearm();
    }

    @Test
    public void withoutPermissionNothingShowsAndTheSettingsScreenIsAsked() {
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(SpeedoOverlay.canDraw(app));
        // None of the three overlays appears without the permission, even after idle.
        SpeedoOverlay.show(app, 0xFF202020, 0xFFFFFFFF, 0xFF40C0FF);
        SpeedoOverlay.showEdge(app, true, 8);
        SpeedoOverlay.showCorners(app, 6);
        idle();
        assertTrue(windows(app).isEmpty());

        SpeedoOverlay.requestPermission(app);
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        // The settings screen is asked for this package alone, through a package: URI.
        assertEquals(Uri.parse("package:io.github.valvovel.escargot"), asked.getData());
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(SpeedoOverlay.canDraw(app));
    }

    @Test
    public void pillShowsItsTextsAndASecondShowOnlyRecolours() {
        LinearLayout pill = showPill();
        SpeedoOverlay.update("42", "km/h", "350 W", "80%");
        idle();
        // update fills children 0 to 3 in order; child 4 always shows ×, the close button.
        String[] texts = {"42", "km/h", "350 W", "80%", "\u00d7"};
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i], ((TextView) pill.getChildAt(i)).getText().toString());
        }
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) pill.getLayoutParams();
        // The window is moved by hand to check that a second show keeps its place rather than
        // positioning the pill anew.
        params.x = 100;
        params.y = 200;

        SpeedoOverlay.show(app, 0xFF000080, 0xFFFFFF00, 0xFFFF0000);
        idle();
        assertEquals(1, windows(app).size());
        // A second show reuses the same view and only changes its colours.
        assertSame(pill, windows(app).get(0));
        assertEquals(100, params.x);
        assertEquals(200, params.y);
        // The background is a GradientDrawable whose colour is show's first colour; the two text
        // colours go to children 0 and 1.
        assertEquals(0xFF000080, ((GradientDrawable) pill.getBackground()).getColor().getDefaultColor());
        assertEquals(0xFFFFFF00, ((TextView) pill.getChildAt(0)).getCurrentTextColor());
        assertEquals(0xFFFF0000, ((TextView) pill.getChildAt(1)).getCurrentTextColor());
    }

    @Test
    public void aDragMovesThePillAndATapOpensTheApp() {
        LinearLayout pill = showPill();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) pill.getLayoutParams();
        int x = params.x, y = params.y;

        // Within 8 dp it is still a tap.
        touch(pill, MotionEvent.ACTION_DOWN, 2, 2);
        // From (2, 2) to (8, 9) is 6 px across and 7 down, each under 8 px at this test's density
        // of 1. So the window stays put and the up counts as a tap.
        touch(pill, MotionEvent.ACTION_MOVE, 8, 9);
        touch(pill, MotionEvent.ACTION_UP, 8, 9);
        assertEquals(x, params.x);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, opened.getAction());
        // The tap starts the app by its Qt activity's class name.
        assertEquals("org.qtproject.qt.android.bindings.QtActivity", opened.getComponent().getClassName());

        touch(pill, MotionEvent.ACTION_DOWN, 2, 2);
        // From (2, 2) to (42, 32) is 40 px across and 30 down, past the limit, so the window moves
        // by exactly that and no activity starts.
        touch(pill, MotionEvent.ACTION_MOVE, 42, 32);
        touch(pill, MotionEvent.ACTION_UP, 42, 32);
        assertEquals(x + 40, params.x);
        assertEquals(y + 30, params.y);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void closeKeepsThePillAwayUntilRearm() {
        LinearLayout pill = showPill();
        pill.getChildAt(4).performClick();
        assertTrue(SpeedoOverlay.closedByUser());
        // Checked without idle, so closing with × removes the window at once.
        assertTrue(windows(app).isEmpty());

        SpeedoOverlay.show(app, 0xFF202020, 0xFFFFFFFF, 0xFF40C0FF);
        idle();
        // A show after the user's close puts nothing up, even once its posted work has run.
        assertTrue(windows(app).isEmpty());

        SpeedoOverlay.rearm();
        assertFalse(SpeedoOverlay.closedByUser());
        showPill();
        assertEquals(1, windows(app).size());
    }

    @Test
    public void edgeBandFollowsItsSideAndWidthAndDrawsItsBars() {
        ShadowSettings.setCanDrawOverlays(true);
        // false puts the band on the left. At density 1, 16 dp is 16 px wide; the band runs full
        // height with top-left gravity.
        SpeedoOverlay.showEdge(app, false, 16);
        idle();
        View band = windows(app).get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) band.getLayoutParams();
        assertEquals(16, params.width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.height);
        assertEquals(Gravity.LEFT | Gravity.TOP, params.gravity);

        // dimmed keeps the colour opaque and scales each channel to about 0.14: 0xFF to 0x24 (255
        // to 36), 0x80 to 0x12 (128 to 18), 0x40 to 0x09 (64 to 9).
        assertEquals(0xFF241209, SpeedoOverlay.EdgeView.dimmed(0xFF8040));
        SpeedoOverlay.updateEdge(0.5f, 0xFF00FF00, 1f, 0xFF0000FF, false);
        idle();
        // 16 x 1000: the battery bar is 100 px, then an 8 px gap, then the fill bar.
        Bitmap bars = draw(band, 16, 1000);
        // With a battery fraction of 1 the 100 px battery bar is full, so its middle at y 50 is
        // the battery colour.
        assertEquals(0xFF0000FF, bars.getPixel(8, 50));
        // y 104 falls in the gap from 100 to 108, which stays transparent.
        assertEquals(0, bars.getPixel(8, 104));
        // The fill bar runs from 108 to 1000 and at 0.5 only its lower part is lit. So y 300 shows
        // the dimmed track and y 900 the fill colour.
        assertEquals(SpeedoOverlay.EdgeView.dimmed(0xFF00FF00), bars.getPixel(8, 300));
        assertEquals(0xFF00FF00, bars.getPixel(8, 900));

        SpeedoOverlay.updateEdge(0.5f, 0xFF00FF00, 1f, 0xFF0000FF, true);
        idle();
        // Right after the fault is set, the lit fill draws in FAULT.
        assertEquals(FAULT, draw(band, 16, 1000).getPixel(8, 900));
        // idleFor advances the looper clock 500 ms and runs what falls due. The fill is back to
        // its own colour then, so a fault flashes rather than holds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0xFF00FF00, draw(band, 16, 1000).getPixel(8, 900));
    }

    @Test
    public void cornersDrawFilledArcsHideNegativeOnesAndFlashWhenParked() {
        ShadowSettings.setCanDrawOverlays(true);
        SpeedoOverlay.showCorners(app, 6);
        idle();
        View corners = windows(app).get(0);
        // The top left at -1 is hidden, the top right is full red, the bottom left at 0 shows only
        // its dimmed track, and the bottom right is half blue.
        SpeedoOverlay.updateCorners(-1f, 0xFFFF0000, "1", 1f, 0xFFFF0000, "25\u2009km/h",
                0f, 0xFF00FF00, "3", 0.5f, 0xFF0000FF, "4", false);
        idle();
        // At density 1 a 6 px stroke runs 5 px in from each side.
        Bitmap arcs = draw(corners, 400, 800);
        // (5, 60) lies on the top-left stroke, which is hidden, so it is transparent.
        assertEquals(0, arcs.getPixel(5, 60));
        assertEquals(0xFFFF0000, arcs.getPixel(395, 60));
        // The bottom left at 0 still draws its whole track, dimmed.
        assertEquals(SpeedoOverlay.EdgeView.dimmed(0xFF00FF00), arcs.getPixel(5, 740));

        SpeedoOverlay.updateCorners(-1f, 0xFFFF0000, "1", 1f, 0xFFFF0000, "2",
                0f, 0xFF00FF00, "3", 0.5f, 0xFF0000FF, "4", true);
        idle();
        Bitmap parked = draw(corners, 400, 800);
        // Parked turns the full top-right arc to FAULT, while the hidden arc stays transparent.
        assertEquals(FAULT, parked.getPixel(395, 60));
        assertEquals(0, parked.getPixel(5, 60));
    }

    @Test
    public void eachOverlayReplacesTheOthersAndHideRemovesAll() {
        ShadowSettings.setCanDrawOverlays(true);
        // Every overlay follows each of the other two once.
        Class<?>[] order = {LinearLayout.class, SpeedoOverlay.EdgeView.class,
                SpeedoOverlay.CornerView.class, LinearLayout.class, SpeedoOverlay.CornerView.class,
                SpeedoOverlay.EdgeView.class, LinearLayout.class};
        for (Class<?> overlay : order) {
            if (overlay == LinearLayout.class) SpeedoOverlay.show(app, 0xFF202020, 0xFFFFFFFF, 0xFF40C0FF);
            else if (overlay == SpeedoOverlay.EdgeView.class) SpeedoOverlay.showEdge(app, true, 8);
            else SpeedoOverlay.showCorners(app, 6);
            idle();
            // After each show exactly one window is up and it is the overlay just shown, so a new
            // overlay replaces the old one rather than stacking.
            assertEquals(1, windows(app).size());
            assertEquals(overlay, windows(app).get(0).getClass());
        }

        // showEdge and hide with no idle between them leave no window once the queue has run.
        SpeedoOverlay.showEdge(app, true, 8);
        SpeedoOverlay.hide();
        idle();
        assertTrue(windows(app).isEmpty());
    }
}
