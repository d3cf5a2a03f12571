/*
 * Drives the USB sensor on Robolectric's USB shadows. device() builds an HID device with one
 * 64-byte interrupt-in endpoint. init registers it with or without permission and sends settings
 * with one USB sensor. sensor() reaches through the context's service to the installed MFTSensor.
 * One test writes a raw report into the open connection and checks the decoded sample. The other
 * checks the permission request and the logged denial.
 */
package at.solmelin.mft.libCoordiANE;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.util.Log;

import at.solmelin.mft.sensor.MFTSensor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static at.solmelin.mft.libCoordiANE.AirHostExample.idleSeconds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

/** The USB sensor (vendor 6069, product 16) on Robolectric's USB shadows. */
@RunWith(RobolectricTestRunner.class)
public class UsbSensorTest {
	private AirHost air;

	@Before
	public void setUp() throws Exception {
		air = new AirHost();
	}

	@After
	public void tearDown() {
		air.close();
	}

	private static UsbDevice device() {
		// 0x81 is endpoint 1 with the USB IN direction bit set.
		UsbEndpoint ep = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
		UsbInterface intf = new UsbInterface(0, 0, "MFT", UsbConstants.USB_CLASS_HID, 0, 0);
		intf.setEndpoints(new Parcelable[] { ep });
		UsbConfiguration conf = new UsbConfiguration(1, "MFT", 0x80, 50);
		conf.setInterfaces(new Parcelable[] { intf });
		// Vendor 6069 and product 16 are the class's ids. The reader stub always gives serial 1.
		return new UsbDevice.Builder("/dev/bus/usb/001/002", 6069, 16, 0, 0, 0, "Solmelin", "MFT Sensor", "1.0",
				new UsbConfiguration[] { conf }, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "1";
					}
				});
	}

	private void init(boolean granted) throws Exception {
		UsbManager usb = (UsbManager) air.activity.getSystemService(Context.USB_SERVICE);
		// granted decides whether the app already holds permission for the device.
		shadowOf(usb).addOrUpdateUsbDevice(device(), granted);
		air.call("init", "<settings><sensors><sensor type='USB'><calibration axisX='x' axisY='y'/></sensor></sensors></settings>");
		assertNotNull(air.await("isInitialized true"));
	}

	/** The installed USB sensor, as the service's sensor manager holds it. */
	private MFTSensor sensor() {
		// The reflective path is context.service.sensorManager.sensors. The settings list only the
		// USB sensor, so it is the first entry.
		List<MFTSensor> sensors = getField(getField(getField(air.context, "service"), "sensorManager"), "sensors");
		return sensors.get(0);
	}

	@Test
	public void connectReadsAndDecodesAReport() throws Exception {
		init(true);
		air.call("scan");
		assertNotNull(air.await("foundSensor USB:0:1:1:USB"));
		air.call("connect", "USB");
		assertNotNull(air.await("setString SENSOR_state:USB:FOUND"));

		// x and y are big-endian signed shorts at bytes 0–1 and 2–3. For y, 0xFF38 is -200.
		byte[] report = new byte[64];
		report[0] = 0x01;                 // x = 256
		report[2] = (byte) 0xFF;          // y = -200
		report[3] = 0x38;
		report[4] = 0x7F;                 // stamp
		report[6] = 0x10;                 // z = 16
		UsbDeviceConnection connection = getField(sensor(), "connection");
		shadowOf(connection).writeIncomingData(report);
		assertNotNull(air.await("setInt MFT_connected:1"));
		assertNotNull(air.await("setString SENSOR_state:USB:CONNECTED"));
		MFTSensor.Sample s = sensor().getSample();
		// The sample negates the raw values: 256, -200 and 16 come out as -256, 200 and -16.
		assertEquals(-256, s.valueX, 0.0);
		assertEquals(200, s.valueY, 0.0);
		assertEquals(-16, s.valueZ, 0.0);

		air.call("disconnect");
		// disconnect leaves readerThread either cleared or holding a thread that has ended.
		Thread reader = getField(sensor(), "readerThread");
		assertTrue(reader == null || !reader.isAlive());
	}

	@Test
	public void withoutPermissionItAsksAndOpensNothing() throws Exception {
		init(false);
		air.call("connect", "USB");
		// Without permission the connect fails with an error state naming the permission request,
		// and no connection is opened.
		assertNotNull(air.await("setString SENSOR_state:USB:ERROR:failed to open: asking user for permission"));
		assertEquals(null, getField(sensor(), "connection"));
		assertFalse(air.events.contains("setInt MFT_connected:1"));

		// Answers the permission request with a broadcast on the action the sensor uses, carrying
		// granted false.
		Intent answer = new Intent("at.solmelin.mft.sensor.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
		air.activity.sendBroadcast(answer);
		// One second of looper time delivers the broadcast before the log is searched.
		idleSeconds(1);
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MFT.Sensor"))
			logged |= item.type == Log.ERROR && item.msg.equals("sensor (USB): user denied access to device!");
		assertTrue(logged);
	}
}
