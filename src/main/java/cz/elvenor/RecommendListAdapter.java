/*
 * Renders a list of Contact rows, each with a name, an email and a checkbox, on alternating
 * backgrounds. Ticking a box writes the new state back into that Contact in the backing list. It
 * then calls the listener given to setOnCheckedChangeListener, passing null as the button, so a
 * listener is expected to be set before any box is clicked.
 */
package cz.elvenor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class RecommendListAdapter extends ArrayAdapter<Contact> {
	
	private ArrayList<Contact> contacts;
	private CompoundButton.OnCheckedChangeListener onCheckedChangedListener;
	
	public RecommendListAdapter(Context context, int resource,
			int textViewResourceId, List<Contact> objects) {
		super(context, resource, textViewResourceId, objects);
		// The cast requires the caller to pass an ArrayList; getView reads and changes items
		// through this reference, which is the same list the ArrayAdapter holds.
		contacts = (ArrayList<Contact>) objects;
	}
	
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangedListener){
		this.onCheckedChangedListener = onCheckedChangedListener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
  	    
  		LayoutInflater vi = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  		LinearLayout view = null;

  		// Recycled rows are reused as they are, so the background, texts, check state and click
  		// listener are all set again below to drop the previous position's values.
  		if (convertView == null) {
	  		view = (LinearLayout) vi.inflate(R.layout.recommend_item, null);
	    } else {
	    	view = (LinearLayout) convertView;
	    }
  		
  		// Even positions get list_background1 and odd positions list_background2; for example,
  		// position 3 gives list_background2.
  		view.setBackgroundResource((position % 2 == 0) ? R.drawable.list_background1 : R.drawable.list_background2);
  		
  		final TextView name = (TextView) view.findViewById(R.id.contact_name);
  		final TextView email = (TextView) view.findViewById(R.id.contact_email);
  		final CheckBox check = (CheckBox) view.findViewById(R.id.contact_check);
  		
  		name.setText(contacts.get(position).name);
  		email.setText(contacts.get(position).email);
  		check.setChecked(contacts.get(position).checked);
  		
  		// A click listener is used rather than a checked-change listener, so the setChecked call
  		// made while binding does not fire it; the final position makes a click update this row's
  		// contact.
  		check.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				contacts.get(position).checked = check.isChecked();
				onCheckedChangedListener.onCheckedChanged(null, check.isChecked());
			}
		});

		return view;
	}
}
