/*
 * Shows a login form prefilled from the default shared preferences. On submit it stores the
 * trimmed username and the password, then closes. setLogin writes both values to the preferences
 * and to the API singleton, and RegistrationActivity also calls it after a successful sign-up. The
 * registration button starts that screen for a result, and an OK result closes this screen too.
 * The help button opens the help screen with a fixed document name as its extra.
 */
package cz.elvenor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

/**
 * Takes the username and password. Main logs in with them when this screen closes.
 */
public class LoginActivity extends Activity {
	private EditText login_username;
	private EditText login_password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		login_username = (EditText) findViewById(R.id.login_username);
		login_password = (EditText) findViewById(R.id.login_password);

		// Both fields start from the stored values, or empty when nothing has been stored yet.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		login_username.setText(sp.getString("username", ""));
		login_password.setText(sp.getString("password", ""));

		findViewById(R.id.login_submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the username is trimmed; the password is kept exactly as typed, spaces
				// included.
				setLogin(LoginActivity.this, login_username.getText().toString().trim(), login_password.getText().toString());
				finish();
			}
		});
		findViewById(R.id.login_registration).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(LoginActivity.this, RegistrationActivity.class), 0);
			}
		});
		findViewById(R.id.login_help).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, HelpActivity.class).putExtra("document", "prihlaseni"));
			}
		});
	}

	/**
	 * Stores the login under the keys SettingsPreference and RecommendActivity read, and hands it
	 * to the API.
	 */
	static void setLogin(Context context, String username, String password) {
		SharedPreferences.Editor sped = PreferenceManager.getDefaultSharedPreferences(context).edit();
		sped.putString("username", username);
		sped.putString("password", password);
		// commit() writes before it returns, so the stored login is in place by the time this
		// screen finishes.
		sped.commit();
		API api = API.getInstance(context);
		api.username = username;
		api.password = password;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A finished registration has stored the new login, so this screen closes too.
		if (resultCode == RESULT_OK)
			finish();
	}
}
