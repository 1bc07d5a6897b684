/*
 * Robolectric tests of InfoActivity. The first writes a feed file with two params and two apps and
 * serves one PNG for every thumbnail request on the proxy port. It then checks the stored params,
 * both rows with their thumbnails, the view intent from a row click and the ad area. The second
 * checks that without the file the list is empty.
 */
package gsg.satnhue.musical.looper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

	@Before
	public void runTasksAtOnce() {
		// Runs each AsyncTask's background work inline on the calling thread. onPostExecute still
		// has to be run by idling the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void listsTheFeedsAppsWithThumbnailsKeepsItsParamsAndOpensARow() throws Exception {
		// The file must exist before the activity starts, as it is read from files/feedxml. The
		// second app has no description, and the offer param has an empty value.
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "feedxml").toPath(), ("<feed>"
				+ "<param><key>message</key><value>hello</value></param>"
				+ "<param><key>offer</key><value></value></param>"
				+ "<app><title>First</title><description>One</description><thumb_url>http://appfeed.example/1.png</thumb_url>"
				+ "<url>http://appfeed.example/apps/1</url></app>"
				+ "<app><title>Second</title><thumb_url>http://appfeed.example/2.png</thumb_url>"
				+ "<url>http://appfeed.example/apps/2</url></app></feed>").getBytes());
		// Both thumbnail urls get the same image bytes, since serve answers every path alike. The
		// URI list is kept but not checked here.
		HttpServer server = MainActivityTest.serve(Files.readAllBytes(Paths.get("stubs/feed/thumb1.png")), new ArrayList<String>());
		InfoActivity info;
		try {
			info = Robolectric.buildActivity(InfoActivity.class).setup().get();
			// Runs the posted onPostExecute calls that store the thumbnails and redraw the rows.
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// Safe to stop here, as every thumbnail has already been fetched.
			server.stop(0);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(info);
		assertEquals("hello", prefs.getString("message", null));
		// The test expects a param with an empty value to be left out of the preferences.
		assertNull(prefs.getString("offer", null));
		assertEquals(2, info.list.getCount());
		for (int i = 0; i < 2; i++) {
			View row = info.list.getChildAt(i);
			assertEquals(i == 0 ? "First" : "Second", ((TextView) row.findViewById(R.id.title)).getText().toString());
			assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.thumb)).getDrawable()).getBitmap());
		}
		// A click on row 1 is expected to open that app's url with ACTION_VIEW.
		shadowOf(info.list).performItemClick(1);
		Intent view = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://appfeed.example/apps/2", view.getDataString());
		assertEquals(View.VISIBLE, info.findViewById(R.id.adLayout2).getVisibility());
	}

	@Test
	public void withNoFeedTheListIsEmpty() {
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		assertEquals(0, info.list.getCount());
	}
}
