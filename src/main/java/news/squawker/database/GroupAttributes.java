/*
 * Holds one group's display settings in memory, with one field per column of the group_attributes
 * table in the same order: id matches _id and timestamp is the last column. An instance is built
 * in one of two ways. Either it starts empty and is filled through setters, or the second
 * constructor fills it in one step from a JSON object with camelCase keys. Getters and setters
 * only read and write the fields, with no validation or defaulting, so whatever a caller stores is
 * what it gets back.
 */
package news.squawker.database;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain mutable holder with no equals or hashCode override, so two instances with equal settings
 * are still distinct objects; nothing is synchronized, so sharing one across threads needs outside
 * locking.
 */
public class GroupAttributes {

	/**
	 * Neither constructor sets the row id, so it stays 0 until setId is called; SQLite
	 * autoincrement keys start at 1, so 0 is never a stored row's key.
	 */
	private long id; 
    private int groupNumber;
    private String groupName;
    private String password;
    private String displayTitle;
    private String selectionItem;
    private String displayName;
    private String animalSound;
    private String headingImage;
    private String footerImage;
    private String backgroundImage;
    private String standbyButtonImage;
    private String amberButtonImage;
    private String redButtonImage;
    private String notificationImage;
    private String compassImage;
    private String footerMessage;
    private String typeface;
    private String headerTypeface;
    /**
     * These five integer settings map to integer not-null columns; when unset they hold 0 rather
     * than null, so even a default-built object has values for them.
     */
    private int fontAdjustment;
    private int headerPadding;
    private int headerTextSize;
    private int buttonTextSize;
    private int textSize;
    /**
     * The three background colours, like the three image fields above, map to columns that allow
     * null; every other text column except timestamp is declared not null.
     */
    private String screenBackgroundColour;
    private String headerTextColour;
    private String headerBackgroundColour;
    private String footerTextColour;
    private String footerBackgroundColour;
    private String spinnerTextColour;
    private String buttonColour;
    private String buttonTextColour;
    private String inputTextColour;
    private String promptColour;
    private String underlineColour;
    private String localityWebAddress;
    private String webRootAddress;
    private String newsWebAddress;
    private String helpWebAddress;
    /**
     * The JSON constructor does not read timestamp, so it stays null until setTimestamp is called,
     * which fits the nullable timestamp column.
     */
    private String timestamp;

	// Default constructor
	public GroupAttributes(){
		// Only the group number and these five strings get defaults; every other String field
		// stays null and every other int 0. Columns such as animal_sound and the button images are
		// not null in the table, so each must be set before such an object can fill a complete
		// row.
		groupNumber = 0;
		groupName = "";
		password = "";
		displayTitle = "";
		selectionItem = "";
		displayName = "";
	}

