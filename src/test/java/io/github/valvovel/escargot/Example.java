/*
 * Plays through a user session with the USB serial port and then with the overlays, printing each
 * call and what it returned, and saves each overlay drawing as a PNG under target/overlays. The
 * USB part drives UsbSerial against a CdcAcmDevice attached to Robolectric's UsbManager. The
 * overlay part drives SpeedoOverlay's pill, edge band and corners through Robolectric's window
 * manager. It borrows idle, windows, draw, touch, readBytes and awaitClosed from the two test
 * classes. Overlay results only appear after idle() has run the work the calls posted to the main
 * looper.
 */
package io.github.valvovel.escargot;

import static io.github.valvovel.escargot.SpeedoOverlayTest.draw;
import static io.github.valvovel.escargot.SpeedoOverlayTest.idle;
import static io.github.valvovel.escargot.SpeedoOverlayTest.touch;
import static io.github.valvovel.escargot.SpeedoOverlayTest.windows;
import static io.github.valvovel.escargot.UsbSerialTest.awaitClosed;
import static io.github.valvovel.escargot.UsbSerialTest.readBytes;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's example, run by {@code mvn -q test -Dtest=Example}: it does what the app's native
 * code and its user would, against the stand-in USB device of stubs/, and prints each call and
 * what came back. Each overlay, as drawn, is written to target/overlays/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CdcAcmDevice.Connection.class, qualifiers = "xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {
    /**
     * Indexed by open()'s result plus one, so the names line up only if open returns -1, 0 and 1
     * for failed, opened and permission asked; any other result throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] OPEN = {"OPEN_FAILED", "OPEN_OK", "OPEN_PERMISSION"};
    private final Application app = RuntimeEnvironment.getApplication();

    private static void say(String line) {
        System.out.println(line);
    }

    @Test
    public void run() throws Exception {
        // The USB part runs first so its lines print ahead of the overlay lines, as one session.
        usbSerial();
        overlays();
    }

    private void usbSerial() throws Exception {
        say("== UsbSerial ==");
        String name = "/dev/bus/usb/001/002";
        UsbManager um = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        CdcAcmDevice device = new CdcAcmDevice(name, "Stand-in serial");
        // The device is attached without permission, so the first open asks for it instead of
        // opening.
        shadowOf(um).addOrUpdateUsbDevice(device.usb, false);
        say("list() -> " + UsbSerial.list(app).replace('\t', ' ').trim());
        say("hasPermission(" + name + ") -> " + UsbSerial.hasPermission(app, name));
        // No permission yet, so this prints OPEN_PERMISSION.
        say("open(" + name + ", 115200) -> " + OPEN[UsbSerial.open(app, name, 115200) + 1]);
        say("(the user allows the device)");
        // Granting through UsbManager lets the second open claim the device and print OPEN_OK.
        um.grantPermission(device.usb);
        say("open(" + name + ", 115200) -> " + OPEN[UsbSerial.open(app, name, 115200) + 1]);
        say("write(\"hello over USB\") -> " + UsbSerial.write("hello over USB".getBytes("UTF-8")));
        // The device sends back what was written, and "hello over USB" is 14 bytes in UTF-8, so
        // readBytes polls until all 14 are back or two seconds pass.
        say("read() -> \"" + new String(readBytes(14), "UTF-8") + "\"");
        // Every echoed byte was already taken above, so this prints null.
        say("read() -> " + UsbSerial.read());
        say("(the device is unplugged)");
        // Once the device is gone its transfers fail and the port closes by itself; awaitClosed
        // waits up to three seconds for that.
        shadowOf(um).removeUsbDevice(device.usb);
        awaitClosed();
        say("isOpen() -> " + UsbSerial.isOpen() + "; lastError() -> " + UsbSerial.lastError());
        // The port is already closed by the unplug, and close is called anyway; isOpen stays
        // false.
        UsbSerial.close();
        say("close(); isOpen() -> " + UsbSerial.isOpen());
    }

    private void printWindows() {
        StringBuilder sb = new StringBuilder("   windows up:");
        for (View v : windows(app)) {
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) v.getLayoutParams();
            sb.append(' ').append(v.getClass().getSimpleName())
                    .append(" (x ").append(p.x).append(", y ").append(p.y)
                    .append(", width ").append(p.width).append(", height ").append(p.height).append(')');
        }
        // windows(app) is read again here, so with nothing up the line ends in " none".
        if (windows(app).isEmpty()) sb.append(" none");
        say(sb.toString());
    }

    private static void save(Bitmap bitmap, String file) throws Exception {
        File dir = new File("target/overlays");
        // The mkdirs result is ignored; it is false when the folder already exists, which is the
        // usual case after the first save.
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, file))) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("   drawn to target/overlays/" + file);
    }

    private void overlays() throws Exception {
        say("== SpeedoOverlay ==");
        say("canDraw() -> " + SpeedoOverlay.canDraw(app));
        SpeedoOverlay.requestPermission(app);
        // Robolectric records the started intent instead of opening settings;
        // getNextStartedActivity takes it off that record.
        Intent asked = shadowOf(app).getNextStartedActivity();
        say("requestPermission() started " + asked.getAction() + " for " + asked.getData());
        say("(the user allows display over other apps)");
        // Stands for the user's choice in settings; canDraw reads this flag.
        ShadowSettings.setCanDrawOverlays(true);
        say("canDraw() -> " + SpeedoOverlay.canDraw(app));

        // The three colours are the pill's background, its first text's colour and its second
        // text's colour, as SpeedoOverlayTest checks.
        SpeedoOverlay.show(app, 0xFF202020, 0xFFFFFFFF, 0xFF40C0FF);
        SpeedoOverlay.update("42", "km/h", "350 W", "80 %");
        idle();
        say("show(); update(\"42\", \"km/h\", \"350 W\", \"80 %\")");
        printWindows();
        LinearLayout pill = (LinearLayout) windows(app).get(0);
        // Width and height 0 let the pill measure at its own size.
        save(draw(pill, 0, 0), "pill.png");

        // Down at (4, 4) and move and up at (104, 64) is 100 px right and 60 px down, well past
        // the tap limit, so the pill moves by that much and nothing starts.
        touch(pill, MotionEvent.ACTION_DOWN, 4, 4);
        touch(pill, MotionEvent.ACTION_MOVE, 104, 64);
        touch(pill, MotionEvent.ACTION_UP, 104, 64);
        say("(the user drags the pill 100 px right and 60 px down)");
        printWindows();
        // Down and up at the same point stay within the tap limit, so the tap starts the app's
        // activity, printed next.
        touch(pill, MotionEvent.ACTION_DOWN, 4, 4);
        touch(pill, MotionEvent.ACTION_UP, 4, 4);
        say("(the user taps the pill) started " + shadowOf(app).getNextStartedActivity());

        // Child 4 is the × text; clicking it removes the pill and sets closedByUser.
        pill.getChildAt(4).performClick();
        say("(the user taps x) closedByUser() -> " + SpeedoOverlay.closedByUser());
        // After the user's close, show puts nothing up, so the list prints none until rearm.
        SpeedoOverlay.show(app, 0xFF202020, 0xFFFFFFFF, 0xFF40C0FF);
        idle();
        say("show()");
        printWindows();
        SpeedoOverlay.rearm();
        SpeedoOverlay.show(app, 0xFF202020, 0xFFFFFFFF, 0xFF40C0FF);
        idle();
        say("rearm(); show()");
        printWindows();

        // true puts the band on the right; 12 dp at xhdpi's density of 2 is 24 px, the width the
        // band is drawn at below.
        SpeedoOverlay.showEdge(app, true, 12);
        // The arguments are the fill fraction and colour, the battery fraction and colour, then
        // fault; with fault false both bars draw plainly.
        SpeedoOverlay.updateEdge(0.6f, 0xFF30D050, 0.8f, 0xFF4080FF, false);
        idle();
        say("showEdge(right, 12 dp); updateEdge(fill 0.6, battery 0.8)");
        printWindows();
        View band = windows(app).get(0);
        save(draw(band, 24, 800), "edge.png");
        // The same bars with fault set; SpeedoOverlayTest shows the fill then flashes in the fault
        // colour.
        SpeedoOverlay.updateEdge(0.6f, 0xFF30D050, 0.8f, 0xFF4080FF, true);
        idle();
        say("updateEdge(fault)");
        save(draw(band, 24, 800), "edge-fault.png");

        SpeedoOverlay.showCorners(app, 6);
        SpeedoOverlay.updateCorners(-1f, 0xFFFFFFFF, "", 0.7f, 0xFF30D050, "42\u2009km/h",
                0.3f, 0xFF4080FF, "80\u2009%", 1f, 0xFFFF8040, "350\u2009W", false);
        idle();
        say("showCorners(6 dp); updateCorners(top left hidden, 42 km/h, 80 %, 350 W)");
        printWindows();
        View corners = windows(app).get(0);
        save(draw(corners, 720, 1280), "corners.png");
        // The same corners with parked set, which makes the arcs flash.
        SpeedoOverlay.updateCorners(-1f, 0xFFFFFFFF, "", 0.7f, 0xFF30D050, "42\u2009km/h",
                0.3f, 0xFF4080FF, "80\u2009%", 1f, 0xFFFF8040, "350\u2009W", true);
        idle();
        say("updateCorners(parked)");
        save(draw(corners, 720, 1280), "corners-parked.png");

        SpeedoOverlay.hide();
        idle();
        say("hide()");
        printWindows();
    }
}
