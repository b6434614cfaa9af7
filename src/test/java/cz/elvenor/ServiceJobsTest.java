package cz.elvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import cz.elvenor.stubs.Service;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ServiceJobsTest extends AppTest {
	static void preferenceChange(PreferenceActivity activity, String key, String value) {
		Preference pref = activity.findPreference(key);
		pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
	}

	static void preferenceClick(PreferenceActivity activity, String key) {
		Preference pref = activity.findPreference(key);
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
	}

	@Test
	public void loginShowsCreditAndWrongPasswordReturnsToLogin() throws Exception {
		service.accounts.get("novak").credit = 150;
		Main main = login("novak", "heslo123").get();
		assertEquals("150.0 Kč", text(main, R.id.credit_value));
		assertEquals(main.getString(R.string.main_credit), text(main, R.id.credit_title));

		Main bad = login("novak", "spatne").get();
		assertEquals(bad.getString(R.string.status_login), ShadowToast.getTextOfLatestToast());
		next(bad, LoginActivity.class);
	}

	@Test
	public void lowCreditTurnsRedAndTapOffersRecommendationWithBonusElseCharge() throws Exception {
		Service.Account a = service.accounts.get("svoboda");
		a.bonus = true;
		a.credit = 5;
		Main main = login("svoboda", "tajne").get();
		assertEquals(main.getString(R.string.main_credit_low), text(main, R.id.credit_title));
		assertEquals(R.drawable.red_gradient, shadowOf(main.findViewById(R.id.credit_box).getBackground()).getCreatedFromResId());
		click(main, R.id.credit_box);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());
		// The header alternates with the offer every 2 s.
		waitFor(() -> text(main, R.id.credit_title).equals(main.getString(R.string.main_credit_recommend)));

		a.bonus = false;
		Main main2 = login("svoboda", "tajne").get();
		click(main2, R.id.credit_box);
		next(main2, ChargeActivity.class);
	}

	@Test
	public void loginCorrectsStoredSourcesToAllowedNumbers() throws Exception {
		// 420777000002 may send SMS but not call.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("source_call", "420777000002").putString("source_sms", "420777000002").commit();
		Main main = login("novak", "heslo123").get();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
		assertEquals("420777000001", sp.getString("source_call", ""));
		assertEquals("420777000002", sp.getString("source_sms", ""));
	}

	@Test
	public void pricesListTariffWithCzechRepublicFirst() throws Exception {
		Main main = login("novak", "heslo123").get();
		shadowOf(main).clickMenuItem(1);
		PricesActivity prices = next(main, PricesActivity.class);
		waitForProgress();
		CountryPrices first = (CountryPrices) prices.getListAdapter().getItem(0);
		assertEquals("Česká republika", first.country);
		assertEquals(0.99, first.fixed, 0.001);
		assertEquals(1.49, first.cell, 0.001);
		assertEquals("Egypt", ((CountryPrices) prices.getListAdapter().getItem(1)).country);
		assertEquals(10, prices.getListAdapter().getCount());
	}

	@Test
	public void callIsPlacedAfterDelayAndErrorsAreShown() throws Exception {
		service.accounts.get("novak").credit = 150;
		Main main = login("novak", "heslo123").get();
		type(main, R.id.searchbox, "777123456");
		click(main, R.id.main_call);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		DialActivity dial = next(main, DialActivity.class);
		assertEquals("777123456", text(dial, R.id.contact_pnumber));
		waitFor(() -> text(dial, R.id.dial_call).equals(dial.getString(R.string.dial_progress)));

		service.accounts.get("novak").credit = 0.5;
		DialActivity poor = Robolectric.buildActivity(DialActivity.class, dial.getIntent()).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && alertMessage().equals(poor.getString(R.string.status_credit)));
		service.accounts.get("novak").credit = 150;

		// Leaving the screen within the delay places no call.
		ActivityController<DialActivity> left = Robolectric.buildActivity(DialActivity.class, dial.getIntent()).setup();
		left.pause().stop();
		for (int i = 0; i < 70; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertFalse(text(left.get(), R.id.dial_call).equals(dial.getString(R.string.dial_progress)));
	}

	@Test
	public void chargeShowsPaymentReference() throws Exception {
		Main main = login("novak", "heslo123").get();
		click(main, R.id.credit_box);
		ChargeActivity charge = next(main, ChargeActivity.class);
		((Spinner) charge.findViewById(R.id.spinner_credit)).setSelection(2);
		click(charge, R.id.button_submit);
		waitForProgress();
		assertTrue(visible(charge, R.id.layout_last));
		assertEquals(charge.getString(R.string.charge_text, 500, "0000100500"), text(charge, R.id.text_last));
		click(charge, R.id.button_help);
		assertEquals("dobit-kredit", next(charge, HelpActivity.class).getIntent().getStringExtra("document"));

		// A screen closed during the request closes its dialog with it.
		ActivityController<ChargeActivity> closed = Robolectric.buildActivity(ChargeActivity.class).setup();
		click(closed.get(), R.id.button_submit);
		android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		closed.pause().stop().destroy();
		assertFalse(progress.isShowing());
	}

	@Test
	public void myNumbersListsAddsRefusesForeignAndRemoves() throws Exception {
		Main main = login("novak", "heslo123").get();
		shadowOf(main).clickMenuItem(3);
		SettingsPreference settings = next(main, SettingsPreference.class);
		preferenceClick(settings, "mynumbers");
		MyNumbersPreference numbers = next(settings, MyNumbersPreference.class);
		waitForProgress();
		ListPreference call = (ListPreference) numbers.findPreference("source_call");
		assertEquals(Arrays.asList("420777000001"), Arrays.asList(call.getEntryValues()));
		assertEquals(2, ((ListPreference) numbers.findPreference("source_sms")).getEntryValues().length);

		preferenceChange(numbers, "source", "777555666");
		waitForProgress();
		String[] offer = numbers.getString(R.string.mynumbers_add_ok, "\u0000").split("\u0000");
		assertTrue(alertMessage().matches("\\Q" + offer[0] + "\\E42091[0-9]{7}\\Q" + offer[1] + "\\E"));
		assertTrue(service.accounts.get("novak").numbers.containsKey("420777555666"));

		preferenceChange(numbers, "source", "+491701234567");
		waitForProgress();
		assertEquals(numbers.getString(R.string.mynumbers_add_foreign), alertMessage());

		preferenceChange(numbers, "source_all", "420777555666");
		waitForProgress();
		assertEquals(numbers.getString(R.string.mynumbers_remove_ok), alertMessage());
		assertFalse(service.accounts.get("novak").numbers.containsKey("420777555666"));
		preferenceClick(numbers, "help");
		assertEquals("moje-cisla", next(numbers, HelpActivity.class).getIntent().getStringExtra("document"));
	}

	@Test
	public void settingsShowUsernameAndLogoutOpensLogin() throws Exception {
		ActivityController<Main> controller = login("novak", "heslo123");
		Main main = controller.get();
		shadowOf(main).clickMenuItem(3);
		SettingsPreference settings = next(main, SettingsPreference.class);
		assertEquals("novak", settings.findPreference("username").getSummary());
		preferenceClick(settings, "logout");
		assertFalse(API.getInstance(settings).isLoginSet());
		assertEquals("420777000001", PreferenceManager.getDefaultSharedPreferences(main).getString("source_call", ""));

		// Another account logs in with its own numbers.
		LoginActivity login = next(settings, LoginActivity.class);
		type(login, R.id.login_username, "svoboda");
		type(login, R.id.login_password, "tajne");
		click(login, R.id.login_submit);
		controller.pause().resume();
		waitForProgress();
		assertEquals("420608000003", PreferenceManager.getDefaultSharedPreferences(main).getString("source_call", ""));
	}
}