	// Alternative constructor
	public GroupAttributes(JSONObject jsonGroupAttrs)throws JSONException {
		// Reads 38 values by key. A missing key makes getString or getInt throw JSONException,
		// which ends construction, so no half-filled object reaches the caller. Keys differ from
		// the column names, for example groupNumber here against group_number in the table.
		groupNumber = jsonGroupAttrs.getInt("groupNumber");
		groupName = jsonGroupAttrs.getString("groupName");
		password = jsonGroupAttrs.getString("password");
		displayTitle = jsonGroupAttrs.getString("displayTitle");
		selectionItem = jsonGroupAttrs.getString("selectionItem");
		displayName = jsonGroupAttrs.getString("displayName");
		animalSound = jsonGroupAttrs.getString("animalSound");
		headingImage = jsonGroupAttrs.getString("headingImage");
		footerImage = jsonGroupAttrs.getString("footerImage");
		backgroundImage = jsonGroupAttrs.getString("backgroundImage");
		standbyButtonImage = jsonGroupAttrs.getString("standbyButtonImage");
		amberButtonImage = jsonGroupAttrs.getString("amberButtonImage");
		redButtonImage = jsonGroupAttrs.getString("redButtonImage");
		notificationImage = jsonGroupAttrs.getString("notificationImage");
		compassImage = jsonGroupAttrs.getString("compassImage");
		footerMessage = jsonGroupAttrs.getString("footerMessage");
		typeface = jsonGroupAttrs.getString("typeface");
		headerTypeface = jsonGroupAttrs.getString("headerTypeface");
		// Android's org.json getInt coerces numbers and numeric strings, so 12.7 and "12" both
		// give 12; a non-numeric value throws.
		fontAdjustment = jsonGroupAttrs.getInt("fontAdjustment");
		headerPadding = jsonGroupAttrs.getInt("headerPadding");
		headerTextSize = jsonGroupAttrs.getInt("headerTextSize");
		buttonTextSize = jsonGroupAttrs.getInt("buttonTextSize");
		textSize = jsonGroupAttrs.getInt("textSize");
		screenBackgroundColour = jsonGroupAttrs.getString("screenBackgroundColour");
		headerTextColour = jsonGroupAttrs.getString("headerTextColour");
		headerBackgroundColour = jsonGroupAttrs.getString("headerBackgroundColour");
		footerTextColour = jsonGroupAttrs.getString("footerTextColour");
		footerBackgroundColour = jsonGroupAttrs.getString("footerBackgroundColour");
		spinnerTextColour = jsonGroupAttrs.getString("spinnerTextColour");
		buttonColour = jsonGroupAttrs.getString("buttonColour");
		buttonTextColour = jsonGroupAttrs.getString("buttonTextColour");
		inputTextColour = jsonGroupAttrs.getString("inputTextColour");
		promptColour = jsonGroupAttrs.getString("promptColour");
		underlineColour = jsonGroupAttrs.getString("underlineColour");
		localityWebAddress = jsonGroupAttrs.getString("localityWebAddress");
		webRootAddress = jsonGroupAttrs.getString("webRootAddress");
		newsWebAddress = jsonGroupAttrs.getString("newsWebAddress");
		helpWebAddress = jsonGroupAttrs.getString("helpWebAddress");
	}

	// Setters and getters
	public long getId() 					{ return id; }
	/**
	 * Getters return the stored references as they are; String fields may be null when the object
	 * came from the default constructor.
	 */
	public int getGroupNumber()				{ return groupNumber; }
	public String getGroupName() 			{ return groupName; }
	public String getPassword()				{ return password; }
	public String getDisplayTitle() 		{ return displayTitle; }
	public String getSelectionItem()		{ return selectionItem; }
	public String getDisplayName()			{ return displayName; }
	public String getAnimalSound() 			{ return animalSound; }
	public String getHeadingImage() 		{ return headingImage; }
	public String getFooterImage() 			{ return footerImage; }
	public String getBackgroundImage() 		{ return backgroundImage; }
	public String getStandbyButtonImage() 	{ return standbyButtonImage; }
	public String getAmberButtonImage() 	{ return amberButtonImage; }
	public String getRedButtonImage() 		{ return redButtonImage; }
	public String getNotificationImage()	{ return notificationImage; }
	public String getCompassImage() 		{ return compassImage; }
	public String getFooterMessage() 		{ return footerMessage; }
	public String getTypeface() 			{ return typeface; }
	public String getHeaderTypeface() 		{ return headerTypeface; }
	public int getFontAdjustment()			{ return fontAdjustment; }
	public int getHeaderPadding()			{ return headerPadding; }
	public int getHeaderTextSize()			{ return headerTextSize; }
	public int getButtonTextSize()			{ return buttonTextSize; }
	public int getTextSize()				{ return textSize; }
	public String getScreenBackgroundColour()	{ return screenBackgroundColour; }
	public String getHeaderTextColour()			{ return headerTextColour; }
	public String getHeaderBackgroundColour()	{ return headerBackgroundColour; }
	public String getFooterTextColour()			{ return footerTextColour; }
	public String getFooterBackgroundColour() 	{ return footerBackgroundColour; }
	public String getSpinnerTextColour()		{ return spinnerTextColour; }
	public String getButtonColour() 			{ return buttonColour; }
	public String getButtonTextColour()			{ return buttonTextColour; }
	public String getInputTextColour()			{ return inputTextColour; }
	public String getPromptColour() 			{ return promptColour; }
	public String getUnderlineColour()			{ return underlineColour; }
	public String getLocalityWebAddress()		{ return localityWebAddress; }
	public String getWebRootAddress() 			{ return webRootAddress; }
	public String getNewsWebAddress() 		{ return newsWebAddress; }
	public String getHelpWebAddress() 		{ return helpWebAddress; }
	public String getTimestamp() 			{ return timestamp; }

