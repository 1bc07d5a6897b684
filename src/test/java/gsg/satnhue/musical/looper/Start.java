/*
 * Drives the same path a user takes and prints each stage. It waits up to 10 s, polling every 100
 * ms, for the eighth loop and the saved feed, then prints the info text, each loop's PCM size and
 * the feed size. It then follows back into InfoActivity, lets thumbnails arrive over 5 s of
 * idling, prints each row and taps the first one.
 */
package gsg.satnhue.musical.looper;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Starts the app in Robolectric, its host here, and prints what its screens show.
// Not a test: the README's start command runs it, with the feed stand-in on the proxy port.
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		File feed = new File(main.getFilesDir(), "feedxml");
		// If the wait runs out, a loop still null throws at its length below, and a missing feed
		// prints as 0 bytes.
		for (int i = 0; i < 100 && (main.notes[7] == null || !feed.exists()); i++)
			Thread.sleep(100);
		System.out.println("Main screen: " + main.infoText.getText());
		for (int i = 0; i < 8; i++)
			System.out.println("Loop " + (i + 1) + ": " + main.notes[i].length + " bytes of PCM");
		System.out.println("files/feedxml: " + feed.length() + " bytes");

		main.onBackPressed();
		// InfoActivity is built from the intent that MainActivity's back started.
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// Unlike the tests, no executor is overridden here, so thumbnail downloads need real time,
		// and each idle runs the callbacks that have arrived.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("More apps:");
		// Only rows the list has laid out are children, so the count can be below the number of
		// apps.
		for (int i = 0; i < info.list.getChildCount(); i++) {
			View row = info.list.getChildAt(i);
			System.out.println("  " + ((TextView) row.findViewById(R.id.title)).getText() + " - "
					+ ((TextView) row.findViewById(R.id.description)).getText() + ", thumbnail "
					+ (((BitmapDrawable) ((ImageView) row.findViewById(R.id.thumb)).getDrawable()).getBitmap() != null ? "shown" : "missing"));
		}
		// The click goes through the list's own listener, which is expected to start a view
		// intent.
		info.list.performItemClick(info.list.getChildAt(0), 0, 0);
		System.out.println("A tap on row 1 opens " + shadowOf(info).getNextStartedActivity().getData());
	}
}
