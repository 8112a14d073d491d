/*
 * Reads and writes rows of the group attributes table, where each row holds one group's number,
 * name, password, display text, image names, typefaces, sizes, colours and web addresses. A row
 * moves between the table and a GroupAttributes object through two mirrored mappings:
 * insertGroupAttributes copies getters into named columns, and cursorToGroupAttributes copies
 * cursor columns back by position in allColumns order. Lookups by number, name or selection item
 * all go through getGroupAttributes, which returns every matching row. open() must be called
 * before any query, insert or delete, because the database handle is only set there.
 */
package news.squawker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import news.squawker.common.Helper;

// This is the Data Access Object (DAO) for dealing with group_attributes table
public class GroupAttributesDAO {
	
	  /**
	   * Stays null until open() runs, so any query, insert or delete before that fails.
	   */
	  private SQLiteDatabase database;
	  private DatabaseHelper dbHelper;
	  /**
	   * The order here fixes the cursor indexes read in cursorToGroupAttributes (0 is GA_ID, 39 is
	   * GA_TIMESTAMP), so adding, removing or reordering a column means renumbering that method
	   * too.
	   */
	  private String[] allColumns = { 
			  DatabaseHelper.GA_ID, 
			  DatabaseHelper.GA_GROUP_NUMBER,
			  DatabaseHelper.GA_GROUP_NAME,
			  DatabaseHelper.GA_PASSWORD,
			  DatabaseHelper.GA_DISPLAY_TITLE,
			  DatabaseHelper.GA_SELECTION_ITEM,
			  DatabaseHelper.GA_DISPLAY_NAME,
			  DatabaseHelper.GA_ANIMAL_SOUND,
			  DatabaseHelper.GA_HEADING_IMAGE,
			  DatabaseHelper.GA_FOOTER_IMAGE,
			  DatabaseHelper.GA_BACKGROUND_IMAGE,
			  DatabaseHelper.GA_STANDBY_BUTTON_IMAGE,
			  DatabaseHelper.GA_AMBER_BUTTON_IMAGE,
			  DatabaseHelper.GA_RED_BUTTON_IMAGE,
			  DatabaseHelper.GA_NOTIFICATION_IMAGE,
			  DatabaseHelper.GA_COMPASS_IMAGE,
			  DatabaseHelper.GA_FOOTER_MESSAGE,
			  DatabaseHelper.GA_TYPEFACE,
			  DatabaseHelper.GA_HEADER_TYPEFACE,
			  DatabaseHelper.GA_FONT_ADJUSTMENT,
			  DatabaseHelper.GA_HEADER_PADDING,
			  DatabaseHelper.GA_HEADER_TEXT_SIZE,
			  DatabaseHelper.GA_BUTTON_TEXT_SIZE,
			  DatabaseHelper.GA_TEXT_SIZE,
			  DatabaseHelper.GA_SCREEN_BACKGROUND_COLOUR,
			  DatabaseHelper.GA_HEADER_TEXT_COLOUR,
			  DatabaseHelper.GA_HEADER_BACKGROUND_COLOUR,
			  DatabaseHelper.GA_FOOTER_TEXT_COLOUR,
			  DatabaseHelper.GA_FOOTER_BACKGROUND_COLOUR,
			  DatabaseHelper.GA_SPINNER_TEXT_COLOUR,
			  DatabaseHelper.GA_BUTTON_COLOUR,
			  DatabaseHelper.GA_BUTTON_TEXT_COLOUR,
			  DatabaseHelper.GA_INPUT_TEXT_COLOUR,
			  DatabaseHelper.GA_PROMPT_COLOUR,
			  DatabaseHelper.GA_UNDERLINE_COLOUR,
			  DatabaseHelper.GA_LOCALITY_WEB_ADDRESS,
			  DatabaseHelper.GA_WEB_ROOT_ADDRESS,
			  DatabaseHelper.GA_NEWS_WEB_ADDRESS,
			  DatabaseHelper.GA_HELP_WEB_ADDRESS,
			  DatabaseHelper.GA_TIMESTAMP
	  };

	  public GroupAttributesDAO(Context context) {
	    dbHelper = new DatabaseHelper(context);
	  }

