/*
 * Asks the user to confirm an outgoing call. The dialog names the contact or raw number and shows
 * the saved source_call number. OK starts DialActivity with the number, display name and contact
 * id as extras.
 */
package cz.elvenor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CallHelper {
	public static void makeCall(final Context context, final String dest, final Contact contact) {
		// Either argument suffices. dest wins over the contact's default number when both are
		// given.
		if (contact==null && dest==null) return;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String msisdn = prefs.getString("source_call", "");
		
		AlertDialog.Builder alert = AlertHelper.getAlert(context, String.format(context.getString(R.string.call_alert), contact!=null ? contact.name : dest), "Moje vybrané číslo je +" + msisdn);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialogInterface, int i)
			{
				Intent intent = new Intent(context, DialActivity.class);
				intent.putExtra("pnumber", (dest!=null ? dest : contact.numbers.get(contact.default_number)));
				intent.putExtra("contact_name", (contact!=null ? contact.name : dest));
				// -1 marks a call without a contact.
				intent.putExtra("contact_id", (contact!=null ? contact.id : -1));
				context.startActivity(intent);
			}
		});
		alert.setNegativeButton(R.string.cancel, null);
		alert.show();
	}
}
