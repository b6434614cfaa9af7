/*
 * Shows the SMS thread with one phone number passed in the intent, and sends new messages through
 * API. onCreate reads the extras, wires the header buttons and the adapter, then loads the thread
 * from the system SMS provider with updateMessages. sendMessage makes the API call on a background
 * thread. On success it records the message in the sent box, links its provider id to the new row
 * id through DatabaseHelper, and schedules getReports, which marks delivered rows and reloads the
 * list. All UI work from the thread is posted back through the shared Handler.
 */
package cz.elvenor;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

public class SMSActivity extends ListActivity {
	
	private SMSListAdapter smsAdapter;
	private ArrayList<SMS> smsList;
	private Handler handler = new Handler();
	private EditText sms_message;
	private int contact_id;
	private String pnumber;
	private String contact_name;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The extras pnumber and contact_name are expected; contact_id is 0 when absent, and a
	    // value of -1 or less means there is no stored contact.
	    Bundle extras = getIntent().getExtras();
	    pnumber = extras.getString("pnumber");
	    contact_name = extras.getString("contact_name");
	    contact_id = extras.getInt("contact_id");
	    
	    // This must come before setContentView, since window features cannot be requested once
	    // content has been added.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.sms);
	    
	    TextView text_contact_name = (TextView)findViewById(R.id.contact_name);
	    TextView text_contact_pnumber = (TextView)findViewById(R.id.contact_pnumber);
	    sms_message = (EditText)findViewById(R.id.sms_message);
	    Button sms_send = (Button)findViewById(R.id.sms_send);
	    final ImageView contact_avatar = (ImageView)findViewById(R.id.contact_avatar);
	    
	    smsList = new ArrayList<SMS>();
    	// Resource ids of 0 are passed because SMSListAdapter.getView inflates its own layouts;
    	// smsList becomes the adapter's backing list.
    	smsAdapter = new SMSListAdapter(this, 0, 0, smsList);
    	smsAdapter.setContactName(contact_name);	    	
    	
	    Phonebook phonebook = new Phonebook(this);
	    // The picture is looked up only for a known contact; otherwise the header and the received
	    // rows keep their layout images.
	    if (contact_id > -1){
	    	Drawable avatar = phonebook.getContactPicture(contact_id);
	    	contact_avatar.setImageDrawable(avatar);
	    	smsAdapter.setAvatar(avatar);
	    }
	    
	    getListView().setAdapter(smsAdapter);
	    
