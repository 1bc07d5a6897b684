/*
 * Shows the settings from R.xml.preferences and tells the caller whether style or speed got a new
 * value. onPreferenceChange, hooked to both lists in onCreate, sets haschanged and saves the
 * chosen entry's title under the list's key plus "_title". Back returns result code 1 with
 * haschanged as an extra.
 */
package gsg.satnhue.musical.looper;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class PrefActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	Boolean haschanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		findPreference("style_list").setOnPreferenceChangeListener(this);
		findPreference("speed_list").setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		ListPreference list = (ListPreference) preference;
		// Picking the value that is already set leaves haschanged false and saves no title.
		if (!newValue.equals(list.getValue())) {
			haschanged = true;
			// Keep the chosen entry's title for MainActivity's info text
			CharSequence title = list.getEntries()[list.findIndexOfValue((String) newValue)];
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString(list.getKey() + "_title", title.toString()).commit();
		}
		// Returning true lets the list store the new value as well.
		return true;
	}

	@Override
	public void onBackPressed() {
		setResult(1, new Intent().putExtra("haschanged", haschanged));
		super.onBackPressed();
	}
}
