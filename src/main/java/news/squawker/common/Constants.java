/*
 * Holds the app's configuration as static fields that the screens read directly. The group fields
 * stay at Java defaults (null or 0) until refreshConfiguration has run. That method stores the
 * application context in Helper and loads the selected group's attributes and the group and
 * selection lists through GroupAttributesDAO. When the selected group has no row, it falls back to
 * the master group read from the bundled JSON. It then derives every web address from the group's
 * root. SCREEN_WIDTH_PX and SCREEN_HEIGHT_DP are filled separately, by Helper.setScreenLayout.
 */
package news.squawker.common;

import android.content.Context;
import android.graphics.Typeface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.List;

import news.squawker.R;
import news.squawker.database.GroupAttributes;
import news.squawker.database.GroupAttributesDAO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current group's configuration. refreshConfiguration() loads it from the
 * group_attributes table; the master group has the app's own defaults
 * (assets/default_group.json) until the server has sent its attributes.
 */
public class Constants {

	// The master group is always there; the family group can't be removed.
	public static final String MASTER_GROUP_NAME = "SQUAWKER";
	/**
	 * Not final because defaultGroupAttributes overwrites it with the number in default_group.json
	 * on every refresh.
	 */
	public static int MASTER_GROUP_NUMBER = 1;
	public static final String FAMILY_GROUP_NAME = "FAMILY";
	public static final String FAMILY_APP_NAME = "Family";

	// Mini-villages that may be added, index 0 being the empty choice.
	public static boolean ACTIVATE_MINIVILLAGES = true;
	/**
	 * These are parallel arrays: a label and its code share an index, so both arrays must change
	 * together.
	 */
	public static final String[] PEOPLES_ARRAY = {"Clear selection", "Northside", "Riverton"};
	public static final String[] PEOPLES_CODES_ARRAY = {"", "NORTHSIDE", "RIVERTON"};

	// Squawks whose latest comment is older than this are purged.
	public static final int PURGE_SQUAWK_DAYS = 30;

	// Fixed values.
	public static final int INPUT_TEXT_SIZE = 18;
	public static final int PROMPT_TEXT_SIZE = 18;
	public static final int TYPEFACE_TYPE = Typeface.NORMAL;
	public static final int BUTTON_COLOUR_ALPHA = 200;
	public static final String BACKGROUND_CONTRAST_COLOUR = "#808080";
	public static final int LOCATION_ACCURACY_DEC_PLACES = 4;
	public static final long LOCATION_PROVIDER_MIN_TIME = 10000;
	public static final float LOCATION_PROVIDER_MIN_DISTANCE = 10;

	// Set by Helper.setScreenLayout().
	public static int SCREEN_WIDTH_PX, SCREEN_HEIGHT_DP;

	// The current group.
	public static int groupNumber;
	/**
	 * Rebuilt on each refresh. VILLAGES ends with the two menu entries "add a group" and "manage
	 * groups" after the real selection items.
	 */
	public static List<String> GROUP_NAMES, VILLAGES;
	public static String DISPLAY_TITLE, SELECTION_ITEM, DISPLAY_NAME, ANIMAL_SOUND,
			HEADING_IMAGE, FOOTER_IMAGE, BACKGROUND_IMAGE, STANDBY_BUTTON_IMAGE, AMBER_BUTTON_IMAGE,
			RED_BUTTON_IMAGE, NOTIFICATION_IMAGE, FOOTER_MESSAGE, TYPEFACE, HEADER_TYPEFACE;
	public static int FONT_ADJUSTMENT_DP, HEADER_PADDING, HEADER_TEXT_SIZE, BUTTON_TEXT_SIZE, TEXT_SIZE;
	public static String SCREEN_BACKGROUND_COLOUR, HEADER_TEXT_COLOUR, HEADER_BACKGROUND_COLOUR,
			FOOTER_TEXT_COLOUR, FOOTER_BACKGROUND_COLOUR, SPINNER_TEXT_COLOUR, BUTTON_COLOUR,
			BUTTON_TEXT_COLOUR, INPUT_TEXT_COLOUR, PROMPT_COLOUR, UNDERLINE_COLOUR;

	// Web addresses, derived from the group's web root address.
	public static String LOCALITY_WEB_ADDRESS, NEWS_WEB_ADDRESS, HELP_WEB_ADDRESS, WEB_UPLOAD_ADDRESS,
			WEB_POLLING_ADDRESS, MANAGE_GROUP_WEB_ADDRESS, STREAM_PLAYBACK_ADDRESS;

