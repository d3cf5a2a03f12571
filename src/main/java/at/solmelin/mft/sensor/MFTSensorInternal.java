/*
 * Uses the device's rotation vector sensor as a sample source: each event is turned into pitch and
 * roll angles, scaled, and passed to addSample with Z fixed at 0. tryOpen looks up the sensor and
 * registers the listener at game rate, and onClose unregisters it. The listener and onClose lock
 * on the class, and a null sensorManager marks the sensor closed so late events are dropped.
 */
package at.solmelin.mft.sensor;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class MFTSensorInternal extends MFTSensor {
	private SensorManager sensorManager = null;
	private final float[] rotationMatrix = new float[9];
	private final float[] orientation = new float[3];
	private final SensorEventListener listener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			synchronized (MFTSensorInternal.class) {
				if (sensorManager == null) {
					return;
				}

				// The orientation array holds azimuth, pitch and roll in radians; only pitch and
				// roll are used.
				SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
				SensorManager.getOrientation(rotationMatrix, orientation);
				double valueX = scaleAngle(orientation[1]);
				double valueY = scaleAngle(orientation[2]);
				addSample(valueX, valueY, 0.0D);
			}
		}
	};

	MFTSensorInternal(MFTSensorManager mgr) {
		super(mgr);
	}

	/**
	 * Clamps to ±90 degrees, then multiplies by -12: 0.5236 rad is 30 degrees and becomes -360,
	 * and results stay within -1080 to 1080.
	 */
	private double scaleAngle(double rad) {
		double value = Math.toDegrees(rad);
		if (value < -90.0D) {
			value = -90.0D;
		} else if (value > 90.0D) {
			value = 90.0D;
		}

		return value * -12.0D;
	}

	public static boolean isSupported(Context context) {
		SensorManager mgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = mgr != null ? mgr.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) : null;
		return sensor != null;
	}

	@Override
	protected void onClose() {
		synchronized (MFTSensorInternal.class) {
			if (this.sensorManager != null) {
				this.sensorManager.unregisterListener(this.listener);
				this.sensorManager = null;
			}

		}
	}

	@Override
	protected boolean tryOpen() {
		Sensor sensor;
		try {
			Activity activity = this.manager.getActivity();
			if (activity == null) {
				throw new Exception("could not get Activity");
			}

			this.sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
			if (this.sensorManager == null) {
				throw new Exception("could not get SensorManager");
			}

			sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
			if (sensor == null) {
				throw new Exception("could not find sensor");
			}
		} catch (Exception e) {
			this.updateState(State.ERROR, "failed to open: " + e.getMessage());
			// Clearing the manager on failure leaves the listener and onClose treating the sensor
			// as closed.
			this.sensorManager = null;
			return false;
		}

		// When the manager does not accept this sensor, the open still counts as a success for the
		// base class, but no listener is registered.
		if (!this.canStart()) {
			return true;
		}

		if (!this.sensorManager.registerListener(this.listener, sensor, SensorManager.SENSOR_DELAY_GAME)) {
			this.updateState(State.ERROR, "failed to open: could not register listener");
			return false;
		}

		this.setState(State.FOUND);
		return true;
	}

	@Override
	public MFTSensor.Type getType() {
		return Type.INTERNAL;
	}

	@Override
	public String getTypeName() {
		return "internal";
	}
}
