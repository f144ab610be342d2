package io.github.valvovel.escargot;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.RoundedCorner;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Draggable system-wide overlay speedometer.
 *
 * <p>A small pill that floats above every other app, plus two alternative displays: a thin
 * edge band and four corner arcs.  Lives on {@code TYPE_APPLICATION_OVERLAY}, which is a
 * <b>runtime</b> grant ("Display over other apps" / {@code SYSTEM_ALERT_WINDOW}):
 * {@link #canDraw}/{@link #requestPermission} take the user through it on demand.
 *
 * <p>Every entry point posts its work to {@link #sMain}, so all view handling happens on the
 * main thread.
 */
public class SpeedoOverlay {
    private static final Handler sMain = new Handler(Looper.getMainLooper());
    private static WindowManager sWm;
    private static LinearLayout sView;
    private static WindowManager.LayoutParams sParams;
    private static TextView sSpeed, sUnit, sPower, sBattery, sClose;
    /**
     * This is volatile because closedByUser() may be read off the main thread.
     */
    private static volatile boolean sClosed = false; // user tapped ×: stay shut until rearm()

    // The speedo pill, the edge band and the corner arcs are mutually exclusive overlays —
    // raising one removes the others.
    private static EdgeView sEdge;
    private static WindowManager.LayoutParams sEdgeParams;
    private static boolean sEdgeRight = true;
    private static int sEdgeWidthDp = 8;

    // Four corner arcs (TL, TR, BL, BR), each a progress arc tracing the corner's quarter
    // circle plus its figure; the corner radius comes from WindowInsets (API 31+).
    private static CornerView sCorners;

    private static TextView label(Context ctx, float sp, boolean bold) {
        TextView tv = new TextView(ctx);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        tv.setIncludeFontPadding(false);
        tv.setSingleLine(true);
        return tv;
    }

    private static int dp(Context ctx, float v) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, ctx.getResources().getDisplayMetrics()));
    }

    public static boolean canDraw(Context ctx) {
        return Settings.canDrawOverlays(ctx);
    }

    public static void requestPermission(Context ctx) {
        try {
            Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + ctx.getPackageName()));
            // NEW_TASK is needed because the context may be the application context, not an
            // activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Whether the user has deliberately closed the overlay this session (× tap). */
    public static boolean closedByUser() { return sClosed; }

    /** Forget a deliberate close. */
    public static void rearm() { sClosed = false; }

    private static void colour(int bg, int text, int accent) {
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(bg);
        // A radius far larger than half the pill's height makes both ends fully round.
        pill.setCornerRadius(1000f);
        pill.setStroke(2, accent);
        sView.setBackground(pill);
        sSpeed.setTextColor(text);
        sPower.setTextColor(text);
        sBattery.setTextColor(text);
        sUnit.setTextColor(accent);
        sClose.setTextColor(accent);
    }

    /** Create (or recolour) the overlay.  No-op without the overlay permission or after a user close. */
    public static void show(Context ctx, final int bg, final int text, final int accent) {
        // The views live in static fields, so they are built from the application context rather
        // than the caller's.
        final Context app = ctx.getApplicationContext();
        sMain.post(new Runnable() { @Override public void run() {
            // Only the pill honours a user close. showEdge and showCorners check the permission
            // alone.
            if (sClosed || !canDraw(app)) return;
            removeEdge();       // edge band, corners and speedo are mutually exclusive —
            removeCorners();    // the mode the user just chose must actually show up
            // If the pill is already showing, it is only recoloured, so it keeps its current
            // position.
            if (sView != null) {
                colour(bg, text, accent);
                return;
            }
            build(app);
            colour(bg, text, accent);
            try {
                sWm.addView(sView, sParams);
            } catch (Exception e) {
                e.printStackTrace();
                // Clearing the view lets the next show() rebuild and retry the add.
                sView = null;
            }
        }});
    }

    /** Remove every overlay. */
    public static void hide() {
        sMain.post(new Runnable() { @Override public void run() { remove(); removeEdge(); removeCorners(); }});
    }

    private static void remove() {
        if (sView != null && sWm != null) {
            try { sWm.removeView(sView); } catch (Exception e) { e.printStackTrace(); }
        }
        sView = null;
    }

    // ── overlay edge band ─────────────────────────────────────────────────────

    /**
     * Raise the edge band: a {@code dp}-wide sliver down the {@code right}/left edge that
     * never takes focus or touches.  Mutually exclusive with the speedo view and the corners.
     */
    public static void showEdge(Context ctx, final boolean right, final int dp) {
        final Context app = ctx.getApplicationContext();
        sMain.post(new Runnable() { @Override public void run() {
            if (!canDraw(app)) return;
            remove();            // exclusivity: whichever overlay the new mode asked for
            removeCorners();     // owns the screen
            // The exclusivity removals above run even when the band is unchanged.
            if (sEdge != null && right == sEdgeRight && dp == sEdgeWidthDp) return;
            removeEdge();        // side/width changed — rebuild the LayoutParams
            sEdgeRight = right;
            sEdgeWidthDp = dp;
            // sWm is otherwise set only by build(), so it may still be null if the pill was never
            // shown.
            if (sWm == null) sWm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
            // Full height, never focusable nor touchable; fixed 0.8 window alpha on API 31+.
            sEdgeParams = new WindowManager.LayoutParams(
                dp(app, dp), WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
            sEdgeParams.gravity = (right ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP;
            // On API 31+ the platform blocks touches that pass through an overlay window whose
            // opacity is above 0.8. Keeping 0.8 lets the untouchable band pass touches to the app
            // below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) sEdgeParams.alpha = 0.8f;
            sEdge = new EdgeView(app);
            try { sWm.addView(sEdge, sEdgeParams); }
            catch (Exception e) { e.printStackTrace(); sEdge = null; }
        }});
    }

    /**
     * Update the edge: {@code fill} 0..1 for the long bottom bar and {@code battery} 0..1 for
     * the short top bar, each with its colour; {@code fault} flashes the whole band.
     */
    public static void updateEdge(final float fill, final int colour,
                                  final float battery, final int batteryColour, final boolean fault) {
        sMain.post(new Runnable() { @Override public void run() {
            if (sEdge == null) return;
            sEdge.set(fill, colour, battery, batteryColour, fault);
        }});
    }

    private static void removeEdge() {
        if (sEdge != null && sWm != null) {
            // Stop the flash first, or the self-reposting runnable would keep running for a view
            // that is gone.
            sEdge.stopFlash();
            try { sWm.removeView(sEdge); } catch (Exception e) { e.printStackTrace(); }
        }
        sEdge = null;
    }

    // ── corner arcs ───────────────────────────────────────────────────────────

    /** Raise the four-corner arc overlay; {@code thickness} (dp) sets the arc stroke width.
     *  Mutually exclusive with the speedo view and the edge band. */
    public static void showCorners(Context ctx, final int thickness) {
        final Context app = ctx.getApplicationContext();
        sMain.post(new Runnable() { @Override public void run() {
            if (!canDraw(app)) return;
            remove();      // exclusivity: the mode the user just chose must actually
            removeEdge();  // show (mirror of showEdge) — whichever overlay is up
            // If the corners are already up, only the stroke width changes. No new window is
            // added.
            if (sCorners != null) { sCorners.setThickness(dp(app, thickness)); return; }
            if (sWm == null) sWm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
            // Full-screen, never focusable nor touchable, laid out from the top-left across
            // the whole screen so the arcs reach the physical corners.
            WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            p.gravity = Gravity.TOP | Gravity.LEFT;
            // Lay into the display cutout too: ALWAYS on API 30+, SHORT_EDGES before.
            p.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            // Same 0.8 ceiling as the edge band, so touches still reach the apps under the
            // corners.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) p.alpha = 0.8f;
            sCorners = new CornerView(app);
            sCorners.setThickness(dp(app, thickness));
            try { sWm.addView(sCorners, p); } catch (Exception e) { e.printStackTrace(); sCorners = null; }
        }});
    }

    /** Update the four corner arcs (TL, TR, BL, BR): {@code q*} = fill 0..1 (negative hides
     *  the corner), {@code c*} = colour, {@code stat*} = figure text (a thin space splits off
     *  a smaller suffix).  {@code parked} flashes every arc. */
    public static void updateCorners(final float q0, final int c0, final String stat0,
                                     final float q1, final int c1, final String stat1,
                                     final float q2, final int c2, final String stat2,
                                     final float q3, final int c3, final String stat3,
                                     final boolean parked) {
        sMain.post(new Runnable() { @Override public void run() {
            if (sCorners == null) return;
            sCorners.set(new float[]{q0, q1, q2, q3}, new int[]{c0, c1, c2, c3},
                    new String[]{stat0, stat1, stat2, stat3}, parked);
        }});
    }

    private static void removeCorners() {
        if (sCorners != null && sWm != null) {
            // Stop the flash before removal, for the same reason as in removeEdge.
            sCorners.stopFlash();
            try { sWm.removeView(sCorners); } catch (Exception e) { e.printStackTrace(); }
        }
        sCorners = null;
    }

    /** Set the speedo's texts. */
    public static void update(final String speed, final String unit, final String power, final String battery) {
        sMain.post(new Runnable() { @Override public void run() {
            if (sView == null) return;
            sSpeed.setText(speed);
            sUnit.setText(unit);
            sPower.setText(power);
            sBattery.setText(battery);
        }});
    }

    private static void build(final Context ctx) {
        sWm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        sView = new LinearLayout(ctx);
        sView.setOrientation(LinearLayout.HORIZONTAL);
        sView.setGravity(Gravity.CENTER_VERTICAL);
        sView.setPadding(dp(ctx, 14f), dp(ctx, 6f), dp(ctx, 8f), dp(ctx, 6f));
        sSpeed = label(ctx, 22f, true);
        sUnit = label(ctx, 11f, false);
        sPower = label(ctx, 14f, true);
        sBattery = label(ctx, 14f, true);
        sClose = label(ctx, 16f, false);
        sClose.setText("\u00d7");
        sClose.setPadding(dp(ctx, 10f), 0, dp(ctx, 4f), 0);
        sClose.setContentDescription("Close the overlay speedo");
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        gap.setMarginStart(dp(ctx, 10f));
        LinearLayout.LayoutParams tight = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tight.setMarginStart(dp(ctx, 3f));
        sView.addView(sSpeed);
        sView.addView(sUnit, tight);
        sView.addView(sPower, gap);
        // This is a copy, so the power and battery labels don't share one params object.
        sView.addView(sBattery, new LinearLayout.LayoutParams(gap));
        sView.addView(sClose);
        sClose.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Setting the flag before removal keeps show() from bringing the pill back until
            // rearm().
            sClosed = true;
            remove();
        }});
        // Position survives hide/show within the process.
        if (sParams == null) {
            sParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            sParams.gravity = Gravity.TOP | Gravity.START;
            sParams.x = dp(ctx, 12f);
            sParams.y = dp(ctx, 80f);
        }
        // A movement within 8 dp on both axes still counts as a tap.
        final int slop = dp(ctx, 8f);
        // Drag to move; a tap without a drag opens the app.
        sView.setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY;
            private boolean dragged;
            private int startX, startY;

            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // The drag offsets are applied to the position the pill had at touch-down,
                        // not added up move by move.
                        startX = sParams.x;
                        startY = sParams.y;
                        downX = e.getRawX();
                        downY = e.getRawY();
                        dragged = false;
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (!dragged) openApp(ctx);
                        return true;
                    case MotionEvent.ACTION_MOVE: {
                        float dx = e.getRawX() - downX;
                        float dy = e.getRawY() - downY;
                        // Once set, dragged stays true until the next DOWN, so releasing after a
                        // drag never opens the app.
                        if (Math.abs(dx) > slop || Math.abs(dy) > slop) dragged = true;
                        // The view may have been closed mid-gesture, and it must not be laid out
                        // after removal.
                        if (dragged && sView != null) {
                            sParams.x = startX + Math.round(dx);
                            sParams.y = startY + Math.round(dy);
                            sWm.updateViewLayout(sView, sParams);
                        }
                        return true;
                    }
                    default:
                        return false;
                }
            }
        });
    }

    private static void openApp(Context ctx) {
        try {
            Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            if (i != null) {
                // REORDER_TO_FRONT brings an existing activity forward instead of stacking a new
                // one.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                ctx.startActivity(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Two vertical bars: a short battery bar on top and a long fill bar below it. */
    static class EdgeView extends View {
        private static final int FAULT = 0xFF8A1FB0;
        private final Paint mPaint = new Paint();
        private float mFill = 0f;
        private float mBattery = 0f;
        private int mColour = -1;
        private int mBatteryColour = -1;
        private boolean mFault = false;
        private boolean mFlashOn = false;
        private boolean mFlashing = false;
        private final Runnable mFlash = new Runnable() { @Override public void run() {
            // The runnable reposts itself every 500 ms, so it runs until stopFlash removes it.
            mFlashOn ^= true;
            invalidate();
            sMain.postDelayed(this, 500L);
        }};

        EdgeView(Context ctx) {
            super(ctx);
        }

        void set(float fill, int colour, float battery, int batteryColour, boolean fault) {
            // Fill and battery are clamped, so out-of-range input never draws outside the bar.
            mFill = Math.max(0f, Math.min(1f, fill));
            mColour = colour;
            mBattery = Math.max(0f, Math.min(1f, battery));
            mBatteryColour = batteryColour;
            // Same guard as in CornerView: only one flash runnable may be queued at a time.
            if (fault && !mFlashing) {
                mFlashing = true;
                mFlashOn = true;
                sMain.postDelayed(mFlash, 500L);
            } else if (!fault) {
                stopFlash();
            }
            mFault = fault;
            invalidate();
        }

        void stopFlash() {
            if (mFlashing) sMain.removeCallbacks(mFlash);
            mFlashing = false;
            mFlashOn = false;
        }

        /** The colour at 14% brightness, fully opaque: the unfilled track. */
        static int dimmed(int c) {
            // Each channel is scaled separately and the input alpha is dropped. Example: 0xFF8040
            // gives 36, 18, 9, which is 0xFF241209.
            int r = Math.round(((c >> 16) & 0xff) * 0.14f);
            int g = Math.round(((c >> 8) & 0xff) * 0.14f);
            int b = Math.round((c & 0xff) * 0.14f);
            return 0xff000000 | (r << 16) | (g << 8) | b;
        }

        /** A bar from {@code top} to {@code bottom}, filled from the bottom up by {@code fill}. */
        private void bar(Canvas canvas, float top, float bottom, float fill, int colour) {
            float w = getWidth();
            mPaint.setColor(dimmed(colour));
            // A fill of 0 puts the split at the bottom, so the bar is all track. A fill of 1 puts
            // it at the top, so the bar is all colour.
            float split = bottom - (bottom - top) * fill;
            canvas.drawRect(0f, top, w, split, mPaint);
            mPaint.setColor(colour);
            canvas.drawRect(0f, split, w, bottom, mPaint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            if (mFault && mFlashOn) {
                mPaint.setColor(FAULT);
                canvas.drawRect(0f, 0f, w, h, mPaint);
                return;
            }
            // The battery bar is at least four widths tall or 10% of the height. Example: a 16 px
            // wide, 2000 px tall band gives max(64, 200) = 200 px, then an 8 px gap.
            float batteryH = Math.round(Math.max(4f * w, 0.1f * h));
            float gap = Math.max(2f, Math.round(w / 2f));
            bar(canvas, 0f, batteryH, mBattery, mBatteryColour);
            bar(canvas, batteryH + gap, h, mFill, mColour);
        }
    }

    /** Progress arcs in the four screen corners, each with a figure beside it. */
    static class CornerView extends View {
        private static final int FAULT = 0xFF8A1FB0;
        private float mThickness;
        private final Paint mBar = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float[] mRadius = new float[4];
        private float[] mFill = {-1f, -1f, -1f, -1f};
        private int[] mColour = {-1, -1, -1, -1};
        private String[] mFigure = {"", "", "", ""};
        private boolean mFault = false;
        private boolean mFlashOn = false;
        private boolean mFlashing = false;
        private final Runnable mFlash = new Runnable() { @Override public void run() {
            mFlashOn ^= true;
            invalidate();
            sMain.postDelayed(this, 500L);
        }};
        private final float mDp;

        CornerView(Context ctx) {
            super(ctx);
            mDp = ctx.getResources().getDisplayMetrics().density;
            // This is the 40 dp fallback radius, used until the insets report a real one.
            for (int i = 0; i < 4; i++) mRadius[i] = mDp * 40f;
            mBar.setStyle(Paint.Style.STROKE);
            mBar.setStrokeCap(Paint.Cap.BUTT);
            mBar.setStrokeJoin(Paint.Join.ROUND);
            mText.setTypeface(Typeface.DEFAULT_BOLD);
            mText.setShadowLayer(mDp * 2f, 0f, 0f, 0xFF000000);
        }

        void setThickness(float thickness) {
            mThickness = thickness;
            invalidate();
        }

        @Override
        public WindowInsets onApplyWindowInsets(WindowInsets insets) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Index order TL, TR, BL, BR.
                int[] positions = {RoundedCorner.POSITION_TOP_LEFT, RoundedCorner.POSITION_TOP_RIGHT,
                        RoundedCorner.POSITION_BOTTOM_LEFT, RoundedCorner.POSITION_BOTTOM_RIGHT};
                for (int i = 0; i < 4; i++) {
                    RoundedCorner corner = insets.getRoundedCorner(positions[i]);
                    // Only a positive reported radius replaces the fallback. Square or unknown
                    // corners keep it.
                    if (corner != null && corner.getRadius() > 0) mRadius[i] = corner.getRadius();
                }
                invalidate();
            }
            return super.onApplyWindowInsets(insets);
        }

        void set(float[] fill, int[] colour, String[] figure, boolean fault) {
            // The arrays are kept as passed, not copied. updateCorners builds fresh ones on every
            // call.
            mFill = fill;
            mColour = colour;
            mFigure = figure;
            // The flash runnable is posted only when flashing starts. A repeated fault update must
            // not post a second copy, which would double the blink rate and could never be fully
            // removed.
            if (fault && !mFlashing) {
                mFlashing = true;
                mFlashOn = true;
                sMain.postDelayed(mFlash, 500L);
            } else if (!fault) {
                stopFlash();
            }
            mFault = fault;
            invalidate();
        }

        void stopFlash() {
            if (mFlashing) sMain.removeCallbacks(mFlash);
            mFlashing = false;
            mFlashOn = false;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            // Half the stroke keeps the whole line on screen, and 2 dp more leaves a margin from
            // the physical edge.
            float inset = mThickness / 2f + mDp * 2f;
            // The tail is 12% of the shorter side, rounded. Example: on a 1080 px wide portrait
            // screen it is 129.6, which rounds to 130.
            float tail = Math.round(Math.min(w, h) * 0.12f);
            mBar.setStrokeWidth(mThickness);
            for (int i = 0; i < 4; i++) {
                // A negative fill hides this corner entirely, both arc and figure. The initial -1
                // values keep all corners hidden until the first update.
                if (mFill[i] < 0f) continue;
                boolean right = i == 1 || i == 3;
                boolean bottom = i >= 2;
                // The radius is shrunk by the inset so the stroke's centre line follows the
                // screen's rounded corner, but it never drops below one stroke width. Example: a
                // 40 dp radius at density 2 (80 px) with a 12 px stroke gives inset 6 + 4 = 10 and
                // r = 70.
                float r = Math.max(mRadius[i] - inset, mThickness);
                // Path drawn as for the top-left corner and mirrored: down the side, round the
                // quarter circle, out along the top.
                Path path = new Path();
                // The quarter circle is centred at (arc, arc), so its first point (inset, arc)
                // joins the straight run down the side and its last point (arc, inset) joins the
                // run along the top.
                float arc = inset + r;
                float end = arc + tail;
                path.moveTo(mx(inset, w, right), my(end, h, bottom));
                path.lineTo(mx(inset, w, right), my(arc, h, bottom));
                for (int k = 1; k <= 24; k++) {
                    // Angles run from PI to 3PI/2, which is the top-left quarter in screen
                    // coordinates. k starts at 1 because the k = 0 point is the one lineTo already
                    // reached.
                    double a = k * (Math.PI / 2) / 24 + Math.PI;
                    path.lineTo(mx((float) (arc + Math.cos(a) * r), w, right),
                            my((float) (arc + Math.sin(a) * r), h, bottom));
                }
                path.lineTo(mx(end, w, right), my(inset, h, bottom));

                boolean flash = mFault && mFlashOn;
                int colour = mColour[i];
                mBar.setColor(flash ? FAULT : EdgeView.dimmed(colour));
                canvas.drawPath(path, mBar);
                // The fill is measured from the path's start. It therefore grows from the tail on
                // the side, round the corner, and out along the top. The same direction holds in
                // every corner, because mx/my only mirror the shape.
                PathMeasure measure = new PathMeasure(path, false);
                // The fill is clamped to 0..1, so a fill of exactly 0 draws only the dimmed track.
                float len = measure.getLength() * Math.max(0f, Math.min(1f, mFill[i]));
                if (len > 0f) {
                    Path seg = new Path();
                    // startWithMoveTo begins the segment as its own contour rather than joining it
                    // to seg's empty start.
                    measure.getSegment(0f, len, seg, true);
                    mBar.setColor(flash ? FAULT : colour);
                    canvas.drawPath(seg, mBar);
                }

                // Figure text; a thin space splits off a smaller suffix.
                String figure = mFigure[i];
                String suffix = "";
                if (figure == null) figure = "";
                // U+2009 is the thin space. Everything after it is drawn as the smaller suffix.
                int split = figure.indexOf('\u2009');
                if (split >= 0) {
                    suffix = figure.substring(split + 1);
                    figure = figure.substring(0, split);
                }
                // The figure follows the user's font scale, like sp-sized text.
                float size = mDp * 13f * getResources().getConfiguration().fontScale;
                mText.setColor(colour);
                mText.setTextSize(size);
                float figureW = mText.measureText(figure);
                float small = 0.7f * size;
                mText.setTextSize(Math.round(small));
                // The suffix is measured at the smaller size. The extra dp is the gap used when
                // drawing it.
                float suffixW = suffix.isEmpty() ? 0f : mText.measureText(suffix) + mDp;
                float x = end + 6f * mDp;
                // Right-hand corners mirror the start point, so the text ends where a left-hand
                // figure would begin.
                if (right) x = w - x - figureW - suffixW;
                // The text's vertical centre is kept at least at the inset, and low enough that
                // the text doesn't clip at the screen edge.
                float y = Math.max(inset, size / 2f + mDp * 2f);
                if (bottom) y = h - y;
                // Moving the baseline down by 0.35 of the size roughly centres the text on y.
                float baseline = y + 0.35f * size;
                // Restore the full size, since mText was left at the suffix size while measuring.
                mText.setTextSize(size);
                canvas.drawText(figure, x, baseline, mText);
                if (!suffix.isEmpty()) {
                    mText.setTextSize(Math.round(small));
                    canvas.drawText(suffix, x + figureW + mDp, baseline, mText);
                }
            }
        }

        private static float mx(float x, float w, boolean right) {
            return right ? w - x : x;
        }

        private static float my(float y, float h, boolean bottom) {
            return bottom ? h - y : y;
        }
    }
}
