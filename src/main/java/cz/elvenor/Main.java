/*
 * Main screen of a calling and SMS app: a phone-number search box filters a phonebook list, and an
 * on-screen keypad, call and SMS buttons and a credit header surround it. Account state lives in
 * the shared API object. onResume either runs a full login on a background thread or just
 * refreshes user info. The login fetches user info and, on success, SMS delivery reports and
 * source numbers. Results come back to the UI thread through the Handler before the header and
 * contacts are redrawn. Facebook sharing and a timer that alternates the low-credit header are
 * driven from updateHeader and recommendDialog.
 */
package cz.elvenor;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Main extends ListActivity {
	private API api = null;
	/**
	 * Created on the UI thread, so runnables posted from worker and timer threads run where views
	 * may be touched.
	 */
	private Handler handler = new Handler();
	private Timer recommendTimer = null;
	/**
	 * Counted up by the timer; its parity picks which of the two low-credit texts the header
	 * shows.
	 */
	private int recommendCycle = 0;
	
	private Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	
	private EditText searchbox;
	private ImageView logo;
	private final static int MENU_PRICES = 1;
	private final static int MENU_RECOMMEND = 2;
	private final static int MENU_SETTINGS = 3;
	private final static int MENU_CHARGE = 4;
	
	private LinearLayout contact_list;
	private LinearLayout credit_box;
	private LinearLayout keypad;
	private TextView text_credit_title;
	private TextView text_credit_value;
	/**
	 * True while the on-screen keypad replaces the contact list; toggleKeyboard reads it before
	 * flipping it.
	 */
	private boolean keypad_opened;
	
	private ArrayList<Contact> contactList;
    private ContactListAdapter contactAdapter;
    private Phonebook phonebook;
    
    
    public static ArrayList<SourceNumber> sources = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        api = API.getInstance(this);
        // Without stored login data the login screen is started, but this activity still builds
        // its UI and stays beneath it.
        if (!api.isLoginSet())
        	startActivity(new Intent(this, LoginActivity.class));
        
        // The no-title feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.main);

        credit_box = (LinearLayout) findViewById(R.id.credit_box);
        text_credit_title = (TextView) findViewById(R.id.credit_title);
        text_credit_value = (TextView) findViewById(R.id.credit_value);
        searchbox = (EditText) findViewById(R.id.searchbox);
        logo = (ImageView) findViewById(R.id.logo);
        contact_list = (LinearLayout) findViewById(R.id.contact_list);
        
        searchbox.setSelection(0);
        searchbox.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				// Every edit, including keypad presses, rebuilds the contact list and the call/SMS
				// button visibility.
				search();
			}
        });
        
    	
        phonebook = new Phonebook(this);
        contactList = new ArrayList<Contact>();
        contactAdapter = new ContactListAdapter(this, 0, 0, contactList);
        
        getListView().setAdapter(contactAdapter);
        getListView().setDividerHeight(0);
        getListView().setFastScrollEnabled(true);
        
        findViewById(R.id.logo).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the logo only ever closes the keypad; it never opens it.
				if (keypad_opened)
					toggleKeyboard();
			}
		});
        
        handleKeypad();
        handleCallSMS();
        
        // Applies the orientation rule to the starting configuration; credit_box and logo must
        // already be found above.
        onConfigurationChanged(getResources().getConfiguration());
    }
    
    
    private void handleCallSMS() {
    	// Shared by the main and keypad call buttons; blank or whitespace-only input does nothing.
    	View.OnClickListener callListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				String pnumber = searchbox.getText().toString().trim();
				if (pnumber.length() == 0) return;
				CallHelper.makeCall(Main.this, pnumber, null);
			}
		};
		
		View.OnClickListener smsListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				String pnumber = searchbox.getText().toString().trim();
				if (pnumber.length() == 0) return;
				
				Intent i = new Intent(Main.this, SMSActivity.class);
				// The typed number doubles as the contact name, since no phonebook entry is looked
				// up here.
				i.putExtra("contact_name", pnumber);
				i.putExtra("pnumber", pnumber);
				startActivity(i);
			}
		};
		
		findViewById(R.id.main_call).setOnClickListener(callListener);
		findViewById(R.id.keypad_call).setOnClickListener(callListener);
		findViewById(R.id.main_sms).setOnClickListener(smsListener);
		findViewById(R.id.keypad_sms).setOnClickListener(smsListener);
    }
    
    
    
    /**
     * All expressions use the state before the flip at the end, so opening the keypad hides the
     * list and closing it restores the list.
     */
    private void toggleKeyboard() {
    	keypad.setVisibility(keypad_opened ? View.GONE : View.VISIBLE);
    	contact_list.setVisibility(keypad_opened ? View.VISIBLE : View.GONE);
    	// While the keypad is open the box gets TYPE_NULL, so focusing it raises no soft keyboard;
    	// closing restores plain text input.
    	searchbox.setInputType(keypad_opened ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_NULL);
    	
    	((ImageButton) findViewById(R.id.keypad_button)).setImageResource(
    			keypad_opened ? R.drawable.keypadico : R.drawable.keypadico_active);
    	
    	// Only on opening: any soft keyboard already shown is dismissed so it does not cover the
    	// keypad.
    	if (!keypad_opened) {
    		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
    	}
    	
    	keypad_opened = !keypad_opened;
    }
    
    
    private void handleKeypad() {
    	keypad_opened = false;
    	keypad = (LinearLayout) findViewById(R.id.keypad);
    	View.OnClickListener keyListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Button key = (Button) v;
				// Keys labelled "plus" and "sharp" are mapped to their symbols; any other label is
				// used as is.
				String ch = (String) key.getText();
				if (ch.equals("plus")) ch = "+";
				else if (ch.equals("sharp")) ch = "#";
				
				int start = searchbox.getSelectionStart();
				int end = searchbox.getSelectionEnd();
				// Replaces the selection, or inserts at the cursor when start equals end, with the
				// first character of ch; min/max handle backward selections. Example: "123" with
				// the cursor at 1 and key 5 gives "1523".
				searchbox.getText().replace(Math.min(start, end), Math.max(start, end), ch, 0, 1);
			}
		};
		
		
		findViewById(R.id.keypad_0).setOnClickListener(keyListener);
		findViewById(R.id.keypad_1).setOnClickListener(keyListener);
		findViewById(R.id.keypad_2).setOnClickListener(keyListener);
		findViewById(R.id.keypad_3).setOnClickListener(keyListener);
		findViewById(R.id.keypad_4).setOnClickListener(keyListener);
		findViewById(R.id.keypad_5).setOnClickListener(keyListener);
		findViewById(R.id.keypad_6).setOnClickListener(keyListener);
		findViewById(R.id.keypad_7).setOnClickListener(keyListener);
		findViewById(R.id.keypad_8).setOnClickListener(keyListener);
		findViewById(R.id.keypad_9).setOnClickListener(keyListener);
		findViewById(R.id.keypad_plus).setOnClickListener(keyListener);
		findViewById(R.id.keypad_del).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int start = searchbox.getSelectionStart();
				int end = searchbox.getSelectionEnd();
				// A cursor at position 0 has nothing before it to delete; a selection, made backwards
				// too, is deleted alone.
				if (Math.max(start, end) < 1) return;
				searchbox.getText().delete(start == end ? start-1 : Math.min(start, end), Math.max(start, end));
			}
		});
		
		findViewById(R.id.keypad_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleKeyboard();
			}
		});
    }
    
    /**
     * Runs on the login worker thread, so the network call to api.getReports stays off the UI
     * thread.
     */
    private void getReports() {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    	long now = new Date().getTime();
    	// -1 means no earlier successful fetch; the window then starts 20 days back (20 ×
    	// 86,400,000 ms).
    	long sec = sp.getLong("reports_updated", -1);
    	
    	Date from;
    	if (sec > -1)
    		from = new Date(sec);
    	else
    		from = new Date(now-(86400000L*20L));
    	
    	ContentResolver cr = getContentResolver();
    	
    	ArrayList<SMSReport> reports = api.getReports(from);
    	// On a null result nothing is marked and the timestamp is not advanced, so the next login
    	// asks again from the same point.
    	if (reports != null) {
    		for (SMSReport sr : reports) {
    			int sms_id = DatabaseHelper.getSMSID(sr.provider_id);
    			// Only delivered reports with a known local SMS id touch the system SMS provider;
    			// the rest are skipped.
    			if (sr.delivered && sms_id > -1) {
    				ContentValues cv = new ContentValues();
    				cv.put("status", 0); //delivered
    				cr.update(Uri.parse("content://sms/"+sms_id), cv, null, null);
    			}
    		}
    		DatabaseHelper.removeOldLinks();
    		
    		SharedPreferences.Editor sped = sp.edit();
    		// The time taken before the request is stored, so reports arriving during the fetch
    		// fall inside the next window.
    		sped.putLong("reports_updated", now);
    		sped.commit();
    	}
    }
    
    /**
     * Asks the API for the call and SMS source numbers, starting from the stored ones (empty when
     * unset), and writes preferences only when either changed.
     */
    private void setSources() {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    	String source_call = sp.getString("source_call", "");
    	String source_sms = sp.getString("source_sms", "");
    	
    	String source_call2 = api.getSource(source_call, false);
    	String source_sms2 = api.getSource(source_sms, true);
    	if (!source_call2.equals(source_call) || !source_sms2.equals(source_sms)) {
    		SharedPreferences.Editor sped = sp.edit();
    		sped.putString("source_call", source_call2);
    		sped.putString("source_sms", source_sms2);
    		sped.commit();
    	}
    }
    
    
    private void login() {
    	// The dialog is created on the UI thread before the worker starts and is cancelled from
    	// the posted runnable.
    	final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.logging));
    	
    	Thread thread = new Thread() {
    		@Override
    		public void run() {
    			api.getInfo();
	    		// Reports and sources are fetched only for a successful status, still on the
	    		// worker thread.
	    		if (api.userInfo != null && api.userInfo.status == API.STATUS_OK) {
	    			getReports();
	    			setSources();
	    		}
	    		
	    		// View work and dialogs must run on the UI thread, hence the hand-off through
	    		// handler.
	    		handler.post(new Runnable() {
    				public void run() {
    					if(progressDialog.isShowing())
    						progressDialog.cancel();
    					
    					if (api.userInfo != null && api.userInfo.status == API.STATUS_OK) {
    						updateHeader();
    						updateContacts();
	    					if (api.justRegistered) {
	    						// Cleared in both branches so the registration notice is shown at
	    						// most once.
	    						api.justRegistered = false;
	    						AlertDialog.Builder alert = new AlertDialog.Builder(Main.this);
	    	    				alert.setMessage(R.string.registration_post);
	    	    				alert.setNeutralButton(R.string.ok, null);
	    	    				alert.show();
	    					}
	    				} else {
	    					if (api.justRegistered)
	    						api.justRegistered = false;
	    					
	    					// STATUS_LOGIN gets its own message; any other status or missing
	    					// user info gets the generic one. Both then return to the login
	    					// screen.
	    					String msg = api.userInfo != null && api.userInfo.status == API.STATUS_LOGIN ? getString(R.string.status_login) : getString(R.string.status_unknown);
	    					Toast.makeText(Main.this, msg, Toast.LENGTH_LONG).show();
	    					startActivity(new Intent(Main.this, LoginActivity.class));
	    				}
    				}
    			});
    		}
    	};	
		thread.start();
    }
    
    private void search() {
    	 updateContacts();
    }
    
    //update state of credit box on the top
    private void updateHeader() {
    	if (api == null || api.userInfo == null)
			return;
    	credit_box.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(Main.this, ChargeActivity.class));
			}
		});
    	
    	if (recommendTimer != null) {
    		recommendTimer.cancel();
    		recommendTimer = null;
    	}
    	
    	// Below 20 the box turns red; when a bonus is possible, tapping it opens the recommend
    	// dialog instead of the charge screen.
    	if (api.userInfo.credit < 20f) {
    		credit_box.setBackgroundResource(R.drawable.red_gradient);
    		text_credit_title.setText(R.string.main_credit_low);
    		
    		if (api.userInfo.bonus_can) {
    			credit_box.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						recommendDialog();
					}
				});
    			
    			recommendCycle = 0;
            	recommendTimer = new Timer();
            	// Every 2 s after a 2 s delay: cycle 1 shows the recommend title and a fixed 20
            	// Kč, cycle 2 restores the real credit, and so on.
            	recommendTimer.scheduleAtFixedRate(new TimerTask() {
        			@Override
        			public void run() {
        				recommendCycle++;
        				handler.post(new Runnable() {
        					@Override
        					public void run() {
        						if (recommendCycle % 2 == 0) {
        							text_credit_title.setText(R.string.main_credit_low);
        							text_credit_value.setText(api.userInfo.credit + " Kč");
        						} else {
        							text_credit_title.setText(R.string.main_credit_recommend);
        							text_credit_value.setText("20 Kč");
        						}
        					}
        				});
        			}
        		}, 2000, 2000);
            }
    	} else {
    		text_credit_title.setText(R.string.main_credit);
    		credit_box.setBackgroundResource(R.drawable.blue_gradient);
    	}
    	// Runs in both branches, so the first frame shows the real credit before the timer
    	// alternates it.
    	text_credit_value.setText(api.userInfo.credit + " Kč");
    }
    
    private void updateContacts() {
    	// The old adapter is emptied without notifying; a new adapter is then built from the fresh
    	// search result.
    	contactAdapter.setNotifyOnChange(false);
    	contactAdapter.clear();
    	
    	String search = searchbox.getText().toString();
    	// Call/SMS buttons appear for exactly nine digits, or for more than nine characters
    	// starting with "+" or "00". Example: "123456789" and "+123456789012" show them; "12345"
    	// and "12345678a" hide them.
    	findViewById(R.id.main_callsms).setVisibility(
    			(search.length() == 9 && search.matches("^[0-9]+$")) || (search.length() > 9 && (search.substring(0, 1).equals("+") || search.substring(0, 2).equals("00"))) 
    			? View.VISIBLE : View.GONE);
    	
    	contactList = phonebook.getContacts(search);
        contactAdapter = new ContactListAdapter(this, 0, 0, contactList);
        getListView().setAdapter(contactAdapter);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);

    	// Item ids are the MENU_ constants, which onOptionsItemSelected switches on.
    	menu.add(0, MENU_PRICES, 0, R.string.menu_prices).setIcon(android.R.drawable.ic_menu_agenda);
    	menu.add(0, MENU_RECOMMEND, 0, R.string.menu_recommend).setIcon(android.R.drawable.ic_menu_share);
    	menu.add(0, MENU_SETTINGS, 0, R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences);
    	menu.add(0, MENU_CHARGE, 0, R.string.menu_charge).setIcon(android.R.drawable.ic_menu_add);

    	return true;
    }
    
    
    public void facebookLike() {
    	Bundle parameters = new Bundle();
    	parameters.putString("message", "Doporučuji službu voipservice.example.");
    	parameters.putString("link", "http://www.voipservice.example/aplikace-pro-levne-volani-a-SMS-android-iphone/");
    	parameters.putString("name", "Levné volání a SMS kamkoliv. Přímo z tvého chytrého telefonu.");
    	parameters.putString("description", "Voipservice.example přináší levné volání a SMS do mobilních sítí v ČR i do zahraničí a to vše z pohodlí smartphone aplikace. Vyzkoušej zdarma!");
    	parameters.putString("picture", "http://img.voipservice.example/button-zavolejte-zdarma.png");
    	// Errors from the publish dialog give a failure toast; a cancel is silent.
    	facebook.dialog(this, "stream.publish", parameters, new DialogListener() {
			@Override
			public void onFacebookError(FacebookError e) {
				Toast.makeText(Main.this, getString(R.string.recommend_status_errsend), Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onError(DialogError e) {
				Toast.makeText(Main.this, getString(R.string.recommend_status_errsend), Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onComplete(Bundle values) {
				// With a bonus possible, the credit is added on a worker thread and user info is
				// reloaded only if that succeeded, so the header is redrawn just then.
				if (api.userInfo != null && api.userInfo.bonus_can) {
					Thread thread = new Thread() {
						@Override
			    		public void run() {
							final boolean credit_added = api.addBonusCredit();
							if (credit_added)
				    			api.getInfo();
							
				    		handler.post(new Runnable() {
				    			public void run() {
				    				if (credit_added)
				    					updateHeader();
				    				
				    				// The success toast always names the post and appends the
				    				// credit note only when a bonus was added.
				    				String msg = getString(R.string.recommend_status_sent) +
				    						(credit_added ? " "+ getString(R.string.recommend_credit_added) : "");
				    				Toast.makeText(Main.this, msg, Toast.LENGTH_LONG).show();
				    			}
				    		});
						}
					};
					thread.start();
				} else {
					Toast.makeText(Main.this, getString(R.string.recommend_status_sent), Toast.LENGTH_LONG).show();
				}
			}
			
			@Override
			public void onCancel() {}
		});
    }
    
    private void recommendDialog() {
    	AlertDialog.Builder alert = AlertHelper.getAlert(this,
    			getString(R.string.main_recommend_title),
    			(api.userInfo != null && api.userInfo.bonus_can)
    				? getString(R.string.main_recommend_bonus)
    				: getString(R.string.main_recommend_notbonus)
    			);
	   	alert.setPositiveButton("E-mail", new DialogInterface.OnClickListener() {
	   		@Override
	   		public void onClick(DialogInterface dialog, int which) {
	   			Intent i = new Intent(Main.this, RecommendActivity.class);
		    	startActivity(i);
	   		}
	   	});
	   	
	   	alert.setNeutralButton("Facebook", new DialogInterface.OnClickListener() {
	   		@Override
	   		public void onClick(DialogInterface dialog, int which) {
	   			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Main.this);
	   			// Token and expiry stored by an earlier authorize are loaded so an existing
	   			// session can be reused without asking again.
	   			facebook.setAccessToken(sp.getString("fbAccessToken", null));
				facebook.setAccessExpires(sp.getLong("fbAccessExpires", 1));
	   			
				if(!facebook.isSessionValid()) {
					facebook.authorize(Main.this, new DialogListener() {
						@Override
						public void onFacebookError(FacebookError e) {}			
						@Override
						public void onError(DialogError e) {}			
						@Override
						public void onComplete(Bundle values) {
							SharedPreferences.Editor sped = PreferenceManager.getDefaultSharedPreferences(Main.this).edit();
							sped.putString("fbAccessToken", facebook.getAccessToken());
							sped.putLong("fbAccessExpires", facebook.getAccessExpires());
							sped.commit();
							facebookLike();
						}
						@Override
						public void onCancel() {}
					});
				} else {
					facebookLike();
				}
	   		}
	   	});
	   	alert.show();   	
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = true;
    	switch (item.getItemId()) {
		case MENU_PRICES:
			Intent i = new Intent(this, PricesActivity.class);
	    	startActivity(i);
	    	break;
		case MENU_RECOMMEND:
			recommendDialog();
	    	break;
		case MENU_SETTINGS:
			startActivity(new Intent(this, SettingsPreference.class));
	    	break;
		case MENU_CHARGE:
			startActivity(new Intent(this, ChargeActivity.class));
			break;
		default:
			// Unknown item ids fall through to the base class, whose result is returned.
			handled = super.onOptionsItemSelected(item);
		}
    	return handled;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the Facebook object, which is how the authorize flow
        // started in recommendDialog returns its outcome.
        facebook.authorizeCallback(requestCode, resultCode, data);
    }
    
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape hides the credit box and logo, leaving room for the list or keypad; portrait
        // shows them.
        credit_box.setVisibility(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);
        logo.setVisibility(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// Set before login can run getReports, which uses DatabaseHelper.
    	DatabaseHelper.setContext(this);
    	// No user info or a status other than STATUS_OK means a full login. An active session only
    	// refreshes the header. Without stored login data, nothing runs.
    	if (api.isLoginSet() && (api.userInfo == null || api.userInfo.status != API.STATUS_OK)) {
			login();
    	} else if (api.isLoginSet() && api.userInfo != null && api.userInfo.status == API.STATUS_OK) {
    		// With a valid session only the user info is reloaded, off the UI thread, and the
    		// header redrawn if the status is still OK.
    		Thread thread = new Thread() {
        		@Override
        		public void run() {
        			api.getInfo();
        			handler.post(new Runnable() {
        				public void run() {
        					if (api.userInfo != null && api.userInfo.status == API.STATUS_OK)
        						updateHeader();
        				}
    				});
        		}
        	};	
    		thread.start();
    	}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Stops the timer so it no longer posts header updates once the activity is gone.
    	if (recommendTimer != null) recommendTimer.cancel();
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// Shows cached state right away when a session already exists; onResume then refreshes it
    	// from the server.
    	if (api.isLoginSet() && api.userInfo != null && api.userInfo.status == API.STATUS_OK) {
			updateHeader();
			updateContacts();
    	}
    }
    
}
