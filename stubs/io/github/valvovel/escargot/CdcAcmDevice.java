package io.github.valvovel.escargot;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN, not the real hardware: a plain CDC-ACM USB serial device for the tests and the
 * example, since no USB device exists on these machines. It behaves as a loopback: what the app
 * writes to the bulk OUT endpoint comes back on the bulk IN endpoint. It keeps what was sent to
 * it (control transfers, the size of each OUT transfer, the claimed interfaces) so that a test
 * can look. Attach it with ShadowUsbManager.addOrUpdateUsbDevice; the connections that
 * UsbManager.openDevice hands out are served by {@link Connection}, registered with
 * {@code @Config(shadows = CdcAcmDevice.Connection.class)}.
 */
public final class CdcAcmDevice {
    public static final int VENDOR_ID = 0x1209;
    public static final int PRODUCT_ID = 0x0001;
    private static final Map<String, CdcAcmDevice> DEVICES = new ConcurrentHashMap<>();

    public final UsbDevice usb;
    /** Each control transfer as {requestType, request, value, index}, with its data beside it. */
    public final List<int[]> controls = new ArrayList<>();
    public final List<byte[]> controlData = new ArrayList<>();
    /** The size of each bulk OUT transfer. */
    public final List<Integer> outTransfers = new ArrayList<>();
    public final Set<UsbInterface> claimed = new HashSet<>();
    /** How many connections to it were closed. */
    public int closes;
    private final ByteArrayOutputStream mEcho = new ByteArrayOutputStream();

    /**
     * A device with a CDC control interface and a second interface of class {@code dataClass}
     * (CDC_DATA for a serial port) whose IN and OUT endpoints are of {@code endpointType}.
     */
    public CdcAcmDevice(String name, String product, int dataClass, int endpointType) {
        UsbInterface control = new UsbInterface(0, 0, "CDC control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
        UsbInterface data = new UsbInterface(1, 0, "CDC data", dataClass, 0, 0);
        data.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, endpointType, 64, 0),
                new UsbEndpoint(0x02, endpointType, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "", 0x80, 50);
        config.setInterfaces(new UsbInterface[] {control, data});
        usb = new UsbDevice.Builder(name, VENDOR_ID, PRODUCT_ID, UsbConstants.USB_CLASS_MISC, 2, 1,
                "Stand-in", product, "1.00", new UsbConfiguration[] {config}, "0001",
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "0001"; }
                });
        DEVICES.put(name, this);
    }

    /** A plain CDC-ACM serial device. */
    public CdcAcmDevice(String name, String product) {
        this(name, product, UsbConstants.USB_CLASS_CDC_DATA, UsbConstants.USB_ENDPOINT_XFER_BULK);
    }

    private boolean attached() {
        UsbManager um = (UsbManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.USB_SERVICE);
        return um.getDeviceList().containsKey(usb.getDeviceName());
    }

    /**
     * OUT keeps the bytes to send back, or fails once unplugged; IN waits up to the timeout for
     * them and gives -1 when none came.
     */
    private synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length,
            int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            if (!attached()) return -1;
            mEcho.write(buffer, 0, length);
            outTransfers.add(length);
            notifyAll();
            return length;
        }
        long until = System.currentTimeMillis() + timeout;
        for (long left = timeout; mEcho.size() == 0 && left > 0;
                left = until - System.currentTimeMillis()) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                return -1;
            }
        }
        if (mEcho.size() == 0) return -1;
        byte[] all = mEcho.toByteArray();
        int n = Math.min(length, all.length);
        System.arraycopy(all, 0, buffer, 0, n);
        mEcho.reset();
        mEcho.write(all, n, all.length - n);
        return n;
    }

    /** Serves the connections that UsbManager.openDevice hands out, from the device opened. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection {
        @RealObject private UsbDeviceConnection mReal;
        private volatile boolean mClosed;

        private CdcAcmDevice device() {
            UsbDevice d = ReflectionHelpers.getField(mReal, "mDevice");
            return DEVICES.get(d.getDeviceName());
        }

        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            CdcAcmDevice d = device();
            synchronized (d) {
                return !mClosed && d.claimed.add(intf);
            }
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface intf) {
            CdcAcmDevice d = device();
            synchronized (d) {
                return d.claimed.remove(intf);
            }
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index,
                byte[] buffer, int length, int timeout) {
            CdcAcmDevice d = device();
            synchronized (d) {
                if (mClosed) return -1;
                d.controls.add(new int[] {requestType, request, value, index});
                d.controlData.add(buffer == null ? new byte[0] : Arrays.copyOf(buffer, length));
                return length;
            }
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return mClosed ? -1 : device().bulkTransfer(endpoint, buffer, length, timeout);
        }

        @Implementation
        protected void close() {
            CdcAcmDevice d = device();
            synchronized (d) {
                if (!mClosed) d.closes++;
                mClosed = true;
            }
        }
    }
}
