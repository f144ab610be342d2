/*
 * Drives one USB CDC-ACM serial device at a time through Android's USB host API, keeping the whole
 * session in static fields. open finds the device by name, asks for permission if needed, claims
 * the interfaces, sends the line settings, then starts a reader thread. The reader appends
 * incoming bulk data to a shared buffer, and read empties that buffer under its lock. write sends
 * bytes synchronously, and close stops the reader and releases the device; open calls close first,
 * so reopening replaces any earlier session.
 */
package io.github.valvovel.escargot;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;

/**
 * A small USB-serial device client. This class reads and writes the CDC-ACM bulk endpoints
 * directly.
 */
public class UsbSerial {
    /**
     * Results of open: OPEN_PERMISSION means a permission request was shown and the caller must
     * call open again once it is granted.
     */
    public static final int OPEN_OK = 0;
    public static final int OPEN_PERMISSION = 1;
    public static final int OPEN_FAILED = -1;

    private static final String ACTION_PERMISSION = "io.github.valvovel.escargot.USB_PERMISSION";
    /**
     * CDC class requests; 0x21 marks a class request sent from host to an interface.
     */
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int REQTYPE_HOST_TO_INTERFACE = 0x21;
    private static UsbDeviceConnection sConn;
    private static UsbInterface sCtrl, sData;
    private static UsbEndpoint sIn, sOut;
    /**
     * volatile because the reader thread polls it and also clears it on unplug, while other
     * threads set it.
     */
    private static volatile boolean sOpen;
    private static Thread sReader;
    /**
     * Shared by the reader thread and read(); every access locks on the buffer itself.
     */
    private static final ByteArrayOutputStream sRx = new ByteArrayOutputStream();
    /**
     * An empty string means no error; each failure path in open, write and the reader sets a
     * message.
     */
    private static String sLastError = "";

    private static UsbManager manager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    // One line per attached serial-class device: name, vendor id, product id, product name.
    public static String list(Context context) {
        StringBuilder sb = new StringBuilder();
        UsbManager um = manager(context);
        if (um == null) return "";
        // Devices with no CDC data interface are skipped, so only serial-capable devices are
        // listed.
        for (UsbDevice d : um.getDeviceList().values()) {
            if (findData(d) == null) continue;
            String product = "";
            // Reading the product name can throw SecurityException without permission; the device
            // is then still listed with an empty product.
            try {
                if (d.getProductName() != null) product = d.getProductName();
            } catch (SecurityException ignored) {
            }
            sb.append(d.getDeviceName()).append('\t')
                    .append(d.getVendorId()).append('\t')
                    .append(d.getProductId()).append('\t')
                    .append(product.replace('\t', ' ').replace('\n', ' '))
                    .append('\n');
        }
        return sb.toString();
    }

    private static UsbDevice find(Context context, String name) {
        UsbManager um = manager(context);
        if (um == null) return null;
        // The map is keyed by the same device name that list() prints; the result is null once the
        // device is unplugged.
        return um.getDeviceList().get(name);
    }

