/*
 * Shows a list of app entries read from the cached feed file "feedxml" and applies the feed's
 * key/value parameters to the default SharedPreferences. onCreate starts ProcessingTheData and
 * sets up a banner ad. The task's doInBackground reads and parses the file, writes the parameters
 * and fills appList. Its onPostExecute then runs on the UI thread, binds appList to the ListView
 * through LazyAdapter and opens each row's URL when tapped. appList is the only state shared
 * between the background step and the UI step, and it is complete before onPostExecute reads it.
 */
package gsg.satnhue.musical.looper;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class InfoActivity extends Activity {
	// XML node keys
    static final String KEY_APP = "app"; // parent node
    /**
     * These names serve twice: as child tag names inside each app element and as keys of the
     * per-row HashMap that onItemClick reads back.
     */
    static final String KEY_ID = "id";
    static final String KEY_TITLE = "title";
    static final String KEY_DESCRIPTION = "description";
    static final String KEY_THUMB_URL = "thumb_url";
    static final String KEY_URL = "url";
    /**
     * Each param element carries a key child and a value child; an empty value deletes that
     * preference instead of storing it.
     */
    static final String PRM_KEY = "key";
    static final String PRM_PARAM = "param";
    static final String PRM_VALUE = "value";
	// Banner Ad
	private AdView adView;
    LazyAdapter adapter;
    /**
     * Replaced with a fresh list on every run of ProcessingTheData, so rows never pile up across
     * runs.
     */
    public ArrayList<HashMap<String, String>> appList;
    ListView list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		
		// Initializing the data
		new ProcessingTheData().execute();
		
		// Get Sharepref
        PreferenceManager.getDefaultSharedPreferences(this);
		// Create ad AdView
		adView = new AdView(this);
		// The banner's unit id must be set before loadAd is called below.
		adView.setAdSize(AdSize.SMART_BANNER);
		
		adView.setAdUnitId(getString(R.string.admob_banner_unit_id));
		// Layout
		final LinearLayout layout = (LinearLayout) findViewById(R.id.adLayout2);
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
				// The ad container is made visible only once an ad has actually loaded.
				layout.setVisibility(View.VISIBLE);
			}
		});
		// Request ad
		adView.loadAd(adRequest);
		
	}
	
    public class ProcessingTheData extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            appList = new ArrayList<HashMap<String, String>>();
            XMLParser parser = new XMLParser();
            String xml = "";
            // The file is written by MainActivity's GettingTheData; if it does not exist yet, the
            // exception is printed, xml stays "" and the list ends up empty.
            File file = new File(getApplicationContext().getFilesDir(), "feedxml");
            try {
				FileInputStream fin = new FileInputStream(file);
	            xml = convertStreamToString(fin);
	            fin.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
            if(xml!="")
            {
				// The parameters are applied before the app rows are built, and both come from the
				// same DOM.
				Document doc = parser.getDomElement(xml); // getting DOM element
				NodeList pm = doc.getElementsByTagName(PRM_PARAM);
		        SharedPreferences appPreferences = PreferenceManager
		                .getDefaultSharedPreferences(InfoActivity.this);
		        SharedPreferences.Editor appEditor = appPreferences.edit();
		        
				for (int i = 0; i < pm.getLength(); i++) {
					Element e = (Element) pm.item(i);
					// For example, a param whose key is k and whose value is empty removes k,
					// while a value of 5 stores the string "5" under k.
					if (parser.getValue(e, PRM_VALUE) == "") {
						appEditor.remove(parser.getValue(e, PRM_KEY));
					}
					else appEditor.putString(parser.getValue(e, PRM_KEY),parser.getValue(e, PRM_VALUE));
				}
				// The editor is committed only when at least one param element exists, so a feed
				// without params leaves the preferences untouched.
				if (pm.getLength() > 0)
					appEditor.commit();
				
	            NodeList nl = doc.getElementsByTagName(KEY_APP);
	            // looping through all app nodes <app>
	            for (int i = 0; i < nl.getLength(); i++) {
	                // creating new HashMap
	                HashMap<String, String> map = new HashMap<String, String>();
	                // Every app element becomes one row map holding all five keys, in document
	                // order.
	                Element e = (Element) nl.item(i);
	                // adding each child node to HashMap key => value
	                map.put(KEY_ID, parser.getValue(e, KEY_ID));
	                map.put(KEY_TITLE, parser.getValue(e, KEY_TITLE));
	                map.put(KEY_DESCRIPTION, parser.getValue(e, KEY_DESCRIPTION));
	                map.put(KEY_THUMB_URL, parser.getValue(e, KEY_THUMB_URL));
	                map.put(KEY_URL, parser.getValue(e, KEY_URL));
	                // adding HashList to ArrayList
	                appList.add(map);
	            }
            }
            // The returned string is not used by onPostExecute.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after doInBackground has returned, so appList is fully built
            // by this point.
            list = (ListView) findViewById(R.id.listApps);

            // Getting adapter by passing xml data ArrayList
            adapter = new LazyAdapter(InfoActivity.this, appList);
            list.setAdapter(adapter);

            // Click event for single list row
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes the adapter's data, so its url entry is parsed and
                    // handed to whatever app handles ACTION_VIEW for it.
                    HashMap<String, String> data = adapter.getItem(position);
                    Intent inProgram = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get(KEY_URL)));
                    startActivity(inProgram);
                }
            });
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
        
        /**
         * Reads the stream line by line and appends "\n" after every line, including the last one.
         * For example, "a\r\nb" becomes "a\nb\n". The caller closes the stream.
         */
        public String convertStreamToString(InputStream is) throws Exception {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
              sb.append(line).append("\n");
            }
            return sb.toString();
        }
    }

	@Override
	public void onDestroy() {
		// Drops the list and adapter references along with the activity.
		list = null;
		adapter = null;
		// Destroy ad adView
		if (adView != null) {
			// The ad view is emptied and destroyed before super.onDestroy so it stops loading once
			// the activity is gone.
			adView.removeAllViews();
			adView.destroy();
		}
		super.onDestroy();
	}
}
