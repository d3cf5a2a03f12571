/*
 * Holds the shared state of one sensor and runs its lifecycle as a phase machine driven by a
 * single main-thread timer. open clears the sample and schedules the stepper in OPEN, which calls
 * the subclass's tryOpen; success switches to WATCH with a repeating 2 s check, and failure stays
 * in OPEN and retries after 10 s. reset switches to CLOSED and runs the stepper at once, which
 * calls onClose. Subclasses push readings through addSample, which smooths them and keeps the
 * connected and alive flags fresh; each state change is logged and reported to the manager.
 */
package at.solmelin.mft.sensor;

public abstract class MFTSensor {
	int version = 1;
	int major = 0;
	int minor = 1;
	private State state = State.CLOSED;
	private String statusMessage = "";
	private int smoothing = 1;
	private final Sample sample = new Sample();
	private final Sample sampleSum = new Sample();
	private boolean connected = false;
	private boolean alive = false;
	private int batteryLevel = 100;
	MFTSensorManager manager;
	final LogFormatter log = new LogFormatter() {
		@Override
		protected String format(String message) {
			return "sensor (" + getTypeName() + "): " + message;
		}
	};
	private final Object lock = new Object();
	private SensorPhase phase = SensorPhase.CLOSED;
	private final CallbackTimer timer;
	private final Runnable stepper = new Runnable() {
		@Override
		public void run() {
			switch (phase) {
				case CLOSED:
					onClose();
					connected = false;
					// A sensor left in NOT_SUPPORTED or a permission-denied state keeps that state
					// after closing instead of being set to CLOSED.
					if (isActive()) {
						setState(State.CLOSED);
					}
					break;
				case OPEN:
					setState(State.SCANNING);
					if (tryOpen()) {
						phase = SensorPhase.WATCH;
						timer.start(2000L, true);
					} else {
						// A failed open keeps the phase at OPEN, so this one-shot tick tries again
						// after 10 s, and so on until an open succeeds or the sensor is reset.
						timer.start(10000L, false);
					}
					break;
				case WATCH:
					checkDisconnect();
			}
		}
	};

	MFTSensor(MFTSensorManager mgr) {
		this.timer = new CallbackTimer(this.stepper);
		this.manager = mgr;
	}

	/**
	 * Runs on each 2 s watch tick. alive is cleared here and set again by every sample, so a
	 * connected sensor that delivers no sample between two ticks is marked DISCONNECTED.
	 */
	private void checkDisconnect() {
		synchronized (this.lock) {
			if (this.connected && !this.alive) {
				this.connected = false;
				this.setState(State.DISCONNECTED);
			}

			this.alive = false;
		}
	}

	public abstract Type getType();

	public abstract String getTypeName();

	private boolean isActive() {
		switch (this.state) {
			case CLOSED:
			case NOT_SUPPORTED:
			case PERMISSION_DENIED:
			case PERMISSION_DENIED_PERMANENTLY:
				return false;
			default:
				return true;
		}
	}

	private void markConnected() {
		synchronized (this.lock) {
			this.alive = true;
			if (!this.connected) {
				this.connected = true;
				this.setState(State.CONNECTED);
			}

		}
	}

	protected void addSample(double v1, double v2, double v3) {
		// The sentinel Integer.MIN_VALUE marks "no value yet". The first value seeds the average with
		// itself.
		if (this.sample.valueX == Integer.MIN_VALUE) {
			this.sample.set(v1, v2, v3);
		}

		// sampleSum holds a running sum over "smoothing" samples
		if (this.sampleSum.valueX == Integer.MIN_VALUE) {
			this.sampleSum.valueX = this.smoothing * this.sample.valueX;
			this.sampleSum.valueY = this.smoothing * this.sample.valueY;
			this.sampleSum.valueZ = this.smoothing * this.sample.valueZ;
		}

		// Each new value replaces one average-sized share of the sum, moving the average a
		// 1/smoothing part of the way toward it. Example: smoothing 4, average 10, new value 14:
		// the sum is seeded as 40, becomes 44, and the average becomes 11.
		this.sampleSum.valueX += v1 - this.sample.valueX;
		this.sampleSum.valueY += v2 - this.sample.valueY;
		this.sampleSum.valueZ += v3 - this.sample.valueZ;
		this.sample.set(this.sampleSum.valueX / this.smoothing, this.sampleSum.valueY / this.smoothing, this.sampleSum.valueZ / this.smoothing);
		// A sample is the sign of life that checkDisconnect looks for.
		this.markConnected();
		this.manager.notifySampleReceived(this);
	}

