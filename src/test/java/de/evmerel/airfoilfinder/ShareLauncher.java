package de.evmerel.airfoilfinder;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the phone's part of sharing a photo to the app: starts Main with an ACTION_SEND intent
 * for the JPEG given by -Dimage=PATH, taps the run button and prints the ten best matches.
 * Run it with: mvn -q test -Dtest=ShareLauncher -Dimage=PATH
 */
@RunWith(RobolectricTestRunner.class)
public class ShareLauncher {

	static Main share(File jpeg) {
		Intent intent = new Intent(Intent.ACTION_SEND)
				.setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(jpeg));
		return Robolectric.buildActivity(Main.class, intent).setup().get();
	}

	/** Idles the main looper until the search's results show, for two minutes at most. */
	static void awaitResults(Main main) throws InterruptedException {
		View resultList = main.findViewById(R.id.result_list);
		long end = System.currentTimeMillis() + 120000;
		while (resultList.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	static TextView resultName(Main main, int rank) {
		return main.findViewById(main.getResources().getIdentifier("result_name" + rank, "id", main.getPackageName()));
	}

	@Test
	public void run() throws InterruptedException {
		Main main = share(new File(System.getProperty("image")));
		main.findViewById(R.id.button_run).performClick();
		awaitResults(main);
		for (int rank = 0; rank < 10; rank++)
			System.out.println(resultName(main, rank).getText());
	}
}
