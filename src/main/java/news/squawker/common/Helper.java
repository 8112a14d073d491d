/*
 * Static helpers shared by the screens: logging, making a group current and restarting the screen
 * in its look, styling banners, buttons and fields from the values in Constants, loading the
 * registration pin and device id into MainActivity's static fields, starting the location listener
 * and message poller, bounded waits on fields that other threads set, and converting server
 * timestamps. Much of this reads and writes static state in Constants, MainActivity, MessagePoller
 * and PhoneLocationListener rather than taking arguments. The database helpers use the static
 * appContext rather than a passed context, and the styling helpers read Constants values that
 * refreshConfiguration fills.
 */
package news.squawker.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import mehdi.sakout.fancybuttons.FancyButton;

import news.squawker.R;
import news.squawker.activity.MainActivity;
import news.squawker.comms.MessagePoller;
import news.squawker.comms.PhoneLocationListener;
import news.squawker.database.ClassifTableBuilder;
import news.squawker.database.GroupAttributes;
import news.squawker.database.GroupAttributesDAO;

import org.json.JSONArray;

public class Helper {

	// The application context, for the helpers that are called without one.
	static Context appContext;

	// Bounded waits, in steps of WAIT_STEP_MS.
	private static final int WAIT_STEP_MS = 100, WAIT_STEPS = 50;

	/**
	 * Keys in the preferences file that preferences() opens.
	 */
	private static final String GROUP_NUMBER_KEY = "groupNumber", DEVICE_ID_KEY = "device_id";

	// The server's timestamps are UTC.
	private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * hh is the 12-hour clock, a the AM/PM marker and E the short day name.
	 */
	private static final String DISPLAY_DATE_FORMAT = "hh:mm a, E dd-MM-yyyy";

	// Logging
	// *******************************************************************

	public static void logDebug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void logAvailableMemory(String message, Context context) {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
		// 1048576 is 1024 × 1024 bytes, and the integer division drops the remainder; for example,
		// 1600000000 bytes logs 1525.
		logDebug("MEMORY", message + ", available MB = " + memoryInfo.availMem / 1048576);
	}

	// Groups
	// *******************************************************************

	/**
	 * The current group, kept in the preferences; the master group until another is chosen.
	 */
	public static int getGroupNumber(Context context) {
		// With no value saved yet, the master group is current.
		return preferences(context).getInt(GROUP_NUMBER_KEY, Constants.MASTER_GROUP_NUMBER);
	}

	/**
	 * A selection item with no stored group falls back to the master group. The DAO is opened and
	 * closed around the single lookup.
	 */
	public static void restartScreen(String selectionItem, Activity activity) {
		GroupAttributesDAO groupAttributesDAO = new GroupAttributesDAO(activity);
		groupAttributesDAO.open();
		GroupAttributes ga = groupAttributesDAO.getGroupAttributesBySelectionItem(selectionItem);
		groupAttributesDAO.close();
		restartScreen(ga == null ? Constants.MASTER_GROUP_NUMBER : ga.getGroupNumber(), activity);
	}

	/**
	 * Makes the group current and restarts the screen in that group's look.
	 */
	public static void restartScreen(int groupNumber, Activity activity) {
		// commit() stores the value synchronously before it returns, whereas apply() would write
		// in the background.
		preferences(activity).edit().putInt(GROUP_NUMBER_KEY, groupNumber).commit();
		Constants.refreshConfiguration(activity);
		// Finishing the screen and starting it again with its own intent builds a new instance, so
		// its onCreate runs with the refreshed Constants.
		activity.finish();
		activity.startActivity(activity.getIntent());
	}

	/**
	 * The current group's position in the village spinner.
	 */
	public static int getCurrentPos() {
		// The result is -1 when SELECTION_ITEM is not among VILLAGES.
		return Constants.VILLAGES.indexOf(Constants.SELECTION_ITEM);
	}

	public static boolean isGroupAttributesAlreadyLoaded(String groupName) {
		GroupAttributesDAO groupAttributesDAO = new GroupAttributesDAO(appContext);
		groupAttributesDAO.open();
		GroupAttributes ga = groupAttributesDAO.getGroupAttributesByGroupName(groupName);
		groupAttributesDAO.close();
		// True when a stored row has that group name.
		return ga != null;
	}

	public static void populateClassifTable(JSONArray classifArray) {
		new ClassifTableBuilder().populateClassifTable(appContext, classifArray);
	}

	// Screen look
	// *******************************************************************

