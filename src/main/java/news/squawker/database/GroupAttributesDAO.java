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
	
	  private SQLiteDatabase database;
	  private DatabaseHelper dbHelper;
	  private String[] allColumns = { 
			  "_id", 
			  "group_number",
			  "group_name",
			  "password",
			  "display_title",
			  "selection_item",
			  "display_name",
			  "animal_sound",
			  "heading_image",
			  "footer_image",
			  "background_image",
			  "standby_button_image",
			  "amber_button_image",
			  "red_button_image",
			  "notification_image",
			  "compass_image",
			  "footer_message",
			  "typeface",
			  "header_typeface",
			  "font_adjustment",
			  "header_padding",
			  "header_text_size",
			  "button_text_size",
			  "text_size",
			  "screen_background_colour",
			  "header_text_colour",
			  "header_background_colour",
			  "footer_text_colour",
			  "footer_background_colour",
			  "spinner_text_colour",
			  "button_colour",
			  "button_text_colour",
			  "input_text_colour",
			  "prompt_colour",
			  "underline_colour",
			  "locality_web_address",
			  "web_root_address",
			  "news_web_address",
			  "help_web_address",
			  "timestamp"
	  };

	  public GroupAttributesDAO(Context context) {
	    dbHelper = new DatabaseHelper(context);
	  }

	  public void open() throws SQLException {
	    database = dbHelper.getWritableDatabase();
	  }

	  public void close() {
	    dbHelper.close();
	  }

	  public long insertGroupAttributes(GroupAttributes ga) {
		  ContentValues values = new ContentValues();
		  values.put("group_number", ga.getGroupNumber());
		  values.put("group_name", ga.getGroupName());
		  values.put("password", ga.getPassword());
		  values.put("display_title", ga.getDisplayTitle());
		  values.put("selection_item", ga.getSelectionItem());
		  values.put("display_name", ga.getDisplayName());
		  values.put("animal_sound", ga.getAnimalSound());
		  values.put("heading_image", ga.getHeadingImage());
		  values.put("footer_image", ga.getFooterImage());
		  values.put("background_image", ga.getBackgroundImage());
		  values.put("standby_button_image", ga.getStandbyButtonImage());
		  values.put("amber_button_image", ga.getAmberButtonImage());
		  values.put("red_button_image", ga.getRedButtonImage());
		  values.put("notification_image", ga.getNotificationImage());
		  values.put("compass_image", ga.getCompassImage());		  
		  values.put("footer_message", ga.getFooterMessage());
		  values.put("typeface", ga.getTypeface());
		  values.put("header_typeface", ga.getHeaderTypeface());
		  values.put("font_adjustment", ga.getFontAdjustment());
		  values.put("header_padding", ga.getHeaderPadding());
		  values.put("header_text_size", ga.getHeaderTextSize());
		  values.put("button_text_size", ga.getButtonTextSize());
		  values.put("text_size", ga.getTextSize());
		  values.put("screen_background_colour", ga.getScreenBackgroundColour());
		  values.put("header_text_colour", ga.getHeaderTextColour());
		  values.put("header_background_colour", ga.getHeaderBackgroundColour());
		  values.put("footer_text_colour", ga.getFooterTextColour());
		  values.put("footer_background_colour", ga.getFooterBackgroundColour());
		  values.put("spinner_text_colour", ga.getSpinnerTextColour());
		  values.put("button_colour", ga.getButtonColour());
		  values.put("button_text_colour", ga.getButtonTextColour());
		  values.put("input_text_colour", ga.getInputTextColour());
		  values.put("prompt_colour", ga.getPromptColour());
		  values.put("underline_colour", ga.getUnderlineColour());
		  values.put("locality_web_address", ga.getLocalityWebAddress());
		  values.put("web_root_address", ga.getWebRootAddress());
		  values.put("news_web_address", ga.getNewsWebAddress());
		  values.put("help_web_address", ga.getHelpWebAddress());
		  values.put("timestamp", ga.getTimestamp());
		  
		  long insertId = database.insert("group_attributes", null, values);
		  
		  return insertId;
	  }
	  
	  	public void deleteGroupAttributesByGroupName(String groupName) {
	  		String whereClause = "group_name" + " = :groupName";
	  		String[] whereArgs = new String[] {groupName};
	  		int result = database.delete("group_attributes", whereClause, whereArgs);
			Helper.logDebug("SQUAWKER", "deleteGroupAttributesByGroupName(): result = " + result + ", whereClause is " + whereClause);
			if (result != 1) {
				Helper.logDebug("SQUAWKER", "ERROR deleteGroupAttributesByGroupName(): result = " + result + " [should be 1], whereClause is " + whereClause);
				Thread.dumpStack();
			}
	  	}

	  	public GroupAttributes getGroupAttributesByGroupNumber(int groupNumber) {
	  		return getGroupAttributesForOneGroup("group_number" + "=" + groupNumber, null, null,
					null, null);
	  	}
	  	
	  	public List<String> getAllSelectionItems() {
	  		List<GroupAttributes> allGA = getGroupAttributes("", null, "", "", "_id");
			List<String> result = new ArrayList<String>();
	  		for (GroupAttributes ga : allGA) {
	  			result.add(ga.getSelectionItem());
	  		} 
	  		return result;
	  	}
	  	
	  	public List<String> getAllGroupNames() {
	  		List<GroupAttributes> allGA = getGroupAttributes("", null, "", "", "_id");
			List<String> groupNames = new ArrayList<String>();
	  		for (GroupAttributes ga : allGA) {
	  			groupNames.add(ga.getGroupName());
	  		} 
	  		return groupNames;
	  	}

		public GroupAttributes getGroupAttributesBySelectionItem(String selectionItem) {
			return getGroupAttributesForOneGroup(
					"selection_item" + " = '" + Helper.escapeString(selectionItem, true) + "' ", null, null, null, null);
		}

		public GroupAttributes getGroupAttributesByGroupName(String groupName) {
			return getGroupAttributesForOneGroup(
					"group_name" + " = '" + Helper.escapeString(groupName, true) + "' ", null, null, null, null);
		}
		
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
		    Cursor cursor = database.query("group_attributes", allColumns, selection, selectionArgs, groupBy,
		        having, orderBy);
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