	  /**
	   * Gets a writable handle from the helper and keeps it for every later call on this object.
	   */
	  public void open() throws SQLException {
	    database = dbHelper.getWritableDatabase();
	  }

	  public void close() {
	    dbHelper.close();
	  }

	  /**
	   * Every column except GA_ID is filled, so the row id comes from the database. The returned
	   * value is whatever SQLiteDatabase.insert gives: the new row id, or -1 if the insert failed.
	   */
	  public long insertGroupAttributes(GroupAttributes ga) {
		  ContentValues values = new ContentValues();
		  values.put(DatabaseHelper.GA_GROUP_NUMBER, ga.getGroupNumber());
		  values.put(DatabaseHelper.GA_GROUP_NAME, ga.getGroupName());
		  values.put(DatabaseHelper.GA_PASSWORD, ga.getPassword());
		  values.put(DatabaseHelper.GA_DISPLAY_TITLE, ga.getDisplayTitle());
		  values.put(DatabaseHelper.GA_SELECTION_ITEM, ga.getSelectionItem());
		  values.put(DatabaseHelper.GA_DISPLAY_NAME, ga.getDisplayName());
		  values.put(DatabaseHelper.GA_ANIMAL_SOUND, ga.getAnimalSound());
		  values.put(DatabaseHelper.GA_HEADING_IMAGE, ga.getHeadingImage());
		  values.put(DatabaseHelper.GA_FOOTER_IMAGE, ga.getFooterImage());
		  values.put(DatabaseHelper.GA_BACKGROUND_IMAGE, ga.getBackgroundImage());
		  values.put(DatabaseHelper.GA_STANDBY_BUTTON_IMAGE, ga.getStandbyButtonImage());
		  values.put(DatabaseHelper.GA_AMBER_BUTTON_IMAGE, ga.getAmberButtonImage());
		  values.put(DatabaseHelper.GA_RED_BUTTON_IMAGE, ga.getRedButtonImage());
		  values.put(DatabaseHelper.GA_NOTIFICATION_IMAGE, ga.getNotificationImage());
		  values.put(DatabaseHelper.GA_COMPASS_IMAGE, ga.getCompassImage());		  
		  values.put(DatabaseHelper.GA_FOOTER_MESSAGE, ga.getFooterMessage());
		  values.put(DatabaseHelper.GA_TYPEFACE, ga.getTypeface());
		  values.put(DatabaseHelper.GA_HEADER_TYPEFACE, ga.getHeaderTypeface());
		  values.put(DatabaseHelper.GA_FONT_ADJUSTMENT, ga.getFontAdjustment());
		  values.put(DatabaseHelper.GA_HEADER_PADDING, ga.getHeaderPadding());
		  values.put(DatabaseHelper.GA_HEADER_TEXT_SIZE, ga.getHeaderTextSize());
		  values.put(DatabaseHelper.GA_BUTTON_TEXT_SIZE, ga.getButtonTextSize());
		  values.put(DatabaseHelper.GA_TEXT_SIZE, ga.getTextSize());
		  values.put(DatabaseHelper.GA_SCREEN_BACKGROUND_COLOUR, ga.getScreenBackgroundColour());
		  values.put(DatabaseHelper.GA_HEADER_TEXT_COLOUR, ga.getHeaderTextColour());
		  values.put(DatabaseHelper.GA_HEADER_BACKGROUND_COLOUR, ga.getHeaderBackgroundColour());
		  values.put(DatabaseHelper.GA_FOOTER_TEXT_COLOUR, ga.getFooterTextColour());
		  values.put(DatabaseHelper.GA_FOOTER_BACKGROUND_COLOUR, ga.getFooterBackgroundColour());
		  values.put(DatabaseHelper.GA_SPINNER_TEXT_COLOUR, ga.getSpinnerTextColour());
		  values.put(DatabaseHelper.GA_BUTTON_COLOUR, ga.getButtonColour());
		  values.put(DatabaseHelper.GA_BUTTON_TEXT_COLOUR, ga.getButtonTextColour());
		  values.put(DatabaseHelper.GA_INPUT_TEXT_COLOUR, ga.getInputTextColour());
		  values.put(DatabaseHelper.GA_PROMPT_COLOUR, ga.getPromptColour());
		  values.put(DatabaseHelper.GA_UNDERLINE_COLOUR, ga.getUnderlineColour());
		  values.put(DatabaseHelper.GA_LOCALITY_WEB_ADDRESS, ga.getLocalityWebAddress());
		  values.put(DatabaseHelper.GA_WEB_ROOT_ADDRESS, ga.getWebRootAddress());
		  values.put(DatabaseHelper.GA_NEWS_WEB_ADDRESS, ga.getNewsWebAddress());
		  values.put(DatabaseHelper.GA_HELP_WEB_ADDRESS, ga.getHelpWebAddress());
		  values.put(DatabaseHelper.GA_TIMESTAMP, ga.getTimestamp());
		  
		  long insertId = database.insert(DatabaseHelper.TABLE_GROUP_ATTRIBUTES, null, values);
		  
		  return insertId;
	  }
	  
