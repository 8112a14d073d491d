/*
 * Exercises the sending side of the app under Robolectric: the main screen's listening toggle, the
 * squawk buttons, and the send form's text, gallery picture, camera photo and compass bearing.
 * Every test registers a user through the base class, clicks views, and uses idleUntil to wait for
 * the app's toasts or static fields. A sent comment reaches the phone's database only when the
 * test runs a poll, so received() first waits for MainActivity.currentSquawkStatus to reach 1,
 * then polls and reads the comments stored under MainActivity.currentSquawkId.
 */
package news.squawker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ImageButton;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import javax.imageio.ImageIO;

import news.squawker.activity.CameraActivity;
import news.squawker.activity.MainActivity;
import news.squawker.activity.ShowSquawkButtons;
import news.squawker.activity.ShowSquawkSendForm;
import news.squawker.common.Constants;
import news.squawker.comms.MessagePoller;
import news.squawker.comms.PhoneLocationListener;
import news.squawker.database.Comment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SquawkSendTest extends SquawkerTestCase {

	@Test
	public void theListeningButtonTogglesLocationAndPolling() throws Exception {
		// Registration has already started polling, so the button begins in its "listening" state.
		MainActivity main = register("Alice");
		assertEquals("listening", text(main, R.id.btnPolling));

		// The first click stops the poller and clears the static location listener. The second
		// click restores both, and the test checks each through static fields.
		click(main, R.id.btnPolling);
		assertEquals("not listening", text(main, R.id.btnPolling));
		assertFalse(MessagePoller.keepPolling);
		assertEquals(null, PhoneLocationListener.mPhoneLocationListener);

		click(main, R.id.btnPolling);
		assertEquals("listening", text(main, R.id.btnPolling));
		assertTrue(MessagePoller.keepPolling);
		assertTrue(PhoneLocationListener.mPhoneLocationListener != null);
	}

	@Test
	public void listeningWithLocationServicesOffOpensTheirSettings() throws Exception {
		MainActivity main = register("Alice");
		// This click turns listening off, so the click after the providers are disabled is the one
		// that tries to turn it back on.
		click(main, R.id.btnPolling);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

		// Both the GPS and network providers are off, so turning listening on shows a toast and
		// starts the location settings screen for a result, under request code 3.
		click(main, R.id.btnPolling);
		assertEquals("Please enable Location Services.", ShadowToast.getTextOfLatestToast());
		ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
		assertEquals(3, settings.requestCode);
	}

	@Test
	public void standbyArmsTheAmberAndRedButtonsWhichOpenTheSendForm() throws Exception {
		ShowSquawkButtons buttons = squawkButtons("Alice");
		ImageButton amber = (ImageButton) buttons.findViewById(R.id.amber_squawk_button);
		// The squawk buttons stay disabled until standby arms them, and each standby click flips
		// that state.
		assertFalse(amber.isEnabled());

		click(buttons, R.id.standby_button);
		assertTrue(amber.isEnabled());
		click(buttons, R.id.standby_button);
		assertFalse(amber.isEnabled());

		// After the two clicks above the buttons are disarmed. The sendForm helper clicks standby
		// again, which arms them, and then clicks red.
		sendForm(buttons, R.id.red_squawk_button);
		assertEquals("RED", MainActivity.squawkType);
	}

	@Test
	public void aTextMessageStartsASquawkAndTheNextSquawkFromTheButtonsGetsItsOwn() throws Exception {
		ShowSquawkButtons buttons = squawkButtons("Alice");
		send(sendForm(buttons, R.id.amber_squawk_button), "Smoke over the school");

		assertEquals("SUCCESS: MESSAGE sent! squawk ID is " + MainActivity.currentSquawkId, ShadowToast.getTextOfLatestToast());
		Comment comment = received();
		assertEquals("Smoke over the school", comment.getMessage());
		assertEquals("Alice", comment.getName());
		// The address carries the location given at registration, rounded to two places: -33.8688
		// becomes -33.87 and 151.2093 becomes 151.21.
		assertEquals("suburb near -33.87, 151.21", comment.getAddress());

		// The first squawk's id is kept so the test can show that the red button began a new
		// squawk.
		long first = MainActivity.currentSquawkId;
		ShowSquawkSendForm form = sendForm(buttons, R.id.red_squawk_button);
		// Both messages are sent from one form, so they belong to the same new squawk. The test
		// then polls once for each message before counting.
		send(form, "Fire in the hall");
		send(form, "The hall is empty");
		pollOnce();
		pollOnce();

		assertTrue(MainActivity.currentSquawkId != first);
		assertEquals(2, comments(MainActivity.currentSquawkId).size());
	}

	@Test
	public void aPictureFromTheGalleryIsSentWithItsDescription() throws Exception {
		ShowSquawkSendForm form = sendForm("Alice");
		click(form, R.id.btnPicture);
		ShadowActivity.IntentForResult gallery = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());

		// A real 64x48 JPEG is written so the resolver has image bytes to hand out.
		File picture = new File(app.getCacheDir(), "picture.jpg");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picture);
		// the gallery answers a content address that its provider resolves to no file path
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// When the app opens this address through the content resolver, it reads the JPEG's bytes.
		shadowOf(app.getContentResolver()).registerInputStream(picked, new FileInputStream(picture));
		// This plays back the gallery's answer: RESULT_OK with the picked address as the data.
		shadowOf(form).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		describe("The smoke, from the gate");

		Comment comment = received();
		assertEquals("The smoke, from the gate", comment.getMessage());
		// The stored image location must name a file that exists on the phone.
		assertTrue(new File(comment.getImageLocation()).exists());
	}

	@Test
	public void aPhotoTakenWithTheCameraIsSent() throws Exception {
		ShowSquawkSendForm form = sendForm("Alice");
		click(form, R.id.btnPhoto);
		// nextStarted passes over any other activity the form started, until it finds
		// CameraActivity.
		ShadowActivity.IntentForResult camera = nextStarted(form, CameraActivity.class);
		ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, camera.intent).setup();
		CameraActivity cameraActivity = controller.get();
		// a window partly covers the screen for a while; the preview surface stays
		cameraActivity.surfaceCreated(((SurfaceView) cameraActivity.findViewById(R.id.camera_preview)).getHolder());
		controller.pause().resume();
		// The camera field is private, so it is read by reflection. Its preview must be running
		// again after the pause and resume.
		assertTrue(shadowOf((Camera) ReflectionHelpers.getField(cameraActivity, "camera")).isPreviewing());
		click(cameraActivity, R.id.btn_take_photo);
		assertEquals(Activity.RESULT_OK, shadowOf(cameraActivity).getResultCode());
		// The photo file must exist at the path that the launch intent names under PHOTO_PATH.
		assertTrue(new File(camera.intent.getStringExtra("PHOTO_PATH")).exists());

		// The result arrives with no data intent, so the form has to find the photo without one.
		shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null);
		describe("Taken at the corner");

		Comment comment = received();
		assertEquals("Taken at the corner", comment.getMessage());
		assertTrue(comment.getImageLocation().endsWith(".jpg"));
	}

	@Test
	public void theCompassBearingIsSentWithAnEstimatedDistance() throws Exception {
		ShowSquawkSendForm form = sendForm("Alice");
		click(form, R.id.btnBearing);
		// No sensor readings have arrived yet, so the bearing button only reports that the compass
		// is not ready.
		assertEquals("Error. Compass not ready. Try again later.", ShadowToast.getTextOfLatestToast());

		Thread.sleep(600);
		// Gravity acts along z alone, which puts the phone flat and face up.
		form.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] {0, 0, SensorManager.GRAVITY_EARTH}).build());
		// With the phone flat, the horizontal field (-20, 20) lies at 45 degrees to the phone's y
		// axis, and the form shows 45 degrees.
		form.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
				.setValues(new float[] {-20, 20, -40}).build());
		assertEquals("45 degrees", text(form, R.id.bearingText));

		// Now that the compass has readings, the click opens a dialog whose first field takes the
		// estimated distance.
		click(form, R.id.btnBearing);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialogFields(dialog)[0].setText("2.5");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Comment comment = received();
		// The bearing is sent as whole degrees in text, and the distance is sent exactly as typed.
		assertEquals("45", comment.getBearing());
		assertEquals("2.5", comment.getDistance());
	}

	/** Enters the picture's description and waits for its upload. */
	private void describe(String description) throws Exception {
		// Idling first lets the description dialog, opened by the delivered result, show before it
		// is read.
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialogFields(dialog)[0].setText(description);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The wait lasts up to ten seconds, until the upload's success toast appears.
		idleUntil("upload", () -> "SUCCESS: Photo/Picture uploaded!".equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void send(ShowSquawkSendForm form, String message) throws Exception {
		// The toast count taken here stops a previous success toast from ending the wait. On the
		// second send from one form, the latest toast already reads "SUCCESS: MESSAGE sent!", so
		// the text alone would pass at once.
		int toasts = ShadowToast.shownToastCount();
		((EditText) form.findViewById(R.id.squawk_message)).setText(message);
		click(form, R.id.btnSquawk);
		idleUntil("message sent", () -> ShadowToast.shownToastCount() > toasts
				&& String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("SUCCESS: MESSAGE sent!"));
	}

	/** The comment that the next poll brings into the phone's database. */
	private Comment received() throws Exception {
		// The wait holds until the app has recorded the squawk id from the server's answer. Only
		// then does a poll fetch the comment under that id.
		idleUntil("squawk id", () -> MainActivity.currentSquawkStatus == 1);
		pollOnce();
		List<Comment> all = comments(MainActivity.currentSquawkId);
		// The helper expects exactly one comment, so it suits only the first message of a squawk.
		assertEquals(1, all.size());
		assertEquals(Constants.groupNumber, all.get(0).getGroupNum());
		return all.get(0);
	}
}
