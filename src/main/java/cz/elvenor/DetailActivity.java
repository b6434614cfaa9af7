/*
 * Shows one contact's name and a list of its numbers, both taken from Intent extras.
 */
package cz.elvenor;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

public class DetailActivity extends ListActivity
{
	private TextView text_contact_name;
	private PhoneListAdapter phoneAdapter;
	private Contact contact;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.detail);
        
        // Needs the "contact" extra as a Serializable Contact. When type_sms is true, setSMS is
        // called on the adapter.
        contact = (Contact) getIntent().getExtras().getSerializable("contact");
        boolean type_sms = getIntent().getExtras().getBoolean("type_sms");
        
        text_contact_name = (TextView) findViewById(R.id.contact_name);
        text_contact_name.setText(contact.name);
        
        // The adapter lists contact.numbers and is also given the whole contact.
        phoneAdapter = new PhoneListAdapter(this, 0, 0, contact.numbers);
        phoneAdapter.setContact(contact);
        if(type_sms) phoneAdapter.setSMS();
        getListView().setAdapter(phoneAdapter);
        getListView().setDividerHeight(0);
        
        // Tapping the logo closes the screen.
        findViewById(R.id.logo).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
    }
}
