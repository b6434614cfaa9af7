/*
 * Reads contacts, their phone numbers, e-mail addresses and photos from the system contacts
 * provider. Each method parses Build.VERSION.SDK and uses the old Contacts provider below 5;
 * otherwise it reaches the ContactsContract classes by name through reflection. The list methods
 * work in two passes: a data query builds Contact objects keyed by contact id, then a people query
 * fills in names and the default number for ids already seen. Any reflection failure prints the
 * stack trace and returns null.
 */
package cz.elvenor;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public class Phonebook {
	
	private Context context;
	
	public Phonebook(Context c) {
		context = c;
	}
		
	public ArrayList<Contact> getEmailContacts() {
		// Build.VERSION.SDK is a string. Parsing it with new Integer throws NumberFormatException
		// if it is not numeric.
		int sdk = new Integer(Build.VERSION.SDK);
		// Keyed by e-mail address. A contact with two addresses is stored under both keys as one
		// shared object, and its email field ends up holding the last address read.
		HashMap<String, Contact> emailContactList = new HashMap<String, Contact>();
		ContentResolver cr = context.getContentResolver();		
		Cursor cur;
		HashMap<Integer, Contact> hmc = new HashMap<Integer, Contact>();
		if (sdk < 5) {
			cur = cr.query(Contacts.ContactMethods.CONTENT_EMAIL_URI, new String[] {Contacts.ContactMethods.PERSON_ID, Contacts.ContactMethods.DATA}, null, null, null);
		} else {
			try {
				Class ev = Class.forName("android.provider.ContactsContract$CommonDataKinds$Email");
				cur = cr.query((Uri)ev.getField("CONTENT_URI").get(ev), new String[] {(String)ev.getField("CONTACT_ID").get(ev), (String)ev.getField("DATA").get(ev)}, null, null, null);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		while (cur.moveToNext()) {
			int _id = cur.getInt(0);
			String data = cur.getString(1);
			if (hmc.containsKey(_id)) {
				hmc.get(_id).email = data;
				emailContactList.put(data, hmc.get(_id));
			} else {
				Contact c = new Contact();
				c.email = data;
				hmc.put(_id, c);
				emailContactList.put(data, c);
			}
		}
		cur.close();
		
		// Name
		if (sdk < 5) {
			cur = cr.query(Contacts.People.CONTENT_URI, new String[]{Contacts.People._ID, Contacts.People.DISPLAY_NAME, Contacts.People.PRIMARY_PHONE_ID}, null, null, "LOWER(" + Contacts.People.DISPLAY_NAME + ")");
		} else {
			try {
				Class c = Class.forName("android.provider.ContactsContract$Contacts");
				cur = cr.query((Uri)c.getField("CONTENT_URI").get(c), new String[]{(String)c.getField("_ID").get(c), (String)c.getField("DISPLAY_NAME").get(c)}, null, null, "LOWER(" + c.getField("DISPLAY_NAME").get(c) + ")");
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		// Only contacts already found by the e-mail pass get names. The third column exists only
		// in the old provider's projection, which is why the column count is checked.
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				int _id = cur.getInt(0);
				if (hmc.containsKey(_id)) {
					hmc.get(_id).id = _id;
					hmc.get(_id).name = cur.getString(1);
					if (cur.getColumnCount() > 2) { 
						int default_num_id = cur.getInt(2);							
						int default_num_internal_id = hmc.get(_id).number_ids.indexOf(default_num_id);
						if (default_num_internal_id != -1) {
							hmc.get(_id).default_number = default_num_internal_id;
						}
					}
				}
			}
		}
		cur.close();
		return new ArrayList<Contact>(emailContactList.values());
	}
	
	public ArrayList<Contact> getContacts(String query) {
		int sdk = new Integer(Build.VERSION.SDK);
		ArrayList<Contact> contactList = new ArrayList<Contact>();
		
		// Numbers
		boolean q_number = false;
		if (query != null) {
			// A query counts as a number only if it is made of digits and '+'. A numeric query
			// filters phone numbers with LIKE and leaves names unfiltered; any other non-empty
			// query does the reverse. For example, "777" filters numbers, while "abc" filters
			// names with the argument "%abc%".
			q_number = query.matches("^[0-9\\+]+$");
		}
		ContentResolver cr = context.getContentResolver();		
		Cursor cur;
		if (sdk < 5) {
			cur = cr.query(Contacts.Phones.CONTENT_URI, new String[]{Contacts.Phones._ID, Contacts.Phones.PERSON_ID, Contacts.Phones.NUMBER, Contacts.Phones.TYPE}, (query != null && query.length() != 0 && q_number) ? Contacts.Phones.NUMBER+" LIKE '%" + query + "%'" : null, null, null);
		} else {
			try {
				Class c = Class.forName("android.provider.ContactsContract$CommonDataKinds$Phone");
				cur = cr.query((Uri)c.getField("CONTENT_URI").get(c), new String[]{(String)c.getField("_ID").get(c), (String)c.getField("CONTACT_ID").get(c), (String)c.getField("NUMBER").get(c), (String)c.getField("TYPE").get(c), (String)c.getField("IS_PRIMARY").get(c)}, (query != null && query.length() != 0 && q_number) ? c.getField("NUMBER").get(c)+" LIKE '%" + query + "%'" : null, null, null);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		HashMap<Integer, Contact> hmc = new HashMap<Integer, Contact>();
		while (cur.moveToNext()) {
			int id = cur.getInt(0);
			int contact_id = cur.getInt(1);
			String number = cur.getString(2);
			int type = cur.getInt(3);
			if (hmc.containsKey(contact_id)) {
				hmc.get(contact_id).numbers.add(number);
				// The IS_PRIMARY column is present only in the newer provider's five-column
				// projection. default_number takes the index this number is about to get, which is
				// the size before the add. For example, a contact already holding one id that
				// meets a primary row gets default_number 1.
				if (cur.getColumnCount() > 4 && cur.getInt(4) > 0) {
					hmc.get(contact_id).default_number = hmc.get(contact_id).number_ids.size();
				}
				hmc.get(contact_id).number_ids.add(id);
				hmc.get(contact_id).number_types.add(type);
			} else {
				Contact c = new Contact();
				c.numbers.add(number);
				c.number_ids.add(id);
				c.number_types.add(type);
				hmc.put(contact_id, c);
			}
		}
		cur.close();		
		
		// Name
		String[] nameArgs = (query != null && query.length() != 0 && !q_number) ? new String[]{"%" + query + "%"} : null;
		if (sdk < 5) {
			cur = cr.query(Contacts.People.CONTENT_URI, new String[]{Contacts.People._ID, Contacts.People.DISPLAY_NAME, Contacts.People.PRIMARY_PHONE_ID}, nameArgs != null ? Contacts.People.DISPLAY_NAME+" LIKE ?" : null, nameArgs, "LOWER(" + Contacts.People.DISPLAY_NAME + ")");
		} else {
			try {
				Class c = Class.forName("android.provider.ContactsContract$Contacts");
				cur = cr.query((Uri)c.getField("CONTENT_URI").get(c), new String[]{(String)c.getField("_ID").get(c), (String)c.getField("DISPLAY_NAME").get(c)}, nameArgs != null ? c.getField("DISPLAY_NAME").get(c)+" LIKE ?" : null, nameArgs, "LOWER(" + c.getField("DISPLAY_NAME").get(c) + ")");
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		if (cur.getCount() > 0) {			
			while (cur.moveToNext()) {
				int _id = cur.getInt(0);
				if (hmc.containsKey(_id)) {					
					hmc.get(_id).id = _id;
					hmc.get(_id).name = cur.getString(1);
					// The old provider's PRIMARY_PHONE_ID is turned into a position in number_ids.
					// If it is not found, the earlier default_number stays.
					if (cur.getColumnCount() > 2) { 
						int default_num_id = cur.getInt(2);							
						int default_num_internal_id = hmc.get(_id).number_ids.indexOf(default_num_id);
						if (default_num_internal_id != -1) {
							hmc.get(_id).default_number = default_num_internal_id;
						}
					}
					// Contacts without numbers are dropped. The result follows the name query's
					// order, which is sorted by lower-cased display name.
					if (hmc.get(_id).numbers.size() > 0)
						contactList.add(hmc.get(_id));
				}
			}
		}
		cur.close();
		
		return contactList;
	}
	
	/**
	 * The old provider's photo blob is decoded as ARGB_8888. The newer path calls
	 * openContactPhotoInputStream through reflection. If no photo is found the default contact
	 * picture is returned, but a reflection failure returns null instead.
	 */
	public Drawable getContactPicture(int contactId) {
		int sdk = new Integer(Build.VERSION.SDK);
		ContentResolver cr = context.getContentResolver();
	    Drawable drawable = null;
	    if (sdk < 5) {
			Cursor cur = cr.query(Contacts.Photos.CONTENT_URI, new String[] {Contacts.Photos.DATA}, Contacts.Photos.PERSON_ID+" = '" + contactId + "'", null, null);
			if (cur.moveToNext()) {
				byte[] data = cur.getBlob(0);
				if (data != null) {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inDither = true;
					opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
					Bitmap bitmap = BitmapFactory.decodeByteArray(data , 0 , data.length, opt);
					drawable = new BitmapDrawable(bitmap);
				}
			}
			cur.close();
	    } else {
	    	InputStream input;
	    	try {
				Class<?> contact_class = Class.forName("android.provider.ContactsContract$Contacts");
				Uri contact_uri_cl = (Uri)contact_class.getField("CONTENT_URI").get(contact_class);
				Uri uri_person_id = ContentUris.withAppendedId(contact_uri_cl, contactId);
				Method contactsOpenContactPhotoInputStream = contact_class.getMethod("openContactPhotoInputStream", ContentResolver.class, Uri.class);
				input = (InputStream)contactsOpenContactPhotoInputStream.invoke(contact_class, cr, uri_person_id);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			if (input != null)
				drawable = new BitmapDrawable(input);
	    }
	    	
	    if (drawable == null) {
	    	Resources res = context.getResources();
	    	drawable = res.getDrawable(R.drawable.ic_contact_picture);
	    }
	    return drawable;
	}
	
}
