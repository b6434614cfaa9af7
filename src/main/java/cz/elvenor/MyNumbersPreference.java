/*
 * Settings screen for choosing which registered numbers are used as the source for calls and for
 * SMS, and for adding or removing such numbers through the API singleton. onCreate attaches
 * listeners to the preferences and the help entry, then shows the stored selections as summaries.
 * onResume calls loadSources, which fetches the number lists on a worker thread and fills the list
 * entries. addSource and removeSource each run one numbersAdmin call on a new thread and use the
 * shared Handler to bring the result back, where the progress dialog is cancelled and an alert is
 * shown. The chosen numbers live in the default SharedPreferences under source_call and
 * source_sms.
 */
package cz.elvenor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;

public class MyNumbersPreference extends PreferenceActivity {
	
	private Preference pref_help;
	private ListPreference pref_source_call;
	private ListPreference pref_source_sms;
	private ListPreference pref_source_all;
	private EditTextPreference pref_source;
	
	/**
	 * Created during field initialisation on the UI thread, so every Runnable posted here runs on
	 * that thread. The worker threads depend on this to touch dialogs and preferences safely from
	 * their results.
	 */
	private Handler handler = new Handler();
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		
    	super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.layout.my_numbers);
		
		pref_source_call = (ListPreference) findPreference("source_call");
		pref_source_call.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String value = (String)newValue; 
				// The summary shows the raw stored value, which is the msisdn rather than the
				// entry label; null or empty becomes "". Returning true lets the new choice be
				// saved.
				pref_source_call.setSummary((value != null && value.length() != 0) ? value : "");
		        return true;
			}
		});
		
		pref_source_sms = (ListPreference) findPreference("source_sms");
		pref_source_sms.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String value = (String)newValue; 
				pref_source_sms.setSummary((value != null && value.length() != 0) ? value : "");
		        return true;
			}
		});
		
		pref_source_all = (ListPreference) findPreference("source_all");
		pref_source_all.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returning false keeps the chosen value from ever being stored, so this list only
				// acts as a picker for the number to remove.
				removeSource((String)newValue);
				return false;
			}
		});
		
		pref_source = (EditTextPreference) findPreference("source");
		pref_source.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// As with removal, returning false means the typed text is not stored; it only
				// starts addSource.
				addSource((String)newValue);
				return false;
			}
		});
		
		pref_help = findPreference("help");
        pref_help.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	public boolean onPreferenceClick(Preference preference) {
        		openHelp();
        		return true;
        	}
        });
		
		// Summaries come from stored values straight away; loadSources, run from onResume, later
		// replaces the lists and may correct the stored choices.
		fillValues();
		
	}
	
	private void showAlert(int text_id, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.mynumbers_source);
        alert.setMessage(text_id);
        alert.setNeutralButton(R.string.ok, listener);
        alert.show();
	}
	
	private void dial(String msisdn) {
		// The "+" is prepended because numbers reach here without one, as addSource strips it.
		// ACTION_CALL places the call directly, which needs the CALL_PHONE permission.
		Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+"+msisdn));
		startActivity(i);
	}
	
	private void addSource(String msisdn) {
		final API api = API.getInstance(this);
		if (msisdn.length() == 0)
			showAlert(R.string.mynumbers_add_empty, null);			
		else if (!(msisdn.length() == 12 || (msisdn.length() == 9 || (msisdn.length() == 13 && msisdn.charAt(0) == '+'))))
			showAlert(R.string.mynumbers_add_format, null);			
		else {
			// After validation every accepted input becomes 12 characters: a 13-character input
			// loses its leading '+', and a 9-character input gets "420" in front (9 + 3 = 12).
			// Only lengths and the '+' are checked, not digits.
			if (msisdn.length() == 13)
				msisdn = msisdn.substring(1);
			else if (msisdn.length() == 9)
				msisdn = "420"+msisdn;
			// Shown before the thread starts. The posted result cancels it only if it is still
			// showing.
			final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.mynumbers_source), getString(R.string.mynumbers_add_progress));
			// A final copy is needed because msisdn was reassigned above and the anonymous Thread
			// can only capture final locals.
			final String s = msisdn;
			Thread t = new Thread() {
				public void run() {
					// Runs off the UI thread. The false flag selects adding; removeSource passes
					// true for the same call.
					final NumbersAdminResponse nar = api.numbersAdmin(false, s);
					handler.post(new Runnable() {
						public void run() {
							if (progressDialog.isShowing())
								progressDialog.cancel();
							// Status codes are the ones listed in NumbersAdminResponse. Any other
							// value, including the initial STATUS_UNKNOWN, is reported as a failure.
							switch (nar.status) {
								// On success the response's authNumber is put into the message,
								// and the user is asked whether to dial it. Yes calls
								// dial(authNumber); No shows a second alert that repeats the
								// number.
								case API.STATUS_OK: {
									AlertDialog.Builder alert = new AlertDialog.Builder(MyNumbersPreference.this);
							        alert.setTitle(R.string.mynumbers_source);
							        alert.setMessage(getString(R.string.mynumbers_add_ok, nar.authNumber));
							        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							        	@Override
							        	public void onClick(DialogInterface dialog, int which) {
							        		dial(nar.authNumber);
							        	}
							        });
							        alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							        	@Override
							        	public void onClick(DialogInterface dialog, int which) {
							        		AlertDialog.Builder alert = new AlertDialog.Builder(MyNumbersPreference.this);
									        alert.setTitle(R.string.mynumbers_source);
									        alert.setMessage(getString(R.string.mynumbers_add_ok_no, nar.authNumber));
									        alert.setNeutralButton(R.string.ok, null);
									        alert.show();
							        	}
							        });
							        alert.show();
									break;
								}
								case API.STATUS_NUMBER_FOREIGN: {
									showAlert(R.string.mynumbers_add_foreign, null);
									break;
								}
								case API.STATUS_NUMBER_MAX: {
									showAlert(R.string.mynumbers_add_max, null);
									break;
								}
								// The server's bad-format status reuses the same message as the
								// local length check.
								case API.STATUS_NUMBER: {
									showAlert(R.string.mynumbers_add_format, null);
									break;
								}								
								default: {
									showAlert(R.string.mynumbers_add_fail, null);
									break;
								}
							}
						}
					});	
				}
			};
			t.start();
		}
	}
	
	private void removeSource(String msisdn) {
		final API api = API.getInstance(this);
		if (msisdn.length() == 0)
			showAlert(R.string.mynumbers_remove_empty, null);			
		else {
			final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.mynumbers_source), getString(R.string.mynumbers_remove_progress));
			final String number = msisdn;
			Thread t = new Thread() {
				public void run() {
					final NumbersAdminResponse nar = api.numbersAdmin(true, number);
					handler.post(new Runnable() {
						public void run() {
							if (progressDialog.isShowing())
								progressDialog.cancel();
							switch (nar.status) {
								case API.STATUS_OK: {
									// The lists are refreshed only when the user presses OK on the
									// success alert, not as soon as the removal finishes.
									showAlert(R.string.mynumbers_remove_ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											loadSources();
										}
									});
									break;
								}
								default: {
									showAlert(R.string.mynumbers_remove_fail, null);
									break;
								}
							}
						}
					});	
				}
			};
			t.start();
		}
	}
	
	/**
	 * Fetches two lists on a worker thread. getSources is called for its effect on api.sources,
	 * which the posted Runnable reads. numbersAdminList supplies every administered number for the
	 * removal picker.
	 */
	private void loadSources() {
		final API api = API.getInstance(this);
		final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.menu_mynumbers), getString(R.string.loading));
		Thread t = new Thread() {
			public void run() {
				api.getSources();
				final ArrayList<SourceNumber> snAll = api.numbersAdminList();
				handler.post(new Runnable() {
					public void run() {
						if (progressDialog.isShowing())
							progressDialog.cancel();
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyNumbersPreference.this);
						boolean call_ok = false, sms_ok = false;
						String source_call = sp.getString("source_call", "");
						String source_sms = sp.getString("source_sms", "");
						// With no sources there is nothing to pick, so the screen shows a toast
						// and closes itself.
						if (api.sources == null || api.sources.size() == 0) {
							Toast.makeText(MyNumbersPreference.this, R.string.mynumbers_error, Toast.LENGTH_LONG).show();
							MyNumbersPreference.this.finish();
						}
						else {
							ArrayList<String> al_call = new ArrayList<String>(), al_call_v = new ArrayList<String>();
							ArrayList<String> al_sms = new ArrayList<String>(), al_sms_v = new ArrayList<String>();
							ArrayList<String> al_all = new ArrayList<String>(), al_all_v = new ArrayList<String>();
							// Each source goes into the call list and/or the SMS list according to
							// its flags. The label is the name if it is non-empty, otherwise the
							// msisdn, and the value is always the msisdn. call_ok and sms_ok
							// record whether the stored choice is still offered.
							for (SourceNumber sn : api.sources) {
								if (sn.canCall) {
									al_call.add((sn.name != null && sn.name.length() > 0) ? sn.name : sn.msisdn);
									al_call_v.add(sn.msisdn);
									if (sn.msisdn.equals(source_call))
										call_ok = true;
								}
								if (sn.canSMS) {
									al_sms.add((sn.name != null && sn.name.length() > 0) ? sn.name : sn.msisdn);
									al_sms_v.add(sn.msisdn);
									if (sn.msisdn.equals(source_sms))
										sms_ok = true;
								}
							}
							// Every administered number goes into the removal picker, whatever its
							// call or SMS flags.
							for (SourceNumber sn : snAll) {
								al_all.add((sn.name != null && sn.name.length() > 0) ? sn.name : sn.msisdn);
								al_all_v.add(sn.msisdn);
							}
							// A stored choice that is no longer offered is replaced by the first
							// offered number, or "" if there is none. For example, a stored value
							// not found among the canCall sources becomes al_call_v.get(0), and
							// that value is saved and shown. commit writes synchronously.
							if (!call_ok) {
								SharedPreferences.Editor sped = sp.edit();
								sped.putString("source_call", (al_call_v.size() > 0 ? al_call_v.get(0) : ""));
								sped.commit();
								pref_source_call.setSummary((al_call_v.size() > 0 ? al_call_v.get(0) : ""));
							}
							if (!sms_ok) {
								SharedPreferences.Editor sped = sp.edit();
								sped.putString("source_sms", (al_sms_v.size() > 0 ? al_sms_v.get(0) : ""));
								sped.commit();
								pref_source_sms.setSummary((al_sms_v.size() > 0 ? al_sms_v.get(0) : ""));
							}
							// A zero-length array makes toArray return a correctly typed String[].
							String[] empty_a = new String[0];
							pref_source_call.setEntries(al_call.toArray(empty_a));
							pref_source_call.setEntryValues(al_call_v.toArray(empty_a));
							pref_source_sms.setEntries(al_sms.toArray(empty_a));
							pref_source_sms.setEntryValues(al_sms_v.toArray(empty_a));
							pref_source_all.setEntries(al_all.toArray(empty_a));
							pref_source_all.setEntryValues(al_all_v.toArray(empty_a));
						}
					}
				});
			}
		};
		t.start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads every time the activity comes to the front, including right after onCreate and
		// on return from a call or the help screen.
		loadSources();
	}
	
	private void fillValues() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String source_call = sp.getString("source_call", "");
		String source_sms = sp.getString("source_sms", "");
		pref_source_call.setSummary(source_call);
		pref_source_sms.setSummary(source_sms);
	}
	
	private void openHelp() {
		startActivity(new Intent(this, HelpActivity.class).putExtra("document", "moje-cisla"));
	}

}