	/**
	 * Setters overwrite without checks, so an empty string, null or negative size is stored as
	 * given, and nothing ties groupNumber to id.
	 */
	public void setId(long id) 						{ this.id = id; }
	public void setGroupNumber(int groupNumber)		{ this.groupNumber = groupNumber; }
	public void setGroupName(String groupName)		{ this.groupName = groupName; }
	public void setPassword(String password) 		{ this.password = password; }
	public void setDisplayTitle(String displayTitle)	{ this.displayTitle = displayTitle; }
	public void setSelectionItem(String selectionItem) 	{ this.selectionItem = selectionItem; }
	public void setDisplayName(String displayName) 	{ this.displayName = displayName; }
	public void setAnimalSound(String animalSound) 	{ this.animalSound = animalSound; }
	public void setHeadingImage(String headingImage) 	{ this.headingImage = headingImage; }
	public void setFooterImage(String footerImage) 	{ this.footerImage = footerImage; }
	public void setBackgroundImage(String backgroundImage) 	{ this.backgroundImage = backgroundImage; }
	public void setStandbyButtonImage(String standbyButtonImage) 	{ this.standbyButtonImage = standbyButtonImage; }
	public void setAmberButtonImage(String amberButtonImage) 	{ this.amberButtonImage = amberButtonImage; }
	public void setRedButtonImage(String redButtonImage) 	{ this.redButtonImage = redButtonImage; }
	public void setNotificationImage(String notificationImage) 	{ this.notificationImage = notificationImage; }
	public void setCompassImage(String compassImage) 		{ this.compassImage = compassImage; }
	public void setFooterMessage(String footerMessage) 		{ this.footerMessage = footerMessage; }
	public void setTypeface(String typeface) 				{ this.typeface = typeface; }
	public void setHeaderTypeface(String headerTypeface) 	{ this.headerTypeface = headerTypeface; }
	/**
	 * The int setters accept any value, including negatives; neither this class nor the schema
	 * bounds them, since the columns only have to be non-null.
	 */
	public void setFontAdjustment(int fontAdjustment) 		{ this.fontAdjustment = fontAdjustment; }
	public void setHeaderPadding(int headerPadding)			{ this.headerPadding = headerPadding; }
	public void setHeaderTextSize(int headerTextSize) 		{ this.headerTextSize = headerTextSize; }
	public void setButtonTextSize(int buttonTextSize) 		{ this.buttonTextSize = buttonTextSize; }
	public void setTextSize(int textSize) 					{ this.textSize = textSize; }
	public void setScreenBackgroundColour(String screenBackgroundColour) 		{ this.screenBackgroundColour = screenBackgroundColour; }
	public void setHeaderTextColour(String headerTextColour) 					{ this.headerTextColour = headerTextColour; }
	public void setHeaderBackgroundColour(String headerBackgroundColour) 		{ this.headerBackgroundColour = headerBackgroundColour; }
	public void setFooterTextColour(String footerTextColour) 					{ this.footerTextColour = footerTextColour; }
	public void setFooterBackgroundColour(String footerBackgroundColour) 		{ this.footerBackgroundColour = footerBackgroundColour; }
	public void setSpinnerTextColour(String spinnerTextColour) 					{ this.spinnerTextColour = spinnerTextColour; }
	public void setButtonColour(String buttonColour) 							{ this.buttonColour = buttonColour; }
	public void setButtonTextColour(String buttonTextColour) 					{ this.buttonTextColour = buttonTextColour; }
	public void setInputTextColour(String inputTextColour) 						{ this.inputTextColour = inputTextColour; }
	public void setPromptColour(String promptColour)							{ this.promptColour = promptColour; }
	public void setUnderlineColour(String underlineColour) 						{ this.underlineColour = underlineColour; }
	public void setLocalityWebAddress(String localityWebAddress) 				{ this.localityWebAddress = localityWebAddress; }
	public void setWebRootAddress(String webRootAddress) 						{ this.webRootAddress = webRootAddress; }
	public void setNewsWebAddress(String newsWebAddress) 						{ this.newsWebAddress = newsWebAddress; }
	public void setHelpWebAddress(String helpWebAddress) 						{ this.helpWebAddress = helpWebAddress; }
	public void setTimestamp(String timestamp) 									{ this.timestamp = timestamp; }

}
