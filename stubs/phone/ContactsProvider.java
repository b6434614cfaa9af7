// Stand-in for the phone's own contacts provider (authority com.android.contacts), a part of the
// device that is not rebuilt here: SQLite behind the URIs that Phonebook uses (contacts, phone
// numbers, e-mails, photos). No contact has a photo. Tests register it as the phone has it.
package cz.elvenor.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactsProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER, is_primary INTEGER DEFAULT 0)");
		return true;
	}

	/** The data rows a URI stands for: phones or emails; null for the contacts table. */
	private static String mimetype(Uri uri) {
		String kind = uri.getPathSegments().size() == 2 && uri.getPathSegments().get(0).equals("data") ? uri.getLastPathSegment() : "";
		return kind.equals("phones") ? "vnd.android.cursor.item/phone_v2" : kind.equals("emails") ? "vnd.android.cursor.item/email_v2" : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (uri.getLastPathSegment().equals("photo"))
			return new MatrixCursor(projection);
		String mimetype = mimetype(uri);
		if (mimetype == null)
			return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
		String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
		args[0] = mimetype;
		if (selectionArgs != null) System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		return db.query("data", projection, "mimetype = ?" + (selection == null ? "" : " AND (" + selection + ")"), args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String mimetype = mimetype(uri);
		if (mimetype != null) values.put("mimetype", mimetype);
		return ContentUris.withAppendedId(uri, db.insert(mimetype == null ? "contacts" : "data", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
