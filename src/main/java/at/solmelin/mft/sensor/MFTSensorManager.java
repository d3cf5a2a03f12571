package at.solmelin.mft.sensor;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * HOWTO: use sensor manager:
 *
 * create an instance and open it with the sensor types to use and a class that implements
 * at.solmelin.mft.sensor.IMFTSensorEventHandler:
 * sensor_access = new MFTSensorManager();
 * sensor_access.open(types, this);
 *
 * to list all connected supported sensors, call:
 * sensor_access.listSensors();
 *
 * to scan and connect to supported sensors matching a given filter string, call:
 * sensor_access.scan(filter);
 *
 * all sensor events will be reported via sensor event callback functions.
 *
 * if you need to reset all sensors please call:
 * sensor_access.rescan();
 */
 public class MFTSensorManager {


    /**
     * Installed sensors. open() rebuilds this list, and scan() resets and reopens its entries
     * without removing them.
     */
    private final List<MFTSensor> sensors = new ArrayList<>();
    private IMFTSensorEventHandler eventHandler = null;
    /**
     * handlerLock guards event handler callbacks. At the end of open() and onSensorStateChanged()
     * it is taken only after scanLock is released, so handler callbacks do not run inside
     * scanLock.
     */
    private final Object handlerLock = new Object();
    private final Object scanLock = new Object();
    private MFTSensor connectedSensor = null;
    private String filter = null;

    /* private */


    private void notifyIfNoSensors() {
        // An empty list is reported to the handler as NOT_SUPPORTED with an empty message.
        boolean no_sensors = (sensors.size() == 0);
        if (no_sensors) {
            Log.error("sensor manager: no supported sensors found!");

            synchronized (handlerLock) {
                if (eventHandler != null) {
                    eventHandler.onStateChanged(MFTSensor.State.NOT_SUPPORTED, "");
                }
            }
        }
    }

    /*
    * stops installed sensors and closes internal resources
    */
    private void stopAllSensors(boolean bClearList) {
        // The connection is forgotten before the reset. With bClearList false the sensors stay
        // installed, so a later scan() can reopen them.
        connectedSensor = null;

        // reset sensors
        for (MFTSensor sensor: sensors) {
            sensor.reset();
        }

        if (bClearList) {
            sensors.clear();
        }
    }

    // checks if the filter string is unset, requests the list or starts with the sensor's type name
    private boolean matchesFilter(MFTSensor sensor) {
        // "#get-list" or an empty filter opens every sensor. A filter starting with a type name,
        // such as "USB", opens only sensors of that type.
        return (filter == null || filter.isEmpty() ||
                filter.equals("#get-list") ||
                filter.startsWith(sensor.getTypeName()));
    }

    /* package */

    void notifyBatteryLevelChanged(MFTSensor sensor) {
        synchronized (handlerLock) {
            if (eventHandler != null) {
                eventHandler.onBatteryLevelChanged(sensor);
            }
        }
    }

    /* public */


    public void scan(String filter) {
        // Opening in scan() only starts a sensor. Whether a found device is taken is decided later
        // by acceptsSensor() against the same filter.
        synchronized (scanLock) {
            Log.info("sensor manager: scanning for: " + filter);

            stopAllSensors(false);

            this.filter = filter;
            // With an empty list the loop below opens nothing.
            this.notifyIfNoSensors(); // need at least one sensor to scan

            // open all sensors in list that match the filter; a copy, as a sensor that fails at
            // once (e.g. a permission denial) removes itself from the list while it is opened
            for (MFTSensor sensor: new ArrayList<>(sensors)) {
                if (this.matchesFilter(sensor)) {
                    sensor.open();
                }
            }
        }
    }

    /**
     * sets the event handler and installs the supported sensors of the given types
     */
    public void open(List<MFTSensor.Type> types,
                     IMFTSensorEventHandler handler) {
        synchronized (scanLock) {
            // A null filter makes acceptsSensor() take any named sensor.
            filter = null; // do not try to match names
            eventHandler = handler;

            Activity activity = null;
            if (handler != null) {
                activity = handler.getActivity();
            }
            // Without a handler or activity this returns early. The handler is already stored, and
            // the old sensors stay installed.
            if (activity == null) {
                Log.error("sensor manager: event handler must not be NULL!");
                return;
            }

            // The list is cleared so that calling open() again does not install a second sensor of
            // the same type.
            stopAllSensors(true);

            for (MFTSensor.Type type: types) {
                String msg;
                switch (type) {
                    case INTERNAL: {
                        if (MFTSensorInternal.isSupported(activity)) {
                            sensors.add(new MFTSensorInternal(this));
                            Log.debug("sensor manager: adding internal sensor");
                            // continue skips the warning after the switch; break falls through to
                            // it.
                            continue;
                        } else {
                            msg = "sensor manager: skipping internal sensor (not supported)";
                        }
                        break;
                    }
                    case USB: {
                        if (MFTSensorUSB.isSupported(activity)) {
                            sensors.add(new MFTSensorUSB(this));
                            Log.debug("sensor manager: adding USB sensor");
                            continue;
                        } else {
                            msg = "sensor manager: skipped USB sensor (not supported)";
                        }
                        break;
                    }
                    case BTLE: {
                        if (MFTSensorBTLE.isSupported(activity)) {
                            sensors.add(new MFTSensorBTLE(this));
                            Log.debug("sensor manager: adding BTLE sensor");
                            continue;
                        } else {
                            msg = "sensor manager: skipping BTLE sensor (not supported)";
                        }
                        break;
                    }
                    default: {
                        msg = "sensor manager: skipping unknown sensor (not supported)";
                        break;
                    }
                }
                Log.warn(msg);
            }
        }
        // Called after scanLock is released, so the handler callbacks below run outside it.
        this.notifyIfNoSensors();

        synchronized (handlerLock) {
            if (eventHandler != null) {
                eventHandler.onInitialized();
            }
        }
    }

    /**
     * close all open sensor connections
     */
    public void close() {
        synchronized (scanLock) {
            Log.debug("sensor manager: closing");

            stopAllSensors(false);
        }
    }

    //*********************** called by sensors *******************

    void notifySampleReceived(MFTSensor sensor) {
        synchronized (handlerLock) {
            if (eventHandler != null) {
                eventHandler.onSampleReceived(sensor);
            }
        }
    }

    /**
     * Requires a handler set by open().
     */
    Activity getActivity() {
        return eventHandler.getActivity();
    }

    // handles sensor state changes to decide if we should keep it open
    void onSensorStateChanged(MFTSensor sensor) {
        synchronized (scanLock) {
            MFTSensor.State state = sensor.getState();

            switch (state) {
                case NOT_SUPPORTED:
                case PERMISSION_DENIED:
                case PERMISSION_DENIED_PERMANENTLY:

                    // Failed sensors are removed only while nothing is connected. NOT_SUPPORTED
                    // returns early and skips onSensorStatusChanged, while permission denials are
                    // still reported.
                    if (connectedSensor == null) {
                        sensor.reset();
                        Log.debug("sensor manager: removing " + sensor.getTypeName() + " sensor");
                        sensors.remove(sensor);

                        if (state == MFTSensor.State.NOT_SUPPORTED) {
                            this.notifyIfNoSensors();
                            return;
                        }
                    }
                    break;

                case CONNECTED:
                    // The connected sensor's display name becomes the filter, so rescan() and
                    // acceptsSensor() aim at the same device again.
                    connectedSensor = sensor;
                    filter = sensor.getDisplayName();
                    // close all sensors that were open in parallel
                    for (MFTSensor s2: sensors) {
                        if (s2 != sensor) {
                            s2.reset();
                        }
                    }
                    break;

                case DISCONNECTED:
                    // Only a loss of the connected sensor triggers a rescan. scanLock is a
                    // reentrant monitor, so calling scan() here from inside it does not block.
                    if (connectedSensor != null) {
                        connectedSensor.reset();
                        connectedSensor = null;

                        rescan();
                    }
                    break;

                default:
                    break;
            }
        }

        synchronized (handlerLock) {
            if (eventHandler != null) {
                eventHandler.onSensorStatusChanged(sensor);
            }
        }
    }

    IMFTSensorEventHandler getEventHandler() {
        return eventHandler;
    }

    boolean acceptsSensor(MFTSensor sensor) {
        String name = (sensor != null ? sensor.getDisplayName() : null);
        // A null filter is treated as the empty string.
        String filter = this.filter != null ? this.filter : "";

        // In list mode each discovered sensor goes to the handler and is refused, so nothing gets
        // connected.
        if (filter.equals("#get-list")) {
            if (eventHandler != null) {
                eventHandler.onSensorFound(sensor);
            }
            return false; // abort scan after getting list
        }

        // Otherwise a sensor needs a display name, and a non-empty filter must equal that name
        // exactly.
        return (name != null &&
                (filter.isEmpty() || filter.equals(name)));
    }

    /**
     * get the currently connected sensor
     * @return connected sensor or null
     */
    public MFTSensor getConnectedSensor() {
        return connectedSensor;
    }

    /**
     * get the filter name that was used for the last scan();
     * @return filter string or null
     */
    public String getFilter() { return filter; }

    /**
     * list all connected supported sensors
     */
    public void listSensors() {
        this.scan("#get-list");
    }

    /**
     * reset sensor state and try to reconnect to the last scanned accelerometer
     */
    public void rescan() {
        // After a connection, the filter is the last connected sensor's display name.
        this.scan(filter);
    }
}
