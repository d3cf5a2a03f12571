/*
 * Bound Android service that opens the sensor kinds named in the XML settings and turns each
 * sensor sample into an actor position. onBind reads the settings and actor range from the intent,
 * then opens sensors on a worker thread. Sensor callbacks drive a small state machine: a first
 * connection in INIT applies the matching settings section, resetCalibration switches to
 * CALIBRATE, and after enough stable samples the zero offset is folded into the range and the
 * state becomes RUNNING. Only in RUNNING do samples become positions. Results and events go out
 * through the static CoordiExtContext methods.
 */
package at.solmelin.mft.libCoordiANE;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import at.solmelin.mft.sensor.IMFTSensorEventHandler;
import at.solmelin.mft.sensor.MFTSensor;
import at.solmelin.mft.sensor.MFTSensorManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This service connects the MFT sensor and forwards its samples to the extension context.
 * It is a bound service, not an intent service.
 */

public class CoordiService extends Service implements IMFTSensorEventHandler {
    private static final String TAG = "MFT.CoordiService";
    private static final double MPV_MIN_MOVE = 5.0;     // max. overall change of values for a sample to count as stable
    private static final int MPV_MIN_COUNT = 20;        // number of stable samples needed to finish the calibration
    private static final double MPV_ALPHA = 0.05;       // weight of each stable sample in the zero offset

    /**
     * INIT means settings still have to be applied on connect, PAUSED means a reconnect resumes
     * straight to RUNNING, and CALIBRATE collects the zero offset before RUNNING sends positions.
     */
    private enum ServiceState {
        INIT,
        CALIBRATE,
        RUNNING,
        PAUSED,
        EXIT
    }

    /**
     * Owns every sensor connection; this service is passed to it as the event handler, so all
     * callbacks below come from it.
     */
    private final MFTSensorManager sensorManager = new MFTSensorManager();
    private XMLSettings settings = null;
    private ServiceState state;
    /**
     * Which sensor axis, with sign, feeds the horizontal and vertical position; replaced from the
     * calibration section on connect.
     */
    private Axis axisX = Axis.X, axisY = Axis.Y;
    /**
     * Radius and center of the circle in which positions are sent; kept unchanged when
     * setActorRange gets an out-of-range value.
     */
    private double actorRadius = 0.0, actorCenterX = 0.0, actorCenterY = 0.0;
    private long stableCount = 0;
    /**
     * The last raw sample is kept for the movement test during calibration; the min and max range
     * holds the offset added once calibration completes.
     */
    private double lastX, lastY, offsetX = 0.0, offsetY = 0.0,
        minX = 0.0, minY = 0.0, maxX = 0.0, maxY = 0.0;

    // service intent methods ---------------------------------------------------

    /**
     * Defines the binder for this service
     */
    class LocalBinder extends Binder {
        /**
         * Clients bound in the same process use this to call the package-private methods of the
         * service directly.
         */
        CoordiService getService() {
            // Return this instance so clients can call its methods
            return CoordiService.this;
        }
    }

    /**
     * Binder instance for that service
     */
    private final IBinder binder = new CoordiService.LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        // Without the settings extra no sensor section exists, so startSensors opens no sensor
        // kind.
        String xml = intent.getStringExtra("settingsXML");
        settings = (xml != null ? XMLSettings.fromString(xml) : null);
        // Absent extras arrive as 0.0, which keeps the radius unchanged but sets both centers to
        // zero.
        setActorRange(intent.getDoubleExtra("actorRadius", 0.0),
                intent.getDoubleExtra("actorCenterX", 0.0),
                intent.getDoubleExtra("actorCenterY", 0.0));

