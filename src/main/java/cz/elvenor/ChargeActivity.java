/*
 * Lets the user pick a credit amount and fetches a reference string for it via API.generateVS on a
 * worker thread. The amount and reference then appear in a panel hidden until a non-blank
 * reference arrives. The progress dialog from submit links worker and UI thread: the posted result
 * applies only while it still shows, and onDestroy dismisses it.
 */
package cz.elvenor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class ChargeActivity extends Activity {
	
    private Spinner creditSpinner;
    private Button submitButton;
    private Button helpButton;
    private TextView lastText;
    private LinearLayout lastLayout;
    /**
     * Created with the activity on the main thread, so posted runnables run there.
     */
    private Handler handler = new Handler();
    /**
     * Parallel to the spinner labels, in the same order and length: spinner position 3 gives 1000.
     */
    private int[] credits = {100, 200, 500, 1000, 2500, 5000, 7500, 10000};
    /**
     * The amount and reference of the last successful request, shown by showLast.
     */
    private int credit=0;
    private String vsym=null;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.charge);
        
        creditSpinner = (Spinner) findViewById(R.id.spinner_credit);
        lastText = (TextView) findViewById(R.id.text_last);
        lastLayout = (LinearLayout) findViewById(R.id.layout_last);
        
        submitButton = (Button) findViewById(R.id.button_submit);
        helpButton = (Button) findViewById(R.id.button_help);
        
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	submit();
            }
        });
        helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	openHelp();
            }
        });
        
        ArrayList<String> credit_list = new ArrayList<String>();
        credit_list.add("100 Kč");
        credit_list.add("200 Kč");
        credit_list.add("500 Kč");
        credit_list.add("1 000 Kč");
        credit_list.add("2 500 Kč");
        credit_list.add("5 000 Kč");
        credit_list.add("7 500 Kč");
        credit_list.add("10 000 Kč");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, credit_list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        creditSpinner.setAdapter(dataAdapter);
    }
    
    private void showLast() {
    	// A null or whitespace-only reference leaves the panel as it was.
    	if (vsym==null || vsym.trim().length()<=0) return;
    	lastText.setText(getString(R.string.charge_text, credit, vsym));
    	lastLayout.setVisibility(View.VISIBLE);
    }
    
    private void submit() {
    	// Captured before the thread starts; the field is updated only on success.
    	final int credit = credits[creditSpinner.getSelectedItemPosition()];
    	
    	progressDialog = ProgressDialog.show(this, getString(R.string.menu_charge), getString(R.string.charge_progress));
		new Thread() {
			public void run() {
				final String vs = API.getInstance(getApplicationContext()).generateVS(credit);
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// A screen destroyed meanwhile has closed the dialog and shows nothing more.
						if (!progressDialog.isShowing()) return;
						progressDialog.dismiss();
						if (progressDialog.isShowing()) progressDialog.cancel();
						// Null means the request failed. The panel keeps any earlier result.
						if (vs==null) {
							AlertDialog.Builder alert = new AlertDialog.Builder(ChargeActivity.this);
							alert.setTitle(R.string.menu_charge);
							alert.setMessage(R.string.status_network);
							alert.setNeutralButton(R.string.ok, null);
							alert.show();
							return;
						} else {
							vsym = vs;
							ChargeActivity.this.credit = credit;
						}
						showLast();
					}
				});
			}
		}.start();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// progressDialog is null if submit never ran.
    	if (progressDialog != null) progressDialog.dismiss();
    }
    
    private void openHelp() {
		startActivity(new Intent(this, HelpActivity.class).putExtra("document", "dobit-kredit"));
    }
	
}
