/*
 * Robolectric tests of MainActivity and PrefActivity. They cover start-up decoding of the eight
 * loops, the note and play buttons, the audio written to the track, stopping play on change, back
 * and destroy, the settings round trip and saving the feed. Most tests first call start(), which
 * builds the activity and polls until notes[7] is filled, so decoding is done before any assert.
 * AsyncTasks run inline, and played audio is captured through ShadowAudioTrack's data listener.
 * serve, also used by InfoActivityTest, answers on the http.proxyPort port with fixed bytes and
 * records the request URIs.
 */
package gsg.satnhue.musical.looper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	MainActivity main;

	@Before
	public void runTasksAtOnce() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void startShowsTheDefaultsAndDecodesTheEightLoops() throws Exception {
		start();
		// These are the titles expected before PrefActivity has saved any style_list_title or
		// speed_list_title.
		assertEquals("Style: Rock     Speed: Slow", main.infoText.getText().toString());
		for (int i = 0; i < 8; i++) {
			// about a second of 44100 Hz mono 16-bit PCM, from that loop's own file
			assertTrue(main.notes[i].length > 88200 && main.notes[i].length < 100000);
			// getPCM on the same asset path must give the same bytes, so slot i holds rock_slow
			// file i+1 and no other.
			assertArrayEquals(main.getPCM("rock_slow/" + (i + 1) + ".mp3").toByteArray(), main.notes[i]);
		}
		assertEquals(View.VISIBLE, main.findViewById(R.id.adLayout).getVisibility());
	}

	@Test
	public void aTouchOnANoteMakesItCurrentAndShowsItOn() throws Exception {
		start();
		touch(main.buttonnotes[2]);
		assertEquals(2, main.currentnote);
		for (int i = 0; i < 8; i++)
			assertImage(i == 2 ? R.drawable.notebutton_on : R.drawable.notebutton, main.buttonnotes[i]);
	}

	@Test
	public void playWritesTheCurrentLoopOverAndOverAndTheNextPassPlaysANewNote() throws Exception {
		start();
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.write(data, 0, data.length);
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			touch(main.buttonnotes[2]);
			touch(main.playButton);
			assertImage(R.drawable.playbutton_on, main.playButton);
			// Each pass is expected to write the loop without its first 3000 bytes. For example, a
			// 90000-byte note gives a pass of 87000 bytes.
			int pass = main.notes[2].length - 3000;
			waitFor(() -> written.size() > pass);
			touch(main.buttonnotes[4]);
			// A note touched mid-pass is expected to sound only from a later pass. Integer
			// division counts the passes already written, and +2 skips the one in progress and one
			// more. For example, 100000 bytes written with a pass of 87000 gives next 3, checked
			// at bytes 261000 to 348000.
			int next = written.size() / pass + 2;
			waitFor(() -> written.size() > (next + 1) * pass);
			touch(main.playButton);
			assertImage(R.drawable.playbutton, main.playButton);
			byte[] all = written.toByteArray();
			// The very first pass must be note 2 alone, from byte 3000 on.
			assertArrayEquals(Arrays.copyOfRange(main.notes[2], 3000, main.notes[2].length), Arrays.copyOfRange(all, 0, pass));
			assertArrayEquals(Arrays.copyOfRange(main.notes[4], 3000, main.notes[4].length),
					Arrays.copyOfRange(all, next * pass, (next + 1) * pass));
			// Gives the last write after stop time to land, then expects no growth over the next
			// 200 ms.
			Thread.sleep(200);
			int stopped = written.size();
			Thread.sleep(200);
			assertEquals(stopped, written.size());
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void playWaitsForItsNoteToBeDecoded() throws Exception {
		start();
		// as just after launch, while the parse thread is still at notes 1 and 8
		byte[] first = main.notes[0];
		main.notes[0] = main.notes[7] = null;
		touch(main.playButton);
		// With notes[0] null, touching play leaves on false.
		assertFalse(main.on);
		main.notes[0] = first;
		touch(main.playButton);
		// notes[7] is still null, yet play starts once notes[0] is back. Progress above 0 shows
		// the thread running.
		waitFor(() -> main.loopbar.getProgress() > 0);
		Thread play = main.playthread;
		// Choosing a note whose data is still null must not end the play thread, which is expected
		// to be alive 300 ms later.
		touch(main.buttonnotes[7]);
		Thread.sleep(300);
		assertTrue(play.isAlive());
		touch(main.playButton);
	}

	@Test
	public void destroyWhilePlayingStopsPlay() throws Exception {
		ActivityController<MainActivity> controller = start();
		touch(main.playButton);
		// Destroy alone has to end play. The thread gets 2 s to finish.
		controller.pause().stop().destroy();
		Thread play = main.playthread;
		play.join(2000);
		assertFalse(play.isAlive());
	}

	@Test
	public void changeStopsPlayAndTheChosenStyleAndSpeedAreShownAndDecoded() throws Exception {
		start();
		touch(main.playButton);
		// Change must stop play before the settings open.
		touch(main.btnChange);
		assertFalse(main.on);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		PrefActivity pref = Robolectric.buildActivity(PrefActivity.class, started.intent).setup().get();
		// Row 0 is the style list and row 1 the speed list. Entry 1 of each gives Hard Rock and
		// Fast, as the asserts below show.
		choose(pref, 0, 1);
		choose(pref, 1, 1);
		pref.onBackPressed();
		assertEquals(1, shadowOf(pref).getResultCode());
		assertTrue(shadowOf(pref).getResultIntent().getBooleanExtra("haschanged", false));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		assertEquals("hardrock", prefs.getString("style_list", null));
		assertEquals("Hard Rock", prefs.getString("style_list_title", null));

		// Hands PrefActivity's result back as onActivityResult, which is expected to show the new
		// titles and fill notes from hardrock_fast.
		shadowOf(main).receiveResult(started.intent, 1, shadowOf(pref).getResultIntent());
		assertEquals("Style: Hard Rock     Speed: Fast", main.infoText.getText().toString());
		byte[] last = main.getPCM("hardrock_fast/8.mp3").toByteArray();
		// notes[7] is the slot start() also waits on, so once it matches, the reload is taken as
		// done and notes[0] is checked.
		waitFor(() -> Arrays.equals(last, main.notes[7]));
		assertArrayEquals(main.getPCM("hardrock_fast/1.mp3").toByteArray(), main.notes[0]);
	}

	@Test
	public void leavingTheSettingsWithNoChangeReturnsHaschangedFalse() {
		PrefActivity pref = Robolectric.buildActivity(PrefActivity.class).setup().get();
		// the style that is already set
		choose(pref, 0, 0);
		pref.onBackPressed();
		assertEquals(1, shadowOf(pref).getResultCode());
		assertFalse(shadowOf(pref).getResultIntent().getBooleanExtra("haschanged", true));
	}

	@Test
	public void startSavesTheServedFeed() throws Exception {
		List<String> asked = new ArrayList<String>();
		HttpServer server = serve("<feed><app><title>A</title></app></feed>\n".getBytes(), asked);
		try {
			start();
		} finally {
			server.stop(0);
		}
		// Through the proxy the request line carries the absolute URL, so the recorded URI is the
		// whole feed URL with its src parameter.
		assertEquals(Arrays.asList(MainActivity.URL + "?src=" + BuildConfig.APPLICATION_ID), asked);
		assertEquals("<feed><app><title>A</title></app></feed>\n",
				new String(Files.readAllBytes(new File(main.getFilesDir(), "feedxml").toPath())));
	}

	@Test
	public void withNoFeedServerNoFeedIsSavedAndTheMainScreenRunsOn() throws Exception {
		start();
		// With no server on the proxy port the fetch fails, no file is written and touches still
		// work.
		assertFalse(new File(main.getFilesDir(), "feedxml").exists());
		touch(main.buttonnotes[1]);
		assertEquals(1, main.currentnote);
	}

	@Test
	public void backWhilePlayingStopsPlayAndOpensTheAppList() throws Exception {
		start();
		touch(main.playButton);
		main.onBackPressed();
		assertFalse(main.on);
		// Back must open InfoActivity and finish MainActivity.
		assertEquals(InfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	// Serves body to every request on the proxy port, noting the URIs asked for
	static HttpServer serve(byte[] body, List<String> asked) throws Exception {
		// Integer.getInteger reads the http.proxyPort system property, and when it is unset the
		// null fails on unboxing. Binding that port makes every http URL the app opens land here,
		// whatever its host.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
		server.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().toString());
			// The fixed length lets the client read the whole body before close.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	private ActivityController<MainActivity> start() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		waitFor(() -> main.notes[7] != null);
		return controller;
	}

	private void waitFor(BooleanSupplier condition) throws Exception {
		// Polls every 50 ms up to 200 times, about 10 s, then asserts once more, so a timeout
		// fails the test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	private void touch(View v) {
		// A lone ACTION_DOWN at 0,0 with no UP, so the tests rely on the app acting on the press
		// alone.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	private void assertImage(int drawable, ImageView v) {
		// Compares the resource id Robolectric records for the drawable, not its pixels.
		assertEquals(drawable, shadowOf(v.getDrawable()).getCreatedFromResId());
	}

	// A touch on the settings' row, then on the entry in the list that it opens
	private void choose(PrefActivity pref, int row, int entry) {
		shadowOf(pref.getListView()).performItemClick(row);
		// Idling lets the list dialog open, and after the second click lets the value be saved and
		// the change listener run.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(entry);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
