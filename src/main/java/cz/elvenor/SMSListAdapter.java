/*
 * Draws each SMS as a chat row. Sent messages use sms_item_to with the label "Já", and received
 * ones use sms_item_from with the contact's name and avatar. The name and avatar are set by
 * SMSActivity before the adapter is attached. Every row shows a date and time, and a delivered
 * marker when the message is marked delivered.
 */
package cz.elvenor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SMSListAdapter extends ArrayAdapter<SMS> {
    
    private ArrayList<SMS> smsItems;
    private String contact_name;
    private Drawable avatar;
    
    public SMSListAdapter(Context context, int resource, int textViewResourceId, List<SMS> objects) {
    	
            super(context, resource, textViewResourceId, objects);
            // This is the same list the activity fills through clear and add, so getView sees each
            // reload.
            smsItems = (ArrayList<SMS>) objects;
    }
    
    public void setContactName(String contact_name){
    	this.contact_name = contact_name;
    }
    
    public void setAvatar(Drawable avatar){
    	this.avatar = avatar;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	    	    
    	SMS sms = smsItems.get(position);
    	
    	LayoutInflater vi = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    	// convertView is ignored and a new row is inflated each time, since a recycled row could
    	// belong to the other layout.
    	View view = vi.inflate(sms.out ? R.layout.sms_item_to : R.layout.sms_item_from, null);
	    	
    	TextView sms_text = (TextView) view.findViewById(R.id.sms_text);
    	TextView sms_name = (TextView) view.findViewById(R.id.sms_name);
    	TextView sms_timestamp = (TextView) view.findViewById(R.id.sms_timestamp);
    	ImageView sms_avatar = (ImageView) view.findViewById(R.id.sms_avatar);
    	ImageView sms_delivered = (ImageView) view.findViewById(R.id.sms_delivered);
    	
    	
    	// sms.sent must be non-null; its time is formatted with both date and time for the
    	// device's locale.
    	String dateStr = DateUtils.formatDateTime(getContext(), sms.sent.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);

	    sms_text.setText(sms.body);
	    sms_timestamp.setText(dateStr);
	    sms_name.setText(sms.out ? "Já" : contact_name);
	    
	    // Sent rows never get the avatar; received rows keep the layout's image when no avatar was
	    // set.
	    if (!sms.out && avatar != null)
	    	sms_avatar.setImageDrawable(avatar);

	    // Only ever turns the marker on; because every row is freshly inflated, it never needs
	    // resetting.
	    if (sms.delivered)
	    	sms_delivered.setVisibility(View.VISIBLE);
	    
		return view;
    }
}
