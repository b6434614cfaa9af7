/*
 * Robolectric tests of the first screens. Main with no stored login leads on to LoginActivity, and
 * a landscape configuration hides the credit box and logo. LoginActivity shows stored credentials
 * and passes typed ones to API and to the default shared preferences. HelpActivity loads a bundled
 * asset page, or finishes when started with an empty intent. Each test builds its activities
 * afresh with Robolectric and drives them through helpers inherited from AppTest.
 */
package cz.elvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTest {
	@Test
	public void mainOpensLoginScreenWithoutLogin() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		next(main, LoginActivity.class);
	}

	@Test
	public void landscapeHidesHeaderAndLogo() {
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		Configuration landscape = new Configuration(main.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Robolectric may recreate the activity on a configuration change, so main.get() is called
		// again afterwards to reach the current instance.
		main.configurationChange(landscape);
		assertFalse(visible(main.get(), R.id.credit_box));
		assertFalse(visible(main.get(), R.id.logo));
	}

	@Test
	public void loginScreenShowsStoredLoginAndStoresWhatIsTyped() {
		// commit() writes at once, so the login screen built next can already read both values.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("username", "stary").putString("password", "heslo").commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("stary", text(login, R.id.login_username));
		assertEquals("heslo", text(login, R.id.login_password));

		// The spaces around the name let the asserts below show that it is stored trimmed, in API
		// and in the preferences alike, while the password is checked only on API.
		type(login, R.id.login_username, " novak ");
		type(login, R.id.login_password, "heslo123");
		click(login, R.id.login_submit);
		assertTrue(login.isFinishing());
		API api = API.getInstance(login);
		assertEquals("novak", api.username);
		assertEquals("heslo123", api.password);
		assertEquals("novak", PreferenceManager.getDefaultSharedPreferences(login).getString("username", null));
	}

	@Test
	public void helpLoadsBundledDocumentAndClosesWithoutOne() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.login_help);
		HelpActivity help = next(login, HelpActivity.class);
		// Robolectric's WebView shadow records the last URL asked for without loading it.
		String url = shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl();
		assertEquals("file:///android_asset/help/prihlaseni.html", url);
		// read() gives -1 for an empty file, so this fails on an empty asset.
		assertTrue(help.getAssets().open("help/prihlaseni.html").read() > 0);

		// Started with an empty Intent, the help screen finishes and has no WebView.
		HelpActivity empty = Robolectric.buildActivity(HelpActivity.class, new Intent()).setup().get();
		assertTrue(empty.isFinishing());
		assertNull(empty.findViewById(R.id.webview));
	}
}
