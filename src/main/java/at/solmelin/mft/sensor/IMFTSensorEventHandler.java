package at.solmelin.mft.sensor;

import android.app.Activity;

/**
 * Receiver for sensor state, rate, sample, status and open or close notifications.
 */
public interface IMFTSensorEventHandler {
	Activity getActivity();

	void onStateChanged(at.solmelin.mft.sensor.MFTSensor.State state, String message);

	void onSensorRateChanged(at.solmelin.mft.sensor.MFTSensor sensor);

	void onSensorsReset();

	void onSampleUpdated(at.solmelin.mft.sensor.MFTSensor sensor);

	void onAllClosed();

	void onSensorStatusChanged(at.solmelin.mft.sensor.MFTSensor sensor);

	void onSensorOpenRequested(at.solmelin.mft.sensor.MFTSensor sensor);
}
