/*
 * Parses one fixed document, walks its sensors section with select and nextSibling, reads numbers
 * through the defaulting getters and checks Axis.parse on signed names; each test stands alone.
 */
package at.solmelin.mft.libCoordiANE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The settings rules that init and the service rest on. */
@RunWith(RobolectricTestRunner.class)
public class XMLSettingsTest {
	/**
	 * The padded radius and the fractional centerX drive the fallback cases, and the other element
	 * checks that nextSibling skips siblings with a different name.
	 */
	private static final String XML = "<settings><tracking enable='1'/><actorRange centerX='2.5' radius=' 3'/>"
			+ "<sensors><sensor type='USB' device='16'/><other/><sensor type='BTLE'><oversample>4</oversample></sensor></sensors></settings>";

	@Test
	public void selectAndSiblingsWalkTheSensorsSection() {
		// Reparsing the toString output checks that the selected section serializes to markup that
		// fromString accepts.
		XMLSettings sensors = XMLSettings.fromString(XMLSettings.fromString(XML).select("sensors").toString());
		XMLSettings first = sensors.select("sensor");
		assertEquals("USB", first.getString("@type"));
		XMLSettings second = first.nextSibling("sensor");
		assertEquals("BTLE", second.getString("@type"));
		assertEquals(4, second.getInt("oversample", 0));
		assertNull(second.nextSibling("sensor"));
		assertNull(sensors.select("calibration"));
		// A malformed path gives null instead of throwing.
		assertNull(sensors.select("]["));
		assertNull(XMLSettings.fromString("<settings>"));
	}

	@Test
	public void numbersFallBackWhenMissingOrMalformed() {
		XMLSettings s = XMLSettings.fromString(XML);
		assertEquals(1, s.getIntValue("tracking/@enable"));
		assertEquals(2.5, s.getDoubleValue("actorRange/@centerX"), 0.0);
		assertEquals(3.0, s.getDouble("actorRange/@radius", -1), 0.0);
		// The padded ' 3' reads as a double but not as an int.
		assertEquals(-1, s.getInt("actorRange/@radius", -1));
		assertEquals(-1, s.getInt("actorRange/@centerX", -1));
		assertEquals(7.0, s.getDouble("actorRange/@centerY", 7.0), 0.0);
		// A missing value read without a default comes back as 0.
		assertEquals(0, s.getIntValue("tracking/@missing"));
	}

	@Test
	public void axisParsesNameAndSign() {
		assertEquals(Axis.X, Axis.parse("x", Axis.Y));
		assertEquals(Axis.MINUS_Y, Axis.parse("-Y", Axis.X));
		assertEquals(Axis.MINUS_Z, Axis.parse("-z", Axis.X));
		// Empty and null input both yield the given default.
		assertEquals(Axis.Y, Axis.parse("", Axis.Y));
		assertEquals(Axis.X, Axis.parse(null, Axis.X));
		assertEquals("-x", Axis.MINUS_X.toString());
	}
}
