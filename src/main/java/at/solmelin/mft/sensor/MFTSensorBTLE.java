/*
 * Finds and connects a Bluetooth LE sensor and turns its notifications into samples for the base
 * class. tryOpen checks the location permission and the adapter; tryKnownDevice then tries the
 * address from the manager's filter, and startScanning tries bonded devices before scanning.
 * considerDevice accepts a device by its advertised name and calls connect, which finds the data
 * characteristic, reads the battery level and subscribes to notifications on both. Errors and the
 * 30 s connect timeout go through scheduleReconnect, which tears the link down and calls tryOpen
 * again after 2 s.
 */
package at.solmelin.mft.sensor;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.exceptions.BleCharacteristicNotFoundException;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble2.exceptions.BleException;
import com.polidea.rxandroidble2.exceptions.BleGattException;
import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.polidea.rxandroidble2.helpers.ValueInterpreter;
import com.polidea.rxandroidble2.scan.ScanSettings;
import com.polidea.rxandroidble2.LogConstants;
import com.polidea.rxandroidble2.LogOptions;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.Locale;
import java.util.UUID;

public class MFTSensorBTLE extends MFTSensor {
	private static final UUID SERVICE_UUID = UUID.fromString("a86b7954-7829-11e4-b116-123b93f75cba");
	private static final UUID DATA_CHAR_FALLBACK_UUID = UUID.fromString("a86b7954-7829-11e4-b116-223b93f75cba");
	private static final UUID DATA_CHAR_UUID = UUID.fromString("a86b7955-7829-11e4-b116-123b93f75cba");
	private static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	private final RxBleClient scanner;
	private String deviceName = null;
	private Disposable scanSubscription = null;
	private Disposable connection = null;

	/**
	 * Started by connect; if no CONNECTED state stops it within 30 s, the attempt is abandoned and
	 * retried.
	 */
	private final CallbackTimer connectTimeoutTimer = new CallbackTimer(() -> {
		this.log.warn("connection timeout: fallback to scanning");
		this.scheduleReconnect();
	});
	/**
	 * Restarts the whole search; the result of tryOpen is not used here.
	 */
	private final CallbackTimer reconnectTimer = new CallbackTimer(this::tryOpen);

	MFTSensorBTLE(MFTSensorManager mgr) {
		super(mgr);
		// This replaces the process-wide RxJava error handler, so undelivered errors from any
		// stream are logged with this sensor's prefix.
		RxJavaPlugins.setErrorHandler((throwable) -> {
			this.log.error("RxJava exception: " + throwable.getMessage());
		});
		// Verbose library logging with full MAC addresses and attribute values is turned on only
		// when the log level is above 5.
		if (Log.getLevel() > 5) {
			RxBleClient.updateLogOptions((new LogOptions.Builder()).setLogLevel(LogConstants.VERBOSE).setMacAddressLogSetting(LogConstants.MAC_ADDRESS_FULL).setShouldLogAttributeValues(true).build());
		}

		this.scanner = RxBleClient.create(mgr.getActivity());
	}

	// parses a single base-36 digit (0-9, A-Z, a-z), -1 if invalid
	private int base36DigitAt(String str, int pos) {
		// Digits map to 0-9 and both upper-case and lower-case letters to 10-35. Examples: 'Z'
		// gives 35, 'a' gives 10, and ':' falls between digits and letters and gives -1.
		if (str != null && str.length() > pos) {
			int ch = str.charAt(pos);
			int digit = ch - 48;
			if (digit < 0) {
				return -1;
			} else {
				if (digit > 9) {
					digit = ch - 65 + 10;
					if (digit > 35) {
						digit = ch - 97 + 10;
					}

					if (digit < 10 || digit > 35) {
						return -1;
					}
				}

				return digit;
			}
		} else {
			return -1;
		}
	}

	private void onConnectionError(Throwable err) {
		// A null connection means the link was torn down by disconnectGatt; a disconnect error
		// then is dropped and other errors are only logged.
		if (this.connection == null) {
			if (err instanceof BleDisconnectedException) {
				return;
			}
			this.log.warn("disconnection error: " + err.getMessage());
		} else if (this.isConnected()) {
			this.log.warn("connection error: " + err.getMessage());
		} else {
			// While still connecting, the error is mapped to a status: a disconnect counts as 133,
			// a GATT error gives its own status, any other library error 512 and anything else -1.
			int status = -1;
			if (err instanceof BleDisconnectedException) {
				status = 133;
			} else if (err instanceof BleGattException) {
				status = ((BleGattException) err).getStatus();
			} else if (err instanceof BleException) {
				status = 512;
			}

			// -1 and 8 are logged without a retry; 22 and 133 retry after 2 s without an error
			// state; 512 is logged and then, like any other status, sets ERROR and retries.
			switch (status) {
				case -1:
				case 8:
					this.log.error("internal connection error: " + err.getMessage());
					return;
				case 22:
				case 133:
					this.log.warn("connecting to device: disconnected (status=" + status + ")");
					this.scheduleReconnect();
					return;
				case 512:
					this.log.error("failed to connect: " + err.getMessage());
				default:
					this.updateState(State.ERROR, "connecting to device (status=" + status + ")");
					this.scheduleReconnect();
			}
		}

	}