	public static void setScreenLayout(Activity activity) {
		// A null DISPLAY_TITLE is taken to mean the configuration has not been loaded yet, so it
		// is loaded here first.
		if (Constants.DISPLAY_TITLE == null) {
			Constants.refreshConfiguration(activity);
		}
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		Constants.SCREEN_WIDTH_PX = metrics.widthPixels;
		// Width stays in pixels, but height is converted to dp: 1920 px at density 3.0 gives 640.
		Constants.SCREEN_HEIGHT_DP = (int) (metrics.heightPixels / metrics.density);
		// The content frame's first child is the root of the layout passed to setContentView, so
		// the colour goes on the screen's own layout.
		View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		root.setBackgroundColor(Color.parseColor(Constants.SCREEN_BACKGROUND_COLOUR));
	}

	public static void setHeaderImage(LinearLayout header, Activity activity) {
		setBanner(header, Constants.HEADING_IMAGE, Constants.DISPLAY_TITLE, Constants.HEADER_TEXT_COLOUR,
				Constants.HEADER_BACKGROUND_COLOUR, Constants.HEADER_TEXT_SIZE, activity);
	}

	public static void setFooterImage(LinearLayout footer, String message, Activity activity) {
		setBanner(footer, Constants.FOOTER_IMAGE, message, Constants.FOOTER_TEXT_COLOUR,
				Constants.FOOTER_BACKGROUND_COLOUR, Constants.TEXT_SIZE, activity);
	}

