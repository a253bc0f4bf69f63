/*
 * Tests ProfileCleanup's normalising, ordering comparison and file output on Profiles built in
 * code. Robolectric provides the downloads directory that the file is written to, and it allows a
 * bare Main to be created so its private valuePattern can be read by reflection. This checks that
 * the written lines are the ones Main parses.
 */
package de.evmerel.airfoilfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileCleanupTest {

	/** Leading edge at the origin, chord 1 along the x-axis, thickness 1. */
	private static final double[][] NORMALISED = {{1, 0}, {0.3, 0.6}, {0, 0}, {0.4, -0.4}};

	/**
	 * Adds the points in the given order as the boxed pairs addPoints takes.
	 */
	private static Profile profile(String name, double[][] points) {
		Profile p = new Profile(0, name);
		for (double[] pt : points)
			p.addPoints(new Double[] {pt[0], pt[1]});
		return p;
	}

	@Test
	public void fixPointsNormalisesAShiftedTiltedScaledProfile() {
		// Each point is rotated 10 degrees, scaled by 3 and shifted by (5, 2): the trailing edge
		// (1, 0) becomes about (7.954, 2.521) and the leading edge becomes (5, 2).
		double a = Math.toRadians(10);
		Profile p = new Profile(0, "moved");
		for (double[] pt : NORMALISED)
			p.addPoints(new Double[] {5 + 3 * (pt[0] * Math.cos(a) - pt[1] * Math.sin(a)),
					2 + 3 * (pt[0] * Math.sin(a) + pt[1] * Math.cos(a))});
		// fixPoints must undo all three in place, keeping point order.
		ProfileCleanup.fixPoints(p);
		for (int i = 0; i < NORMALISED.length; i++) {
			assertEquals(NORMALISED[i][0], p.getPoints().get(i)[0], 1e-5);
			assertEquals(NORMALISED[i][1], p.getPoints().get(i)[1], 1e-5);
		}
	}

	@Test
	public void comparePointValuesTellsEqualProfilesFromDifferentOnes() {
		Profile p = profile("p", NORMALISED), same = profile("same", NORMALISED);
		Profile thicker = profile("thicker", new double[][] {{1, 0}, {0.3, 0.7}, {0, 0}, {0.4, -0.3}});
		Profile fewer = profile("fewer", new double[][] {{1, 0}, {0.3, 0.6}, {0, 0}});
		assertEquals(0, ProfileCleanup.comparePointValues(p, same));
		// The sign follows argument order: thicker's upper point (0.7 against 0.6) makes it the
		// larger one.
		assertTrue(ProfileCleanup.comparePointValues(p, thicker) < 0);
		assertTrue(ProfileCleanup.comparePointValues(thicker, p) > 0);
		// Only inequality is required for different point counts, not a sign.
		assertNotEquals(0, ProfileCleanup.comparePointValues(p, fewer));
	}

	@Test
	public void printProfilesToFileWritesWhatMainReadsBack() throws Exception {
		Profile first = profile("NACA 0012", NORMALISED);
		// Values below 0.001 are written by Double.toString in exponent form, so this profile
		// tests that such text still matches valuePattern and parses back exactly.
		Profile second = profile("TINY", new double[][] {{1, 0.0001}, {0.00005, -0.00002}, {0, 0}});
		ProfileCleanup.printProfilesToFile(new Profile[] {first, second});

		// valuePattern is an instance field, so a plain Main instance is needed to read it.
		Field field = Main.class.getDeclaredField("valuePattern");
		field.setAccessible(true);
		Pattern valuePattern = (Pattern) field.get(new Main());
		List<String> lines = Files.readAllLines(new File(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "profiles.dat").toPath());
		// One name line per profile plus one line per point: 4 + 3 + 2 = 9.
		assertEquals(first.getPoints().size() + second.getPoints().size() + 2, lines.size());
		int line = 0;
		for (Profile p : new Profile[] {first, second}) {
			// Name lines must not parse as values, or a reader could not tell profiles apart.
			assertFalse(valuePattern.matcher(lines.get(line)).matches());
			assertEquals(p.getName(), lines.get(line++));
			for (Double[] pt : p.getPoints()) {
				Matcher m = valuePattern.matcher(lines.get(line));
				assertTrue(lines.get(line++), m.matches());
				// Groups 1 and 2 hold x and y; Double equality demands an exact round trip.
				assertEquals(pt[0], Double.valueOf(m.group(1)));
				assertEquals(pt[1], Double.valueOf(m.group(2)));
			}
		}
	}
}
