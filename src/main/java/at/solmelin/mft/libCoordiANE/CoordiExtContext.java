/*
 * Bridges an AIR native extension to an Android service that drives the sensors, and adds
 * analytics, logging, PDF viewing and device info. getFunctions maps the ActionScript-visible
 * names to private methods. init parses the settings XML, configures analytics and binds the
 * service; the sensor calls after it forward to that service and only log when it is not bound
 * yet. The most recently constructed context is kept in a static field guarded by the class lock,
 * so static helpers such as sendStatus, logEvent and restartApp can reach it and its activity from
 * any thread until dispose clears it. deactivate arms a 120 s timer that requests an app exit
 * unless activate stops it first.
 */
package at.solmelin.mft.libCoordiANE;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import at.solmelin.mft.sensor.CallbackTimer;
import at.solmelin.mft.sensor.MFTSensor;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CoordiExtContext extends FREContext {

	/**
	 * The last constructed context. It is read and written only while holding the class lock, and
	 * it is null after dispose, so the static senders then log a warning instead of dispatching.
	 */
	private static CoordiExtContext current = null;

	/**
	 * Starts out holding null, so the getters return null rather than failing before init has run.
	 * Being weak, it does not keep the activity from being collected.
	 */
	private WeakReference<Activity> activityRef = new WeakReference<>(null);

	/**
	 * Set asynchronously by serviceConnection, so it stays null for some time after init returns,
	 * and every forwarder below checks for that. bound only records that bindService was called;
	 * dispose uses it to decide whether to unbind.
	 */
	private CoordiService service = null;
	private boolean bound = false;

	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The cast holds only for a binder handed out by CoordiService's LocalBinder within
			// this process.
			service = ((CoordiService.LocalBinder)iBinder).getService();
			Log.d("MFT.CoordiExtContext", "COORDI service was bound");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// After a disconnect the forwarders throw "not running" again, and a later init binds
			// anew because it tests service, not bound.
			service = null;
		}
	};

	//region timer

	private final CallbackTimer timer = new CallbackTimer(() -> {
		// Reached only when deactivate started the timer and activate did not stop it within the
		// 120 000 ms.
		Log.i("MFT.CoordiExtContext", "activity was in background for more than 120s: exiting!");
		exitApp();
	});

	//endregion

	//region life cycle
	
	CoordiExtContext() {
		Log.d("MFT.CoordiExtContext", ">> creating context");

		synchronized (CoordiExtContext.class) {
			// A context constructed later replaces this one as the target of the static helpers.
			current = this;
		}
	}
	
	@Override
	public void dispose() {
		synchronized (CoordiExtContext.class) {
			// Cleared before unbinding, so status events sent during or after teardown are logged
			// rather than dispatched to a disposed context.
			current = null;
		}

		Log.d("MFT.CoordiExtContext", ">> disposing context");

		final Activity activity = activityRef.get();
		if (activity != null) {
			// Unbinding happens once init has bound the service, whether or not the connection has
			// delivered it yet; if the activity has already been collected, no unbind is attempted.
			if (bound)
				activity.unbindService(serviceConnection);
		}
	}

	private FREObject activate() {
		timer.stop();
		return null;
	}

	private FREObject deactivate() {
		timer.start(120_000, false);
		return null;
	}

	private static void exitApp() {
		// The exit is only requested, as a goto status event for the ActionScript side. Nothing
		// here ends the process, and with no current context the request is only logged.
		sendGoto("@EXIT_APP");
	}

	//endregion

	//region init sensor

	private FREObject init(FREObject[] argv) {
		Log.d("MFT.CoordiExtContext", "init context");
		XMLSettings settings;
		try {
			// A missing or non-string argv[0] throws and is caught. A malformed XML string makes
			// fromString return null, which the next check handles.
			settings = XMLSettings.fromString(argv[0].getAsString());
		} catch (Exception e) {
			Log.e("MFT.CoordiExtContext", "failed to parse settings xml: " + e);
			return null;
		}
		if (settings == null)
			return null;

		try {
			Activity activity = this.getActivity();
			activityRef = new WeakReference<>(activity);

			// A missing attribute evaluates to "", getInt falls back to 0, and tracking ends up
			// disabled.
			boolean enabled = (settings.getIntValue("tracking/@enable") != 0);
			initAnalytics(activity, enabled);

			// Guarded on service, so a repeat init after the service has connected leaves the
			// existing binding and settings unchanged.
			if (service == null) {
				Log.d("MFT.CoordiExtContext", "starting COORDI service");

				Intent coordiService = new Intent(activity, CoordiService.class);
				// Only the sensors subtree is passed, as XML text. Without a sensors element,
				// select returns null and toString throws. The catch below then logs it after
				// analytics has already been configured, and no bind happens.
				coordiService.putExtra("settingsXML", settings.select("sensors").toString());
				// Absent actorRange attributes become 0.0 through getDoubleValue.
				coordiService.putExtra("actorCenterX", settings.getDoubleValue("actorRange/@centerX"));
				coordiService.putExtra("actorCenterY", settings.getDoubleValue("actorRange/@centerY"));
				coordiService.putExtra("actorRadius", settings.getDoubleValue("actorRange/@radius"));

				// BIND_AUTO_CREATE creates the service if needed. The binder arrives later through
				// serviceConnection, not as a result of this call.
				activity.bindService(coordiService, serviceConnection, Context.BIND_AUTO_CREATE);
				bound = true;
			}
		} catch (Exception e) {
			Log.e("MFT.CoordiExtContext", "failed to init activity: " + e);
		}

		return null;
	}

	private FREObject scan() {
		try {
			// Each forwarder throws into its own catch, so a missing service is only logged and
			// the ActionScript caller receives null.
			if (service == null)
				throw new Exception("COORDI service is not running");

			service.listSensors();
		} catch (Exception e) {
			Log.e("MFT.CoordiExtContext", "scan(): " + e);
		}
		return null;
	}

	private FREObject connect(FREObject[] argv) {
		try {
			String sensorID = argv[0].getAsString();

			if (service == null)
				throw new Exception("COORDI service is not running");

			service.connectSensor(sensorID);
		} catch (Exception e) {
			Log.e("MFT.CoordiExtContext", "connect(): " + e);
		}
		return null;
	}

	private FREObject disconnect() {
		try {
			if (service == null)
				throw new Exception("COORDI service is not running");

			service.disconnectSensors();
		} catch (Exception e) {
			Log.e("MFT.CoordiExtContext", "disconnect(): " + e);
		}
		return null;
	}

	private FREObject isConnected() {
		try {
			if (service == null)
				throw new Exception("COORDI service is not running");

			// Returns a Boolean. On any error the caller gets null, not false.
			return FREObject.newObject(service.getSensorType() != MFTSensor.Type.NONE);
		} catch (Exception e) {
			Log.e("MFT.CoordiExtContext", "isConnected(): " + e);
		}
		return null;
	}

	//endregion

	//region energy save mode

	private FREObject enableEnergySaveMode(FREObject[] argv) {
		try {
			if (service == null)
				throw new Exception("COORDI service is not running");

			// Pausing applies only to BTLE sensors. Turning the mode off always calls
			// ensureSensorStarted, whatever the sensor type.
			if (argv[0].getAsBool()) {
				switch (service.getSensorType()) {
					case BTLE:
						Log.i("MFT.CoordiExtContext", "energy save mode turned on");
						service.pauseSensors();
						break;
					case NONE:
						break;
					default:
						Log.d("MFT.CoordiExtContext", "energy save mode not turned on (used only for BTLE sensors)");
						break;
				}
			} else {
				Log.i("MFT.CoordiExtContext", "energy save mode turned off");
				service.ensureSensorStarted();
			}
		} catch (Exception e) {
			Log.e("MFT.CoordiExtContext", "enableEnergySaveMode(): " + e);
		}

		return null;
	}

	//endregion

	//region calibrate

	private FREObject calibrate() {
		try {
			if (service == null)
				throw new Exception("COORDI service is not running");

			Log.i("MFT.CoordiExtContext", "calibrate sensor");
			service.resetCalibration();
		} catch (Exception e) {
			Log.e("MFT.CoordiExtContext", "calibrate(): " + e);
		}
		return null;
	}

	//endregion

	//region body position

	private FREObject setActorRange(FREObject[] argv) {
		try {
			if (service == null)
				throw new Exception("COORDI service is not running");

			// The arguments are integer hundredths, so 150 becomes 1.5. The parameter order is x,
			// y, radius, but the service receives radius first.
			double x = argv[0].getAsInt() * 0.01;
			double y = argv[1].getAsInt() * 0.01;
			double radius = argv[2].getAsInt() * 0.01;

			service.setActorRange(radius, x, y);
		} catch (Exception e) {
			Log.e("MFT.CoordiExtContext", "setActorRange(): " + e);
		}
		return null;
	}

	//endregion

	//region misc

	private FREObject getComputerModel() {
		try {
			// newObject throws FREWrongThreadException when called off the runtime's thread, and
			// the caller then gets null.
			return FREObject.newObject(android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
		} catch (FREWrongThreadException e) {
			Log.e("MFT.CoordiExtContext", "getComputerModel(): " + e);
			return null;
		}
	}

	private FREObject getOperatingSystem() {
		try {
			String os = "Android " + android.os.Build.VERSION.RELEASE + " (API " + android.os.Build.VERSION.SDK_INT + ")";
			return FREObject.newObject(os);
		} catch (FREWrongThreadException e) {
			Log.e("MFT.CoordiExtContext", "getOperatingSystem(): " + e);
			return null;
		}
	}

	private FREObject getLanguage() {

		// Any default-locale language outside this list is reported as "en"; for example, "pt"
		// yields "en".
		List<String> supportedLanguages = new ArrayList<String>(Arrays.asList("cs", "de", "el", "en", "es", "ko", "fi", "fr", "it", "nl", "sv", "uk"));
		String language = Locale.getDefault().getLanguage();

		if (!supportedLanguages.contains(language)) {
			language = "en";
		}

		Log.d("MFT.CoordiExtContext", "getLang = \"" + language + "\"");
		try {
			return FREObject.newObject(language);
		} catch (FREWrongThreadException e) {
			Log.e("MFT.CoordiExtContext", "getLang(): " + e);
			return null;
		}
	}

	//endregion

	//region log functions

	static void sendException(String error) {
		// data = error message
		logEvent("exception", null, null, error);
	}

	static void sendGoto(String view) {
		// data = name of the view
		sendStatus("goto", view);
	}

	static void sendInt(String id, int value) {
		// data = id + ":" + value
		sendStatus("setInt", id + ":" + value);
	}

	/**
	 * Rounded to whole hundredths: 12.345 gives 1234.5, which rounds to 1235, so the data is
	 * "id:1235".
	 */
	static void sendFixed(String id, double value_cm) {
		// data = id + ":" + cm * 100
		sendStatus("setFixed", id + ":" + (int)Math.round(value_cm * 100));
	}

	/**
	 * For example, x 1.5 and y -2.25 give "150:-225".
	 */
	static void sendPosition(double x_cm, double y_cm) {
		// data = x_cm * 100 + ":" + y_cm * 100
		sendStatus("setPos", (int)Math.round(x_cm * 100) + ":" + (int)Math.round(y_cm * 100));
	}
	static void sendString(String id, String text) {
		// id = name of the property
		// data = id + ":" + text
		sendStatus("setString", id + ":" + text);
	}

	/**
	 * The lock is held across the check and the dispatch, so dispose cannot clear current in
	 * between. dispatchStatusEventAsync hands the code and data to the runtime as a status event.
	 */
	static void sendStatus(String code, String data) {
		synchronized (CoordiExtContext.class) {
			if (current != null) {
				current.dispatchStatusEventAsync(code, data);
			} else {
				Log.w("MFT.CoordiExtContext", "flash_" + code + "(): extension context disposed!");
			}
		}
	}

	@SuppressLint("MissingPermission")
	private void initAnalytics(Activity activity, boolean enable) {
		// Sets the collection flag from the settings, then reports an "init" screen. Failures are
		// only logged, so init goes on to bind the service.
		Log.i("MFT.CoordiExtContext", (enable ? "user tracking enabled." : "user tracking disabled."));

		try {
			FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
			firebaseAnalytics.setAnalyticsCollectionEnabled(enable);
			firebaseAnalytics.setCurrentScreen(activity, "init", null);
		} catch (Exception e) {
			Log.e("MFT.CoordiExtContext", "failed to create tracker: " + e);
		}
	}	

	//endregion

	//region analytics functions

	private FREObject enableTracking(FREObject[] argv) {
		try {
			boolean enable = argv[0].getAsBool();
			Log.i("MFT.CoordiExtContext", "track | user tracking set to " + enable);

			// Uses the activity stored by init. Any exception, including one caused by a missing
			// activity, is only logged.
			FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this.activityRef.get());
			firebaseAnalytics.setAnalyticsCollectionEnabled(enable);
		} catch (Exception e) {
			Log.e("MFT.CoordiExtContext", "enableTracking(): " + e);
		}

		return null;
	}

	private FREObject trackScreen(FREObject[] argv) {
		try {
			final Activity activity = this.activityRef.get();
			if (activity == null)
				throw new Exception("activity is null");

			String screenName = argv[0].getAsString();
			String screenClass = argv[1].getAsString();
			// An empty class name is replaced by "MFT"; the screen name is passed unchanged.
			if (screenClass.isEmpty()) {
				screenClass = "MFT";
			}

			Log.i("MFT.CoordiExtContext", "track | screen: " + screenName);
			FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
			firebaseAnalytics.setCurrentScreen(activity, screenName, screenClass);
		} catch (Exception e) {
			Log.e("MFT.CoordiExtContext", "trackScreenName(): " + e);
		}

		return null;
	}

	static void logEvent(String evCat, String evVal, String evCont, String evVal2) {
		// A missing or empty evVal becomes "MFT" before logging, so the log line and the event
		// both carry it.
		if (evVal == null || evVal.isEmpty())
			evVal = "MFT";

		Log.i("MFT.CoordiExtContext", "track | event: (" + evCat + ", " + evVal + ", " + evCont + ", " + evVal2 + ")");

		synchronized (CoordiExtContext.class) {
			try {
				// Read under the lock, so current cannot be cleared between the null check and the
				// dereference.
				Activity activity = (current != null ? current.activityRef.get() : null);
				if (activity == null)
					throw new Exception("activity is null");

				// Checked after the log line, so even a rejected event shows up in the log.
				if (evCat == null)
					throw new Exception("evCat is null");

				Bundle b = new Bundle();
				b.putString(FirebaseAnalytics.Param.ITEM_VARIANT, evVal);
				// Empty strings, as trackEvent gets them for unused arguments, leave these
				// parameters out of the bundle.
				if (evCont != null && !evCont.isEmpty())
					b.putString(FirebaseAnalytics.Param.ITEM_NAME, evCont);
				if (evVal2 != null && !evVal2.isEmpty())
					b.putString(FirebaseAnalytics.Param.VALUE, evVal2);

				FirebaseAnalytics fa = FirebaseAnalytics.getInstance(activity);
				fa.logEvent(evCat, b);

			} catch (Exception e) {
				Log.e("MFT.CoordiExtContext", "trackEvent(): " + e);
			}
		}
	}

	private FREObject trackEvent(FREObject[] argv) {
		try {
			String evCat = argv[0].getAsString();
			String evVal = argv[1].getAsString();
			String evCont = argv[2].getAsString();
			String evVal2 = argv[3].getAsString();
			logEvent(evCat, evVal, evCont, evVal2);
		} catch (Exception e) {
			Log.e("MFT.CoordiExtContext", "trackEvent(): " + e);
		}

		return null;
	}

	//endregion

	//region open PDF

	private FREObject openPDF(FREObject[] argv) {
		try {
			Activity activity = this.activityRef.get();
			if (activity == null)
				throw new Exception("activity is null");

			String pdfPath = argv[0].getAsString();
			Log.i("MFT.CoordiExtContext", "opening PDFPresenter activity for: " + pdfPath);

			Intent pdfOpenIntent = new Intent(Intent.ACTION_VIEW);
			pdfOpenIntent.setDataAndType(FileProvider.buildUri(pdfPath), "application/pdf");
			// NO_HISTORY keeps the viewer out of the activity history once the user leaves it.
			pdfOpenIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			try {
				// The chooser lets the user pick a viewer. ActivityNotFoundException, which covers
				// the case where no app can show the PDF, is logged separately from other
				// failures.
				activity.startActivity(Intent.createChooser(pdfOpenIntent, "open PDF"));
			} catch (android.content.ActivityNotFoundException ex) {
				Log.e("MFT.CoordiExtContext", "openPDF(): no activity to open PDF!");
			}
		} catch (Exception e) {
			Log.e("MFT.CoordiExtContext", "openPDF(): " + e);
		}

		return null;
	}

	//endregion

	//region restart app

	static void restartApp() {
		synchronized (CoordiExtContext.class) {
			if (current != null) {
				Log.d("MFT.CoordiExtContext", ">> restarting App");

				Activity activity = current.activityRef.get();
				if (activity != null) {
					// Schedules the launch intent 100 ms ahead with an RTC alarm, then requests
					// the exit. FLAG_CANCEL_CURRENT replaces any earlier pending intent with
					// request code 123456, and FLAG_IMMUTABLE is added only on API 23 (M) and
					// later.
					Intent restartIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
					AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);

					if (restartIntent != null && am != null) {
						restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						PendingIntent intent = PendingIntent.getActivity(activity, 123456, restartIntent,
							(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT));

						am.set(AlarmManager.RTC, System.currentTimeMillis() + 100, intent);
					}
				}

				// The exit is requested even when no alarm could be set, but only while a context
				// is current.
				exitApp();
			}
		}
	}

	//endregion

	static Activity getCurrentActivity() {
		// Returns null when no context is current, before init has stored an activity, or after
		// the activity has been collected.
		synchronized (CoordiExtContext.class) {
			Activity activity = null;
			if (current != null)
				activity = current.activityRef.get();
			return activity;
		}
	}

	//region init functions as map

	@Override
	public Map<String, FREFunction> getFunctions() {
		// The keys are the names the ActionScript side calls; note that "trackScreenName" maps to
		// trackScreen. Each lambda ignores its context parameter and acts on this instance.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

		functionMap.put("init", (context, argv) -> init(argv));
		functionMap.put("scan", (context, argv) -> scan());
		functionMap.put("connect", (context, argv) -> connect(argv));
		functionMap.put("disconnect", (context, argv) -> disconnect());
		functionMap.put("calibrate", (context, argv) -> calibrate());
		functionMap.put("isConnected", (context, argv) -> isConnected());
		functionMap.put("enableEnergySaveMode", (context, argv) -> enableEnergySaveMode(argv));
		functionMap.put("getLanguage", (context, argv) -> getLanguage());
		functionMap.put("getOperatingSystem", (context, argv) -> getOperatingSystem());
		functionMap.put("getComputerModel", (context, argv) -> getComputerModel());
		functionMap.put("setActorRange", (context, argv) -> setActorRange(argv));
		functionMap.put("enableTracking", (context, argv) -> enableTracking(argv));
		functionMap.put("trackScreenName", (context, argv) -> trackScreen(argv));
		functionMap.put("trackEvent", (context, argv) -> trackEvent(argv));
		functionMap.put("openPDF", (context, argv) -> openPDF(argv));
		functionMap.put("log", (context, argv) -> log(argv));

		functionMap.put("activate", (context, argv) -> activate());
		functionMap.put("deactivate", (context, argv) -> deactivate());

		return functionMap;
	}

	//endregion

	//region log functions

	private FREObject log(FREObject[] argv) {
		try {
			final int level = argv[0].getAsInt();
			String str = argv[1].getAsString();
			// Levels 0 to 3 map to error, warning, info and debug; any other value, such as 7 or
			// -1, logs as verbose.
			switch (level) {
				case 0:
					Log.e("MFT.CoordiLog", str);
					break;
				case 1:
					Log.w("MFT.CoordiLog", str);
					break;
				case 2:
					Log.i("MFT.CoordiLog", str);
					break;
				case 3:
					Log.d("MFT.CoordiLog", str);
					break;
				default:
					Log.v("MFT.CoordiLog", str);
					break;
			}
		} catch (Exception e) {
			Log.e("MFT.CoordiExtContext", "log(): " + e);
		}

		return null;
	}

	//endregion

}