	private static void setBanner(LinearLayout banner, String image, String text, String textColour,
								  String backgroundColour, int textSize, Activity activity) {
		// Earlier children are removed, so calling this again replaces the text instead of adding
		// a second one.
		banner.removeAllViews();
		// A null drawable for an unknown image name clears the background.
		banner.setBackground(getDrawable(image, activity));
		TextView textView = new TextView(activity);
		textView.setText(text);
		textView.setTextColor(Color.parseColor(textColour));
		textView.setBackgroundColor(Color.parseColor(backgroundColour));
		textView.setTextSize(textSize);
		textView.setTypeface(Typeface.create(Constants.HEADER_TYPEFACE, Typeface.BOLD));
		textView.setGravity(Gravity.CENTER);
		textView.setPadding(0, Constants.HEADER_PADDING, 0, Constants.HEADER_PADDING);
		banner.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	private static Drawable getDrawable(String name, Context context) {
		// getIdentifier returns 0 when the package has no drawable of that name.
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		return id == 0 ? null : context.getDrawable(id);
	}

	/**
	 * Styles the button with the given id, or a new one when the id is null. The parameters, each
	 * optional: width dp (0 shares the row), rows, height dp shared by the rows, text colour,
	 * background colour, text size, border colour, height dp. With a class, a click starts it for
	 * the request code.
	 */
	public static FancyButton configureButton(final Activity activity, Integer id, final Class<?> cls,
											  final int requestCode, String[] parameters) {
		// A null id gives a new button that is not attached to any layout; the caller adds it.
		FancyButton button = (id == null) ? new FancyButton(activity) : (FancyButton) activity.findViewById(id);
		float density = activity.getResources().getDisplayMetrics().density;

		button.setTextColor(Color.parseColor(parameter(parameters, 3, Constants.BUTTON_TEXT_COLOUR)));
		button.setBackgroundColor(Color.parseColor(parameter(parameters, 4, Constants.BUTTON_COLOUR)));
		button.setFocusBackgroundColor(Color.parseColor(Constants.BACKGROUND_CONTRAST_COLOUR));
		// The text size parameter is parsed as an int, so a non-numeric entry throws
		// NumberFormatException.
		button.setTextSize(Integer.parseInt(parameter(parameters, 5, "" + Constants.BUTTON_TEXT_SIZE)));
		button.setBorderColor(Color.parseColor(parameter(parameters, 6, Constants.UNDERLINE_COLOUR)));
		button.setBorderWidth(2);
		button.setRadius(20);
		button.setTypeface(getTypeface(activity), Constants.TYPEFACE_TYPE);

		// Width 0 (the default) means the button shares the row; any other value is a width in dp.
		int width = Integer.parseInt(parameter(parameters, 0, "0"));
		int height = LinearLayout.LayoutParams.WRAP_CONTENT;
		// Parameter 7 wins as a fixed height in dp. Otherwise parameter 2 is a total height split
		// over the parameter 1 rows: {"0", "3", "150"} at density 2.0 gives 150 × 2.0 / 3 = 100
		// px. With neither, the height wraps the content.
		if (parameter(parameters, 7, null) != null) {
			height = (int) (Integer.parseInt(parameters[7]) * density);
		} else if (parameter(parameters, 2, null) != null) {
			height = (int) (Integer.parseInt(parameters[2]) * density / Integer.parseInt(parameter(parameters, 1, "1")));
		}
		// A width of 0 px with weight 1 makes the buttons in a row split its width equally.
		// CameraActivity's {"250"} at density 2.0 gives a 500 px wide button.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				width == 0 ? 0 : (int) (width * density), height);
		if (width == 0) {
			layoutParams.weight = 1.0f;
		}
		// The margins are raw pixels and are not scaled by density.
		layoutParams.setMargins(5, 5, 5, 5);
		button.setLayoutParams(layoutParams);

		// Without a class, no listener is set and the caller attaches its own, as CameraActivity
		// does.
		if (cls != null) {
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					activity.startActivityForResult(new Intent(activity, cls), requestCode);
				}
			});
		}
		return button;
	}

	private static String parameter(String[] parameters, int index, String defaultValue) {
		// Positions past the end of the array and null entries both take the default, so callers
		// can pass a short array or nulls to skip positions.
		return (index < parameters.length && parameters[index] != null) ? parameters[index] : defaultValue;
	}

	public static void configurePrompt(int id, Activity activity) {
		TextView prompt = (TextView) activity.findViewById(id);
		prompt.setTextColor(Color.parseColor(Constants.PROMPT_COLOUR));
		prompt.setTextSize(Constants.PROMPT_TEXT_SIZE);
		prompt.setTypeface(getTypeface(activity), Constants.TYPEFACE_TYPE);
	}

	/**
	 * Styles the field and fills it with the value saved under the key.
	 */
	public static void configureInputText(SharedPreferences sharedPref, Activity activity, EditText editText,
										  int keyId, int textSize, int ems) {
		// The field is empty when nothing is saved under the key's string.
		editText.setText(sharedPref.getString(activity.getString(keyId), ""));
		editText.setEms(ems);
		configureInputText(editText, textSize, Constants.TYPEFACE_TYPE);
	}

	public static void configureInputText(EditText editText, int textSize, int typefaceStyle) {
		editText.setTextSize(textSize);
		editText.setTextColor(Color.parseColor(Constants.INPUT_TEXT_COLOUR));
		editText.setTypeface(Typeface.create(Constants.TYPEFACE, typefaceStyle));
	}

	public static Typeface getTypeface(Context context) {
		return Typeface.create(Constants.TYPEFACE, Constants.TYPEFACE_TYPE);
	}

	public static int pxToDpVert(int px, Activity activity) {
		// Truncated toward zero: 301 px at density 2.0 gives 150.
		return (int) (px / activity.getResources().getDisplayMetrics().density);
	}

	public static void hideKeyboard(Activity activity) {
		// With no focused view there is no window token to hide the keyboard from, so nothing is
		// done.
		View view = activity.getCurrentFocus();
		if (view != null) {
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static boolean isValidEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	// Registration and comms
	// *******************************************************************

	/**
	 * True when a registration is saved; loads its pin and the device id that requests send.
	 */
	public static boolean hasCredentials(Context context) {
		// The registration lives in its own preferences file, separate from the group preferences
		// that preferences() opens.
		SharedPreferences registration = context.getSharedPreferences(
				context.getString(R.string.registration_file_key), Context.MODE_PRIVATE);
		MainActivity.pin = registration.getString(context.getString(R.string.pin), "");
		// The device id is loaded here as well, so any request made after this check has one.
		loadDeviceId(context);
		// An absent or empty pin counts as not registered.
		return !MainActivity.pin.isEmpty();
	}

	/**
	 * The id the server knows this device by: the device's own id, or one made once and kept.
	 */
	private static void loadDeviceId(Context context) {
		// The lookup runs only while deviceId is empty; after that the cached value is kept for
		// the life of the process.
		if (MainActivity.deviceId.isEmpty()) {
			String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (id == null || id.isEmpty()) {
				// When the platform gives no ANDROID_ID, a random UUID is saved on first use and
				// read back on later runs, so the id stays the same across restarts. The put then
				// rewrites the same value.
				id = preferences(context).getString(DEVICE_ID_KEY, UUID.randomUUID().toString());
				preferences(context).edit().putString(DEVICE_ID_KEY, id).commit();
			}
			MainActivity.deviceId = id;
		}
	}

	/**
	 * Listens for the location and starts the message poller, unless they are running.
	 */
	public static void ensureAllCommsRunning(Activity activity) {
		loadDeviceId(activity);
		// A missing location listener or switched-off polling turns polling back on and listens
		// again.
		if (PhoneLocationListener.mPhoneLocationListener == null || !MessagePoller.keepPolling) {
			MessagePoller.keepPolling = true;
			// The listener's return value records whether location services are on.
			MainActivity.locationServicesEnabled = PhoneLocationListener.listenForCoordinates(activity);
			if (MainActivity.btnPolling != null) {
				MainActivity.btnPolling.setText("listening");
			}
		}
		// The started flag stops the service from being started again on later calls; turning
		// polling off and on only changes keepPolling and the location listener.
		if (!MessagePoller.started) {
			MessagePoller.started = true;
			activity.startService(new Intent(activity, MessagePoller.class));
		}
	}

	public static void togglePollingButton(Activity activity) {
		if (MessagePoller.keepPolling) {
			MessagePoller.keepPolling = false;
			PhoneLocationListener.stopListeningForCoordinates(activity);
			MainActivity.btnPolling.setText("not listening");
		} else {
			ensureAllCommsRunning(activity);
		}
	}

	/**
	 * False, with a message and the location settings screen, while the location is not known.
	 */
	public static boolean checkLocationSet(Activity activity) {
		// -1 in either coordinate marks the location as unknown.
		if (MainActivity.lat != -1 && MainActivity.log != -1) {
			return true;
		}
		Toaster.displayMessage(activity, "Location not known yet. Please enable Location Services.", Toast.LENGTH_LONG);
		// 3 is the request code that the activity receives when the settings screen returns.
		activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 3);
		return false;
	}

	public static boolean waitForLatLongToBeSet() {
		// At most 50 sleeps of 100 ms, so the calling thread blocks for up to 5 s, and it stops
		// early once both coordinates are set.
		for (int i = 0; i < WAIT_STEPS && (MainActivity.lat == -1 || MainActivity.log == -1); i++) {
			sleep();
		}
		// The coordinates are checked again, so the result is false when the wait ran out.
		return MainActivity.lat != -1 && MainActivity.log != -1;
	}

	/**
	 * The first upload of a squawk asks the server for its id (status -1 to 0); later uploads wait
	 * a while for that id to arrive (status 1).
	 */
	public static void waitForSquawkIdFromServer() {
		// Status -1 means the first upload of the squawk: it moves to 0 and returns without
		// waiting.
		if (MainActivity.currentSquawkStatus == -1) {
			MainActivity.currentSquawkStatus = 0;
			return;
		}
		// Status 0 waits up to 5 s for another thread to change it, and any other status returns
		// at once. On timeout, the status is still 0 when this returns.
		for (int i = 0; i < WAIT_STEPS && MainActivity.currentSquawkStatus == 0; i++) {
			sleep();
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(WAIT_STEP_MS);
		} catch (InterruptedException e) {
			// With the interrupt flag restored, each later sleep in the same wait throws at once,
			// so an interrupted wait runs out quickly.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Finishes the activity when the user has tapped a notification, so the screens unwind.
	 */
	public static void finishIfNotificationReceived(Activity activity) {
		if (MainActivity.notificationReceived) {
			activity.finish();
		}
	}

	/**
	 * The video id that the server shows, and the URL that the stream is sent to.
	 */
	public static String[] createStreamUrls(Activity activity) {
		// Everything but ASCII letters and digits is dropped from the device id, and the
		// millisecond clock is appended, so each stream gets a new id: device id ab-12 gives ab12_
		// followed by the time.
		String videoId = MainActivity.deviceId.replaceAll("[^A-Za-z0-9]", "") + "_" + System.currentTimeMillis();
		// Index 0 is the video id and index 1 the URL; the id is appended directly to the stream
		// server address from the resources.
		return new String[] {videoId, activity.getString(R.string.stream_server_address) + videoId};
	}

	// Dates and strings
	// *******************************************************************

	public static Calendar getDateInLocalTimeZone(String timestamp) {
		// A new formatter is made on each call because SimpleDateFormat instances are not
		// thread-safe.
		SimpleDateFormat serverFormat = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.ENGLISH);
		// The text is parsed as UTC, but Calendar.getInstance() is in the default time zone, so
		// reading the result gives local time.
		serverFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(serverFormat.parse(timestamp));
		} catch (ParseException e) {
			// A malformed timestamp becomes an unchecked exception, so callers need not catch
			// ParseException.
			throw new IllegalArgumentException("Not a server timestamp: " + timestamp, e);
		}
		return calendar;
	}

	public static String getDisplayDateInLocalTimeZone(String timestamp) {
		// A server time of 13:05:00 UTC on a phone at UTC+2 reads 03:05 PM, followed by the day
		// and the date.
		return new SimpleDateFormat(DISPLAY_DATE_FORMAT, Locale.ENGLISH).format(getDateInLocalTimeZone(timestamp).getTime());
	}

	/**
	 * Escapes single quotes: doubled for SQL, else with a backslash.
	 */
	public static String escapeString(String value, boolean forSql) {
		// it's becomes it''s for SQL and it\'s otherwise.
		return value.replace("'", forSql ? "''" : "\\'");
	}

	private static SharedPreferences preferences(Context context) {
		// This is the group preferences file, which holds the current group number and the
		// generated device id.
		return context.getSharedPreferences(context.getString(R.string.preferences_file_key), Context.MODE_PRIVATE);
	}
}
