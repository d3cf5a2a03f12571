/*
 * Checks the context's functions outside the sensor flow, each on a fresh AirHost as AIR would
 * call them. The tests cover language, OS and model strings, tracking into FirebaseAnalytics, PDF
 * sharing through the content provider, log levels, the deactivation exit timer, CallbackTimer and
 * dispose. The tests change the JVM-wide default locale, so tearDown resets it before closing.
 */
package at.solmelin.mft.libCoordiANE;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import at.solmelin.mft.sensor.CallbackTimer;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The extension context's own jobs, each through its function as AIR calls it. */
@RunWith(RobolectricTestRunner.class)
public class ExtContextTest {
	private AirHost air;

	@Before
	public void setUp() throws Exception {
		air = new AirHost();
	}

	@After
	public void tearDown() {
		// Without this reset, later tests would inherit the German or Portuguese default.
		Locale.setDefault(Locale.US);
		air.close();
	}

	@Test
	public void languageOperatingSystemAndModel() throws Exception {
		Locale.setDefault(Locale.GERMAN);
		// German maps to de, while Portuguese falls back to en.
		assertEquals("de", air.call("getLanguage").getAsString());
		Locale.setDefault(new Locale("pt"));
		assertEquals("en", air.call("getLanguage").getAsString());
		// The result joins Android, the release and the API level in parentheses.
		assertEquals("Android " + Build.VERSION.RELEASE + " (API 35)", air.call("getOperatingSystem").getAsString());
		assertEquals(Build.MANUFACTURER + " " + Build.MODEL, air.call("getComputerModel").getAsString());
	}

	@Test
	public void trackingReachesAnalyticsOnlyWhileEnabled() throws Exception {
		// Tracking starts off, so the first trackEvent must not reach analytics.
		air.call("init", "<settings><tracking enable='0'/></settings>");
		air.call("trackEvent", "off", "", "", "");
		air.call("enableTracking", true);
		air.call("trackScreenName", "menu", "");
		air.call("trackEvent", "play", "", "", "");
		air.call("trackEvent", "level", "easy", "forest", "3");
		air.call("enableTracking", false);
		air.call("trackScreenName", "hidden", "Game");
		// An empty second argument becomes MFT. For level, easy, forest and 3 go to item_variant,
		// item_name and value, and empty fields are left out. The hidden screen sent after
		// disabling is absent.
		assertEquals(Arrays.asList("screen menu (MFT)", "event play {item_variant=MFT}",
				"event level {item_name=forest, item_variant=easy, value=3}"),
				FirebaseAnalytics.getInstance(air.activity).getSent());
	}

	@Test
	public void openPdfOffersTheFileThroughTheProvider() throws Exception {
		File pdf = File.createTempFile("manual", ".pdf");
		Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
		air.call("init", "<settings/>");
		air.call("openPDF", pdf.getPath());
		Intent chooser = shadowOf(air.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		Uri uri = view.getData();
		// The content URI is the provider authority followed by the file's own path.
		assertEquals("content://at.solmelin.mft.provider/" + pdf.getPath(), uri.toString());

		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		assertEquals("application/pdf", resolver.getType(uri));
		// Opened for rw, the descriptor still reads the file, but the write must throw
		// IOException, so fail is never reached.
		try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "rw")) {
			assertEquals("%PDF-1.4", new String(new FileInputStream(fd.getFileDescriptor()).readAllBytes()));
			new FileOutputStream(fd.getFileDescriptor()).write(1);
			fail("written");
		} catch (IOException expected) {
		}
		File text = File.createTempFile("notes", ".txt");
		// Both a non-PDF file and a PDF path that does not exist are refused with
		// FileNotFoundException.
		for (Uri refused : new Uri[] { FileProvider.buildUri(text.getPath()), FileProvider.buildUri(pdf.getPath() + ".gone.pdf") }) {
			try {
				resolver.openFileDescriptor(refused, "r").close();
				fail(refused.toString());
			} catch (FileNotFoundException expected) {
			}
		}
		// getType answers only for PDFs and gives null for the text file.
		assertNull(resolver.getType(FileProvider.buildUri(text.getPath())));
	}

	@Test
	public void logLandsAtItsLevel() throws Exception {
		for (int level = 0; level <= 4; ++level)
			air.call("log", level == 4 ? -1 : level, "line " + level);
		int[] types = { Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG, Log.VERBOSE };
		int i = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MFT.CoordiLog")) {
			assertEquals("line " + i, item.msg);
			assertEquals(types[i++], item.type);
		}
		assertEquals(5, i);
	}

	@Test
	public void deactivatedForTwoMinutesExitsUnlessActivated() throws Exception {
		// Activating after 119 s cancels the timeout, and 300 s later there is still no exit. A
		// full 120 s of deactivation then sends goto @EXIT_APP as the only event.
		air.call("deactivate");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
		air.call("activate");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
		assertFalse(air.events.contains("goto @EXIT_APP"));
		air.call("deactivate");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
		assertEquals(Arrays.asList("goto @EXIT_APP"), air.events);
	}

	@Test
	public void aRepeatingTimerRunsUntilStopped() {
		int[] runs = { 0 };
		CallbackTimer[] selfStopping = { null };
		// The array slot lets the callback reach its own timer. It stops on run 3, so 10 s at a 1
		// s period gives exactly 3 runs.
		selfStopping[0] = new CallbackTimer(() -> {
			if (++runs[0] == 3)
				selfStopping[0].stop();
		});
		selfStopping[0].start(1000, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(3, runs[0]);

		CallbackTimer immediate = new CallbackTimer(() -> ++runs[0]);
		// With period 0 each run posts the next. Two runOneTask calls give two runs, and after
		// stop idle runs nothing more, so 3 + 2 = 5.
		immediate.start(0, true);
		shadowOf(Looper.getMainLooper()).runOneTask();
		shadowOf(Looper.getMainLooper()).runOneTask();
		immediate.stop();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, runs[0]);
	}

	@Test
	public void disposeUnbindsAndDropsLaterEvents() throws Exception {
		air.call("init", "<settings><sensors/></settings>");
		assertTrue(air.await("isInitialized") != null);
		// Disposing the context alone unbinds the one service connection. After that, sendGoto
		// logs a warning instead of reaching AIR.
		air.context.dispose();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		CoordiExtContext.sendGoto("START");
		assertFalse(air.events.contains("goto START"));
		assertEquals("flash_goto(): extension context disposed!", ShadowLog.getLogsForTag("MFT.CoordiExtContext").stream()
				.filter(l -> l.type == Log.WARN).reduce((a, b) -> b).get().msg);
	}
}
