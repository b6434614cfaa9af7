/*
 * Renders each Contact as a list row, with two alternating backgrounds, and wires taps on its
 * title, call and message buttons. With two or more numbers every tap opens DetailActivity, and
 * "type_sms" marks call or message mode. Otherwise the title and call button call through
 * CallHelper, and message opens SMSActivity with the default number.
 */
package cz.elvenor;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ContactListAdapter extends ArrayAdapter<Contact> {
	/**
	 * Same list given to the superclass, read by position in getView and in the message listener.
	 */
	private ArrayList<Contact> contacts;

	public ContactListAdapter(Context context, int resource, int textViewResourceId, List<Contact> objects) {
		super(context, resource, textViewResourceId, objects);
		this.contacts = (ArrayList<Contact>) objects;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LinearLayout mainrow;

		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A recycled row keeps its old listeners and text, so all of them are reset below on every
		// call.
		if (convertView == null) {
			mainrow = (LinearLayout) inflater.inflate(R.layout.contact, null);			
		} else {
			mainrow = (LinearLayout) convertView;
		}

		// Even positions get the first background and odd ones the second; for example, position 3
		// gives list_background2.
		mainrow.setBackgroundResource((position % 2 == 0) ? R.drawable.list_background1 : R.drawable.list_background2);

		final Contact c = contacts.get(position);

		LinearLayout title = (LinearLayout) mainrow.findViewById(R.id.contact_title);
		TextView info1 = (TextView) mainrow.findViewById(R.id.contact_info1);
		TextView info2 = (TextView) mainrow.findViewById(R.id.contact_info2);
		ImageButton call = (ImageButton) mainrow.findViewById(R.id.contact_call);
		ImageButton message = (ImageButton) mainrow.findViewById(R.id.contact_message);

		OnClickListener detailCallListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getContext(), DetailActivity.class);
				i.putExtra("contact", c);
				i.putExtra("type_sms", false);
				getContext().startActivity(i);
			}
		};
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getContext(), DetailActivity.class);
				i.putExtra("contact", c);
				i.putExtra("type_sms", true);
				getContext().startActivity(i);
			}
		};
		OnClickListener callListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				CallHelper.makeCall(getContext(), null, c);
			}
		};
		OnClickListener messageListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getContext(), SMSActivity.class);

				// Looks up the same contact as c and sends the number stored at index
				// default_number.
				i.putExtra("pnumber", contacts.get(position).numbers.get(c.default_number));
				i.putExtra("contact_name", c.name);
				i.putExtra("contact_id", c.id);

				getContext().startActivity(i);
			}
		};

		// With two or more numbers, the title and call button open the detail screen in call mode,
		// and message opens it in SMS mode.
		title.setOnClickListener((c.numbers.size() > 1) ? detailCallListener : callListener);
		message.setOnClickListener((c.numbers.size() > 1) ? listener : messageListener);
		call.setOnClickListener((c.numbers.size() > 1) ? detailCallListener : callListener);

		info1.setText(c.name);
		// The second line shows a fixed label for several numbers, the only number for one, and
		// stays empty for none.
		info2.setText((c.numbers.size() > 1) ? "(více čísel)" : (c.numbers.size() == 1) ? c.numbers.get(0) : "");

		return mainrow;
	}
}