	/**
	 * Loads the current group's attributes and rebuilds the group lists.
	 */
	public static void refreshConfiguration(Context context) {
		Helper.appContext = context.getApplicationContext();
		// This number is only a first choice: if the DAO has no attributes for it, it is replaced
		// by MASTER_GROUP_NUMBER below.
		groupNumber = Helper.getGroupNumber(context);

		GroupAttributesDAO groupAttributesDAO = new GroupAttributesDAO(context);
		groupAttributesDAO.open();
		GroupAttributes ga = groupAttributesDAO.getGroupAttributesByGroupNumber(groupNumber);
		GROUP_NAMES = groupAttributesDAO.getAllGroupNames();
		VILLAGES = groupAttributesDAO.getAllSelectionItems();
		groupAttributesDAO.close();

		// Read even when the selected group exists, because MASTER_GROUP_NUMBER and the master's
		// selection item come from it; a missing or unreadable asset throws IllegalStateException.
		GroupAttributes master = defaultGroupAttributes(context);
		// Until the server has sent the master group, it is inserted at index 0 of both lists,
		// keeping names and selection items aligned; this needs the DAO to return modifiable
		// lists.
		if (!GROUP_NAMES.contains(MASTER_GROUP_NAME)) {
			GROUP_NAMES.add(0, MASTER_GROUP_NAME);
			VILLAGES.add(0, master.getSelectionItem());
		}
		VILLAGES.add("add a group");
		VILLAGES.add("manage groups");
		// An unknown group number falls back to the master group's attributes and number.
		if (ga == null) {
			ga = master;
			groupNumber = MASTER_GROUP_NUMBER;
		}

		DISPLAY_TITLE = ga.getDisplayTitle();
		SELECTION_ITEM = ga.getSelectionItem();
		DISPLAY_NAME = ga.getDisplayName();
		ANIMAL_SOUND = ga.getAnimalSound();
		HEADING_IMAGE = ga.getHeadingImage();
		FOOTER_IMAGE = ga.getFooterImage();
		BACKGROUND_IMAGE = ga.getBackgroundImage();
		STANDBY_BUTTON_IMAGE = ga.getStandbyButtonImage();
		AMBER_BUTTON_IMAGE = ga.getAmberButtonImage();
		RED_BUTTON_IMAGE = ga.getRedButtonImage();
		NOTIFICATION_IMAGE = ga.getNotificationImage();
		FOOTER_MESSAGE = ga.getFooterMessage();
		TYPEFACE = ga.getTypeface();
		HEADER_TYPEFACE = ga.getHeaderTypeface();
		FONT_ADJUSTMENT_DP = ga.getFontAdjustment();
		HEADER_PADDING = ga.getHeaderPadding();
		HEADER_TEXT_SIZE = ga.getHeaderTextSize();
		BUTTON_TEXT_SIZE = ga.getButtonTextSize();
		TEXT_SIZE = ga.getTextSize();
		SCREEN_BACKGROUND_COLOUR = ga.getScreenBackgroundColour();
		HEADER_TEXT_COLOUR = ga.getHeaderTextColour();
		HEADER_BACKGROUND_COLOUR = ga.getHeaderBackgroundColour();
		FOOTER_TEXT_COLOUR = ga.getFooterTextColour();
		FOOTER_BACKGROUND_COLOUR = ga.getFooterBackgroundColour();
		SPINNER_TEXT_COLOUR = ga.getSpinnerTextColour();
		BUTTON_COLOUR = ga.getButtonColour();
		BUTTON_TEXT_COLOUR = ga.getButtonTextColour();
		INPUT_TEXT_COLOUR = ga.getInputTextColour();
		PROMPT_COLOUR = ga.getPromptColour();
		UNDERLINE_COLOUR = ga.getUnderlineColour();

		// An empty web root address takes the app's web_root_address string resource instead.
		URI root = URI.create(ga.getWebRootAddress().isEmpty()
				? context.getString(R.string.web_root_address) : ga.getWebRootAddress());
		// URI.resolve keeps the root's path only up to its last slash: for a root path /app/,
		// "upload" becomes /app/upload, but for /app it becomes /upload. A group address with an
		// absolute path replaces the root's path entirely.
		LOCALITY_WEB_ADDRESS = root.resolve(ga.getLocalityWebAddress()).toString();
		NEWS_WEB_ADDRESS = root.resolve(ga.getNewsWebAddress()).toString();
		HELP_WEB_ADDRESS = root.resolve(ga.getHelpWebAddress()).toString();
		WEB_UPLOAD_ADDRESS = root.resolve("upload").toString();
		WEB_POLLING_ADDRESS = root.resolve("poll").toString();
		MANAGE_GROUP_WEB_ADDRESS = root.resolve("manage_groups").toString();
		STREAM_PLAYBACK_ADDRESS = root.resolve("stream").toString();
	}

	/**
	 * The master group as the app knows it before the server sends its attributes.
	 */
	private static GroupAttributes defaultGroupAttributes(Context context) {
		// Only the first line of the asset is parsed, so the whole JSON object must sit on one
		// line.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getAssets().open("default_group.json")))) {
			GroupAttributes master = new GroupAttributes(new JSONObject(reader.readLine()));
			MASTER_GROUP_NUMBER = master.getGroupNumber();
			return master;
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("default_group.json is missing or invalid", e);
		}
	}
}
