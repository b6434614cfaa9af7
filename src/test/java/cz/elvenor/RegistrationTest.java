/*
 * Drives registration through the real screens against the stub service. One test runs from the
 * login screen through a finished sign-up and back into Main. The other covers the form's local
 * errors and the server's captcha error. The captcha answer is read from the stub's stored
 * captchas, taking the latest because each load adds one. fill waits until the captcha image is
 * shown before typing.
 */
package cz.elvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RegistrationTest extends AppTest {
	/** The code of the captcha the service made last. */
	String lastCaptcha() {
		ArrayList<String> codes = new ArrayList<String>(service.captchas.values());
		return codes.get(codes.size() - 1);
	}

	/** Waits for the captcha and fills the form with a right captcha and the given passwords. */
	void fill(RegistrationActivity r, String login, String password, String password2) throws Exception {
		// Waiting for the image means the captcha id is set too, since both are applied in the
		// same posted runnable.
		waitFor(() -> ((ImageView) r.findViewById(R.id.image_captcha)).getDrawable() != null);
		type(r, R.id.text_login, login);
		type(r, R.id.text_password, password);
		type(r, R.id.text_password2, password2);
		type(r, R.id.text_email, "eva@example.cz");
		type(r, R.id.text_name, "Eva");
		type(r, R.id.text_surname, "Nová");
		type(r, R.id.text_captcha, lastCaptcha());
		((CheckBox) r.findViewById(R.id.check_agree)).setChecked(true);
	}

	@Test
	public void registrationFromLoginEndsInMainLoggedInWithNoticeOnce() throws Exception {
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		LoginActivity login = next(main.get(), LoginActivity.class);
		click(login, R.id.login_registration);
		RegistrationActivity r = next(login, RegistrationActivity.class);
		fill(r, "eva", "heslo", "heslo");
		click(r, R.id.button_registration);
		waitForProgress();
		assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
		assertTrue(r.isFinishing());
		// The result is handed to the login screen explicitly, and RESULT_OK must make it close.
		shadowOf(login).receiveResult(r.getIntent(), Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());

		main.pause().resume();
		waitForProgress();
		// The first resume after sign-up shows the registration notice and a credit of zero.
		assertEquals(main.get().getString(R.string.registration_post), alertMessage());
		assertEquals("0.0 Kč", text(main.get(), R.id.credit_value));
		// A later full login shows no notice.
		API.getInstance(main.get()).userInfo.status = API.STATUS_NETWORK;
		main.pause().resume();
		waitForProgress();
		assertEquals(main.get().getString(R.string.logging), alertMessage());
	}

	@Test
	public void formErrorsAndWrongCaptchaAreShown() throws Exception {
		RegistrationActivity r = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		fill(r, "karel", "heslo", "jine");
		int accounts = service.accounts.size();
		click(r, R.id.button_registration);
		// Local checks fail before any progress dialog or request, so the alert is there right
		// after the click.
		assertEquals(r.getString(R.string.registration_error_password2), alertMessage());

		type(r, R.id.text_password2, "heslo");
		type(r, R.id.text_email, "karel@");
		click(r, R.id.button_registration);
		assertEquals(r.getString(R.string.registration_error_email_format), alertMessage());

		type(r, R.id.text_email, "karel@example.cz");
		String captcha = lastCaptcha();
		type(r, R.id.text_captcha, "spatne");
		click(r, R.id.button_registration);
		waitForProgress();
		// A wrong captcha answer comes back from the service as the captcha status.
		assertEquals(r.getString(R.string.status_captcha), alertMessage());
		// After the failure a new captcha is loaded, so the latest code must change, and no
		// account may have been created.
		waitFor(() -> !service.captchas.isEmpty() && !lastCaptcha().equals(captcha));
		assertEquals(accounts, service.accounts.size());
	}
}
