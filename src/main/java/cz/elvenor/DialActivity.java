/*
 * Shows the number about to be dialed and asks API to place the call after a two-second delay. The
 * Timer thread posts to the main-thread handler, which starts a worker thread for the call and
 * posts the status back. On success the button is updated; on failure an error dialog appears.
 * Tapping the button or leaving the screen before the delay ends cancels the timer and closes the
 * activity.
 */
package cz.elvenor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class DialActivity extends Activity {
	/**
	 * Delay before dialing; the button handler and the result handler set it to null.
	 */
	private Timer callTimer;
	private String pnumber;
	private Button dial_call;
   
	/**
	 * Created during construction on the main thread, so posted work runs on the UI thread.
	 */
	private Handler handler = new Handler();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dial);
        
        // The extras must include pnumber and contact_name; pnumber is kept for the worker thread.
        pnumber = getIntent().getExtras().getString("pnumber");
        
        TextView text_contact_name = (TextView) findViewById(R.id.contact_name);
        TextView text_contact_pnumber = (TextView) findViewById(R.id.contact_pnumber);
        dial_call = (Button) findViewById(R.id.dial_call);
        
        text_contact_name.setText(getIntent().getExtras().getString("contact_name"));
        text_contact_pnumber.setText(pnumber);
        
        dial_call.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
	        	// Cancels a pending call if the delay has not run out yet.
	        	if(callTimer != null) {
	        		callTimer.cancel();
	        		callTimer = null;
	        	}
	        	finish();
			}
		});
        
        // give the user a moment to cancel before dialing
        callTimer = new Timer();
        callTimer.schedule(new CallTask(), 2000);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// The screen closes here, so a call still waiting for its delay is cancelled too.
    	if(callTimer != null) callTimer.cancel();
    	finish();
    }
    
	private void call() {
        new Thread() {
            @Override 
            public void run() {
            	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(DialActivity.this);
                API api = API.getInstance(DialActivity.this);
                
                // Runs on the worker thread, off the UI thread. The source is the source_call
                // preference, or empty if it is unset.
                final int status = api.call(sp.getString("source_call", ""), pnumber);
                // Result handling touches views, so it is posted back to the main thread.
                handler.post(new Runnable() {
	                @Override
	                public void run() {
	                	String toastMsg;
	                	// STATUS_OK means success, shown in the button. Any other code not listed
	                	// gets the generic message.
	                	switch(status) {
		    				case API.STATUS_NETWORK:
		    					toastMsg = getString(R.string.status_network); break;
		    				case API.STATUS_LOGIN:
		    					toastMsg = getString(R.string.status_login); break;
		    				case API.STATUS_NUMBER:
		    					toastMsg = getString(R.string.status_number); break;
		    				case API.STATUS_CREDIT:
		    					toastMsg = getString(R.string.status_credit); break;
		    				case API.STATUS_OTHERCALL:
		    					toastMsg = getString(R.string.status_othercall); break;
		    				case API.STATUS_CONN_UNALLOW:
		    					toastMsg = getString(R.string.status_conn_unallow); break;
		    				case API.STATUS_CONN_UNAVAIL:
		    					toastMsg = getString(R.string.status_conn_unavail); break;
		    				default:
		    					toastMsg = getString(R.string.status_unknown); break;
		    			}
	                	
	                	// The timer has already fired by now, so this only releases it.
	                	if(callTimer != null) callTimer.cancel();
	                	callTimer = null;
	                	// On success the button turns green with a progress label and the screen
	                	// stays open; on failure the dialog's OK button closes it.
	                	if(status == API.STATUS_OK) {
	                		dial_call.setText(R.string.dial_progress);
	                		dial_call.setBackgroundResource(R.drawable.green_round);
	                	} else {
		                	AlertDialog.Builder alert = new AlertDialog.Builder(DialActivity.this);
							alert.setMessage(toastMsg);
							alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									finish();
								}
							});
							alert.show();
	                	}
	                }
		        });
            }
        }.start();
	}
    
	/**
	 * Timer tasks run on the Timer's own thread, so call() is posted to the handler, which then
	 * starts its own worker thread.
	 */
	private class CallTask extends TimerTask {
		@Override
		public void run() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					call();
				}
			});
		}
    }
}