	public static boolean isSupported(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && context.getSystemService(Context.BLUETOOTH_SERVICE) != null;
	}

	private boolean considerDevice(RxBleDevice dev) {
		// Only names that are exactly "MFT Sensor" (version 1, major 0, minor 1) or "MFT S" plus
		// two base-36 digits (version 2) are accepted; for example "MFT S1A" gives major 1 and
		// minor 10.
		String name = dev != null ? dev.getName() : null;
		if (name == null) {
			return false;
		} else {
			int foundMajor = -1;
			int foundMinor;
			int foundVersion;
			if (name.equals("MFT Sensor")) {
				foundMinor = 1;
				foundMajor = 0;
				foundVersion = 1;
			} else if (name.startsWith("MFT S") && name.length() == 7) {
				foundMajor = this.base36DigitAt(name, 5);
				foundMinor = this.base36DigitAt(name, 6);
				foundVersion = 2;
			} else {
				foundMinor = -1;
				foundVersion = 1;
			}

			if (foundMajor >= 0 && foundMinor >= 0) {
				this.deviceName = "BTLE-" + dev.getMacAddress();
				this.major = foundMajor;
				this.minor = foundMinor;
				this.version = foundVersion;
				this.log.debug("found device " + name + ": " + this.deviceName);
				// A device the manager does not accept still has its name and numbers recorded,
				// but the search goes on.
				if (this.canStart()) {
					this.stopScanning();
					this.connect(dev);
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * The reading is capped at 100, stored as the battery level and reported to the manager.
	 */
	private int readBatteryLevel(byte[] value) {
		// The first byte is read as an unsigned 8-bit value, so a reading of 255 is stored as 100.
		int level = Math.min(100, ValueInterpreter.getIntValue(value, ValueInterpreter.FORMAT_UINT8, 0).intValue());
		this.setBatteryLevel(level);
		this.manager.notifyBatteryLevelChanged(this);
		return level;
	}

	private void connect(RxBleDevice dev) {
		// Notification subscriptions are collected here and cleared in doFinally when the
		// connection stream ends or is disposed.
		final CompositeDisposable subscriptions = new CompositeDisposable();
		this.connectTimeoutTimer.start(30000L, false);
		this.connection = dev.establishConnection(false).
				doOnNext((sc) -> {
					this.setState(State.FOUND);
				}).
				flatMapSingle((sc) -> {
					return sc.discoverServices().flatMap((sd) -> {
						// The primary data characteristic is preferred; if neither it nor the
						// fallback exists, the connection fails with a not-found error that
						// reaches onConnectionError.
						return sd.getService(SERVICE_UUID).map((service) -> {
							BluetoothGattCharacteristic ch = service.getCharacteristic(DATA_CHAR_UUID);
							if (ch == null) {
								ch = service.getCharacteristic(DATA_CHAR_FALLBACK_UUID);
							}

							if (ch == null) {
								throw new BleCharacteristicNotFoundException(DATA_CHAR_FALLBACK_UUID);
							} else {
								return ch;
							}
						});
					}).flatMap((ch) -> {
						// Notifications are set up only after the battery read succeeds, so if
						// that read fails no data notifications are set up.
						return sc.readCharacteristic(BATTERY_LEVEL_UUID).doOnSuccess((bv) -> {
							this.log.debug("reading BATTERY_LEVEL_CHAR = " + this.readBatteryLevel(bv));
							subscriptions.add(sc.setupNotification(BATTERY_LEVEL_UUID).flatMap((observable) -> {
								return observable;
							}).doOnSubscribe((disposable) -> {
								this.log.debug("notify on BATTERY_LEVEL_CHAR");
							}).subscribe(this::readBatteryLevel, this::onConnectionError));
							subscriptions.add(sc.setupNotification(ch).flatMap((observable) -> {
								return observable;
							}).doOnSubscribe((disposable) -> {
								this.log.debug("notify on MFT_DATA_CHAR");
							}).subscribe(this::onDataReceived, this::onConnectionError));
						});
					});
				}).doFinally(() -> {
					this.log.debug("disposing connection");
					subscriptions.clear();
				}).subscribe((bv) -> {
					this.log.debug("connected GATT");
				}, this::onConnectionError);
	}

	private void onDataReceived(byte[] value) {
		// Three signed 16-bit values at byte offsets 0, 2 and 4 become the X, Y and Z inputs.
		this.addSample(ValueInterpreter.getIntValue(value, ValueInterpreter.FORMAT_SINT16, 0).intValue(), ValueInterpreter.getIntValue(value, ValueInterpreter.FORMAT_SINT16, 2).intValue(),
				ValueInterpreter.getIntValue(value, ValueInterpreter.FORMAT_SINT16, 4).intValue());
	}

	private void disconnectGatt() {
		// connection is cleared before disposing so that any error arriving afterwards takes the
		// quiet path in onConnectionError; both timers are stopped so no stale retry or timeout
		// fires.
		Disposable subscr = this.connection;
		this.connection = null;
		this.reconnectTimer.stop();
		this.connectTimeoutTimer.stop();
		if (subscr != null) {
			subscr.dispose();
			this.log.debug("disconnected GATT");
		}

	}

	private void scheduleReconnect() {
		this.disconnectGatt();
		this.reconnectTimer.start(2000L, false);
	}

	private void tryKnownDevice() {
		this.setState(State.SCANNING);
		String filter = this.manager.getFilter();
		boolean connected = false;
		if (filter != null && filter.startsWith(this.getTypeName())) {
			// This drops the type name plus the character after it and uses the rest as a MAC
			// address; an exception, such as for an invalid address, falls back to scanning.
			filter = filter.substring(5);

			try {
				RxBleDevice peer = this.scanner.getBleDevice(filter);
				connected = this.considerDevice(peer);
			} catch (Exception e) {
				connected = false;
			}
		}

		if (!connected) {
			this.startScanning();
		}

	}

	private void startScanning() {
		// Devices the scanner already lists are checked before the scan starts; one that gets
		// connected ends the search, so no scan starts.
		for (RxBleDevice dev : this.scanner.getBondedDevices()) {
			if (this.considerDevice(dev)) {
				return;
			}
		}

		// Low-latency scanning reports each device on its first match; a scan failure sets ERROR
		// and stops scanning, while other errors are only logged.
		this.scanSubscription = this.scanner.scanBleDevices((new ScanSettings.Builder()).setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setCallbackType(ScanSettings.CALLBACK_TYPE_FIRST_MATCH).build()).subscribe((result) -> {
			this.considerDevice(result.getBleDevice());
		}, (t) -> {
			if (t instanceof BleScanException) {
				this.updateState(State.ERROR, "scanning failed: " + t.getMessage());
				this.stopScanning();
			} else {
				this.log.warn("error while scanning: " + t.getMessage());
			}

		});
	}

	private void stopScanning() {
		if (this.scanSubscription != null) {
			this.scanSubscription.dispose();
			this.scanSubscription = null;
			this.log.debug("scanning stopped");
		}

	}

	@Override
	protected void updateState(State state, String message) {
		// CONNECTED stops both timers so a link that is delivering samples is not timed out or
		// restarted.
		if (state == State.CONNECTED) {
			this.reconnectTimer.stop();
			this.connectTimeoutTimer.stop();
		} else if (state == State.DISCONNECTED) {
			if (this.connection != null) {
				this.log.debug("sensor disconnected unexpectedly");
			}

			this.disconnectGatt();
		}

		super.updateState(state, message);
	}

	@Override
	protected void onClose() {
		this.stopScanning();
		this.disconnectGatt();
	}

	@Override
	public String getDisplayName() {
		return this.deviceName;
	}

	@Override
	public Type getType() {
		return Type.BTLE;
	}

	@Override
	public String getTypeName() {
		return "BTLE";
	}

	@Override
	protected boolean tryOpen() {
		PermissionChecker checker = new PermissionChecker(this.manager.getEventHandler(), Manifest.permission.ACCESS_FINE_LOCATION);
		// A denial returns false, so the base class retries after 10 s; only a denial that is not
		// permanent opens the permission request, with German text when the device language is
		// German.
		if (checker.needsPermission()) {
			this.log.warn("asking for bluetooth permission");
			if (checker.isPermanentlyDenied()) {
				this.setState(State.PERMISSION_DENIED_PERMANENTLY);
			} else {
				this.setState(State.PERMISSION_DENIED);
				String title;
				String message;
				if (Locale.getDefault().getLanguage().equals(new Locale("de").getLanguage())) {
					title = "Bluetooth Zugriff Verweigert";
					message = "Die App benötigt den Zugriff auf den Standort um Bluetooth verwenden zu können!";
				} else {
					title = "Bluetooth Permission Denied";
					message = "Please grant permission to location services to use Bluetooth!";
				}

				checker.launchPermissionActivity(title, message);
			}

			return false;
		} else {
			try {
				Activity activity = this.manager.getActivity();
				if (activity == null) {
					throw new Exception("could not get Activity");
				}

				BluetoothManager btm = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
				if (btm == null) {
					throw new Exception("could not get BluetoothManager");
				}

				BluetoothAdapter adapter = btm.getAdapter();
				if (adapter == null) {
					throw new Exception("could not get BluetoothAdapter");
				}

				// The adapter is asked to turn on and this attempt fails, so a later base-class
				// retry can go on once it is enabled.
				if (!adapter.isEnabled()) {
					adapter.enable();
					this.log.warn("bluetooth is disabled on device");
					return false;
				}
			} catch (Exception e) {
				this.updateState(State.ERROR, "open failed: " + e.getMessage());
				return false;
			}

			// Returning true moves the base class into watching, even while the device search is
			// still running.
			this.tryKnownDevice();
			return true;
		}
	}
}
