/*
 * End-to-end tests of the phone-side screens: contact search and keypad, contact detail, the SMS
 * conversation, recommendation by e-mail and Facebook, phonebook search rules, and SMS errors with
 * the cleanup done at login. Each test seeds the stubbed contacts and SMS providers through the
 * content resolver and logs in through the shared helpers. It then drives views directly and reads
 * list rows by asking the adapter for a fresh view. Background requests are awaited through the
 * progress dialog or by polling. Service state is read from the stub's accounts and mails.
 */
package cz.elvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import cz.elvenor.stubs.Service;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PhoneJobsTest extends AppTest {
	/** Puts a contact into the phone's contacts: numbers as "number/type", "number/type/1" for the primary one, an e-mail, or none. */
	static int contact(String name, String email, String... numbers) {
		android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues cv = new ContentValues();
		cv.put("display_name", name);
		// The new contact id comes from the last path segment of the inserted URI and ties the
		// data rows below to that contact.
		int id = Integer.parseInt(cr.insert(Uri.parse("content://com.android.contacts/contacts"), cv).getLastPathSegment());
		for (String number : numbers) {
			cv = new ContentValues();
			cv.put("contact_id", id);
			String[] fields = number.split("/");
			cv.put("data1", fields[0]);
			// data2 takes the type given after the slash, which the detail screen turns into the
			// labels checked there.
			cv.put("data2", Integer.parseInt(fields[1]));
			cv.put("is_primary", fields.length > 2 ? 1 : 0);
			cr.insert(Uri.parse("content://com.android.contacts/data/phones"), cv);
		}
		if (email != null) {
			cv = new ContentValues();
			cv.put("contact_id", id);
			cv.put("data1", email);
			cr.insert(Uri.parse("content://com.android.contacts/data/emails"), cv);
		}
		return id;
	}

	static View row(Activity activity, int position) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// A new row view is built from the adapter on each call, so rows can be read without the
		// list being laid out or scrolled.
		return list.getAdapter().getView(position, null, list);
	}

	static String rowText(Activity activity, int position, int id) {
		return ((android.widget.TextView) row(activity, position).findViewById(id)).getText().toString();
	}

	static int count(Activity activity) {
		return ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount();
	}

	@Test
	public void searchFiltersContactsByNameOrNumberAndKeypadTypes() throws Exception {
		contact("Karel Velký", null, "603333444/2");
		contact("Jana Malá", null, "777111222/2");
		contact("Bez Čísla", "bez@example.cz");
		Main main = login("novak", "heslo123").get();
		// The contact with only an e-mail is left out of the list, and the contact added second
		// comes first.
		assertEquals(2, count(main));
		assertEquals("Jana Malá", rowText(main, 0, R.id.contact_info1));

		type(main, R.id.searchbox, "kar");
		assertEquals(1, count(main));
		assertEquals("603333444", rowText(main, 0, R.id.contact_info2));
		type(main, R.id.searchbox, "111");
		assertEquals("Jana Malá", rowText(main, 0, R.id.contact_info1));
		assertFalse(visible(main, R.id.main_callsms));
		type(main, R.id.searchbox, "+420777123456");
		assertTrue(visible(main, R.id.main_callsms));

		type(main, R.id.searchbox, "");
		click(main, R.id.keypad_button);
		assertTrue(visible(main, R.id.keypad));
		assertFalse(visible(main, R.id.contact_list));
		for (int key : new int[] { R.id.keypad_plus, R.id.keypad_4, R.id.keypad_2, R.id.keypad_0, R.id.keypad_9, R.id.keypad_del })
			click(main, key);
		assertEquals("+420", text(main, R.id.searchbox));
		// A selection, made backwards too, is deleted alone.
		((android.widget.EditText) main.findViewById(R.id.searchbox)).setSelection(3, 1);
		// The selection from 3 back to 1 covers "42" of "+420", so deleting leaves "+0".
		click(main, R.id.keypad_del);
		assertEquals("+0", text(main, R.id.searchbox));
		type(main, R.id.searchbox, "+420");
		((android.widget.EditText) main.findViewById(R.id.searchbox)).setSelection(4);
		// With the cursor placed at the end, the nine digits are appended to make "+420777123456",
		// the number the SMS screen then receives.
		for (int key : new int[] { R.id.keypad_7, R.id.keypad_7, R.id.keypad_7, R.id.keypad_1, R.id.keypad_2, R.id.keypad_3, R.id.keypad_4, R.id.keypad_5, R.id.keypad_6 })
			click(main, key);
		assertTrue(visible(main, R.id.main_callsms));
		click(main, R.id.keypad_sms);
		SMSActivity sms = next(main, SMSActivity.class);
		assertEquals("+420777123456", text(sms, R.id.contact_pnumber));
		click(main, R.id.logo);
		assertFalse(visible(main, R.id.keypad));
	}

	@Test
	public void contactWithSeveralNumbersOpensDetailWithLabels() throws Exception {
		contact("Petr Dvořák", null, "777000111/2", "222000111/1", "333000111/3");
		Main main = login("novak", "heslo123").get();
		// A contact with more than one number shows a placeholder in its row instead of a number,
		// and tapping it opens the detail screen.
		assertEquals("(více čísel)", rowText(main, 0, R.id.contact_info2));
		row(main, 0).findViewById(R.id.contact_title).performClick();
		DetailActivity detail = next(main, DetailActivity.class);
		assertEquals("Petr Dvořák", text(detail, R.id.contact_name));
		assertEquals("Mobil", rowText(detail, 0, R.id.contact_info2));
		assertEquals("Doma", rowText(detail, 1, R.id.contact_info2));
		assertEquals("Práce", rowText(detail, 2, R.id.contact_info2));

		row(detail, 1).findViewById(R.id.contact_title).performClick();
		// Calling asks for confirmation first, and only the positive button leads to the dial
		// screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		DialActivity dial = next(detail, DialActivity.class);
		// Row 1 holds 222000111, the second number given to contact(), and it reaches the dial
		// screen as the pnumber extra.
		assertEquals("222000111", dial.getIntent().getStringExtra("pnumber"));
		// The button cancels the call before its delay is over.
		click(dial, R.id.dial_call);
		assertTrue(dial.isFinishing());
		row(detail, 2).findViewById(R.id.contact_message).performClick();
		assertEquals("333000111", next(detail, SMSActivity.class).getIntent().getStringExtra("pnumber"));
	}

	@Test
	public void smsConversationIsSentStoredAndMarkedDelivered() throws Exception {
		contact("Jana Malá", null, "777111222/2");
		ContentValues in = new ContentValues();
		in.put("address", "777111222");
		in.put("body", "Ahoj");
		in.put("date", 1000L);
		// An incoming message from the contact's number is put into the SMS inbox before login, so
		// the conversation opens with one row.
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/inbox"), in);
		Main main = login("novak", "heslo123").get();
		row(main, 0).findViewById(R.id.contact_message).performClick();
		SMSActivity sms = next(main, SMSActivity.class);
		assertEquals(1, count(sms));
		assertEquals("Ahoj", rowText(sms, 0, R.id.sms_text));

		type(sms, R.id.sms_message, "Dobry den");
		click(sms, R.id.sms_send);
		waitForProgress();
		assertEquals(sms.getString(R.string.sms_status_ok), ShadowToast.getTextOfLatestToast());
		assertEquals(2, count(sms));
		assertEquals("Já", rowText(sms, 1, R.id.sms_name));
		// The delivered mark is hidden right after sending and appears only later.
		assertEquals(View.GONE, row(sms, 1).findViewById(R.id.sms_delivered).getVisibility());
		Service.Account a = service.accounts.get("novak");
		// The last SMS the stub service stored for the account is the one just sent, and its
		// provider id is linked to local SMS id 2.
		String id = new ArrayList<String>(a.sms.keySet()).get(a.sms.size() - 1);
		assertEquals(2, DatabaseHelper.getSMSID(id));

		// Moving the main looper 25 seconds ahead lets delayed work run; after that the sent row
		// shows as delivered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
		assertEquals(View.VISIBLE, row(sms, 1).findViewById(R.id.sms_delivered).getVisibility());
	}

	@Test
	public void recommendationByEmailSendsToContactsAndAddsBonus() throws Exception {
		// Twenty contacts with an e-mail and no number become the twenty recommendation rows and
		// the twenty addresses of the mail.
		for (int i = 10; i < 30; i++)
			contact("Přítel " + i, "pritel" + i + "@example.cz");
		Service.Account a = service.accounts.get("svoboda");
		a.bonus = true;
		a.credit = 5;
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		Main main = login("svoboda", "tajne").get();
		// Menu item 2 asks for confirmation and then opens the recommendation screen.
		shadowOf(main).clickMenuItem(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		RecommendActivity recommend = next(main, RecommendActivity.class);
		assertEquals(20, count(recommend));
		assertEquals("Petr Svoboda", text(recommend, R.id.recommend_name));
		assertEquals(recommend.getString(R.string.recommend_accept_ok), text(recommend, R.id.recommend_info_accept));

		// An empty sender name is refused on the screen with a toast.
		type(recommend, R.id.recommend_name, "");
		click(recommend, R.id.recommend_send);
		assertEquals(recommend.getString(R.string.recommend_status_errname), ShadowToast.getTextOfLatestToast());

		type(recommend, R.id.recommend_name, "Petr");
		int mails = service.mails.size();
		click(recommend, R.id.recommend_send);
		waitForProgress();
		assertEquals(recommend.getString(R.string.recommend_status_sent) + " " + recommend.getString(R.string.recommend_credit_added),
				ShadowToast.getTextOfLatestToast());
		assertEquals(mails + 1, service.mails.size());
		assertEquals(20, service.mails.get(mails).get("dest").split(",").length);
		assertEquals("svoboda", service.mails.get(mails).get("login"));
		// The bonus raises the credit from 5 to 25 and clears the account's bonus flag.
		assertEquals(25, a.credit, 0.001);
		assertFalse(a.bonus);
	}

	@Test
	public void facebookRecommendationPostsAndAddsBonus() throws Exception {
		Service.Account a = service.accounts.get("svoboda");
		a.bonus = true;
		a.credit = 5;
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		Main main = login("svoboda", "tajne").get();
		click(main, R.id.credit_box);
		// With the bonus available, the credit dialog's neutral button starts the Facebook post.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Both conditions are polled because the post and the credit refresh finish on background
		// work.
		waitFor(() -> !a.bonus);
		waitFor(() -> text(main, R.id.credit_value).equals("25.0 Kč"));
		assertEquals(main.getString(R.string.recommend_status_sent) + " " + main.getString(R.string.recommend_credit_added),
				ShadowToast.getTextOfLatestToast());
		// A successful post leaves an access token stored under fbAccessToken.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getString("fbAccessToken", null) != null);
	}

	@Test
	public void searchRulesAndDefaultNumber() throws Exception {
		contact("Eva", null, "111/2", "222/2/1", "333/2");
		contact("Adam 420", null, "420123/2");
		Phonebook phonebook = new Phonebook(RuntimeEnvironment.getApplication());
		// Digits and '+' search the numbers; anything else the names.
		assertEquals("Adam 420", phonebook.getContacts("420").get(0).name);
		assertEquals(1, phonebook.getContacts("420").size());
		// "adam 4" contains letters, so it is matched against names, regardless of case.
		assertEquals(1, phonebook.getContacts("adam 4").size());
		// "+420" matches no stored number, since none of them contains the plus sign.
		assertEquals(0, phonebook.getContacts("+420").size());
		Contact eva = phonebook.getContacts("eva").get(0);
		// default_number indexes numbers and points at the number marked primary, not at the first
		// one.
		assertEquals("222", eva.numbers.get(eva.default_number));
		// A null query applies no filter and returns both contacts.
		assertEquals(2, phonebook.getContacts(null).size());
	}

	@Test
	public void smsErrorsAreShownAndLoginAppliesReportsAndDropsOldLinks() throws Exception {
		Main main = login("novak", "heslo123").get();
		SMSActivity sms = focused(org.robolectric.Robolectric.buildActivity(SMSActivity.class,
				new android.content.Intent().putExtra("pnumber", "777111222").putExtra("contact_name", "Jana")).setup().get());
		// A 161-character text is rejected with the too-long status.
		type(sms, R.id.sms_message, new String(new char[161]).replace('\0', 'a'));
		click(sms, R.id.sms_send);
		waitForProgress();
		assertEquals(sms.getString(R.string.status_long), ShadowToast.getTextOfLatestToast());
		type(sms, R.id.sms_message, "ahoj");
		// A credit of 1 is refused for the message, while 150 lets it through as the
		// conversation's only row.
		service.accounts.get("novak").credit = 1;
		click(sms, R.id.sms_send);
		waitForProgress();
		assertEquals(sms.getString(R.string.status_credit), ShadowToast.getTextOfLatestToast());
		service.accounts.get("novak").credit = 150;
		click(sms, R.id.sms_send);
		waitForProgress();
		assertEquals(1, count(sms));

		// A week-old link is dropped at the next login, which marks the sent SMS delivered.
		DatabaseHelper.insertLink("old", 7);
		SQLiteDatabase db = DatabaseHelper.open();
		// The update runs on the app's own database and moves created back by 700000, so the next
		// login treats the link as old.
		db.execSQL("UPDATE link SET created = created - 700000 WHERE provider_id = ?", new Object[] { "old" });
		db.close();
		login("novak", "heslo123");
		// getSMSID gives -1 for a provider id that no longer has a link.
		assertEquals(-1, DatabaseHelper.getSMSID("old"));
		Cursor c = main.getContentResolver().query(Uri.parse("content://sms/"), new String[] { "status" }, null, null, null);
		assertTrue(c.moveToNext());
		// The first row of the phone's SMS store, the message sent above, now has status 0.
		assertEquals(0, c.getInt(0));
	}
}
