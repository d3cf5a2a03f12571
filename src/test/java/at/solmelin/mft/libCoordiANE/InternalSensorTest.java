/*
 * Runs the phone's rotation-vector sensor through the extension. init adds the shadow sensor and
 * loads the test settings. connectAndCalibrate connects, sends a flat sample and then 21 more
 * after calibrate. lastPos parses the newest setPos. The tests tilt with AirHostExample.tilt and
 * measure distances from the actor circle's centre, which the settings place at (500, 300) with
 * radius 200 in hundredths.
 */
package at.solmelin.mft.libCoordiANE;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static at.solmelin.mft.libCoordiANE.AirHostExample.idleSeconds;
import static at.solmelin.mft.libCoordiANE.AirHostExample.tilt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** init, scan, connect, calibrate, positions and setActorRange with the phone's own sensor. */
@RunWith(RobolectricTestRunner.class)
public class InternalSensorTest {
	private SensorManager sm;
	private AirHost air;

	@Before
	public void setUp() throws Exception {
		air = new AirHost();
		sm = (SensorManager) air.activity.getSystemService(Context.SENSOR_SERVICE);
	}

	@After
	public void tearDown() {
		air.close();
	}

	private void init() throws Exception {
		// The sensor is added before init, the call that sets up sensors from the settings file.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
		air.call("init", new String(Files.readAllBytes(Paths.get("src/test/resources/settings.xml")), StandardCharsets.UTF_8));
		assertNotNull(air.await("isInitialized true"));
	}

	/** Connects the internal sensor and calibrates it flat: the actor circle is (5, 3) cm, radius 2 cm. */
	private void connectAndCalibrate() throws Exception {
		air.call("connect", "internal");
		idleSeconds(11);
		// The connected event is checked only after a sample has arrived.
		tilt(sm, 0, 0);
		assertTrue(air.events.contains("setInt MFT_connected:1"));
		air.call("calibrate");
		// 21 flat samples bring the start progress to 100 and send goto START.
		for (int i = 0; i < 21; ++i)
			tilt(sm, 0, 0);
		assertTrue(air.events.contains("setFixed MFT_startProgress:100"));
		assertTrue(air.events.contains("goto START"));
	}

	/** The last setPos, in hundredths of a cm. */
	private int[] lastPos() {
		// If no setPos exists, last stays null and split throws NullPointerException. "setPos
		// 500:300" gives {500, 300}.
		String last = null;
		for (String e : air.events)
			if (e.startsWith("setPos "))
				last = e.substring(7);
		String[] xy = last.split(":");
		return new int[] { Integer.parseInt(xy[0]), Integer.parseInt(xy[1]) };
	}

	private static double distance(int[] p, int cx, int cy) {
		return Math.hypot(p[0] - cx, p[1] - cy);
	}

	@Test
	public void startReportsPositionsThatFollowTheTiltInsideTheCircle() throws Exception {
		init();
		air.call("scan");
		idleSeconds(11);
		assertNotNull(air.await("foundSensor internal:0:1:1:internal"));
		connectAndCalibrate();
		// Flat after calibration gives x = 500, the centre.
		assertEquals(500, lastPos()[0]);
		tilt(sm, 5, 0);
		int[] small = lastPos();
		tilt(sm, 10, 0);
		int[] larger = lastPos();
		assertTrue(distance(larger, 500, 300) > distance(small, 500, 300));
		// Even 5° moves the position more than 10 hundredths off centre.
		assertTrue(distance(small, 500, 300) > 10);
		tilt(sm, 60, 30);
		// 60° by 30° is clamped to the circle: distance 200 within 1.5.
		assertEquals(200, distance(lastPos(), 500, 300), 1.5);
	}

	/** Tilts 5° either side of a 10° calibration tilt: the x of both sum to twice the centre's when the range is kept. */
	private int calibrateAtTenDegreesAndSumAround() {
		// These 21 samples complete the calibration the caller began at 10°.
		for (int i = 0; i < 21; ++i)
			tilt(sm, 10, 0);
		tilt(sm, 15, 0);
		int x = lastPos()[0];
		tilt(sm, 5, 0);
		return x + lastPos()[0];
	}

	@Test
	public void calibratingAgainKeepsTheRange() throws Exception {
		init();
		air.call("connect", "internal");
		idleSeconds(11);
		tilt(sm, 10, 0);
		air.call("calibrate");
		// A second calibrate comes after only 10 samples, short of the 21 that complete one, and
		// the sum must still be 1000 within 1.
		for (int i = 0; i < 10; ++i)
			tilt(sm, 10, 0);
		air.call("calibrate");
		assertEquals(1000, calibrateAtTenDegreesAndSumAround(), 1);

		// connected anew, the range is read again from the settings
		air.call("disconnect");
		// After reconnecting and recalibrating at 10°, the sum is still 1000.
		air.call("connect", "internal");
		idleSeconds(11);
		tilt(sm, 10, 0);
		air.call("calibrate");
		assertEquals(1000, calibrateAtTenDegreesAndSumAround(), 1);
	}

	@Test
	public void setActorRangeMovesAndLimitsThePositions() throws Exception {
		init();
		connectAndCalibrate();
		// The new circle is centred at (1000, 800) with radius 100, in hundredths. A small tilt
		// stays inside it, and 60° is clamped to its edge.
		air.call("setActorRange", 1000, 800, 100);
		tilt(sm, 3, 3);
		int[] p = lastPos();
		assertTrue(distance(p, 1000, 800) > 0 && distance(p, 1000, 800) < 100);
		tilt(sm, 60, 0);
		assertEquals(100, distance(lastPos(), 1000, 800), 1.5);
	}

	@Test
	public void isConnectedFollowsTheSensorAndDisconnect() throws Exception {
		// Before init, both functions return null rather than a value.
		assertNull(air.call("isConnected"));
		assertNull(air.call("disconnect"));
		init();
		assertEquals(false, air.call("isConnected").getAsBool());
		connectAndCalibrate();
		assertEquals(true, air.call("isConnected").getAsBool());
		air.call("disconnect");
		assertEquals(false, air.call("isConnected").getAsBool());
	}

	@Test
	public void initSurvivesHarmlessMistakes() throws Exception {
		// Unclosed XML and tracking-only settings bind no service and send no events.
		air.call("init", "<settings><tracking enable='1'/>");
		air.call("init", "<settings><tracking enable='1'/></settings>");
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
		assertTrue(air.events.isEmpty());

		// no sensor kind that the device supports
		air.call("init", "<settings><sensors><sensor type='internal'/><sensor type='ps2'/></sensors></settings>");
		assertNotNull(air.await("isInitialized true"));
		assertTrue(air.events.contains("setString SENSOR_state::NOT_SUPPORTED:"));

		// a binding whose intent carries no settings
		air.events.clear();
		// Events from this separately built service still arrive in air.events.
		Robolectric.buildService(CoordiService.class).create().get().onBind(new Intent());
		assertNotNull(air.await("isInitialized true"));
		assertTrue(air.events.contains("setString SENSOR_state::NOT_SUPPORTED:"));
	}

	@Test
	public void aSensorWithoutCalibrationReportsPositionsOnItsOwnAxes() throws Exception {
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
		air.call("init", "<settings><actorRange centerX='0' centerY='0' radius='2'/><sensors><sensor type='internal'/></sensors></settings>");
		assertNotNull(air.await("isInitialized true"));
		connectAndCalibrate();
		tilt(sm, 10, 0);
		// Without a calibration element, 10° already reaches x = 200, the full radius from centre
		// 0.
		assertEquals(200, lastPos()[0]);
	}
}
