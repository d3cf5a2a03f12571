package at.solmelin.mft.sensor;

import android.app.Activity;

/**
 * Receiver for sensor state, sample, found sensor, status, battery level and permission notifications.
 */
public interface IMFTSensorEventHandler {
	Activity getActivity();

	void onStateChanged(MFTSensor.State state, String message);

	void onSampleReceived(MFTSensor sensor);

	void onPermissionGranted();

	void onSensorFound(MFTSensor sensor);

	void onInitialized();

	void onSensorStatusChanged(MFTSensor sensor);

	void onBatteryLevelChanged(MFTSensor sensor);
}
