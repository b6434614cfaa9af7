/*
 * Collects the sign-up form, checks it locally, and sends it to the API on a background thread
 * together with the captcha this screen fetched. A captcha id and image are loaded at start and
 * again after each failed attempt. Both background threads post their results through one Handler,
 * so views and captcha_id change only on the UI thread. On success the login is stored through
 * LoginActivity.setLogin and the API is flagged as just registered. The screen then finishes with
 * RESULT_OK, which closes the login screen as well.
 */
package cz.elvenor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;

public class RegistrationActivity extends Activity {
	private EditText text_login, text_password, text_password2, text_email, text_name, text_surname, text_captcha;
	private Spinner spinner_language;
	private ImageView image_captcha;
	private CheckBox check_agree;
	private Handler handler = new Handler();
	/**
	 * Language codes are indexed by the spinner position, so their order must match the three
	 * labels added in onCreate; position 1 sends "sk".
	 */
	private String[] languages = {"cs", "sk", "en"};
	private String captcha_id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.registration);

		text_login = (EditText) findViewById(R.id.text_login);
		text_password = (EditText) findViewById(R.id.text_password);
		text_password2 = (EditText) findViewById(R.id.text_password2);
		text_email = (EditText) findViewById(R.id.text_email);
		text_name = (EditText) findViewById(R.id.text_name);
		text_surname = (EditText) findViewById(R.id.text_surname);
		text_captcha = (EditText) findViewById(R.id.text_captcha);
		spinner_language = (Spinner) findViewById(R.id.spinner_language);
		image_captcha = (ImageView) findViewById(R.id.image_captcha);
		check_agree = (CheckBox) findViewById(R.id.check_agree);

		ArrayList<String> language_list = new ArrayList<String>();
		language_list.add("Čeština");
		language_list.add("Slovenčina");
		language_list.add("English");
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, language_list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_language.setAdapter(dataAdapter);

		findViewById(R.id.button_registration).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});

		// Fetched at start so the image is ready by the time the form is filled.
		loadCaptcha();
	}

	private void loadCaptcha() {
		new Thread() {
			public void run() {
				API api = API.getInstance(RegistrationActivity.this);
				// A null id skips the image request and a null stream skips decoding, so either
				// failure ends with a null bitmap and the network toast.
				final String id = api.captcha();
				InputStream in = id == null ? null : api.getCaptchaStream(id);
				final Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
				handler.post(new Runnable() {
					public void run() {
						// captcha_id is set even when null, which makes submit refuse to send
						// until a later load succeeds; the typed answer is cleared because it
						// belonged to the old image.
						captcha_id = id;
						text_captcha.getText().clear();
						if (bitmap != null)
							image_captcha.setImageBitmap(bitmap);
						else
							Toast.makeText(RegistrationActivity.this, R.string.status_network, Toast.LENGTH_LONG).show();
					}
				});
			}
		}.start();
	}

	private void showError(int text_id) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.registration_error);
		alert.setMessage(text_id);
		alert.setNeutralButton(R.string.ok, null);
		alert.show();
	}

	private void submit() {
		final String login = text_login.getText().toString().trim();
		final String password = text_password.getText().toString();
		final String email = text_email.getText().toString().trim();
		final String name = text_name.getText().toString().trim();
		final String surname = text_surname.getText().toString().trim();
		final String captcha = text_captcha.getText().toString().trim();
		// An untouched spinner stays at position 0 and so sends "cs".
		final String language = languages[spinner_language.getSelectedItemPosition()];
		// The first failed check, in the order of the form, is shown.
		int error = 0;
		if (login.length() == 0) error = R.string.registration_error_login;
		else if (password.length() == 0) error = R.string.registration_error_password;
		else if (!password.equals(text_password2.getText().toString())) error = R.string.registration_error_password2;
		else if (email.length() == 0) error = R.string.registration_error_email;
		else if (!email.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) error = R.string.registration_error_email_format;
		else if (name.length() == 0) error = R.string.registration_error_name;
		else if (surname.length() == 0) error = R.string.registration_error_surname;
		else if (captcha.length() == 0 || captcha_id == null) error = R.string.registration_error_captcha;
		else if (!check_agree.isChecked()) error = R.string.registration_error_agree;
		if (error != 0) {
			showError(error);
			return;
		}

		// The dialog covers the form while the request runs and is cancelled on the UI thread
		// whatever the answer.
		final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.registration_title), getString(R.string.sending));
		new Thread() {
			public void run() {
				final API api = API.getInstance(RegistrationActivity.this);
				final int status = api.registration(login, password, language, name, surname, email, captcha_id, captcha);
				handler.post(new Runnable() {
					public void run() {
						if (progressDialog.isShowing())
							progressDialog.cancel();
						switch (status) {
							case API.STATUS_OK:
								// The form values become the stored login, password untrimmed, so
								// the login screen and the API use the new account at once.
								LoginActivity.setLogin(RegistrationActivity.this, login, password);
								api.justRegistered = true;
								Toast.makeText(RegistrationActivity.this, R.string.registration_ok, Toast.LENGTH_LONG).show();
								setResult(RESULT_OK);
								finish();
								// Returning here skips the captcha reload below, which only failed
								// attempts need.
								return;
							case API.STATUS_CAPTCHA:
								showError(R.string.status_captcha); break;
							case API.STATUS_ELOGIN:
								showError(R.string.status_elogin); break;
							case API.STATUS_NETWORK:
								showError(R.string.status_network); break;
							default:
								showError(R.string.status_unknown); break;
						}
						// A captcha serves one attempt, so a new one is fetched.
						loadCaptcha();
					}
				});
			}
		}.start();
	}
}