	    sms_send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendMessage();
			}
		});
	    
	    findViewById(R.id.logo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
	    
	    findViewById(R.id.contact_call).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Builds a minimal Contact that carries only this number, id and name for
				// CallHelper.
				Contact c = new Contact();
				c.numbers = new ArrayList<String>();
				c.numbers.add(pnumber);
				c.id = contact_id;
				c.name = contact_name;
				CallHelper.makeCall(SMSActivity.this, null, c);
			}
		});
		    
	    text_contact_name.setText(contact_name);
	    text_contact_pnumber.setText(pnumber);
	    
	    sms_message.requestFocus();
	    
	    updateMessages();
	}
	
	private void updateMessages(){
		// With auto-notify off, clear and each add do not redraw the list; the single
		// notifyDataSetChanged at the end refreshes it once.
		smsAdapter.setNotifyOnChange(false);
		smsAdapter.clear();
		ContentResolver cr = getContentResolver();
    	String uri = "content://sms/";
    	// Selects only messages whose address exactly equals pnumber, oldest first by date; a
    	// number stored in a different format does not match.
    	Cursor c = cr.query(Uri.parse(uri), new String[]{"type", "date", "body", "status"}, "address = ?", new String[]{pnumber}, "date");
    	while (c.moveToNext()){
    		SMS sms = new SMS();
    		// In the SMS provider, type 2 is the sent box, so out is true for sent messages and
    		// false for all others.
    		sms.out = c.getInt(0) == 2;
    		sms.sent = new Date(c.getLong(1));
    		sms.body = c.getString(2);
    		// A status of 0 means delivery completed; getReports writes this same value when the
    		// API reports a message as delivered.
    		sms.delivered = c.getInt(3) == 0;
    		smsAdapter.add(sms);
    	}
    	c.close();
    	smsAdapter.notifyDataSetChanged();    	
	}
	
	private void getReports(){
		
		API api = API.getInstance(this);
    	ContentResolver cr = getContentResolver();
		// Each report links back to a local row through the provider id that sendMessage stored
		// with DatabaseHelper.insertLink.
		ArrayList<SMSReport> reports = api.getReports(null);
		if (reports != null){			
			for (SMSReport sr : reports){
				int sms_id = DatabaseHelper.getSMSID(sr.provider_id);
				// A report with no stored link gives -1 and is skipped, as is any report that is
				// not yet delivered.
				if (sr.delivered && sms_id > -1){
					ContentValues cv = new ContentValues();
					cv.put("status", 0);
					cr.update(Uri.parse("content://sms/"+sms_id), cv, null, null);
				}
			}
			// The list is reloaded only when reports were returned, so a null result leaves it as
			// it was.
			updateMessages();
		}
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Gives DatabaseHelper's static calls, used in getReports and sendMessage, this activity
	    // as context each time it returns to the foreground.
	    DatabaseHelper.setContext(this);
	}
	
	private void sendMessage(){
		final String body = sms_message.getText().toString();
		// The body was copied into a final string first, so the thread sends that copy after the
		// field is emptied.
		sms_message.getText().clear();

    	final ProgressDialog progressDialog = ProgressDialog.show( this, getString(R.string.sms), getString(R.string.sending));

		new Thread(){
    		public void run(){
    			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SMSActivity.this);
				final API api = API.getInstance(SMSActivity.this);
				// The current time in milliseconds, as a decimal string, becomes provider_id, the
				// key that later reports use to find this message.
				String provider_id = new Long(new Date().getTime()).toString();
				// This is a blocking network call, so it runs off the UI thread; the sender comes
				// from the source_sms preference, or an empty string if that is unset.
				final int status = api.sms(sp.getString("source_sms", ""), pnumber, body, provider_id);
				if (status == API.STATUS_OK){
					ContentResolver cr = getContentResolver();
					ContentValues values = new ContentValues();
					values.put("address", pnumber);
					values.put("body", body);
					// The message is recorded in the sent box only when status is STATUS_OK. The returned
					// URI ends in the new row id.
					Uri smsUri = cr.insert(Uri.parse("content://sms/sent"), values);
					String lastId = smsUri.getLastPathSegment();
					int sms_id = new Integer(lastId);
					DatabaseHelper.insertLink(provider_id, sms_id);
					// Delivery is checked only once, 25 seconds after a successful send, and the
					// check runs on the UI thread.
					handler.postDelayed(new Runnable() {
				        public void run() {
				             getReports();
				        }
					}, 25000);
				}
				// Posted for every status, successful or not: it reloads the thread, dismisses the
				// dialog and shows a toast for that status.
				handler.post(new Runnable() {
			        public void run() {
			        	updateMessages();
			        	if (progressDialog.isShowing())
			        		progressDialog.cancel();
			        	String toastMsg = "";
			        	// status codes returned by API.sms
			        	switch (status){
										
								case API.STATUS_OK:
									toastMsg = getString(R.string.sms_status_ok);
									break;
								case API.STATUS_LOGIN:
									toastMsg = getString(R.string.status_login);
									break;
								case API.STATUS_CREDIT:
									toastMsg = getString(R.string.status_credit);
									break;
								case API.STATUS_LONG:
									toastMsg = getString(R.string.status_long);
									break;
								case API.STATUS_NETWORK:
									toastMsg = getString(R.string.status_network);
									break;
								case API.STATUS_NUMBER:
									toastMsg = getString(R.string.status_number);
									break;
								default:
									toastMsg = getString(R.string.status_unknown);
									break;
						}
			        	InputMethodManager inputManager = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE);
			        	inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);
			        	Toast.makeText(SMSActivity.this, toastMsg, Toast.LENGTH_LONG).show();
			        }
				});
    		}
    	}.start();
	}
	

	

}
