/*
 * Tests UsbSerial's static port against CdcAcmDevice, a CDC-ACM device attached to Robolectric's
 * UsbManager. The device echoes bulk OUT data on bulk IN and records control transfers, OUT sizes,
 * claimed interfaces and closes. Tests attach a device, open it by name, then check both
 * UsbSerial's answers and what the device recorded. readBytes and awaitClosed poll the port,
 * because its reading and its unplug handling happen off the test thread. closePort runs after
 * each test so no port stays open into the next.
 */
package io.github.valvovel.escargot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CdcAcmDevice.Connection.class)
public class UsbSerialTest {
    private static final String NAME = "/dev/bus/usb/001/002";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final UsbManager um = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);

    @After
    public void closePort() {
        UsbSerial.close();
    }

    private CdcAcmDevice attach(CdcAcmDevice device, boolean permission) {
        // The permission flag decides whether hasPermission starts true for the device.
        shadowOf(um).addOrUpdateUsbDevice(device.usb, permission);
        return device;
    }

    private CdcAcmDevice openDevice() {
        CdcAcmDevice device = attach(new CdcAcmDevice(NAME, "Pico"), true);
        // Permission was granted on attach, so open opens at once rather than asking.
        assertEquals(UsbSerial.OPEN_OK, UsbSerial.open(ctx, NAME, 115200));
        return device;
    }

    /** Reads until n bytes have arrived or two seconds have passed. */
    static byte[] readBytes(int n) throws InterruptedException {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        for (long until = System.currentTimeMillis() + 2000;
                got.size() < n && System.currentTimeMillis() < until; Thread.sleep(10)) {
            byte[] part = UsbSerial.read();
            if (part != null) got.write(part, 0, part.length);
        }
        return got.toByteArray();
    }

    /** Waits up to three seconds for the reader to close the port. */
    static void awaitClosed() throws InterruptedException {
        // Returns quietly on timeout; callers check isOpen themselves.
        for (long until = System.currentTimeMillis() + 3000;
                UsbSerial.isOpen() && System.currentTimeMillis() < until; ) {
            Thread.sleep(20);
        }
    }

    @Test
    public void listGivesSerialDevicesOnly() {
        attach(new CdcAcmDevice(NAME, "Pico\tW"), false);
        attach(new CdcAcmDevice("/dev/bus/usb/001/003", "Stick",
                UsbConstants.USB_CLASS_MASS_STORAGE, UsbConstants.USB_ENDPOINT_XFER_BULK), false);
        // Only the CDC device is listed, as name, vendor 0x1209 in decimal (4617), product 1 and
        // product name, tab separated. The tab inside "Pico\tW" becomes a space so the fields stay
        // apart.
        assertEquals(NAME + "\t4617\t1\tPico W\n", UsbSerial.list(ctx));
    }

    @Test
    public void openAsksPermissionThenOpensOnceGranted() {
        CdcAcmDevice device = attach(new CdcAcmDevice(NAME, "Pico"), false);
        assertFalse(UsbSerial.hasPermission(ctx, NAME));
        // Without permission, open asks for it and returns OPEN_PERMISSION, leaving the port
        // closed.
        assertEquals(UsbSerial.OPEN_PERMISSION, UsbSerial.open(ctx, NAME, 115200));
        assertFalse(UsbSerial.isOpen());
        Intent asked = new Intent("io.github.valvovel.escargot.USB_PERMISSION")
                .setPackage(ctx.getPackageName());
        // FLAG_NO_CREATE returns an existing matching PendingIntent or null. So a result here
        // proves open created a broadcast with this action, aimed at this package.
        assertNotNull("the permission broadcast stays in this package", PendingIntent.getBroadcast(
                ctx, 0, asked, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));

        um.grantPermission(device.usb);
        assertTrue(UsbSerial.hasPermission(ctx, NAME));
        assertEquals(UsbSerial.OPEN_OK, UsbSerial.open(ctx, NAME, 115200));
        assertTrue(UsbSerial.isOpen());
    }

    @Test
    public void openClaimsBothInterfacesAndSetsTheLine() {
        CdcAcmDevice device = openDevice();
        // Both the control and the data interface are claimed.
        assertEquals(2, device.claimed.size());
        // 0x21 is a class request from host to interface; 0x20 is CDC SET_LINE_CODING, sent to
        // interface 0.
        assertArrayEquals(new int[] {0x21, 0x20, 0, 0}, device.controls.get(0));
        // 115200 is 0x0001C200, sent little-endian as 00 C2 01 00, then one stop bit, no parity
        // and 8 data bits.
        assertArrayEquals(new byte[] {0x00, (byte) 0xC2, 0x01, 0x00, 0, 0, 8}, device.controlData.get(0));
        // 0x22 is SET_CONTROL_LINE_STATE; value 3 raises DTR and RTS.
        assertArrayEquals(new int[] {0x21, 0x22, 3, 0}, device.controls.get(1));
        assertTrue(UsbSerial.isOpen());
    }

    @Test
    public void openFailsWithItsReason() {
        // With nothing attached, open fails and lastError gives the reason.
        assertEquals(UsbSerial.OPEN_FAILED, UsbSerial.open(ctx, NAME, 9600));
        assertEquals("The USB device is no longer connected.", UsbSerial.lastError());

        // Attaching under the same name replaces the device, so each open below meets the new one.
        attach(new CdcAcmDevice(NAME, "Stick",
                UsbConstants.USB_CLASS_MASS_STORAGE, UsbConstants.USB_ENDPOINT_XFER_BULK), true);
        assertEquals(UsbSerial.OPEN_FAILED, UsbSerial.open(ctx, NAME, 9600));
        assertEquals("The USB device has no serial port.", UsbSerial.lastError());

        attach(new CdcAcmDevice(NAME, "Odd",
                UsbConstants.USB_CLASS_CDC_DATA, UsbConstants.USB_ENDPOINT_XFER_INT), true);
        assertEquals(UsbSerial.OPEN_FAILED, UsbSerial.open(ctx, NAME, 9600));
        assertEquals("The USB serial port has no bulk endpoints.", UsbSerial.lastError());
        assertFalse(UsbSerial.isOpen());
    }

    @Test
    public void readGivesWhatTheDeviceSent() throws Exception {
        openDevice();
        // With nothing sent, read returns null rather than an empty array.
        assertNull(UsbSerial.read());
        assertTrue(UsbSerial.write("hello\n".getBytes("UTF-8")));
        assertEquals("hello\n", new String(readBytes(6), "UTF-8"));
        assertNull(UsbSerial.read());
    }

    @Test
    public void writeSendsEverythingInChunks() throws Exception {
        CdcAcmDevice device = openDevice();
        byte[] data = new byte[40000];
        // The cast wraps i every 256, so bytes sent out of order or dropped would show in the
        // comparison.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        assertTrue(UsbSerial.write(data));
        // write splits the data into transfers of at most 16384: 16384 + 16384 + 7232 = 40000.
        assertEquals(List.of(16384, 16384, 7232), device.outTransfers);
        assertArrayEquals(data, readBytes(data.length));
    }

    @Test
    public void writeFailsWhenTheTransferFailsOrThePortIsClosed() {
        // With no port open, write fails at once.
        assertFalse(UsbSerial.write(new byte[] {1}));

        CdcAcmDevice device = openDevice();
        shadowOf(um).removeUsbDevice(device.usb);
        // The unplugged device fails the OUT transfer, so write returns false and sets the
        // message.
        assertFalse(UsbSerial.write(new byte[] {1}));
        assertEquals("Writing to the USB device failed.", UsbSerial.lastError());
    }

    @Test
    public void unplugClosesThePort() throws Exception {
        CdcAcmDevice device = openDevice();
        shadowOf(um).removeUsbDevice(device.usb);
        awaitClosed();
        assertFalse(UsbSerial.isOpen());
        // The port closes without any call to close, and lastError names the unplug.
        assertEquals("The USB device was unplugged.", UsbSerial.lastError());
    }

    @Test
    public void closeReleasesAndReopenClosesTheOldConnection() {
        CdcAcmDevice device = openDevice();
        // Opening again closes the old connection first, so one close is counted. Both interfaces
        // are claimed again through the new connection, and the set still holds 2.
        assertEquals(UsbSerial.OPEN_OK, UsbSerial.open(ctx, NAME, 9600));
        assertEquals(1, device.closes);
        assertEquals(2, device.claimed.size());

        UsbSerial.close();
        assertFalse(UsbSerial.isOpen());
        // close releases both interfaces and closes the connection, and writing afterwards fails.
        assertTrue(device.claimed.isEmpty());
        assertEquals(2, device.closes);
        assertFalse(UsbSerial.write(new byte[] {1}));
    }
}