	/**
	 * The battery level is stored either way, but the manager is told only while connected.
	 */
	void setBatteryLevel(int level) {
		this.batteryLevel = level;
		synchronized (this.lock) {
			if (this.connected) {
				this.manager.notifyBatteryLevelChanged(this);
			}

		}
	}

	final void setState(State sensorState) {
		this.updateState(sensorState, null);
	}

	protected void updateState(State sensorState, String message) {
		// Repeating the current state is ignored unless a message is given; a null message also
		// clears the stored status message.
		if (sensorState != this.state || message != null) {
			this.state = sensorState;
			String text = sensorState.name();
			if (message != null) {
				text = text + ": " + message;
			}

			if (sensorState == State.ERROR || sensorState == State.PERMISSION_DENIED || sensorState == State.PERMISSION_DENIED_PERMANENTLY) {
				this.log.error(text);
			} else {
				this.log.info(text);
			}

			this.statusMessage = message;
			this.manager.onSensorStateChanged(this);
		}

	}

	final void reset() {
		this.phase = SensorPhase.CLOSED;
		// A zero delay runs the closing step immediately when called on the main thread; from any
		// other thread it is posted there.
		this.timer.start(0L, false);
	}

	public void setSmoothing(int smooth) {
		this.smoothing = smooth;
		// Values below 1 become 1, which keeps the divisions in addSample defined; the sum is then
		// reseeded from the current average by the next sample.
		if (smooth < 1) {
			this.smoothing = 1;
		}

		this.sampleSum.set(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
	}

	protected void onClose() {
	}

	public int getBatteryLevel() {
		return this.batteryLevel;
	}

	public int getMinor() {
		return this.minor;
	}

	public String getDisplayName() {
		return this.getTypeName();
	}

	public Sample getSample() {
		return this.sample;
	}

	public State getState() {
		return this.state;
	}

	public String getStatusMessage() {
		return this.statusMessage;
	}

	public int getMajor() {
		return this.major;
	}

	public int getVersion() {
		return this.version;
	}

	public boolean isConnected() {
		return this.connected;
	}

	final void open() {
		this.sample.set(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
		this.sampleSum.set(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
		this.phase = SensorPhase.OPEN;
		// The internal sensor waits 10 s before its first open attempt; every other type tries at
		// once.
		this.timer.start(this.getType() == Type.INTERNAL ? 10000L : 0L, false);
	}

	protected boolean tryOpen() {
		return false;
	}

	boolean canStart() {
		return this.manager.acceptsSensor(this);
	}


	public enum State {
		CLOSED,
		ERROR,
		NOT_SUPPORTED,
		SCANNING,
		FOUND,
		NOT_FOUND,
		CONNECTED,
		DISCONNECTED,
		PERMISSION_DENIED,
		PERMISSION_DENIED_PERMANENTLY
	}

	private enum SensorPhase {
		CLOSED,
		OPEN,
		WATCH
	}

	public static class Sample {
		public double valueX = Integer.MIN_VALUE;
		public double valueY = Integer.MIN_VALUE;
		public double valueZ = Integer.MIN_VALUE;

		public void set(double x, double y, double z) {
			this.valueX = x;
			this.valueY = y;
			this.valueZ = z;
		}
	}

	public enum Type {
		NONE,
		INTERNAL,
		USB,
		BTLE
	}

}