	  	public void deleteGroupAttributesByGroupName(String groupName) {
	  		// The ":groupName" placeholder is the only parameter, so SQLite binds the single
	  		// whereArgs value to it.
	  		String whereClause = DatabaseHelper.GA_GROUP_NAME + " = :groupName";
	  		String[] whereArgs = new String[] {groupName};
	  		int result = database.delete(DatabaseHelper.TABLE_GROUP_ATTRIBUTES, whereClause, whereArgs);
			Helper.logDebug("SQUAWKER", "deleteGroupAttributesByGroupName(): result = " + result + ", whereClause is " + whereClause);
			// A count other than one (no row with that name, or several) is only logged with a
			// stack trace; nothing is thrown and the caller is not told.
			if (result != 1) {
				Helper.logDebug("SQUAWKER", "ERROR deleteGroupAttributesByGroupName(): result = " + result + " [should be 1], whereClause is " + whereClause);
				Thread.dumpStack();
			}
	  	}

	  	public GroupAttributes getGroupAttributesByGroupNumber(int groupNumber) {
	  		// The number is an int, so it is concatenated straight into the clause without
	  		// quoting.
	  		return getGroupAttributesForOneGroup(DatabaseHelper.GA_GROUP_NUMBER + "=" + groupNumber, null, null,
					null, null);
	  	}
	  	
	  	/**
	  	 * Rows are ordered by GA_ID, the same order getAllGroupNames uses, so position i in both
	  	 * lists belongs to the same row as long as the table does not change between the calls.
	  	 * Empty strings for selection, groupBy and having add no clauses, so every row is
	  	 * returned.
	  	 */
	  	public List<String> getAllSelectionItems() {
	  		List<GroupAttributes> allGA = getGroupAttributes("", null, "", "", DatabaseHelper.GA_ID);
			List<String> result = new ArrayList<String>();
	  		for (GroupAttributes ga : allGA) {
	  			result.add(ga.getSelectionItem());
	  		} 
	  		return result;
	  	}
	  	
	  	public List<String> getAllGroupNames() {
	  		List<GroupAttributes> allGA = getGroupAttributes("", null, "", "", DatabaseHelper.GA_ID);
			List<String> groupNames = new ArrayList<String>();
	  		for (GroupAttributes ga : allGA) {
	  			groupNames.add(ga.getGroupName());
	  		} 
	  		return groupNames;
	  	}

		/**
		 * The value goes through Helper.escapeString before it is wrapped in single quotes inside
		 * the clause; the arguments array stays null. A null result means no row matched.
		 */
		public GroupAttributes getGroupAttributesBySelectionItem(String selectionItem) {
			return getGroupAttributesForOneGroup(
					DatabaseHelper.GA_SELECTION_ITEM + " = '" + Helper.escapeString(selectionItem, true) + "' ", null, null, null, null);
		}

		public GroupAttributes getGroupAttributesByGroupName(String groupName) {
			return getGroupAttributesForOneGroup(
					DatabaseHelper.GA_GROUP_NAME + " = '" + Helper.escapeString(groupName, true) + "' ", null, null, null, null);
		}
		
