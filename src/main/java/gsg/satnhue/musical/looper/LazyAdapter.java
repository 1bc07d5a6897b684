/*
 * Feeds a list with rows built from maps of title, description and thumbnail url, downloading each
 * thumbnail once in the background. getView fills a row from the map at its position and shows
 * whatever bitmap thumbs holds for the url. The first time a url is seen, getView stores a null
 * placeholder and starts a ThumbLoader. Its onPostExecute, which like getView runs on the main
 * thread, stores the bitmap and calls notifyDataSetChanged, so getView runs again and picks the
 * bitmap up.
 */
package gsg.satnhue.musical.looper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class LazyAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	// Thumbnails already fetched, by url
	private HashMap<String, Bitmap> thumbs = new HashMap<String, Bitmap>();

	public LazyAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
		activity = a;
		data = d;
	}

	public int getCount() {
		return data.size();
	}

	public HashMap<String, String> getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// A recycled row from the list is reused and only its contents are replaced.
		if (vi == null)
			vi = activity.getLayoutInflater().inflate(R.layout.list_row, parent, false);
		HashMap<String, String> app = data.get(position);
		((TextView) vi.findViewById(R.id.title)).setText(app.get(InfoActivity.KEY_TITLE));
		((TextView) vi.findViewById(R.id.description)).setText(app.get(InfoActivity.KEY_DESCRIPTION));
		String url = app.get(InfoActivity.KEY_THUMB_URL);
		((ImageView) vi.findViewById(R.id.thumb)).setImageBitmap(thumbs.get(url));
		// containsKey, not get != null, because the null placeholder marks a download in progress,
		// so rows redrawn meanwhile start no second one. A failed download also stores null, so
		// that url is never tried again and its row keeps no image.
		if (!thumbs.containsKey(url)) {
			thumbs.put(url, null);
			new ThumbLoader(url).execute();
		}
		return vi;
	}

	// Fetches a thumbnail off the main thread, then shows the rows again
	private class ThumbLoader extends AsyncTask<Void, Void, Bitmap> {
		String url;

		ThumbLoader(String url) {
			this.url = url;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				InputStream in = new URL(url).openStream();
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				return bitmap;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			thumbs.put(url, bitmap);
			// Redraws every visible row, including the one waiting on this url.
			notifyDataSetChanged();
		}
	}
}
