/*
 * Drives the Main activity end to end under Robolectric: it checks the launcher entry, layout,
 * menu and dialogs, then feeds in synthetic airfoil photos through the picker result and the share
 * intent. It also checks the red preview marking, the cropping done by the border sliders and the
 * ranked search results. Photos are drawn with AWT from the raw profile database and written as
 * JPEGs into a temporary folder that JUnit clears after each test. The ShareLauncher helpers start
 * the activity from a share intent, find result rows and idle the main looper until results show.
 */
package de.evmerel.airfoilfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes an 800x400 photo: the named profile of the database, dark on light, tilted 4 degrees
	 * and seen from the other side (leading edge on the right).
	 */
	private File photo(String profileName) throws IOException {
		// The points of a profile follow its name line and run until the next line starting with
		// NACA, or to the end of the file for the last profile.
		List<String> lines = Files.readAllLines(Paths.get("src/main/res/raw/profiles"));
		Path2D outline = new Path2D.Double();
		for (int i = lines.indexOf(profileName) + 1; i < lines.size() && !lines.get(i).startsWith("NACA"); i++) {
			String[] xy = lines.get(i).split(" ");
			// The chord spans 560 px and thickness is scaled by 70, with y negated because image y
			// grows downward; for example (0.5, 0.1) becomes (280, -7).
			double x = Double.parseDouble(xy[0]) * 560, y = -Double.parseDouble(xy[1]) * 70;
			// The first point starts the path and later ones extend it; fill closes the open
			// outline.
			if (outline.getCurrentPoint() == null)
				outline.moveTo(x, y);
			else
				outline.lineTo(x, y);
		}
		// An RGB type without alpha, which the JPEG writer accepts.
		BufferedImage image = new BufferedImage(800, 400, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// Antialiasing leaves blended edge pixels as in a real photo, which is why the red check
		// below skips mid-brightness pixels.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(225, 222, 215));
		g.fillRect(0, 0, 800, 400);
		// These transforms act on the outline in reverse order: mirror, shift by the chord, tilt,
		// then place. The trailing edge (x 0 after scaling, mirrored to 560, shifted to 0) lands
		// at (120, 200); the leading edge (x 0 mirrored to 560) lands near (679, 161).
		g.translate(120, 200);
		g.rotate(Math.toRadians(-4));
		g.translate(560, 0);
		g.scale(-1, 1);
		g.setColor(new Color(40, 38, 45));
		g.fill(outline);
		// newFile creates an empty file, which ImageIO then overwrites.
		File file = folder.newFile();
		ImageIO.write(image, "jpg", file);
		return file;
	}

	/**
	 * Assumes the preview already holds a bitmap drawable; otherwise the cast or getBitmap fails.
	 */
	private static Bitmap preview(Activity main) {
		return ((BitmapDrawable) ((ImageView) main.findViewById(R.id.image_preview)).getDrawable()).getBitmap();
	}

	/** Drags the slider to the given progress as a finger would. */
	private static void drag(SeekBar slider, int progress) {
		// Maps progress onto the track between the paddings, e.g. width 1000, paddings 16,
		// progress 50 of 100 gives 16 + 968 * 0.5 = 500.
		float x = slider.getPaddingLeft() + (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight())
				* progress / (float) slider.getMax();
		// Unlike setProgress, a down and up at one spot goes through the touch path, so listeners
		// see a user change.
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, slider.getHeight() / 2f, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, slider.getHeight() / 2f, 0));
	}

	/**
	 * Relies on the dialog's message text being the first child of its view.
	 */
	private static String messageOf(AlertDialog dialog) {
		return ((TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).getText().toString();
	}

	@Test
	public void opensWithItsViewsAndMenu() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Main must be the activity the launcher starts.
		assertEquals(Main.class.getName(),
				main.getPackageManager().getLaunchIntentForPackage(main.getPackageName()).getComponent().getClassName());
		assertTrue(main.findViewById(R.id.image_preview) instanceof ImageView);
		assertEquals(View.VISIBLE, main.findViewById(R.id.sliders_and_button).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.progress).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.result_list).getVisibility());
		assertEquals(100, ((SeekBar) main.findViewById(R.id.mod_border_right)).getMax());
		assertEquals(1000, ((SeekBar) main.findViewById(R.id.mod_contrast)).getMax());
		// getIdentifier yields 0 for a missing name, so this proves all ten result rows exist.
		for (int rank = 0; rank < 10; rank++)
			assertNotNull(ShareLauncher.resultName(main, rank));
		Menu menu = new RoboMenu(main);
		assertTrue(main.onCreateOptionsMenu(menu));
		assertEquals("Load new image", menu.findItem(R.id.menu_load_new_image).getTitle().toString());
		assertEquals("How to", menu.findItem(R.id.menu_howto).getTitle().toString());
		assertEquals("About", menu.findItem(R.id.menu_about).getTitle().toString());
	}

	@Test
	public void howToAndAboutDialogsAreFilledIn() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// clickMenuItem routes through the activity's item handling, which shows the dialog.
		shadowOf(main).clickMenuItem(R.id.menu_howto);
		String howTo = messageOf(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(howTo, howTo.contains("Airfoil Finder") && howTo.contains("Load new image") && howTo.contains("Find airfoil"));

		shadowOf(main).clickMenuItem(R.id.menu_about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Airfoil Finder v1.0", shadowOf(about).getTitle().toString());
		assertTrue(messageOf(about), messageOf(about).contains(" 12 profiles"));
	}

	@Test
	public void runButtonBeforeAnImageOpensThePickerAndThePickedPhotoIsShown() throws IOException {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.button_run).performClick();
		assertEquals(main.getString(R.string.toast_choose_profile_image), ShadowToast.getTextOfLatestToast());
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		assertEquals("image/jpeg", pick.getType());

		// receiveResult hands the picked file URI back as the picker would; ShadowMediaStoreImages
		// decodes it at full 800x400 size.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo("NACA 2412"))));
		assertEquals(800, preview(main).getWidth());
		assertEquals(400, preview(main).getHeight());
	}

	@Test
	public void sharedPhotoShowsTheSectionRed() throws IOException {
		File file = photo("NACA 4412");
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg");
		List<ResolveInfo> receivers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(send, 0);
		// Main must be the first activity offered for shared JPEGs.
		assertEquals(Main.class.getName(), receivers.get(0).activityInfo.name);
		Bitmap preview = preview(ShareLauncher.share(file));
		BufferedImage photo = ImageIO.read(file);
		int cyan = 0;
		for (int y = 0; y < 400; y++)
			for (int x = 0; x < 800; x++) {
				// Band 1 is green; both drawn colours are near grey, so it serves as brightness.
				// The silhouette (green 38) stays below 60 and the background (green 222) above
				// 200 despite JPEG noise. Pixels in between are not checked.
				int brightness = photo.getRaster().getSample(x, y, 1), pixel = preview.getPixel(x, y);
				if (brightness < 60)
					assertEquals("at " + x + "," + y, 0xffff0000, pixel);
				else if (brightness > 200)
					assertEquals("at " + x + "," + y, 0, pixel & 0xff0000);
				// Only requires that some pixel is opaque cyan somewhere in the preview.
				if (pixel == 0xff00ffff)
					cyan++;
			}
		assertTrue(cyan > 0);
	}

	@Test
	public void leftSliderPushesTheRightOneAndCropsThePreview() throws IOException {
		Main main = ShareLauncher.share(photo("NACA 2412"));
		SeekBar left = main.findViewById(R.id.mod_border_left), right = main.findViewById(R.id.mod_border_right);
		drag(right, 50);
		assertTrue(preview(main).getWidth() < 800);
		// Dragging left past the right slider's 50 must push the right one along rather than cross
		// it.
		drag(left, 80);
		// Checked against 50 rather than 80 so the activity may clamp the value.
		assertTrue(left.getProgress() > 50);
		assertEquals(left.getProgress(), right.getProgress());
	}

	@Test
	public void searchRanksThePhotographedProfileFirstAndBlocksLoading() throws Exception {
		Main main = ShareLauncher.share(photo("NACA 4412"));
		main.findViewById(R.id.button_run).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.sliders_and_button).getVisibility());
		// While the search runs, loading a new image must start no picker.
		shadowOf(main).clickMenuItem(R.id.menu_load_new_image);
		assertNull(shadowOf(main).getNextStartedActivity());

		// Waits up to two minutes, idling the main looper.
		ShareLauncher.awaitResults(main);
		String best = ShareLauncher.resultName(main, 0).getText().toString();
		// E.g. "97.3% - NACA 4412" gives the substring "97.3", which must exceed 90.
		assertTrue(best, best.endsWith("% - NACA 4412") && Double.parseDouble(best.substring(0, best.indexOf('%'))) > 90);
		for (int rank = 0; rank < 10; rank++) {
			// Every rank shows a one-decimal percentage and a four-digit NACA name and has an
			// image.
			assertTrue(ShareLauncher.resultName(main, rank).getText().toString().matches("\\d{1,3}\\.\\d% - NACA \\d{4}"));
			int image = main.getResources().getIdentifier("result_image" + rank, "id", main.getPackageName());
			assertNotNull(((ImageView) main.findViewById(image)).getDrawable());
		}
	}
}