		/**
		 * Runs the full query and keeps only the first row; when orderBy is null and several rows
		 * match, which row comes first is up to SQLite. An empty result gives null, so callers
		 * must check for it.
		 */
		public GroupAttributes getGroupAttributesForOneGroup(String selection, String[] selectionArgs, String groupBy, String having,
			String orderBy) {
			List<GroupAttributes> allGA = getGroupAttributes(selection, selectionArgs, groupBy, having, orderBy);
			if (allGA != null && !allGA.isEmpty()) {
				return allGA.get(0);
			}
			return null;
	  	}

		public List<GroupAttributes> getGroupAttributes(String selection, String[] selectionArgs, String groupBy, String having,
				String orderBy) {
		    List<GroupAttributes> groupAttributes = new ArrayList<GroupAttributes>();
		    Cursor cursor = database.query(DatabaseHelper.TABLE_GROUP_ATTRIBUTES, allColumns, selection, selectionArgs, groupBy,
		        having, orderBy);
		    // On an empty result moveToFirst leaves the cursor after the last row, so the loop
		    // never runs and an empty list, not null, is returned.
		    cursor.moveToFirst();
		    while (!cursor.isAfterLast()) {
		      GroupAttributes ga = cursorToGroupAttributes(cursor);
		      groupAttributes.add(ga);
		      cursor.moveToNext();
		    }
		    // make sure to close the cursor
		    cursor.close();
		    return groupAttributes;
		}
		
		
		/**
		 * Reads the row the cursor is on without moving it; the caller advances it. The numbered
		 * columns are integers and all others are read as strings, so a null in an integer column
		 * comes back as 0.
		 */
		private GroupAttributes cursorToGroupAttributes(Cursor cursor) {
		    GroupAttributes ga = new GroupAttributes();
		    ga.setId(cursor.getLong(0));
	    	ga.setGroupNumber(cursor.getInt(1));
		    ga.setGroupName(cursor.getString(2));
		    ga.setPassword(cursor.getString(3));
		    ga.setDisplayTitle(cursor.getString(4));
		    ga.setSelectionItem(cursor.getString(5));
		    ga.setDisplayName(cursor.getString(6));
		    ga.setAnimalSound(cursor.getString(7));
		    ga.setHeadingImage(cursor.getString(8));
		    ga.setFooterImage(cursor.getString(9));
		    ga.setBackgroundImage(cursor.getString(10));
		    ga.setStandbyButtonImage(cursor.getString(11));
		    ga.setAmberButtonImage(cursor.getString(12));
		    ga.setRedButtonImage(cursor.getString(13));
		    ga.setNotificationImage(cursor.getString(14));
		    ga.setCompassImage(cursor.getString(15));
		    ga.setFooterMessage(cursor.getString(16));
		    ga.setTypeface(cursor.getString(17));
		    ga.setHeaderTypeface(cursor.getString(18));
		    ga.setFontAdjustment(cursor.getInt(19));
		    ga.setHeaderPadding(cursor.getInt(20));
		    ga.setHeaderTextSize(cursor.getInt(21));
		    ga.setButtonTextSize(cursor.getInt(22));
		    ga.setTextSize(cursor.getInt(23));
		    ga.setScreenBackgroundColour(cursor.getString(24));
		    ga.setHeaderTextColour(cursor.getString(25));
		    ga.setHeaderBackgroundColour(cursor.getString(26));
		    ga.setFooterTextColour(cursor.getString(27));
		    ga.setFooterBackgroundColour(cursor.getString(28));
		    ga.setSpinnerTextColour(cursor.getString(29));
		    ga.setButtonColour(cursor.getString(30));
		    ga.setButtonTextColour(cursor.getString(31));
		    ga.setInputTextColour(cursor.getString(32));
		    ga.setPromptColour(cursor.getString(33));
		    ga.setUnderlineColour(cursor.getString(34));
		    ga.setLocalityWebAddress(cursor.getString(35));
		    ga.setWebRootAddress(cursor.getString(36));
		    ga.setNewsWebAddress(cursor.getString(37));
		    ga.setHelpWebAddress(cursor.getString(38));
		    ga.setTimestamp(cursor.getString(39));
		    
		    return ga;
		  }

}
