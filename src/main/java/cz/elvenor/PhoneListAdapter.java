/*
 * ArrayAdapter that shows each phone number of one contact as a row with call and message buttons
 * and a type label. The number list passed to the constructor is kept as phones and indexed by row
 * position, in step with the contact's number_types list. setContact must therefore be called
 * before rows are drawn, with matching lists. setSMS changes what tapping a row's title does.
 */
package cz.elvenor;

import android.content.Context;
import android.content.Intent;
import android.provider.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class PhoneListAdapter extends ArrayAdapter<String> {
	
	private ArrayList<String> phones;
	private Contact contact;
	private boolean type_sms = false;

	public PhoneListAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
		super(context, resource, textViewResourceId, objects);
		// The cast requires the caller to pass an ArrayList; any other List implementation throws
		// ClassCastException here.
		phones = (ArrayList<String>) objects;
	}
	
	public void setContact(Contact contact) {
		this.contact = contact;
	}
	
	public void setSMS() {
		type_sms = true;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LinearLayout view;
		if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
            view = (LinearLayout)vi.inflate(R.layout.contact, null);
        } else
        	view = (LinearLayout)convertView;
		// Even positions get the first background and odd positions the second, giving alternating
		// rows even when views are reused.
		view.setBackgroundResource(position % 2 == 0 ? R.drawable.list_background1 : R.drawable.list_background2);
		
		LinearLayout title = (LinearLayout) view.findViewById(R.id.contact_title);
		TextView info1 = (TextView) view.findViewById(R.id.contact_info1);
		TextView info2 = (TextView) view.findViewById(R.id.contact_info2);
		ImageButton call = (ImageButton) view.findViewById(R.id.contact_call);
		ImageButton message = (ImageButton)view.findViewById(R.id.contact_message);
		
		// Opens SMSActivity with the row's number and the contact's name and id.
		View.OnClickListener messageListener = new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getContext(), SMSActivity.class);
        		i.putExtra("pnumber", phones.get(position));
        		i.putExtra("contact_name", contact.name);
        		i.putExtra("contact_id", contact.id);
        		getContext().startActivity(i);
			}
		};
		
		View.OnClickListener callListener = new View.OnClickListener() {
			public void onClick(View v) {
				CallHelper.makeCall(getContext(), phones.get(position), contact);
			}
		};
		
		call.setOnClickListener(callListener);
		// In SMS mode a title tap opens the message screen, otherwise it calls. The two buttons
		// keep their own action either way.
		title.setOnClickListener(type_sms ? messageListener : callListener);
		message.setOnClickListener(messageListener);
		
		info1.setText(phones.get(position));
		
		// The type comes from the same position in contact.number_types. Any value other than
		// home, mobile or work gets the fallback label.
		int type = contact.number_types.get(position);
		String str_type;
		switch (type) {
			case Contacts.Phones.TYPE_HOME:
				str_type = "Doma";
				break;
			case Contacts.Phones.TYPE_MOBILE:
				str_type = "Mobil";
				break;
			case Contacts.Phones.TYPE_WORK:
				str_type = "Práce";
				break;
			default:
				str_type = "Ostatní";
		}
		info2.setText(str_type);
		
		return view;	
	}
	
}