    // The CDC data interface carries the bulk endpoints.
    private static UsbInterface findData(UsbDevice d) {
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            UsbInterface iface = d.getInterface(i);
            // The first matching interface wins.
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) return iface;
        }
        return null;
    }

    private static UsbInterface findControl(UsbDevice d) {
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            UsbInterface iface = d.getInterface(i);
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) return iface;
        }
        return null;
    }

    public static String lastError() {
        return sLastError;
    }

    public static boolean hasPermission(Context context, String name) {
        UsbManager um = manager(context);
        UsbDevice d = find(context, name);
        return um != null && d != null && um.hasPermission(d);
    }

    /** Open at the requested baud. First call may leave permission pending; open again after it. */
    public static synchronized int open(Context context, String name, int baud) {
        // Closing first tears down any previous session, so a failed open leaves the class closed.
        close();
        sLastError = "";
        UsbManager um = manager(context);
        UsbDevice d = find(context, name);
        if (um == null || d == null) {
            sLastError = "The USB device is no longer connected.";
            return OPEN_FAILED;
        }
        if (!um.hasPermission(d)) {
            // Android 12 and later require an explicit mutability flag; it is mutable so the
            // system can add the device and grant result to the intent.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? PendingIntent.FLAG_MUTABLE : 0;
            Intent intent = new Intent(ACTION_PERMISSION);
            intent.setPackage(context.getPackageName());
            // Returns at once; the user's answer arrives later through the broadcast.
            um.requestPermission(d, PendingIntent.getBroadcast(context, 0, intent, flags));
            return OPEN_PERMISSION;
        }
        UsbInterface data = findData(d);
        if (data == null) {
            sLastError = "The USB device has no serial port.";
            return OPEN_FAILED;
        }
        UsbEndpoint in = null, out = null;
        // Non-bulk endpoints are skipped; with several bulk endpoints of one direction, the last
        // one found is used.
        for (int i = 0; i < data.getEndpointCount(); i++) {
            UsbEndpoint ep = data.getEndpoint(i);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
            else out = ep;
        }
        if (in == null || out == null) {
            sLastError = "The USB serial port has no bulk endpoints.";
            return OPEN_FAILED;
        }
        UsbDeviceConnection conn = um.openDevice(d);
        if (conn == null) {
            sLastError = "Android would not open the USB device.";
            return OPEN_FAILED;
        }
        UsbInterface ctrl = findControl(d);
        // The control interface is optional, but if present it must be claimed along with the data
        // interface; force=true detaches any kernel driver.
        if ((ctrl != null && !conn.claimInterface(ctrl, true))
                || !conn.claimInterface(data, true)) {
            conn.close();
            sLastError = "Could not claim the USB serial interface.";
            return OPEN_FAILED;
        }
        if (ctrl != null) {
            // Seven-byte line coding: rate little-endian, then 1 stop bit, no parity, 8 data bits;
            // 115200 (0x0001C200) becomes 00 C2 01 00.
            byte[] lineCoding = new byte[] {
                    (byte) (baud & 0xff), (byte) ((baud >> 8) & 0xff), (byte) ((baud >> 16) & 0xff),
                    (byte) ((baud >> 24) & 0xff), 0, 0, 8
            };
            // Results are not checked, so a device that rejects these requests still opens.
            conn.controlTransfer(REQTYPE_HOST_TO_INTERFACE, SET_LINE_CODING,
                    0, ctrl.getId(), lineCoding, lineCoding.length, 1000);
            // Value 3 sets bit 0 (DTR) and bit 1 (RTS).
            conn.controlTransfer(REQTYPE_HOST_TO_INTERFACE, SET_CONTROL_LINE_STATE,
                    3, ctrl.getId(), null, 0, 1000);
        }
        sConn = conn;
        sCtrl = ctrl;
        sData = data;
        sIn = in;
        sOut = out;
        // Cleared so bytes left from an earlier session are not returned.
        synchronized (sRx) {
            sRx.reset();
        }
        // Set before the thread starts, otherwise the loop would exit at once.
        sOpen = true;
        sReader = new Thread(() -> readLoop(um, name), "UsbSerial reader");
        sReader.start();
        return OPEN_OK;
    }

    // After every ten empty reads, checks whether the device is still attached.
    private static void readLoop(UsbManager um, String name) {
        // Room for 16 packets of at least 64 bytes; a 512-byte packet size gives 8192 bytes.
        byte[] buf = new byte[Math.max(sIn.getMaxPacketSize(), 64) * 16];
        int idle = 0;
        while (sOpen) {
            // The 100 ms timeout lets the loop notice sOpen turning false well inside close's 500
            // ms join.
            int n = sConn.bulkTransfer(sIn, buf, buf.length, 100);
            if (n > 0) {
                idle = 0;
                synchronized (sRx) {
                    sRx.write(buf, 0, n);
                }
                continue;
            }
            if (++idle >= 10) {
                idle = 0;
                // On unplug the loop ends and isOpen turns false, but the connection stays held
                // until close is called.
                if (um.getDeviceList().get(name) == null) {
                    sLastError = "The USB device was unplugged.";
                    sOpen = false;
                }
            }
        }
    }

    public static boolean isOpen() {
        return sOpen;
    }

    /** Returns drained received bytes, or null when nothing arrived. */
    public static byte[] read() {
        synchronized (sRx) {
            // Returns null rather than an empty array when nothing is buffered.
            if (sRx.size() == 0) return null;
            byte[] out = sRx.toByteArray();
            sRx.reset();
            return out;
        }
    }

    /** Sends all bytes synchronously in chunks; returns false when a transfer fails. */
    public static boolean write(byte[] data) {
        UsbDeviceConnection conn = sConn;
        UsbEndpoint out = sOut;
        // Fields are copied to locals once so the loop keeps using one connection even if close
        // clears them meanwhile.
        if (!sOpen || conn == null || out == null) return false;
        int written = 0;
        while (written < data.length) {
            // Data goes out in chunks of at most 16384 bytes: 40000 bytes go as 16384, 16384 and
            // 7232, and a partial send advances only by the count sent.
            int chunk = Math.min(data.length - written, 16384);
            byte[] part = new byte[chunk];
            System.arraycopy(data, written, part, 0, chunk);
            int sent = conn.bulkTransfer(out, part, part.length, 1000);
            if (sent <= 0) {
                sLastError = "Writing to the USB device failed.";
                return false;
            }
            written += sent;
        }
        return true;
    }

    public static synchronized void close() {
        // Clearing the flag makes the reader leave its loop; the join waits at most 500 ms for it.
        sOpen = false;
        if (sReader != null) {
            try {
                sReader.join(500);
            } catch (InterruptedException ignored) {
            }
            sReader = null;
        }
        if (sConn != null) {
            // The data interface is released before the control interface, then the connection is
            // closed.
            if (sData != null) sConn.releaseInterface(sData);
            if (sCtrl != null) sConn.releaseInterface(sCtrl);
            sConn.close();
        }
        sConn = null;
        sCtrl = null;
        sData = null;
        sIn = null;
        sOut = null;
    }
}
