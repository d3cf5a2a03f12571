package at.solmelin.mft.sensor;

import android.app.Activity;

/**
 * Receiver for sensor state, sample, found sensor, status, battery level and permission notifications.
 */
public interface IMFTSensorEventHandler {
	Activity getActivity();

	void onStateChanged(at.solmelin.mft.sensor.MFTSensor.State state, String message);

	void onSampleReceived(at.solmelin.mft.sensor.MFTSensor sensor);

	void onPermissionGranted();

	void onSensorFound(at.solmelin.mft.sensor.MFTSensor sensor);

	void onInitialized();

	void onSensorStatusChanged(at.solmelin.mft.sensor.MFTSensor sensor);

	void onBatteryLevelChanged(at.solmelin.mft.sensor.MFTSensor sensor);
}
