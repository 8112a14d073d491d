/*
 * Owns the app's SQLite database file. It declares the names of four tables and their columns as
 * public constants and builds the create statements from them. The platform's open helper runs
 * onCreate on a new file, or onUpgrade when the stored version differs from DATABASE_VERSION.
 * Upgrading drops every table and rebuilds the schema, so stored rows do not survive a version
 * change. getData runs any raw SQL string and hands back two cursors: the query result and a
 * one-column status message, so a caller can read rows and also see why a statement failed.
 */
package news.squawker.database;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import news.squawker.common.Helper;

/**
 * Extends SQLiteOpenHelper, so the database is opened lazily: nothing is created until
 * getWritableDatabase or getReadableDatabase is first called, and that call runs onCreate or
 * onUpgrade as needed.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	 
    private static final String LOG = DatabaseHelper.class.getSimpleName();
 
    // Database Version
    private static final int DATABASE_VERSION = 20;
 
    // Database File Name
    private static final String DATABASE_FILE_NAME = "squawker";
    
    // Database Name
    private static final String DATABASE_NAME = "main";
 
    // Context the helper was created with
    private Context context = null;
    
    // Helper Constructor
    public DatabaseHelper(Context context) {
        // The platform helper stores the version inside the file, and opening a file written with
        // a lower number than 20 calls onUpgrade; raising this constant is what makes existing
        // installs pick up changes to the create statements below.
        super(context, DATABASE_FILE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }
 
    // Table Names
	public static final String TABLE_COMMENT = "comment";
    public static final String TABLE_SQUAWK = "squawk";
    public static final String TABLE_CLASSIF = "classif";
    public static final String TABLE_GROUP_ATTRIBUTES = "group_attributes";
    
    // Comment Table - column names
    public static final String COMMENT_ID = "_id";
    /**
     * Every table's key column is named _id, the name Android's cursor adapters expect for row
     * ids.
     */
    public static final String COMMENT_SQUAWK_ID = "squawk_id";
    public static final String COMMENT_MESSAGE_ID = "message_id";
    public static final String COMMENT_REGISTRATION_ID = "registration_id";
    /**
     * Named group_num here and in the squawk table but group_number in group_attributes, so a join
     * on the group must name the column on each side.
     */
    public static final String COMMENT_GROUP_NUM = "group_num";
    public static final String COMMENT_NAME = "name";
    public static final String COMMENT_IS_ORIG_SQUAWK = "is_original_squawk";
    public static final String COMMENT_MESSAGE = "message";
    public static final String COMMENT_STREAM_URL = "stream_url";
    /**
     * Bearing and distance are stored as text, so sorting by them in SQL compares strings ("10"
     * sorts before "9"); latitude and longitude below are the numeric columns.
     */
    public static final String COMMENT_BEARING = "bearing";
    public static final String COMMENT_DISTANCE = "distance";
    public static final String COMMENT_IMAGE_LOCN = "image_location";
    public static final String COMMENT_LATITUDE = "latitude";
    public static final String COMMENT_LONGITUDE = "longitude";
    public static final String COMMENT_SHOW_STREET = "show_street";
    public static final String COMMENT_ADDRESS = "address";
    public static final String COMMENT_OVERALL_RATING = "overall_rating";
    /**
     * Timestamps are plain text columns with no default, so a row gets one only if the insert
     * supplies it.
     */
    public static final String COMMENT_TIMESTAMP = "timestamp";
 
    // SQUAWK Table - column names
    public static final String SQUAWK_ID = "_id";
    public static final String SQUAWK_SQUAWK_ID = "squawk_id";
    public static final String SQUAWK_GROUP_NUM = "group_num"; 
    public static final String SQUAWK_TYPE = "type";
    public static final String SQUAWK_VIEWED = "viewed";
    public static final String SQUAWK_TIMESTAMP = "timestamp";
    
    // CLASSIF Table - column names
    public static final String CLASSIF_ID = "_id";
    public static final String CLASSIF_CODE = "code";
    public static final String CLASSIF_TITLE = "title";
    
    //GROUP ATTRIBUTES Table - column names
    public static final String GA_ID = "_id";
    public static final String GA_GROUP_NUMBER = "group_number";
    public static final String GA_GROUP_NAME = "group_name";
    public static final String GA_PASSWORD = "password";
    public static final String GA_DISPLAY_TITLE = "display_title";
    public static final String GA_SELECTION_ITEM = "selection_item";
    public static final String GA_DISPLAY_NAME = "display_name";
    public static final String GA_ANIMAL_SOUND = "animal_sound";
    public static final String GA_HEADING_IMAGE = "heading_image";
    public static final String GA_FOOTER_IMAGE = "footer_image";
    public static final String GA_BACKGROUND_IMAGE = "background_image";
    public static final String GA_STANDBY_BUTTON_IMAGE = "standby_button_image";
    public static final String GA_AMBER_BUTTON_IMAGE = "amber_button_image";
    public static final String GA_RED_BUTTON_IMAGE = "red_button_image";
    public static final String GA_NOTIFICATION_IMAGE = "notification_image";
    public static final String GA_COMPASS_IMAGE = "compass_image";
    public static final String GA_FOOTER_MESSAGE = "footer_message";
    public static final String GA_TYPEFACE = "typeface";
    public static final String GA_HEADER_TYPEFACE = "header_typeface";
    public static final String GA_FONT_ADJUSTMENT = "font_adjustment";
    public static final String GA_HEADER_PADDING = "header_padding";
    public static final String GA_HEADER_TEXT_SIZE = "header_text_size";
    public static final String GA_BUTTON_TEXT_SIZE = "button_text_size";
    public static final String GA_TEXT_SIZE = "text_size";
    public static final String GA_SCREEN_BACKGROUND_COLOUR = "screen_background_colour";
    public static final String GA_HEADER_TEXT_COLOUR = "header_text_colour";
    public static final String GA_HEADER_BACKGROUND_COLOUR = "header_background_colour";
    public static final String GA_FOOTER_TEXT_COLOUR = "footer_text_colour";
    public static final String GA_FOOTER_BACKGROUND_COLOUR = "footer_background_colour";
    public static final String GA_SPINNER_TEXT_COLOUR = "spinner_text_colour";
    public static final String GA_BUTTON_COLOUR = "button_colour";
    public static final String GA_BUTTON_TEXT_COLOUR = "button_text_colour";
    public static final String GA_INPUT_TEXT_COLOUR = "input_text_colour";
    public static final String GA_PROMPT_COLOUR = "prompt_colour";
    public static final String GA_UNDERLINE_COLOUR = "underline_colour";
    public static final String GA_LOCALITY_WEB_ADDRESS = "locality_web_address";
    public static final String GA_WEB_ROOT_ADDRESS = "web_root_address";
    public static final String GA_NEWS_WEB_ADDRESS = "news_web_address";
    public static final String GA_HELP_WEB_ADDRESS = "help_web_address";
    public static final String GA_TIMESTAMP = "timestamp";

    // Table Create Statements

	private static final String CREATE_TABLE_COMMENT = "create table "
			+ TABLE_COMMENT + "(" + COMMENT_ID + " integer primary key autoincrement, " 
            + COMMENT_SQUAWK_ID + " integer not null, "
            + COMMENT_MESSAGE_ID + " integer not null, "
            + COMMENT_REGISTRATION_ID + " integer not null, "
            + COMMENT_GROUP_NUM + " integer not null, "
            + COMMENT_NAME + " text not null, "
            + COMMENT_IS_ORIG_SQUAWK + " integer not null, "
            + COMMENT_MESSAGE + " text, "
            + COMMENT_STREAM_URL + " text, "
            + COMMENT_BEARING + " text, "
            + COMMENT_DISTANCE + " text, "
            + COMMENT_IMAGE_LOCN + " text, "
            + COMMENT_LATITUDE + " double not null, "
            + COMMENT_LONGITUDE + " double not null, "
            + COMMENT_SHOW_STREET + " text not null, "
            + COMMENT_ADDRESS + " text not null, "
            + COMMENT_OVERALL_RATING + " text not null, "
	        + COMMENT_TIMESTAMP + " text" 
            + " );";
	 
    // SQUAWK table create statement
    private static final String CREATE_TABLE_SQUAWK = "create table "
            + TABLE_SQUAWK + "(" + SQUAWK_ID + " integer primary key autoincrement, " 
            + SQUAWK_SQUAWK_ID + " integer not null, "
            + SQUAWK_GROUP_NUM + " integer not null, "
            + SQUAWK_TYPE + " text, "
            + SQUAWK_VIEWED + " integer not null, "
            + SQUAWK_TIMESTAMP + " text"
            + " );";
    
    // CLASSIF table create statement
    private static final String CREATE_TABLE_CLASSIF = "create table "
            + TABLE_CLASSIF + "(" + CLASSIF_ID + " integer primary key autoincrement, " 
            + CLASSIF_CODE + " integer not null, "
            + CLASSIF_TITLE + " text not null"
            + " );";
    
    // CLASSIF table index
    public static final String CLASSIF_INDEX_NAME = "code_index";

    /**
     * The main prefix puts the index in SQLite's main schema, the file this helper opened; it
     * speeds lookups and sorts on classif.code. SQLite drops it together with the classif table,
     * so onCreate can create it again after onUpgrade without a name clash.
     */
    private static final String CREATE_INDEX_CLASSIF = "create index "
            + DATABASE_NAME + "." + CLASSIF_INDEX_NAME
            + " on " + TABLE_CLASSIF + " ("
            + CLASSIF_CODE + ")";

    // GROUP ATTRIBUTES table create statement
    private static final String CREATE_TABLE_GROUP_ATTRIBUTES = "create table "
            + TABLE_GROUP_ATTRIBUTES + "(" + GA_ID + " integer primary key autoincrement, " 
            + GA_GROUP_NUMBER + " integer not null, "
            + GA_GROUP_NAME + " text not null, "
            + GA_PASSWORD + " text not null, "
            + GA_DISPLAY_TITLE + " text not null, "
            + GA_SELECTION_ITEM + " text not null, "
            + GA_DISPLAY_NAME + " text not null, "
            + GA_ANIMAL_SOUND + " text not null, "
            + GA_HEADING_IMAGE + " text, "
            + GA_FOOTER_IMAGE + " text, "
            + GA_BACKGROUND_IMAGE + " text, "
            + GA_STANDBY_BUTTON_IMAGE + " text not null, "
            + GA_AMBER_BUTTON_IMAGE + " text not null, "
            + GA_RED_BUTTON_IMAGE + " text not null, "
            + GA_NOTIFICATION_IMAGE + " text not null, "
            + GA_COMPASS_IMAGE + " text not null, "
            + GA_FOOTER_MESSAGE + " text not null, "
            + GA_TYPEFACE + " text not null, "
            + GA_HEADER_TYPEFACE + " text not null, "
            + GA_FONT_ADJUSTMENT + " integer not null, "
            + GA_HEADER_PADDING + " integer not null, "
            + GA_HEADER_TEXT_SIZE + " integer not null, "
            + GA_BUTTON_TEXT_SIZE + " integer not null, "
            + GA_TEXT_SIZE + " integer not null, "
            + GA_SCREEN_BACKGROUND_COLOUR + " text, "
            + GA_HEADER_TEXT_COLOUR + " text not null, "
            + GA_HEADER_BACKGROUND_COLOUR + " text, "
            + GA_FOOTER_TEXT_COLOUR + " text not null, "
            + GA_FOOTER_BACKGROUND_COLOUR + " text, "
            + GA_SPINNER_TEXT_COLOUR + " text not null, "
            + GA_BUTTON_COLOUR + " text not null, "
            + GA_BUTTON_TEXT_COLOUR + " text not null, "
            + GA_INPUT_TEXT_COLOUR + " text not null, "
            + GA_PROMPT_COLOUR + " text not null, "
            + GA_UNDERLINE_COLOUR + " text not null, "
            + GA_LOCALITY_WEB_ADDRESS + " text not null, "
            + GA_WEB_ROOT_ADDRESS + " text not null, "
            + GA_NEWS_WEB_ADDRESS + " text not null, "
            + GA_HELP_WEB_ADDRESS + " text not null, "
            + GA_TIMESTAMP + " text" 
            + " );";

    /**
     * The classif index must be created after its table. The platform runs onCreate inside a
     * transaction, so a failing statement leaves no half-built schema.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creating required tables, etc...
        db.execSQL(CREATE_TABLE_GROUP_ATTRIBUTES);   
        db.execSQL(CREATE_TABLE_COMMENT);
        db.execSQL(CREATE_TABLE_SQUAWK);
        db.execSQL(CREATE_TABLE_CLASSIF);
        db.execSQL(CREATE_INDEX_CLASSIF);
    }
 
    /**
     * oldVersion and newVersion are not consulted: any change, from 19 or from 1, drops all four
     * tables and rebuilds them, losing every stored comment, squawk, classification and group
     * setting. A table added to onCreate must also be dropped here, or its create statement fails
     * on upgrade because the table still exists.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // On an existing database - drop tables, recreate tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP_ATTRIBUTES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_COMMENT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SQUAWK);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CLASSIF);
        //Recreate tables, etc.
        onCreate(db);
    }

    // General SQL command in helper
    public ArrayList<Cursor> getData(String query){
        // Get writable database
        SQLiteDatabase sqlDB = this.getWritableDatabase();
        // The status cursor's single column is named mesage, and readers must use exactly that
        // name to fetch the status text.
        String[] columns = new String[] { "mesage" };
        
        // An array list of cursor to save two cursors one has results from the query
        // other cursor stores error message if any errors are triggered
        ArrayList<Cursor> alcCursors = new ArrayList<Cursor>(2);
        MatrixCursor matrixCursor = new MatrixCursor(columns);
        // Both slots start as null so the set calls below can address index 0 and 1; the returned
        // list always has size two.
        alcCursors.add(null);
        alcCursors.add(null);
         
        // getWritableDatabase sits outside the try, so a failure while opening or upgrading the
        // database propagates to the caller instead of becoming a status row.
        try {
            // Query completed - so put result cursor into array list
            Cursor cResult = sqlDB.rawQuery(query, null);
            // Success is added before the count check, so an exception raised after this point,
            // for example from getCount, leaves the status cursor with two rows: Success and then
            // the message.
            matrixCursor.addRow(new Object[] { "Success" });
            alcCursors.set(1,matrixCursor);
            // Only a non-empty result goes into slot 0. For a statement that yields no rows, slot
            // 0 stays null and slot 1 still says Success, so an empty select and a write look the
            // same to the caller.
            if (cResult != null && cResult.getCount() > 0) {
                // Valid result cursor, so add it to array
                alcCursors.set(0, cResult);
                // The result is positioned on its first row and left open; the caller owns it and
                // must close it.
                cResult.moveToFirst();
	            return alcCursors;
	        }
            // An empty result is closed here because no other reference to it survives this
            // method.
            if (cResult != null) {
                cResult.close();
            }
        } catch (SQLException sqlEx) {
			// android.database.SQLException covers SQLite errors such as bad syntax or a missing
			// table; its message becomes the status text.
			Helper.logDebug("printing exception", sqlEx.getMessage());
            // Concatenating with an empty string stores a null message as the text null instead of
            // a null cell.
            matrixCursor.addRow(new Object[] { "" + sqlEx.getMessage() });
            alcCursors.set(1,matrixCursor);
        } catch (Exception ex) {
            // Any other exception type is reported the same way, so failures in the query come
            // back as status text rather than being thrown.
            Helper.logDebug("printing exception", ex.getMessage());
            matrixCursor.addRow(new Object[] { "" + ex.getMessage() });
            alcCursors.set(1,matrixCursor);
        }
        // Return error array list - test for select cursor == null
        return alcCursors;
    }
}
