/*
 * Runs a drum loop player. A ParseThread decodes the eight MP3 assets of the chosen style and
 * speed into 16-bit PCM byte arrays in notes. The note buttons pick a slot, and the play button
 * starts a PlayThread that streams that slot to an AudioTrack over and over, switching to a newly
 * picked slot only at the end of a pass. The settings button opens PrefActivity; when it reports a
 * change, the labels are refreshed, the notes are decoded again and an interstitial may be shown.
 * The activity also downloads the feed XML to "feedxml" for InfoActivity, which back navigation
 * opens. notes, currentnote and changenote are shared between the UI thread and both worker
 * threads.
 */
package gsg.satnhue.musical.looper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * A single onTouch handles the play button, the settings button and all eight note buttons.
 */
public class MainActivity extends Activity implements View.OnTouchListener {
	
	final static String URL = "http://appfeed.example/";
	private InterstitialAd interstitialAd;
	
	// Banner Ad
	private AdView adView;
	// Spinners
	Spinner dholakStyle, dholakSpeed;
	// variables
	PlayThread playthread;
	PopupWindow changePopup;
	// Layouts
	ImageView btnChange,playButton;
	/**
	 * A button's index in this array is its note number 0–7, which matches the assets 1.mp3–8.mp3
	 * and the slots of notes.
	 */
	ImageView[] buttonnotes = new ImageView[8];
	TextView infoText;
	ProgressBar loopbar;
	// Booleans
	int currentnote = 0;
	/**
	 * True while a PlayThread is running; playOff and the play button toggle it.
	 */
	Boolean on = false;
	Boolean changeset = true;
	/**
	 * Set by a note tap and cleared by PlayThread when it switches to the new slot at the end of a
	 * pass.
	 */
	Boolean changenote = false;
	Boolean beingparsed = false;
	// Notes
	byte[][] notes = new byte[8][];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

        // Layouts
		playButton = (ImageView) findViewById(R.id.buttonPlay);
		buttonnotes[0] = (ImageView) findViewById(R.id.buttonNote1);
        buttonnotes[1] = (ImageView) findViewById(R.id.buttonNote2);
        buttonnotes[2] = (ImageView) findViewById(R.id.buttonNote3);
        buttonnotes[3] = (ImageView) findViewById(R.id.buttonNote4);
        buttonnotes[4] = (ImageView) findViewById(R.id.buttonNote5);
        buttonnotes[5] = (ImageView) findViewById(R.id.buttonNote6);
        buttonnotes[6] = (ImageView) findViewById(R.id.buttonNote7);
        buttonnotes[7] = (ImageView) findViewById(R.id.buttonNote8);
		infoText = (TextView) findViewById(R.id.textInfo);
		btnChange = (ImageView) findViewById(R.id.btnChange);
		loopbar = (ProgressBar) findViewById(R.id.progressBar);
		// Set Common Listener
		playButton.setOnTouchListener(this);
		// All note buttons share this activity as their listener, and onTouch tells them apart by
		// array position.
		for(int i=0;i<8;i++)
		{
			buttonnotes[i].setOnTouchListener(this);
		}
		btnChange.setOnTouchListener(this);
		setInfo();
		
        // Creating Threads
		ParseThread parsethread = new ParseThread();
        // Decoding runs off the UI thread; each slot of notes stays null until decoded, which the
        // play button checks for.
        parsethread.start();
		
		// Create ad AdView
		adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		
		adView.setAdUnitId(getString(R.string.admob_banner_unit_id));
		// Layout
		final LinearLayout layout = (LinearLayout) findViewById(R.id.adLayout);
		// Add adView to the layout
		layout.addView(adView);
		
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		
		adView.setAdListener(new AdListener() {

			@Override
			public void onAdClosed() {
			}
			
			@Override
			public void onAdLoaded() {
				layout.setVisibility(View.VISIBLE);
			}
		});
		
		// Request ad
		adView.loadAd(adRequest);	
        // Create the interstitial
        interstitialAd = new InterstitialAd(this);
        // Requesting the next interstitial as soon as one closes keeps a loaded ad ready for the
        // next settings change.
        interstitialAd.setAdUnitId(getString(R.string.admob_inter_unit_id));
        // Request ad
        requestNewInterstitial();
        interstitialAd.setAdListener(new AdListener() {
        	@Override
        	public void onAdClosed() {
        		requestNewInterstitial();
        	}
        });
    	
