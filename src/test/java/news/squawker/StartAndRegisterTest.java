/*
 * Covers the first start and the registration: the labels and group spinner of a fresh main
 * screen, a registration that is saved in shared preferences, uploaded and starts the poller, a
 * new main screen that reloads the pin and device id, and a registration form that refuses a blank
 * name or a malformed email.
 */
package news.squawker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.Spinner;

import news.squawker.activity.MainActivity;
import news.squawker.activity.RegisterUserActivity;
import news.squawker.comms.MessagePoller;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartAndRegisterTest extends SquawkerTestCase {

	@Test
	public void freshInstallShowsTheMainScreenAndAsksForARegistration() {
		// No registration runs here, so the poller is off and the polling button reads "not
		// listening".
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals("squawk", text(main, R.id.btnShowSquawkButtons));
		assertEquals("incoming squawks", text(main, R.id.btnViewSquawks));
		assertEquals("not listening", text(main, R.id.btnPolling));
		assertEquals("locality", text(main, R.id.btn_locality));
		Spinner villages = (Spinner) main.findViewById(R.id.villageChoice);
		assertEquals("Squawker", villages.getSelectedItem());
		// The group spinner opens on "Squawker" and holds three entries.
		assertEquals(3, villages.getCount());
		// nextStarted fails the test unless the fresh main screen started RegisterUserActivity.
		nextStarted(main, RegisterUserActivity.class);
	}

	@Test
	public void registrationIsSavedSentAndStartsPolling() throws Exception {
		register("Alice");

		assertEquals("Alice", app.getSharedPreferences(app.getString(R.string.registration_file_key), Context.MODE_PRIVATE)
				.getString("name", ""));
		assertTrue(ShadowToast.showedToast("SUCCESS: Registration uploaded!"));
		assertTrue(MessagePoller.started);
	}

	@Test
	public void aRestartedAppLoadsTheSavedPinAndDeviceIdThatRequestsSend() throws Exception {
		register("Alice");
		String deviceId = MainActivity.deviceId;
		assertFalse(deviceId.isEmpty());
		// The statics are cleared so that the asserts below can pass only if the new main screen
		// reloaded them.
		MainActivity.pin = MainActivity.deviceId = "";

		settled(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertEquals("9753", MainActivity.pin);
		assertEquals(deviceId, MainActivity.deviceId);
	}

	@Test
	public void registrationRefusesAMissingNameOrABadEmail() throws Exception {
		// The activity is built without an intent and gets a location from moveTo before any save
		// is tried.
		RegisterUserActivity register = Robolectric.buildActivity(RegisterUserActivity.class).setup().get();
		moveTo(-33.8688, 151.2093);

		click(register, R.id.btnSave);
		assertEquals("ERROR: A name must be entered", ShadowToast.getTextOfLatestToast());

		((EditText) register.findViewById(R.id.reg_name)).setText("Alice");
		((EditText) register.findViewById(R.id.reg_email)).setText("alice@");
		click(register, R.id.btnSave);
		assertEquals("ERROR: Enter a valid email address or leave it blank", ShadowToast.getTextOfLatestToast());
		// A refused save shows an error toast and leaves the registration screen open.
		assertFalse(register.isFinishing());
	}
}
