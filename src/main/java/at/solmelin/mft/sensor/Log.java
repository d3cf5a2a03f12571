/*
 * Writes messages to the Android log under one tag, drops any whose level number is above the
 * static threshold, and passes each kept message to an optional callback. Lower numbers are more
 * severe: 0 error, 1 warn, 2 info, 3 debug.
 */
package at.solmelin.mft.sensor;

public class Log {
	private static int level = 5;
	private static Log.Callback callback = null;

	public static int getLevel() {
		return level;
	}

	static void log(int logLevel, String message) {
		// With the threshold at 5, levels 0 to 5 all pass, so debug messages are kept by default.
		if (logLevel > level) {
			return;
		}
		switch (logLevel) {
		case 0:
			android.util.Log.e("MFT.Sensor", message);
			break;
		case 1:
			android.util.Log.w("MFT.Sensor", message);
			break;
		case 2:
			android.util.Log.i("MFT.Sensor", message);
			break;
		case 3:
			android.util.Log.d("MFT.Sensor", message);
			break;
		default:
			android.util.Log.v("MFT.Sensor", message);
			break;
		}
		if (callback != null) {
			callback.onLog(logLevel, message);
		}
	}

	public static void debug(String message) {
		log(3, message);
	}

	public static void error(String message) {
		log(0, message);
	}

	public static void info(String message) {
		log(2, message);
	}

	public static void warn(String message) {
		log(1, message);
	}

	public interface Callback {
		void onLog(int level, String message);
	}
}
