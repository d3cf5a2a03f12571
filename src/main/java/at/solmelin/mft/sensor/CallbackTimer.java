package at.solmelin.mft.sensor;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the callback on the main looper once or repeatedly. Each start replaces any pending run
 * instead of adding a second one.
 */
public class CallbackTimer {
	private final Runnable callback;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private boolean repeat;
	private long delayMillis;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (callback != null) {
				callback.run();
			}
			if (repeat) {
				schedule();
			}
		}
	};

	private void schedule() {
		handler.removeCallbacks(tick);
		// A delay of zero or less runs a single tick at once when already on the main thread; a
		// repeating one, which would otherwise call itself without end, is posted there like a
		// tick started on another thread.
		if (delayMillis > 0) {
			handler.postDelayed(tick, delayMillis);
		} else if (Looper.myLooper() != handler.getLooper() || repeat) {
			handler.post(tick);
		} else {
			tick.run();
		}
	}

	public CallbackTimer(Runnable cb) {
		callback = cb;
	}

	public void start(long delay, boolean repeating) {
		repeat = repeating;
		delayMillis = delay;
		schedule();
	}

	public void stop() {
		repeat = false; // a callback that stops its own repeating timer is not rescheduled
		handler.removeCallbacks(tick);
	}

}
