/*
 * Lets the user pick phonebook contacts that have email addresses and send them a recommendation,
 * with a header counting picks toward a bonus threshold of 20. cntChecked is shared state:
 * onCreate starts it at the list size, the master checkbox and the per-row listener keep it equal
 * to the number of checked contacts, and updateHeader refreshes the text after each change. send
 * checks the name and the selection, posts the emails on a worker thread, may request a bonus
 * credit from the API, then returns to the UI thread through the handler to show the result and
 * close on success.
 */
package cz.elvenor;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RecommendActivity extends ListActivity {
	
	private RecommendListAdapter contactAdapter;
	private TextView recommend_info_number;
	private TextView recommend_info_accept;
	private EditText recommend_name;
	private Button recommend_send;
	private CheckBox recommend_check;
	private ImageButton recommend_help;
	private ArrayList<Contact> contactList;
	private Handler handler = new Handler();
	/**
	 * Counts the contacts whose checked flag is set, and the send thread also reads it to decide
	 * the bonus.
	 */
	private int cntChecked = 0;
	private API api = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recommend);
		
		api = API.getInstance(this);
		
		// contacts
		Phonebook mPhonebook = new Phonebook(this);
        contactList = mPhonebook.getEmailContacts();
        
        // select all
        for (Contact c : contactList) {
        	// Every contact starts checked, so cntChecked can be set straight to the list size.
        	c.checked = true;
        }
        cntChecked = contactList.size();
        
        // The list is sorted by Contact's natural ordering before the adapter is built.
        Collections.sort(contactList);
        contactAdapter = new RecommendListAdapter(this, 0, 0, contactList);
        getListView().setAdapter(contactAdapter);
        
        getListView().setDividerHeight(0);
        getListView().setFastScrollEnabled(true);
        
        // ui
        recommend_info_number = (TextView) findViewById(R.id.recommend_info_number);
		recommend_info_accept = (TextView) findViewById(R.id.recommend_info_accept);
		recommend_name = (EditText) findViewById(R.id.recommend_name);
		recommend_send = (Button) findViewById(R.id.recommend_send);
		recommend_check = (CheckBox) findViewById(R.id.recommend_check);
		recommend_help = (ImageButton) findViewById(R.id.recommend_help);
		recommend_check.setChecked(true);
		// The bonus line is hidden when there is no user info or the account cannot receive the
		// bonus.
		if (api.userInfo == null || !api.userInfo.bonus_can) recommend_info_accept.setVisibility(View.GONE);
		
		if (api.userInfo != null) {
			// The first and last name are joined with a space only when both exist, so a first
			// name alone gives no trailing space.
			StringBuffer sb = new StringBuffer();
			if (api.userInfo.firstName != null) sb.append(api.userInfo.firstName);
			if (api.userInfo.firstName != null &&
					api.userInfo.lastName != null) sb.append(" ");
			if (api.userInfo.lastName != null) sb.append(api.userInfo.lastName);
			recommend_name.setText(sb.toString());
		}
		updateHeader();
		
		// events
		recommend_help.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(RecommendActivity.this);
				// The help dialog text is hard-coded rather than taken from resources, and its
				// button closes it with no other action.
				alert.setTitle("Doporučit aplikaci");
				alert.setMessage("Pokud doporučíte tuto aplikaci alespoň dvaceti přátelům, na Váš účet se automaticky připíše 20 Kč na volání a SMS. Dobrá věc, když nemáte kredit :)");
				alert.setPositiveButton("Zavřít", null);
				alert.show();
			}
		});
		recommend_send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		recommend_check.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Applies the master checkbox state to every contact, then resets the count to all
				// or none and redraws the rows.
				for (Contact c : contactList) {
					c.checked = recommend_check.isChecked();
				}
				cntChecked = recommend_check.isChecked() ? contactList.size() : 0;
				updateHeader();
				contactAdapter.notifyDataSetChanged();
			}
		});
		contactAdapter.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Keeps the count in step with one row's toggle, and the master checkbox is
				// checked only when every contact is. For example, unchecking one of 30 gives 29
				// and clears the master checkbox.
				cntChecked += isChecked ? 1 : -1;
				recommend_check.setChecked(cntChecked == contactList.size());
				updateHeader();
			}
		});
	}
	
	private void updateHeader() {
		String accept_str;
		int cntRemains;
		// 20 is the same bonus threshold tested in send. For example, 15 checked shows the
		// remaining-count text with 5.
		if (cntChecked >= 20) {
			accept_str = getString(R.string.recommend_accept_ok);
		} else {
			cntRemains = 20 - cntChecked;
			accept_str = String.format(getString(R.string.recommend_accept_remains), cntRemains);
		}
		recommend_info_number.setText(String.format(getString(R.string.recommend_info_number), cntChecked));
		recommend_info_accept.setText(accept_str);
	}
	
	private void send() {
		final String name, dest;
		// check name
		if ((name = recommend_name.getText().toString()).length() == 0) {
			Toast.makeText(this, R.string.recommend_status_errname, Toast.LENGTH_LONG).show();
			return;
		}
		// get recommended emails
		StringBuffer buff = new StringBuffer();
        for (Contact c : contactList) {
        	if (c.checked) {
        		buff.append(c.email);
        		buff.append(",");
        	}
        }
        if (buff.length() == 0) {
        	Toast.makeText(this, R.string.recommend_status_errsel, Toast.LENGTH_LONG).show();
        	return;
        }
        // Drops the trailing comma, so two picks give "a,b" rather than "a,b,".
        dest = buff.toString().substring(0, buff.length() - 1);
        // send
        final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.recommendation), getString(R.string.sending));
        Thread t = new Thread() {
        	@Override
			public void run() {
        		int toast_id;
        		// send request
        		try {
        			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RecommendActivity.this);
        			DefaultHttpClient hc=new DefaultHttpClient();
        			HttpPost post = new HttpPost("http://api.example/?CTRL=api&action=emails");
        			List<NameValuePair>  nameValuePairs = new ArrayList<NameValuePair>();
	            	nameValuePairs.add(new BasicNameValuePair("name", name));
	            	// The login comes from the stored username preference and is empty if none is
	            	// saved.
	            	nameValuePairs.add(new BasicNameValuePair("login", sp.getString("username", "")));
	            	nameValuePairs.add(new BasicNameValuePair("dest", dest));
	            	if (api.userInfo != null && api.userInfo.email != null) nameValuePairs.add(new BasicNameValuePair("src", api.userInfo.email));
	            	post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	            	HttpResponse rs = hc.execute(post);
	            	// The connection manager is shut down right after execute, and only the status
	            	// line is read afterward.
	            	hc.getConnectionManager().shutdown();
	            	if (rs.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	            		toast_id = R.string.recommend_status_sent;
	            	} else {
	            		// A non-200 status is thrown so that it shares the catch block's error
	            		// message with network failures.
	            		throw new Exception();
	            	}
        		} catch (Exception e) {
        			toast_id = R.string.recommend_status_errsend;
        			e.printStackTrace();
        		}
        		final int ftoast_id = toast_id;
        		// bonus
        		boolean credit_added = false;
        		// The bonus is requested only after a successful send with at least 20 picks and
        		// an account allowed to receive it, and addBonusCredit runs on this worker thread.
        		if (cntChecked >= 20 && ftoast_id == R.string.recommend_status_sent && api.userInfo != null && api.userInfo.bonus_can) {
        			credit_added = api.addBonusCredit();
        		}
        		final boolean fcredit_added = credit_added;
        		// hide
        		handler.post(new Runnable() {
					@Override
					public void run() {
						// Runs on the UI thread via the handler, and the toast appends the credit
						// message when the bonus call returned true.
						if (progressDialog.isShowing()) progressDialog.cancel();
						Toast.makeText(RecommendActivity.this, getString(ftoast_id) + (fcredit_added ? " " + getString(R.string.recommend_credit_added) : ""), Toast.LENGTH_LONG).show();
						// Only a successful send closes the screen, so after an error the user
						// stays on it and can retry.
						if (ftoast_id ==  R.string.recommend_status_sent)
							RecommendActivity.this.finish();
					}
				});
        	}
        };
        t.start();
	}
}
