package cz.elvenor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cz.elvenor.stubs.ContactsProvider;
import cz.elvenor.stubs.Service;
import cz.elvenor.stubs.SmsProvider;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Starts the service replacement and the phone's providers, and gives each test a new API. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	Service service;

	@Before
	public void setUpPhoneAndService() throws Exception {
		service = Service.start();
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		newProcess();
	}

	/** The API lives as long as the app's process: a new process starts without a login. */
	static void newProcess() throws Exception {
		Field api = API.class.getDeclaredField("api");
		api.setAccessible(true);
		api.set(null, null);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Waits until the progress dialog that the last action opened has closed. */
	static void waitForProgress() throws InterruptedException {
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	static <T extends Activity> T next(Activity from, Class<T> type) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
			fail("expected " + type.getSimpleName() + " to start, got " + intent);
		return focused(Robolectric.buildActivity(type, intent).setup().get());
	}

	/** Robolectric reports the focused view only when told which it is. */
	static <T extends Activity> T focused(T activity) {
		shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
		return activity;
	}

	/** Starts the app as the launcher does and logs in on the login screen that it opens. */
	static ActivityController<Main> login(String username, String password) throws Exception {
		newProcess();
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		focused(main.get());
		LoginActivity login = next(main.get(), LoginActivity.class);
		type(login, R.id.login_username, username);
		type(login, R.id.login_password, password);
		click(login, R.id.login_submit);
		main.pause().resume();
		waitForProgress();
		return main;
	}

	static String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static boolean visible(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