		// Processing Data
		new GettingTheData().execute();
	}
	
	// Call this in your onCreate method after initializing the interstitial ad
	private void requestNewInterstitial() {
	     // Create an ad request. Check logcat output for the hashed device ID 
		 // to get test ads on a physical device.
	     AdRequest adRequest = new AdRequest.Builder()
	         .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	         .build();
	     // Load ads into Interstitial Ads
	     interstitialAd.loadAd(adRequest);
	}
	
	/**
	 * Falls back to the string resources when the preferences hold no titles yet.
	 */
	public void setInfo() {
        // Get Sharepref
        SharedPreferences appPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Set the Info
        String style_title = appPreferences.getString("style_list_title",
                getString(R.string.default_style_title));
        String speed_title = appPreferences.getString("speed_list_title",
                getString(R.string.default_speed_title));
        infoText.setText("Style: "+style_title+"     Speed: "+speed_title);
	}
	
	/**
	 * Decodes slot by slot into notes. For example, with style_list s and speed_list f, slot 2 is
	 * decoded from the asset s_f/3.mp3. A decoder exception stops the remaining slots, which keep
	 * their earlier arrays, or stay null on the first run.
	 */
	public void parseMedia()
	{
        beingparsed = true;
        // Get Sharepref
        SharedPreferences appPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        String style_value = appPreferences.getString("style_list",
                getString(R.string.default_style_value));
        String speed_value = appPreferences.getString("speed_list",
                getString(R.string.default_speed_value));
        try {
			notes[0] = getPCM(style_value+"_"+speed_value+"/1.mp3").toByteArray();
	        notes[1] = getPCM(style_value+"_"+speed_value+"/2.mp3").toByteArray();
	        notes[2] = getPCM(style_value+"_"+speed_value+"/3.mp3").toByteArray();
	        notes[3] = getPCM(style_value+"_"+speed_value+"/4.mp3").toByteArray();
	        notes[4] = getPCM(style_value+"_"+speed_value+"/5.mp3").toByteArray();
	        notes[5] = getPCM(style_value+"_"+speed_value+"/6.mp3").toByteArray();
	        notes[6] = getPCM(style_value+"_"+speed_value+"/7.mp3").toByteArray();
	        notes[7] = getPCM(style_value+"_"+speed_value+"/8.mp3").toByteArray();
		} catch (BitstreamException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
        beingparsed = false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Action Down event
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// indexOf gives -1 for any view that is not a note button, so the play and settings
			// buttons fall through to the branches below.
			if(v instanceof ImageView && Arrays.asList(buttonnotes).indexOf(v)>-1)
			{
				changenote = true;
				currentnote = Arrays.asList(buttonnotes).indexOf(v);
				for(int i=0;i<8;i++)
				{
					// Every button is reset to its off image first, so only the tapped one shows
					// as on.
					buttonnotes[i].setImageResource(R.drawable.notebutton);
				}
				((ImageView) v).setImageResource(R.drawable.notebutton_on);
			}
			else if(v == playButton)
			{
				if(!on)
				{
					// a note that the parse thread has not decoded yet can't play
					if(notes[currentnote] == null) return true;
					// A new thread is created on each start because a finished Thread cannot be
					// restarted.
					playthread = new PlayThread();
					playthread.start();
					on = true;
					playButton.setImageResource(R.drawable.playbutton_on);
				}
				else
				{
					playOff();
				}
			}
			else if(v == btnChange)
			{
				// Playback is stopped before leaving; request code 1 is the one matched in
				// onActivityResult.
				if(on) playOff();
				Intent intent = new Intent(this, PrefActivity.class);
                startActivityForResult(intent, 1);
			}
			
		}
		// consume the touch event
		return true;
	}
	
	/**
	 * Only raises the stop flag, so the thread ends after its current chunk and releases its own
	 * AudioTrack. It is called only while on is true, so playthread is set.
	 */
	private void playOff() {
		playthread.requestStop();
		on = false;
		playButton.setImageResource(R.drawable.playbutton);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the request code and the result code must be 1; any other result leaves the current
        // notes as they are.
        if (requestCode == 1 && resultCode == 1) {
        	Boolean haschanged = data.getBooleanExtra("haschanged",false);
        	if(haschanged)
        	{
        		if (interstitialAd.isLoaded()) {
        			interstitialAd.show();
        		}
        		setInfo();
        		// The new parse overwrites the slots of notes in place.
        		ParseThread parsethread = new ParseThread();
                parsethread.start();
        	}
        }
    }

	@Override
	protected void onDestroy() {
		if(on) playOff();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if(on) playOff();
        // InfoActivity is started before super.onBackPressed finishes this activity.
        Intent myIntent = new Intent(this, InfoActivity.class);
        startActivity(myIntent);
		super.onBackPressed();
	}
	
	/**
	 * Decodes one asset frame by frame and appends the PCM bytes to a growing buffer. If the asset
	 * cannot be opened or read, the IOException is printed and whatever was written so far is
	 * returned, which may be empty.
	 */
	public ByteArrayOutputStream getPCM(String notename) throws BitstreamException, DecoderException
	{
		AssetManager assetManager = getApplicationContext().getAssets();
		ByteArrayOutputStream outStream = new ByteArrayOutputStream(1024);
		try {
			// Only pcmBuffer.length / 2 samples of each frame are written. For example, a
			// 2304-short buffer contributes its first 1152 samples, which is 2304 bytes.
			int divider = 2;
			InputStream data = assetManager.open(notename);
			Bitstream bitstream = new Bitstream(data);
			Decoder decoder = new Decoder();
			Header frameHeader;
			while ((frameHeader = bitstream.readFrame()) != null) {
				SampleBuffer buffer = (SampleBuffer) decoder.decodeFrame(frameHeader, bitstream);
				short[] pcmBuffer = buffer.getBuffer();
				// write the first half of the frame's samples as little-endian 16-bit PCM
				for (int i = 0; i < pcmBuffer.length / divider; i++) {
					// Low byte first, then high byte: each 16-bit sample is stored little-endian.
					outStream.write(pcmBuffer[i] & 0xff);
					outStream.write((pcmBuffer[i] >> 8) & 0xff);
				}
				// Each frame must be closed before readFrame can move on to the next one.
				bitstream.closeFrame();
			}
			bitstream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return outStream;
	}
	
    /**
     * Streams one note's PCM in a loop until requestStop is called, then stops and releases its
     * track.
     */
    private class PlayThread extends Thread{

        volatile boolean stop = false;
        AudioTrack audioTrack = null;

        public void run()
        {
            // 512 bytes serves as both the AudioTrack buffer size and the chunk size per write; at
            // 16-bit mono that is 256 samples, about 5.8 ms at 44100 Hz.
            int minbufsize = 512;
            byte[] buffer = new byte[minbufsize];
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minbufsize, AudioTrack.MODE_STREAM);
            audioTrack.play();
            int bytesread = 3000;
            int wanttoread = 0;
            // Every pass, including the first, starts at byte 3000, so the first 1500 samples
            // (about 34 ms) of each note are skipped.
            int initpass = 3000;
            // onTouch already checked that this slot is non-null before starting the thread.
            byte[] allofit = notes[currentnote];
            loopbar.setMax(allofit.length);
            changenote = false;
            while(!stop)
            {
            	bytesread = initpass;
            	while(!stop && bytesread < allofit.length )
            	{
            		// The last chunk is shorter. For example, a 10000-byte note is sent as 13 full
            		// chunks from byte 3000 to byte 9656, then one chunk of 344 bytes.
            		if(minbufsize < allofit.length - bytesread)
            			wanttoread = minbufsize;
            		else
            			wanttoread = allofit.length - bytesread;
            		System.arraycopy(allofit, bytesread, buffer, 0, wanttoread);
            		// In stream mode write blocks until the data is queued, which paces this loop
            		// at playback speed.
            		audioTrack.write(buffer, 0, wanttoread);
            		bytesread+=wanttoread;
            		loopbar.setProgress(bytesread);
            	}
            	// a note not decoded yet waits for a later pass
            	if(changenote && notes[currentnote] != null)
            	{
            		allofit = notes[currentnote];
            		loopbar.setMax(allofit.length);
            		changenote = false;
            	}
            }
            audioTrack.stop();
            audioTrack.release();
        }

        /**
         * Sets the volatile flag, which both loops in run check before writing another chunk.
         */
        synchronized public void requestStop()
        {
            stop = true;
        }
    }
    /**
     * Runs parseMedia off the UI thread; a new instance is started for each decode.
     */
    private class ParseThread extends Thread{
        public void run()
        {
        	parseMedia();
        }
    }

    /**
     * Fetches the feed for this package (its name goes in the src parameter) and overwrites
     * "feedxml". A null reply leaves the previous file in place.
     */
    public class GettingTheData extends AsyncTask<String, Void, String> {
        @SuppressLint("CommitPrefEdits")
		@Override
        protected String doInBackground(String... params) {
        	XMLParser parser = new XMLParser();
        	String xml = parser.getXmlFromUrl(URL + "?src=" + getApplicationContext().getPackageName());
            if (xml != null && xml != "") {
            	File file = new File(getApplicationContext().getFilesDir(), "feedxml");
                try {
          		  FileOutputStream outputStream = new FileOutputStream(file);
          		  // The whole file is replaced with the reply's bytes in the platform's default
          		  // charset.
          		  outputStream.write(xml.getBytes());
          		  outputStream.close();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
            }
            return "executed";
        }
    }    
}
