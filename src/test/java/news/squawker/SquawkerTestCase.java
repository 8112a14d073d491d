package news.squawker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import news.squawker.activity.MainActivity;
import news.squawker.activity.RegisterUserActivity;
import news.squawker.activity.ShowSquawkButtons;
import news.squawker.activity.ShowSquawkSendForm;
import news.squawker.activity.WebPageActivity;
import news.squawker.common.Constants;
import news.squawker.comms.MessagePoller;
import news.squawker.comms.PhoneLocationListener;
import news.squawker.database.Comment;
import news.squawker.database.CommentDAO;
import news.squawker.database.Squawk;
import news.squawker.database.SquawkDAO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import squawkerserver.SquawkerServer;

/**
 * Runs the app against the server stand-in, started on the port of the app's web root setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SquawkerTestCase {

	protected Application app;
	protected SquawkerServer server;
	protected String root;
	protected JSONObject lastAnswer;

	@Before
	public void startApp() throws Exception {
		// The app keeps its state in statics, which outlive a test.
		MainActivity.lat = MainActivity.log = -1;
		MainActivity.pin = MainActivity.deviceId = MainActivity.imageDesc = "";
		MainActivity.currentSquawkId = 0;
		MainActivity.currentSquawkStatus = -1;
		MainActivity.notificationReceived = false;
		MainActivity.addGroup = true;
		MainActivity.btnPolling = null;
		MessagePoller.started = false;
		MessagePoller.keepPolling = true;
		PhoneLocationListener.mPhoneLocationListener = null;
		ShowSquawkSendForm.checkComms = false;
		WebPageActivity.urlToLoad = null;
		Constants.DISPLAY_TITLE = null;

		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		// Paths are appended to this root with no separator added, both by post and by the tests.
		root = app.getString(R.string.web_root_address);
		// The server listens on the root's own port, so the app's requests reach it unchanged.
		// URI.getPort gives -1 when the root names no port.
		server = SquawkerServer.start(URI.create(root).getPort());
	}

	@After
	public void stopServer() {
		// Cleared before the server stops, so a polling loop still running finds it off.
		MessagePoller.keepPolling = false;
		server.stop();
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	protected static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds with a 20 ms sleep each: about ten seconds plus the time the looper's
		// tasks take. The condition is read once more for the assertion, so a success on the last
		// round still passes.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The phone finds itself at the given place. */
	protected void moveTo(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}

	/**
	 * A new user starts the app and registers with the name; returns the main screen as it is
	 * when the registration screen has closed.
	 */
	protected MainActivity register(String name) throws Exception {
		return register(name, "");
	}

	/** As register(name), choosing a group in the registration's group field. */
	protected MainActivity register(String name, String group) throws Exception {
		// The main screen has started the registration screen for a result; its intent is taken
		// from the queue to build that screen.
		MainActivity main = settled(Robolectric.buildActivity(MainActivity.class).setup().get());
		Intent registration = nextStarted(main, RegisterUserActivity.class).intent;
		ActivityController<RegisterUserActivity> controller = Robolectric.buildActivity(RegisterUserActivity.class, registration).setup();
		RegisterUserActivity register = controller.get();
		moveTo(-33.8688, 151.2093);
		((EditText) register.findViewById(R.id.reg_name)).setText(name);
		if (!group.isEmpty()) {
			((EditText) register.findViewById(R.id.group_name)).setText(group);
		}
		click(register, R.id.btnSave);
		idleUntil("registration", register::isFinishing);
		// The registration's lifecycle ends before its result reaches the main screen, the order
		// Android follows.
		controller.pause().stop().destroy();
		// The result goes back against the same intent the main screen started the registration
		// with.
		shadowOf(main).receiveResult(registration, Activity.RESULT_CANCELED, null);
		idle();
		// A group given at registration makes the main screen restart itself in that group, so the
		// new instance is returned.
		return group.isEmpty() ? main : restarted(main);
	}

	/** Adds a group by the spinner's "add a group" dialog; returns the main screen restarted in it. */
	protected MainActivity joinGroup(MainActivity main, String name, String password) throws Exception {
		Spinner villages = (Spinner) main.findViewById(R.id.villageChoice);
		// The add-a-group entry is second to last. A fresh install lists three entries, which puts
		// it at position 1.
		select(villages, villages.getCount() - 2);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// In view-tree order: the group name, then its password.
		EditText[] fields = dialogFields(dialog);
		fields[0].setText(name);
		fields[1].setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return restarted(main);
	}

	protected static EditText[] dialogFields(AlertDialog dialog) {
		List<EditText> fields = new ArrayList<>();
		// The decor view holds the dialog's whole content, including a custom layout.
		collect(dialog.getWindow().getDecorView(), EditText.class, fields);
		return fields.toArray(new EditText[0]);
	}

	/** The views of the class within the view, in order. */
	protected static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		// Depth first, a parent before its children. found is appended to, never cleared.
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
	}

	/** Waits for the activity to restart itself and returns the new one, set up. */
	protected static <T extends Activity> T restarted(T activity) throws InterruptedException {
		idleUntil("restart of " + activity, activity::isFinishing);
		// The cast holds because getClass is the runtime class of T.
		return started(activity, (Class<T>) activity.getClass());
	}

	/** The next activity of the type that the activity started, set up; others it started are passed over. */
	protected static <T extends Activity> T started(Activity activity, Class<T> type) {
		return settled(Robolectric.buildActivity(type, nextStarted(activity, type).intent).setup().get());
	}

	protected static ShadowActivity.IntentForResult nextStarted(Activity activity, Class<?> type) {
		ShadowActivity.IntentForResult started;
		do {
			// Each call takes an intent off the queue. Skipped ones, including those with no
			// component, can't be read again.
			started = shadowOf(activity).getNextStartedActivityForResult();
			// Fails as soon as the queue runs dry.
			assertTrue("no " + type.getSimpleName() + " started", started != null);
		} while (started.intent.getComponent() == null || !started.intent.getComponent().getClassName().equals(type.getName()));
		return started;
	}

	/** The activity once its first layout and callbacks have run. */
	protected static <T extends Activity> T settled(T activity) {
		// The main looper is paused under Robolectric. This runs whatever falls due within one
		// second of simulated time, delayed posts included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return activity;
	}

	protected static void select(Spinner spinner, int position) {
		spinner.setSelection(position);
		// Lets the spinner's selection callback, posted to the looper, run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** A registered user's send form for an amber squawk. */
	protected ShowSquawkSendForm sendForm(String name) throws Exception {
		return sendForm(squawkButtons(name), R.id.amber_squawk_button);
	}

	/** A registered user's squawk buttons screen, opened from the main screen. */
	protected ShowSquawkButtons squawkButtons(String name) throws Exception {
		MainActivity main = register(name);
		click(main, R.id.btnShowSquawkButtons);
		return started(main, ShowSquawkButtons.class);
	}

	/** The send form that standby and then the amber or red button open. */
	protected static ShowSquawkSendForm sendForm(ShowSquawkButtons buttons, int squawkButton) {
		click(buttons, R.id.standby_button);
		click(buttons, squawkButton);
		return started(buttons, ShowSquawkSendForm.class);
	}

	/** The address the page's web view was given. */
	protected static String loadedUrl(Activity page, int webViewId) {
		return shadowOf((WebView) page.findViewById(webViewId)).getLastLoadedUrl();
	}

	/** Another phone of the group registers with the server. */
	protected void otherPhoneRegisters(String mac, String name) throws Exception {
		post("upload", "UPLOAD_TYPE=REGISTRATION&mac=" + mac + "&name=" + name + "&email=&pin=9753&group=1");
	}

	/** Another phone of the group sends a squawk's comment; returns the squawk id. */
	protected long otherPhoneSends(String mac, long squawkId, String type, String message, String streamUrl) throws Exception {
		// Only spaces in the message are encoded; every other value goes in as given, so it must
		// already be form-safe. The tests pass 0 for a new squawk and a returned id to add to that
		// squawk.
		post("upload", "UPLOAD_TYPE=" + (streamUrl.isEmpty() ? "MESSAGE" : "STREAM_URL") + "&mac=" + mac + "&group=" + Constants.groupNumber
				+ "&currentSquawkId=" + squawkId + "&type=" + type + "&message=" + message.replace(' ', '+')
				+ "&streamUrl=" + streamUrl + "&lat=-33.87&log=151.2&addr=P&bearing=&distance=&pin=9753");
		return lastAnswer.getLong("currentSquawkId");
	}

	/** Another phone of the group sends a 320x240 photo with its description as a comment of the squawk. */
	protected void otherPhoneSendsPhoto(String mac, long squawkId, String description) throws Exception {
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		// A new TYPE_INT_RGB image is all black; any JPEG that decodes will do.
		ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		// The boundary must not occur in any field value or in the photo bytes.
		String boundary = "photo-boundary";
		StringBuilder form = new StringBuilder();
		String[] fields = {"UPLOAD_TYPE", "PHOTO", "mac", mac, "group", "" + Constants.groupNumber, "currentSquawkId", "" + squawkId,
				"type", "AMBER", "message", "", "desc", description, "lat", "-33.87", "log", "151.2", "addr", "P", "pin", "9753"};
		for (int i = 0; i < fields.length; i += 2) {
			form.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i])
					.append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
		}
		// The file part's headers end the text. The JPEG bytes follow as they are, not through the
		// UTF-8 string.
		form.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"photo.jpg\"\r\n\r\n");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(form.toString().getBytes(StandardCharsets.UTF_8));
		photo.writeTo(body);
		// The CRLF before the closing boundary belongs to the delimiter, not to the photo; the
		// trailing -- ends the form.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		assertEquals(200, post("upload", "multipart/form-data; boundary=" + boundary, body.toByteArray()));
	}

	protected int post(String path, String form) throws Exception {
		return post(path, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8));
	}

	private int post(String path, String contentType, byte[] body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(root + path).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", contentType);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body);
		}
		// HttpURLConnection keeps the status, so the second getResponseCode makes no new request.
		if (connection.getResponseCode() == 200) {
			lastAnswer = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		}
		return connection.getResponseCode();
	}

	/** One poll of the message poller, as its polling thread makes it. */
	protected void pollOnce() throws Exception {
		// A new service on each call, with onCreate run. sendPoll is called directly, so no
		// polling thread is needed.
		MessagePoller poller = Robolectric.setupService(MessagePoller.class);
		// Looked up by name, so renaming the private method breaks this at run time with
		// NoSuchMethodException. Exceptions it throws arrive wrapped in InvocationTargetException.
		Method sendPoll = MessagePoller.class.getDeclaredMethod("sendPoll");
		sendPoll.setAccessible(true);
		sendPoll.invoke(poller);
		idle();
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** All the text the view shows, its children's included. */
	protected static String screenText(View view) {
		List<TextView> texts = new ArrayList<>();
		collect(view, TextView.class, texts);
		StringBuilder text = new StringBuilder();
		for (TextView textView : texts) {
			// An empty field with a hint shows the hint in brackets, so empty inputs still appear
			// in the text.
			boolean hinted = textView.getText().length() == 0 && textView.getHint() != null;
			text.append(hinted ? "[" + textView.getHint() + "]" : textView.getText()).append('\n');
		}
		return text.toString();
	}

	protected Squawk squawk(long squawkId) {
		SquawkDAO squawkDAO = new SquawkDAO(app);
		// Opened and closed around each read, so no database is left open between steps.
		squawkDAO.open();
		Squawk squawk = squawkDAO.getSquawkBySquawkId(squawkId);
		squawkDAO.close();
		return squawk;
	}

	protected List<Comment> comments(long squawkId) {
		CommentDAO commentDAO = new CommentDAO(app);
		commentDAO.open();
		List<Comment> comments = commentDAO.getCommentsBySquawkId(squawkId);
		commentDAO.close();
		return comments;
	}
}
