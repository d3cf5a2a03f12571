package at.solmelin.mft.sensor;

/**
 * Each level method runs the message through format, then hands it to Log at that level.
 */
public abstract class LogFormatter {
	protected abstract String format(String message);

	private void emit(int logLevel, String message) {
		Log.log(logLevel, format(message));
	}

	public void debug(String message) {
		emit(3, message);
	}

	public void error(String message) {
		emit(0, message);
	}

	/** A permission denial, logged at the error level as MFTSensor.updateState logs one. */
	public void denied(String message) {
		emit(0, message);
	}

	public void info(String message) {
		emit(2, message);
	}

	public void warn(String message) {
		emit(1, message);
	}
}
