/*
 * Keeps a link table in the private sms.db that maps a provider_id string to an sms_id, with a
 * creation time in epoch seconds. setContext must run before any other call. Each method opens the
 * database, does one operation, closes it and reports failure by its return value rather than by
 * an exception. The table is created on demand when an insert fails.
 */
package cz.elvenor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.Date;

public class DatabaseHelper {
	private static Context context;
	
	public static void setContext(Context context) {
		DatabaseHelper.context = context;
	}
	
	/**
	 * Returns null if opening fails; each method below checks for null before use.
	 */
	public static SQLiteDatabase open() {
		SQLiteDatabase sql = null;

    	try {
    		int flags = Context.MODE_PRIVATE;
        	sql = context.openOrCreateDatabase("sms.db", flags, null);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
		return sql;
	}
	
	// Table: link
	// |-- provider_id: string PRIMARY KEY
	// |-- sms_id: int
	// |-- created: int
	
	private static void createTableLink(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE link (provider_id string primary key,sms_id int,created int)");
	}
    
	/**
	 * Returns -1 when the database cannot open, the id is not stored, or the query fails, for
	 * example before the table exists.
	 */
	public static int getSMSID(String provider_id) {
		int sms_id = -1;
		
		SQLiteDatabase db = open();
		if(db != null) {
			try {
				Cursor c = db.rawQuery("SELECT sms_id FROM link WHERE provider_id = ?", new String[] { provider_id });
				if(c.moveToNext()) {
					sms_id = c.getInt(0);
				}
				c.close();
				db.close();
			} catch(Exception e) { db.close(); }
		}
		return sms_id;
	}
	
	public static boolean removeOldLinks() {
		boolean status = false;
		SQLiteDatabase db = open();
		if(db != null) {
			try {
				// drop links older than one week
				db.delete("link", "created < '" + ((new Date().getTime() / 1000) - 604800) + "'", null);
			} catch(Exception e) {
				db.close();
				return status;
			}
			
			db.close();
			status = true;
		}
		return status;
	}
    
    public static boolean insertLink(String provider_id, int sms_id) {
    	boolean status = false;
    	SQLiteDatabase db = open();
    	if(db != null) {
    		ContentValues cv = new ContentValues();
    		cv.put("provider_id", provider_id);
    		cv.put("sms_id", sms_id);
    		cv.put("created", (new Date().getTime() / 1000));
    		
    		try {
    			// Replace overwrites any row with the same provider_id, which also refreshes its
    			// created time.
    			db.replaceOrThrow("link", null, cv);
    		} catch(SQLiteException e) {
    			// table may not exist yet
    			try { 
    				createTableLink(db);
    				db.replaceOrThrow("link", null, cv);
    			} catch(Exception ex) { db.close(); return status; }
    		} catch(Exception e) { db.close(); return status; }
    		
    		db.close();
    		status = true;
    	}
    	return status;
    }
}
