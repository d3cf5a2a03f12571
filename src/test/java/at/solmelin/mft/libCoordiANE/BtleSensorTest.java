/*
 * Runs the Bluetooth LE sensor path end to end on Robolectric's Bluetooth shadows. setUp enables
 * an LE-capable adapter. init installs bonded devices with chosen names and sends settings with
 * one BTLE sensor. connect waits for the GATT the code opens, fills in a data and a battery
 * service, and reports the connection. send and sendUntilConnected push data notifications through
 * the GATT callback, and lastPos reads the newest position. The permission tests drive
 * PermissionChecker.Activity, which a scan starts when fine location is not granted, and check the
 * restart alarm, the exit event and the denial dialog.
 */
package at.solmelin.mft.libCoordiANE;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import at.solmelin.mft.sensor.PermissionChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Bluetooth LE sensor through the real RxAndroidBle on Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class BtleSensorTest {
	/**
	 * Devices take the first 16 characters of this address plus their index. Device 0 is this
	 * exact address and device 1 ends in 51.
	 */
	private static final String MAC = "00:11:22:33:44:50";
	/**
	 * %s takes an optional second sensor element. The calibration spans raw -1000..1000 on both
	 * axes, and the actor circle sits at (0, 0) with radius 2. The energy-save test traces raw x =
	 * -1000 to setPos -200:0.
	 */
	private static final String SETTINGS = "<settings><actorRange centerX='0' centerY='0' radius='2'/><sensors><sensor type='BTLE'>"
			+ "<calibration axisX='x' axisY='y' minX='-1000' maxX='1000' minY='-1000' maxY='1000'/></sensor>%s</sensors></settings>";

	private Application app;
	private BluetoothAdapter adapter;
	private AirHost air;
	/**
	 * The data characteristic of the latest connect; send writes its value.
	 */
	private BluetoothGattCharacteristic data;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		air = new AirHost();
		adapter = ((BluetoothManager) air.activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		// a device's install time; Robolectric's is 0, which the code takes for "asked before"
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = 1000;
	}

	@After
	public void tearDown() {
		air.close();
	}

	private void init(String otherSensor, String... names) throws Exception {
		Set<BluetoothDevice> bonded = new HashSet<>();
		// Device i gets the address prefix plus i and names[i]. The set then replaces the
		// adapter's bonded devices before init runs.
		for (int i = 0; i < names.length; ++i) {
			BluetoothDevice device = adapter.getRemoteDevice(MAC.substring(0, 16) + i);
			shadowOf(device).setName(names[i]);
			bonded.add(device);
		}
		shadowOf(adapter).setBondedDevices(bonded);
		air.call("init", String.format(SETTINGS, otherSensor));
		// Waits for a true initialization, not just any isInitialized event.
		assertNotNull(air.await("isInitialized true"));
	}

	/**
	 * Connects the first bonded device, serves its GATT and waits for FOUND and the battery level;
	 * name is what AIR asks to connect, null for a connection that the sensor makes again.
	 */
	private BluetoothGatt connect(String name, int connection) throws Exception {
		// Always device 0, the first bonded one.
		String mac = MAC.substring(0, 16) + "0";
		BluetoothDevice device = adapter.getRemoteDevice(mac);
		if (name != null)
			air.call("connect", name);
		// The shadow's list grows each time a GATT is opened on the device. connection is the
		// index to wait for: 0 for the first connect, 1 for the one made again after energy save.
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		// About 10 s at most, as 200 rounds of idle plus 50 ms. If no GATT appears, get() below
		// throws IndexOutOfBoundsException.
		for (int i = 0; i < 200 && gatts.size() <= connection; ++i) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		BluetoothGatt gatt = gatts.get(connection);
		BluetoothGattService service = new BluetoothGattService(UUID.fromString("a86b7954-7829-11e4-b116-123b93f75cba"), 0);
		data = characteristic(service, "a86b7955-7829-11e4-b116-123b93f75cba");
		BluetoothGattService batteryService = new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), 0);
		BluetoothGattCharacteristic battery = characteristic(batteryService, "00002a19-0000-1000-8000-00805f9b34fb");
		// The battery level differs per connection, 70 then 71, so the await below cannot be met
		// by an event from an earlier connection.
		battery.setValue(new byte[] { (byte) (70 + connection) });
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).addDiscoverableService(batteryService);
		shadowOf(gatt).allowCharacteristicNotification(data);
		shadowOf(gatt).allowCharacteristicNotification(battery);
		// Both services and their notifications are registered before notifyConnection, so they
		// are in place when the connection is reported.
		shadowOf(gatt).notifyConnection(mac);
		assertNotNull(air.await("setInt MFT_batteryLevel:" + (70 + connection)));
		return gatt;
	}

	/**
	 * Each characteristic allows read and notify and carries one writable descriptor. It is added
	 * to the given service and returned.
	 */
	private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid) {
		BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(uuid),
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		ch.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(ch);
		return ch;
	}

	/** One notification of the data characteristic: x, y and z as little-endian signed shorts. */
	@SuppressWarnings("deprecation")
	private void send(BluetoothGatt gatt, int x, int y, int count) throws Exception {
		for (int i = 0; i < count; ++i) {
			// Little-endian with z left at 0: x = -1000 (0xFC18) gives bytes 0x18 then 0xFC.
			data.setValue(new byte[] { (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8), 0, 0 });
			// Calls the callback directly, as the stack would on a notification. The two-argument
			// overload is deprecated, hence the suppression.
			shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
			Thread.sleep(5);
		}
	}

	/**
	 * Sends one sample until the sensor reports it connected: RxAndroidBle drops a notification that
	 * comes while it still turns the data notification on, as a real sensor never sends one then.
	 */
	private void sendUntilConnected(BluetoothGatt gatt, int x, int y) throws Exception {
		// At most 100 tries of about 50 ms each: 5 ms in send plus 45 ms here. The loop stops as
		// soon as the connected event is in the list.
		for (int i = 0; i < 100 && !air.events.contains("setInt MFT_connected:1"); ++i) {
			send(gatt, x, y, 1);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(45);
		}
	}

	private String lastPos() throws Exception {
		// The 300 ms give samples handled on other threads time to turn into events. Returns the
		// newest setPos, or null if there is none.
		Thread.sleep(300);
		String last = null;
		for (String e : air.events)
			if (e.startsWith("setPos "))
				last = e;
		return last;
	}

	@Test
	public void connectCalibrateAndEnergySave() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// A single bonded device named MFT S12.
		init("", "MFT S12");
		air.call("scan");
		// The found event carries BTLE-plus-address as the sensor name, and connect passes that
		// name back.
		assertNotNull(air.await("foundSensor BTLE:1:2:2:BTLE-" + MAC));
		BluetoothGatt gatt = connect("BTLE-" + MAC, 0);
		assertNotNull(air.await("setString SENSOR_state:BTLE:FOUND"));
		sendUntilConnected(gatt, 0, 0);
		assertNotNull(air.await("setInt MFT_connected:1"));
		// isConnected agrees with the connected event once data has arrived.
		assertEquals(true, air.call("isConnected").getAsBool());

		air.call("calibrate");
		// 21 zero samples finish the calibration with goto START. Then raw x = -1000, the
		// calibration's minimum, lands at -200, the left edge of the radius-2 circle in
		// hundredths.
		send(gatt, 0, 0, 21);
		assertNotNull(air.await("goto START"));
		send(gatt, -1000, 0, 1);
		assertEquals("setPos -200:0", lastPos());

		// isConnected is false right after the call, so energy save drops the connection at once.
		air.call("enableEnergySaveMode", true);
		assertEquals(false, air.call("isConnected").getAsBool());
		// Cleared so that the awaits and lastPos below see only events from the reconnection.
		air.events.clear();
		air.call("enableEnergySaveMode", false);
		// name null: no connect call is made. Leaving energy save opens a second GATT at index 1,
		// which reports battery 71.
		BluetoothGatt again = connect(null, 1);
		sendUntilConnected(again, 0, 1000);
		assertNotNull(air.await("setInt MFT_connected:1"));
		// No new calibrate was made, yet raw y = 1000 still maps to 200, so the calibration
		// outlives the reconnection.
		assertEquals("setPos 0:200", lastPos());
	}

	@Test
	public void onlyMftNamesAreListed() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		init("", "MFT Sensor", "MFT Sab", "MFT S1:", "Other", "MFT S1");
		air.call("scan");
		// Of the five names, only the devices ending in 50 and 51 are reported. The count below
		// proves each is reported once and the other three not at all.
		assertNotNull(air.await("foundSensor BTLE:0:1:1:BTLE-00:11:22:33:44:50"));
		assertNotNull(air.await("foundSensor BTLE:10:11:2:BTLE-00:11:22:33:44:51"));
		int found = 0;
		for (String e : air.events)
			found += e.startsWith("foundSensor") ? 1 : 0;
		assertEquals(2, found);
	}

	@Test
	public void aBondedSensorThatConnectsStartsNoScan() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		init("", "MFT S12");
		// a scan would find the same sensor again and connect it a second time
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice(MAC), ScanRecord.parseFromBytes(new byte[0]), -50, 0));
		connect("", 0);
		// Half a second plus an idle gives a scan time to run before the events are checked.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(air.events.stream().noneMatch(e -> e.startsWith("setString SENSOR_state:BTLE:ERROR")));
	}

	/**
	 * Builds the PermissionChecker activity from the very intent the host activity started when
	 * the BTLE scan lacked permission.
	 */
	private ActivityController<PermissionChecker.Activity> permissionActivity() throws Exception {
		// the internal sensor, listed after the BTLE one, is still scanned once BTLE is removed
		SensorManager sm = (SensorManager) air.activity.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
		init("<sensor type='internal'/>", "MFT S12");
		air.call("scan");
		// Without the permission the BTLE sensor reports PERMISSION_DENIED, and the internal
		// sensor is still found after the 11 s idle.
		assertNotNull(air.await("setString SENSOR_state:BTLE:PERMISSION_DENIED:"));
		AirHostExample.idleSeconds(11);
		assertNotNull(air.await("foundSensor internal"));
		// The denial also started an activity from the host activity, and it must be
		// PermissionChecker.Activity.
		Intent started = shadowOf(air.activity).getNextStartedActivity();
		assertEquals(PermissionChecker.Activity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(PermissionChecker.Activity.class, started).setup();
	}

	@Test
	public void aGrantedPermissionRestartsTheApp() throws Exception {
		// A launcher activity with a MAIN/LAUNCHER filter gives the restart a component to
		// resolve, and the alarm check compares against it.
		ComponentName launcher = new ComponentName(app, "at.solmelin.mft.App");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);

		ActivityController<PermissionChecker.Activity> checker = permissionActivity();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The permission is granted on the app first, then the result arrives with request code
		// 101, as from the system dialog.
		checker.get().onRequestPermissionsResult(101, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(checker.get().isFinishing());
		// The lifecycle is run to its end before the alarm and the events are checked.
		checker.pause().stop().destroy();
		AlarmManager am = (AlarmManager) air.activity.getSystemService(Context.ALARM_SERVICE);
		// The next alarm's PendingIntent holds the launcher's component, and AIR is also told to
		// exit.
		assertEquals(launcher, shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent().getComponent());
		assertTrue(air.events.contains("goto @EXIT_APP"));
	}

	@Test
	public void aPermissionActivityRestoredWithoutItsHandlerFinishes() throws Exception {
		// With handlerRef cleared the activity has no handler, as after a restore. The extra
		// supplies the permission it asks for.
		ReflectionHelpers.setStaticField(PermissionChecker.Activity.class, "handlerRef", null);
		Intent restored = new Intent(app, PermissionChecker.Activity.class)
				.putExtra("at.solmelin.mft.sensor.EXTRA_PERMISSION", Manifest.permission.ACCESS_FINE_LOCATION);
		ActivityController<PermissionChecker.Activity> checker = Robolectric.buildActivity(PermissionChecker.Activity.class, restored).setup();
		checker.get().onRequestPermissionsResult(101, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(checker.get().isFinishing());
		checker.pause().stop().destroy();
		// Finishing without a handler reports no exit to AIR.
		assertFalse(air.events.contains("goto @EXIT_APP"));
	}

	@Test
	public void aDeniedPermissionShowsTheDialogAndStartsNothing() throws Exception {
		ActivityController<PermissionChecker.Activity> checker = permissionActivity();
		checker.get().onRequestPermissionsResult(101, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
				new int[] { PackageManager.PERMISSION_DENIED });
		// A denial keeps the activity open behind an alert dialog, and it finishes only once the
		// positive button is clicked.
		assertFalse(checker.get().isFinishing());
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Bluetooth Permission Denied", dialog.getTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(checker.get().isFinishing());
		checker.pause().stop().destroy();
		// After a denial there is neither a restart alarm nor an exit event.
		assertNull(shadowOf((AlarmManager) air.activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		assertFalse(air.events.contains("goto @EXIT_APP"));
	}
}