        // sensors are started on a separate thread
        new Thread() {
            @Override
            public void run() {
                // Runs off the thread that called onBind, so the binder is returned before opening
                // the sensors finishes.
                startSensors();
            }
        }.start();
        return binder;
    }

    /**
     * Opens all sensor types listed in the settings.
     */
    private void startSensors() {
        // Going back to INIT makes the next connection apply the settings section again.
        setState(ServiceState.INIT);
        List<MFTSensor.Type> deviceTypes = new ArrayList<>();

        // without settings no sensor kind is installed, which reports NOT_SUPPORTED
        for (XMLSettings node = (settings != null ? settings.select("sensor") : null); node != null; node = node.nextSibling("sensor")) {
            MFTSensor.Type sensorType;
            // Type names are matched case-insensitively; an unknown name is logged and skipped
            // instead of failing the whole list.
            String type = node.getString("@type").toUpperCase(Locale.US);
                switch (type) {
                    case "INTERNAL":
                        sensorType = MFTSensor.Type.INTERNAL;
                        break;
                    case "BTLE":
                        sensorType = MFTSensor.Type.BTLE;
                        break;
                    case "USB":
                        sensorType = MFTSensor.Type.USB;
                        break;
                    default:
                        sensorType = MFTSensor.Type.NONE;
                        Log.e(TAG, "settings.xml: unsupported sensor type \"" +  type + "\"");
                        break;
            }

            // Each sensor kind is opened once even when several sections share a type, for example
            // sections for different device versions.
            if (sensorType != MFTSensor.Type.NONE && !deviceTypes.contains(sensorType))
                deviceTypes.add(sensorType);
        }

        sensorManager.open(deviceTypes, this);
    }

    void listSensors() {
        sensorManager.listSensors();
    }

    /**
     * Disconnect and cleanup all allocated resources
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Set before closing so any callback fired during close sees EXIT and sends no positions.
        setState(ServiceState.EXIT);
        sensorManager.close();
        // Returning false tells Android not to call onRebind for later bindings.
        return false;
    }

    // sensor methods ----------------------------------------------------------

    MFTSensor.Type getSensorType() {
        MFTSensor sensor = sensorManager.getConnectedSensor();
        return sensor != null ? sensor.getType() : MFTSensor.Type.NONE;
    }

    void ensureSensorStarted() {
        // Starts a rescan only when no sensor is known or the known one has lost its connection.
        MFTSensor sensor = sensorManager.getConnectedSensor();
        if (sensor == null || !sensor.isConnected())
            sensorManager.rescan();
    }

    void pauseSensors()
    {
        // PAUSED keeps the settings and calibration, so onSensorConnected skips them and resumes
        // in RUNNING.
        setState(ServiceState.PAUSED);
        sensorManager.close();
    }

    void disconnectSensors()
    {
        // INIT makes the next connection read the settings section and calibration range again.
        setState(ServiceState.INIT);
        sensorManager.close();
    }

    void resetCalibration() {
        // Without a connected sensor the calibration state and range are left as they are.
        MFTSensor sensor = sensorManager.getConnectedSensor();
        if (sensor == null || !sensor.isConnected())
            return;
        // a calibration still in progress has not added its offset to the range yet
        if (state != ServiceState.CALIBRATE) {
            // Removes the offset that completed calibration added, restoring the configured range,
            // e.g. minX -90 with offset 10 gives back -100.
            minX -= offsetX;
            minY -= offsetY;
            maxX -= offsetX;
            maxY -= offsetY;
        }
        offsetX = offsetY = 0.0;
        stableCount = 0;
        // Switching state last ensures samples arriving in CALIBRATE start from a zero offset and
        // count.
        setState(ServiceState.CALIBRATE);
    }

    void setActorRange(double radius, double centerX, double centerY) {
        // A radius of zero or below and a negative center are ignored, so a caller can change the
        // radius alone by passing -1 for both centers.
        if (radius > 0.0) actorRadius = radius;
        if (centerX >= 0.0) actorCenterX = centerX;
        if (centerY >= 0.0) actorCenterY = centerY;

        // Only centerX decides which log line is written.
        if (centerX >= 0.0)
            Log.d(TAG, "setActorRange: center = (" + centerX + ", " + centerY + ") radius = " + radius);
        else
            Log.d(TAG, "setActorRange: radius = " + radius);
    }

    void connectSensor(String sensorID) {
        sensorManager.scan(sensorID);
    }

    // event handling ----------------------------------------------------------

    /**
     * Determine new state for connected device.
     */
    private synchronized void setState(ServiceState s)
    {
        // The state is written here under the monitor, while the sample and connect callbacks read
        // it without locking.
        state = s;
        Log.d(TAG, "entering state " + s.toString());
        CoordiExtContext.logEvent("enter_state", null, null, s.toString());
    }

    /**
     * Internal wrapper to access the activity instance.
     */
    @Override
    public Activity getActivity() {
        return CoordiExtContext.getCurrentActivity();
    }

    @Override
    public void onStateChanged(MFTSensor.State state, String msg) {
        // The leading colon leaves the type part empty, so receivers get the same
        // "type:state:message" form as onSensorStatusChanged.
        CoordiExtContext.sendString("SENSOR_state", ":" + state.name() + ":" + msg);
    }

    /**
     * Reports that the sensor manager is initialized.
     */
    @Override
    public void onInitialized() {
        CoordiExtContext.sendStatus("isInitialized", "true");
    }

    /**
     * Forwards a state change of a sensor.
     * @param connectable
     */
    @Override
    public void onSensorStatusChanged(MFTSensor connectable) {
        // Other states only produce the status string sent below.
        switch (connectable.getState()) {
            case CONNECTED:
                onSensorConnected(connectable);
                break;
            case DISCONNECTED:
                onSensorDisconnected();
                break;
            case ERROR:
                CoordiExtContext.sendException("sensor (" + connectable.getTypeName() + "): " + connectable.getStatusMessage());
                break;
        }

        // Sent for every status change, including CONNECTED and DISCONNECTED, after their own
        // handling.
        CoordiExtContext.sendString("SENSOR_state", connectable.getTypeName() + ":"
        + connectable.getState().name() + ":" + connectable.getStatusMessage());
    }

    /**
     * Applies the settings section that matches the connected sensor.
     * @param connectable
     */
    private void onSensorConnected(MFTSensor connectable) {
        // After a pause the settings are already applied, so the connection only resumes sending
        // positions.
        if (state == ServiceState.PAUSED) {
            // resume after a pause
            CoordiExtContext.sendInt("MFT_connected", 1);
            setState(ServiceState.RUNNING);
        }

        // Settings are applied only on the first connection after INIT; CALIBRATE, RUNNING and
        // EXIT return here.
        if (state != ServiceState.INIT) return;

        String type = connectable.getTypeName();
        int device = connectable.getMinor();
        int vendor = connectable.getMajor();
        int version = connectable.getVersion();
        Log.i(TAG, "got device id=" + device + ", vendor=" + vendor + ", version=" + version);

        XMLSettings section = settings.select("sensor");
        while (section != null) {
            int sd = section.getInt("@device", -1);
            int sv = section.getInt("@vendor", -1);
            int ss = section.getInt("@version", -1);
            String st = section.getString("@type");
            // The first section in document order wins: the type must match ignoring case, device
            // and vendor match or are absent (-1), and the sensor version is at least the section
            // version, which also defaults to -1.
            if (type.equalsIgnoreCase(st) && (sd == -1 || sd == device) && (sv == -1 || sv == vendor) && (version >= ss))
                break;
            section = section.nextSibling("sensor");
        }
        if (section == null) {
            Log.e(TAG, "settings.xml: cannot find section for device in sensors!");
            return;
        }

        XMLSettings calibration = section.select("calibration");
        if (calibration != null) {
            // Missing or unreadable axis labels fall back to the unsigned X and Y axes.
            axisX = Axis.parse(calibration.getString("@axisX"), Axis.X);
            axisY = Axis.parse(calibration.getString("@axisY"), Axis.Y);
            minX = calibration.getDoubleValue("@minX");
            minY = calibration.getDoubleValue("@minY");
            maxX = calibration.getDoubleValue("@maxX");
            maxY = calibration.getDoubleValue("@maxY");
            offsetX = offsetY = 0.0; // the range read here holds no offset
        } else
            Log.e(TAG, "settings.xml: calibration settings not found!");

        // Smoothing comes from the section's "oversample" value, 0 when it is absent.
        connectable.setSmoothing(section.getInt("oversample", 0));

        CoordiExtContext.sendInt("MFT_connected", 1);
    }

    /**
     * Returns the chosen component of the sample, negated for the MINUS axes; NONE yields 0.0.
     */
    private double readAxis(MFTSensor.Sample sample, Axis axis) {
        switch (axis) {
            case X: return sample.valueX;
            case MINUS_X: return -sample.valueX;
            case Y: return sample.valueY;
            case MINUS_Y: return -sample.valueY;
            case Z: return sample.valueZ;
            case MINUS_Z: return -sample.valueZ;
        }
        return 0.0;
    }

    private void updateCalibration(double x, double y) {
        // Counts stable samples until MPV_MIN_COUNT; the sample after that finishes calibration.
        if (stableCount < MPV_MIN_COUNT) {
            // Movement is the sum of absolute changes on both axes since the last sample, so the
            // first sample is compared with the previous values, which start at zero.
            double diff = Math.abs(x - lastX) + Math.abs(y - lastY);
            lastX = x;
            lastY = y;
            if (diff <= MPV_MIN_MOVE) {
                // Each of the 20 stable samples adds a twentieth of its value, so the offset ends
                // as their mean, e.g. twenty samples of 12 give 12.0.
                offsetX += x * MPV_ALPHA;
                offsetY += y * MPV_ALPHA;
                ++stableCount;
            } else {
                if (stableCount > 0) {
                    // movement detected: restart averaging
                    offsetY = offsetX = 0.0;
                    stableCount = 0;
                }
            }
            // Progress runs from 0 to 1.0 in steps of 0.05 and falls back to 0 when movement
            // restarts the count.
            CoordiExtContext.sendFixed("MFT_startProgress", stableCount * MPV_ALPHA);
        } else {
            // calibration complete
            Log.d(TAG, "zero = (" + offsetX + ", " + offsetY + ")");
            // Shifts the configured range by the zero offset so that offset minus min and max
            // minus offset keep the configured distances.
            minX += offsetX;
            minY += offsetY;
            maxX += offsetX;
            maxY += offsetY;
            // Since state is now RUNNING, onSampleReceived goes on to send a position for the same
            // sample.
            setState(ServiceState.RUNNING);
            CoordiExtContext.sendGoto("START");
        }
    }

    @Override
    public void onBatteryLevelChanged(MFTSensor sensor) {
        CoordiExtContext.sendInt("MFT_batteryLevel", sensor.getBatteryLevel());
    }

    @Override
    public void onSensorFound(MFTSensor connectable) {
        CoordiExtContext.sendStatus("foundSensor", connectable.getTypeName() + ":" + connectable.getMajor() + ":"
            + connectable.getMinor() + ":" + connectable.getVersion() + ":" + connectable.getDisplayName());
    }

    @Override
    public void onPermissionGranted() {
        CoordiExtContext.restartApp();
    }

    private void onSensorDisconnected() {
        Log.e(TAG, "MFT-Sensor has disconnected!");
        CoordiExtContext.sendInt("MFT_connected", 0);
    }

    /**
     * Converts a sensor sample into an actor position and sends it to the extension context.
     *
     * @param connectable
     */
    @Override
    public void onSampleReceived(MFTSensor connectable) {
        MFTSensor.Sample s = connectable.getSample();
        // Both axes are read before the state checks so that calibration sees the same signed
        // values as positioning.
        double x = readAxis(s, axisX);
        double y = readAxis(s, axisY);

        if (state == ServiceState.CALIBRATE)
            updateCalibration(x, y);

        // INIT, PAUSED and EXIT drop samples, and so does CALIBRATE until calibration completes.
        if (state != ServiceState.RUNNING) return;

        // Value relative to the calibrated zero.
        double cx = x - offsetX;
        double cy = y - offsetY;

        // The half range on the side of zero the value lies on, so asymmetric ranges are scaled
        // per side, e.g. minX -90, maxX 110, offset 10 give 100 for both sides.
        double dx = (cx < 0) ? offsetX - minX : maxX - offsetX;
        double dy = (cy < 0) ? offsetY - minY : maxY - offsetY;

        // scale the calibrated range to slightly more than the actor radius
        if (dx > 0) {
            // With radius 50, cx 50 and dx 100 this gives cx = 50 * 55 / 100 = 27.5; a zero or
            // negative half range leaves the value unscaled.
            cx *= actorRadius * 1.1 / dx;
        }
        if (dy > 0) {
            cy *= actorRadius * 1.1 / dy;
        }
        // limit to circle
        double l = Math.sqrt(cx*cx + cy*cy);
        // Points outside the circle are pulled back along their own direction onto its edge, e.g.
        // (40, 30) with radius 25 has length 50 and becomes (20, 15).
        if ((l > 0) && (l > actorRadius)) {
            cx *= actorRadius / l;
            cy *= actorRadius / l;
        }

        // shift to the actor center
        cx = cx + actorCenterX;
        cy = cy + actorCenterY;

        // Sends the position in actor coordinates, centered on the actor center and at most
        // actorRadius from it.
        CoordiExtContext.sendPosition(cx, cy);
    }
}
