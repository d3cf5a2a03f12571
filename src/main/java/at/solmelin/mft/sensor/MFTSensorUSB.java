/*
 * Finds one USB accelerometer by its vendor and product id, opens the first endpoint of its first
 * interface and streams its readings into the sensor base class. tryOpen gets the activity through
 * the manager, registers the permission receiver, checks the endpoint, asks for access, then opens
 * and claims the device and starts a SensorThread that blocks on the single UsbRequest and passes
 * each sample to addSample. onClose stops and joins that thread before closeResources frees the
 * request and connection. The fields activity, connection, request and readerThread are shared by
 * these paths, and tryOpen must set activity before getUsbManager is used.
 */
package at.solmelin.mft.sensor;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MFTSensorUSB extends MFTSensor {


    /**
     * Reader loop that runs until it is interrupted, readerThread is cleared, or a wait returns
     * some other request; it reuses one 64-byte buffer, matching the max packet size that tryOpen
     * requires.
     */
    private class SensorThread extends Thread {
        private void submitRequest(ByteBuffer buffer) {
            request.queue(buffer, 64);
        }

        @Override
        public void run() {
            final ByteBuffer buffer = ByteBuffer.allocate(64);
            log.debug("enter sensor thread");

            while (!isInterrupted() && readerThread != null) {
                submitRequest(buffer);
                UsbRequest done = connection.requestWait();
                // requestWait blocks until a queued request completes; only the one request
                // created in tryOpen is ever queued, so any other result ends the loop.
                if (done != request) {
                    log.error("requestWait() failed");
                    break;
                }

                // rewind makes every read start at byte 0, whatever position the transfer left.
                // Only the first 7 bytes are read: x at 0–1, y at 2–3, a skipped byte at 4 and z
                // at 5–6.
                buffer.order(ByteOrder.BIG_ENDIAN);
                ((Buffer) buffer).rewind();

                // Each axis is a signed big-endian 16-bit value with its sign flipped, for example
                // bytes 0x00 0x10 give 16, so x = -16; the result is an int, so -(-32768) = 32768
                // cannot overflow.
                int x = -buffer.getShort();
                int y = -buffer.getShort();
                buffer.get(); // skip the stamp byte
                int z = -buffer.getShort();

                addSample(x, y, z);
            }

            log.debug("exit sensor thread");
        }
    }


    // return true, if USB is supported
    public static boolean isSupported(Context ctx) {
        // True whenever the system exposes a USB service at all; it does not check whether the
        // accelerometer is plugged in, which tryOpen does.
        Object usbman = ctx.getSystemService(Context.USB_SERVICE);
        return (usbman != null);
    }


    private Activity activity = null;
    private UsbDeviceConnection connection = null;
    private SensorThread readerThread;
    private UsbRequest request = null;
    private PendingIntent permissionIntent = null;

    /**
     * Receives the broadcast sent by permissionIntent after requestPermission; the action string
     * must equal the one used in tryOpen for both the PendingIntent and the IntentFilter.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("at.solmelin.mft.sensor.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    // the extra tells whether the user granted access
                    boolean granted =
                            intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (granted) {
                        log.warn("user accepted access to device");
                    } else {
                        log.denied("user denied access to device!");
                    }
                }
            }
        }
    };

    MFTSensorUSB(MFTSensorManager owner) {
        super(owner);
    }

    /**
     * starts asking the user for USB access if needed
     */
    private boolean ensurePermission(UsbDevice device) {
        // Returns true only when access is already held. Otherwise it starts the asynchronous
        // request and returns false, which tryOpen reports as an ERROR state; the user's answer
        // arrives later in permissionReceiver.
        UsbManager mngr = getUsbManager();
        if (mngr != null) {
            // asks user for access permission
            if (mngr.hasPermission(device)) {
                return true;
            } else {
                mngr.requestPermission(device, permissionIntent);
            }
        }

        return false;
    }

    // free system resources
    private void closeResources() {
        // The request is closed before the connection it was initialized on, and both fields are
        // nulled, so a second call does nothing.
        if (request != null) {
            request.close();
            request = null;
        }

        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    // get the system's USB manager
    private UsbManager getUsbManager() {
        return (UsbManager) activity.getSystemService(Context.USB_SERVICE);
    }

    /**
     * {@inheritDoc}
     * stops the reader thread and unregisters the permission receiver
     */
    @Override
    protected void onClose() {
        // A reader thread that is still alive is stopped first: the join waits up to 10 s so the
        // thread stops using the request before it is closed. The resources are closed either way.
        if (readerThread != null && readerThread.isAlive()) {
            readerThread.interrupt();

            try {
                readerThread.join(10000);
            } catch (InterruptedException e) {}
        }
        this.closeResources();
        readerThread = null;

        // unregisterReceiver throws if the receiver is not registered, hence the ignored
        // exception. Clearing activity makes the next tryOpen register the receiver again.
        if (activity != null) {
            try {
                activity.unregisterReceiver(permissionReceiver);
            } catch (Exception e) { /* ignore */ }
            activity = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type getType() {
        return Type.USB;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTypeName() {
        // The manager's filter matching compares scan filters by prefix against this name.
        return "USB";
    }

    /**
     * {@inheritDoc}
     * scans for the USB sensor and opens it
     */
    @Override
    protected boolean tryOpen() {
        UsbDevice usb_dev = null;
        UsbManager mgr;

        try {
            // This setup runs only while activity is null, that is, on the first open and after
            // each onClose. permissionIntent is kept across closes, so it is created once.
            if (activity == null) {
                activity = manager.getActivity();
                if (activity == null) {
                    throw new Exception("could not get Activity");
                }

                if (permissionIntent == null) {
                    permissionIntent = PendingIntent.getBroadcast(activity, 0,
                            new Intent("at.solmelin.mft.sensor.USB_PERMISSION"), 0);
                }
                activity.registerReceiver(permissionReceiver,
                        new IntentFilter("at.solmelin.mft.sensor.USB_PERMISSION"));
            }

            mgr = getUsbManager();
            if (mgr == null) {
                throw new Exception("could not get UsbManager");
            }

            // Takes the first attached device with the expected ids and ignores any further
            // matches.
            for (UsbDevice dev: mgr.getDeviceList().values()) {
                if (dev.getVendorId() == 6069 &&
                        dev.getProductId() == 16) {
                    // we support only 1 accelerometer
                    usb_dev = dev;
                    break;
                }
            }
        } catch (Exception e) {
            updateState(State.ERROR, "failed to open: " + e.getMessage());
            return false;
        }

        if (usb_dev == null) {
            setState(State.NOT_FOUND);
            return false;
        }

        // When the device is present but the base class does not allow a start, true is returned
        // without opening anything.
        if (! canStart()) {
            return true;
        }

        try {
            UsbInterface intf = usb_dev.getInterface(0);
            UsbEndpoint ep = intf.getEndpoint(0);

            // only the first endpoint of the first interface is used
            if (ep.getDirection() != UsbConstants.USB_DIR_IN) {
                throw new Exception("endpoint: dir is not inbound");
            }
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_INT) {
                throw new Exception("endpoint: type is not interrupt");
            }
            if (ep.getMaxPacketSize() != 64) {
                throw new Exception("endpoint: wrong packet size");
            }

            if (! ensurePermission(usb_dev)) {
                throw new Exception("asking user for permission");
            }

            connection = mgr.openDevice(usb_dev);
            if (connection == null) {
                throw new Exception("could not open device");
            }

            // force = true asks Android to detach any kernel driver bound to the interface before
            // claiming it.
            if (! connection.claimInterface(intf, true)) {
                throw new Exception("could not claim interface");
            }

            request = new UsbRequest();
            if (! request.initialize(connection, ep)) {
                throw new Exception("could not init usb request");
            }

            // we are now ready to roll
            this.setState(State.FOUND);
            // State FOUND is set before the reader thread starts, so no sample can be added ahead
            // of it. In the failure path no thread exists, so closeResources alone is enough.
            readerThread = new SensorThread();
            readerThread.start();
            return true;
        } catch (Exception e) {
            updateState(State.ERROR, "failed to open: " + e.getMessage());

            closeResources();
            return false;
        }
    }
}
