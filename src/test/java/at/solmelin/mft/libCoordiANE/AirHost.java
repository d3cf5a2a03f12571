/*
 * Plays the AIR runtime's part for tests. The constructor reads the Android-ARM initializer class
 * name from extension.xml, creates that class reflectively, initializes it and makes one context
 * bound to a Robolectric Activity. Status events from any thread land in the shared events list.
 * call and await both drain the main looper, so work the extension posts there runs before a test
 * reads results. Build one AirHost per test and close it at the end, which disposes the context
 * before the extension.
 */
package at.solmelin.mft.libCoordiANE;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the Adobe AIR runtime's part, as far as this extension sees it: reads extension.xml,
 * creates the initializer class named there, calls initialize() and createContext(), gives the
 * context its Activity, calls its functions by name and collects its status events.
 */
class AirHost {
	/** The status events in arrival order, each as "code level"; sensor threads add to it. */
	final List<String> events = new CopyOnWriteArrayList<>();
	/**
	 * setup() takes the Activity through create, start and resume, so the context gets a live
	 * Activity.
	 */
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	final FREExtension extension;
	/** Prints each status event as AIR hands it to the app. */
	boolean print = false;
	final FREContext context;
	private final Map<String, FREFunction> functions;

	AirHost() throws Exception {
		// The XPath yields the text of the first initializer element under the Android-ARM
		// platform. The trim() below drops the whitespace around that name in the XML.
		String initializer = XPathFactory.newInstance().newXPath().evaluate(
				"//platform[@name='Android-ARM']//initializer",
				DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("extension.xml")));
		extension = (FREExtension) Class.forName(initializer.trim()).getDeclaredConstructor().newInstance();
		extension.initialize();
		context = extension.createContext("");
		context.setActivity(activity);
		context.setStatusEventListener((code, level) -> {
			events.add(code + " " + level);
			if (print)
				System.out.println("StatusEvent code=" + code + " level=" + level);
		});
		functions = context.getFunctions();
	}

	/** Calls an extension function with strings, ints and booleans as arguments. */
	FREObject call(String name, Object... args) throws Exception {
		// Only Integer and Boolean are checked. Any other argument is cast to String, so a Long or
		// Double would throw ClassCastException.
		FREObject[] argv = new FREObject[args.length];
		for (int i = 0; i < args.length; ++i) {
			if (args[i] instanceof Integer)
				argv[i] = FREObject.newObject((Integer) args[i]);
			else if (args[i] instanceof Boolean)
				argv[i] = FREObject.newObject((Boolean) args[i]);
			else
				argv[i] = FREObject.newObject((String) args[i]);
		}
		// A name the context does not list gives null from the map and so a NullPointerException
		// here. Idling the main looper afterwards runs whatever the function posted there before
		// the result returns.
		FREObject result = functions.get(name).call(context, argv);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return result;
	}

	/** Waits up to 10 s of real time, running the main looper, for an event that starts with prefix. */
	String await(String prefix) throws InterruptedException {
		// 200 rounds of 50 ms make the 10 s. The list is searched after each idle, so events
		// posted to the main looper count too. The first match in arrival order is returned, which
		// may be an event from before this call. Returns null on timeout.
		for (int i = 0; i < 200; ++i) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			for (String e : events) {
				if (e.startsWith(prefix))
					return e;
			}
			Thread.sleep(50);
		}
		return null;
	}

	/**
	 * The context is disposed before the extension that created it.
	 */
	void close() {
		context.dispose();
		extension.dispose();
	}
}
