/*
 * Settings screen built from R.layout.settings that handles three entries by key: username,
 * mynumbers and logout. The username summary shows the saved name, or a default hint when it is
 * empty, both on start through fillValues and after each edit. The mynumbers entry opens
 * MyNumbersPreference. The logout entry resets the API login, opens LoginActivity and closes this
 * screen.
 */
package cz.elvenor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingsPreference extends PreferenceActivity {
	
	private EditTextPreference pref_username;
	private Preference pref_mynumbers;
	private Preference pref_logout;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.layout.settings);
        
        // The cast and the listener calls below assume entries with these keys exist in the
        // settings resource, because findPreference returns null otherwise.
        pref_username = (EditTextPreference) findPreference("username");

        pref_username.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
        		String strValue = (String)newValue;
        		// Runs before the new value is saved, and returning true lets it be stored; a null
        		// or empty entry shows the default hint.
        		pref_username.setSummary((strValue == null || strValue.length() == 0) ? getString(R.string.settings_username_summary) : strValue);
        		return true;
            }
        });
        
        pref_mynumbers = findPreference("mynumbers");
        
        pref_mynumbers.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				openMyNumbers();
				return true;
			}
		});
        
        pref_logout = findPreference("logout");
        
        pref_logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				logout();
				return true;
			}
		});
        
        fillValues();
    }
    
    private void openMyNumbers(){
    	Intent intent = new Intent(this, MyNumbersPreference.class);
		startActivity(intent);
    }
    
    private void fillValues(){
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to an empty string, so a username that was never saved shows the hint, the same
		// as an empty one.
		String username = sharedPreferences.getString("username", "");
		pref_username.setSummary(username.length() == 0 ? getString(R.string.settings_username_summary) : username);
    }
	
	private void logout(){
		API.getInstance(this).loginReset();
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		// Finishing removes this screen from the back stack, so Back from the login screen does
		// not return here.
		finish();
	}
}
