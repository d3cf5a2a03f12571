/*
 * Runs the whole flow by hand with the phone's rotation sensor: init with a settings file, scan,
 * connect the internal sensor the scan reports, calibrate flat, then tilt step by step while
 * AirHost prints each status event. tilt turns two tilt angles into a rotation-vector quaternion
 * and feeds it to the shadowed SensorManager. idleSeconds moves the main looper's clock so timed
 * work fires.
 */
package at.solmelin.mft.libCoordiANE;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does what the AIR runtime does, under Robolectric as the Android host, and prints
 * each status event. The phone's rotation-vector sensor is Robolectric's sensor shadow.
 * mvn -q test -Dtest=AirHostExample -Dsettings=path/to/settings.xml
 */
@RunWith(RobolectricTestRunner.class)
public class AirHostExample {

	/** Sends one rotation-vector sample: a tilt of the phone about its x and y axes. */
	static void tilt(SensorManager sm, double degX, double degY) {
		// A quaternion uses half-angles. For degX 90 and degY 0, ax is π/4 and ay is 0, so q is
		// (sin π/4, 0, 0, cos π/4), about (0.707, 0, 0, 0.707), in the sensor's x, y, z, w order.
		double ax = Math.toRadians(degX) / 2, ay = Math.toRadians(degY) / 2;
		float[] q = { (float) (Math.sin(ax) * Math.cos(ay)), (float) (Math.cos(ax) * Math.sin(ay)),
				(float) (-Math.sin(ax) * Math.sin(ay)), (float) (Math.cos(ax) * Math.cos(ay)) };
		Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, q).build());
	}

	/**
	 * Moves the looper clock forward by s seconds and runs every task due in that span.
	 */
	static void idleSeconds(int s) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
	}

	@Test
	public void run() throws Exception {
		AirHost air = new AirHost();
		SensorManager sm = (SensorManager) air.activity.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
		air.print = true;
		// The -Dsettings system property picks the file; without it the test resources'
		// settings.xml is used.
		String path = System.getProperty("settings", "src/test/resources/settings.xml");
		air.call("init", new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
		air.await("isInitialized");

		air.call("scan");
		idleSeconds(11);
		String found = air.await("foundSensor internal");
		if (found == null)
			throw new AssertionError("no internal sensor found");
		// The found event ends with the sensor name after its last colon, and connect takes that
		// name. For example, "foundSensor internal:0:1:1:internal" gives "internal".
		air.call("connect", found.substring(found.lastIndexOf(':') + 1));
		idleSeconds(11);

		// One flat sample comes before calibrate. The 21 flat samples after it are what
		// InternalSensorTest shows bring the start progress to 100 and goto START.
		tilt(sm, 0, 0);
		air.call("calibrate");
		for (int i = 0; i < 21; ++i)
			tilt(sm, 0, 0);
		// Eight steps, from (5, -2.5) up to (40, -20) degrees.
		for (int deg = 5; deg <= 40; deg += 5)
			tilt(sm, deg, -deg / 2.0);
		air.close();
	}
}
