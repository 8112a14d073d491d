package news.squawker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import news.squawker.common.Constants;

public class SquawkDAO {

	private SQLiteDatabase database = null;
	private DatabaseHelper dbHelper = null;
	private String[] allColumns = { DatabaseHelper.SQUAWK_ID,
			DatabaseHelper.SQUAWK_SQUAWK_ID, 
			DatabaseHelper.SQUAWK_GROUP_NUM,
			DatabaseHelper.SQUAWK_TYPE,
			DatabaseHelper.SQUAWK_VIEWED,
			DatabaseHelper.SQUAWK_TIMESTAMP };
	/**
	 * Built once, when the DAO is created, from the value of Constants.groupNumber at that moment.
	 * A later change to that value is not seen by this instance.
	 */
	private String whereClauseForGroupNum = DatabaseHelper.SQUAWK_GROUP_NUM + " = " + Constants.groupNumber;

	public SquawkDAO(Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	public long insertSquawk(Squawk sq) {
		ContentValues values = new ContentValues();
		
		values.put(DatabaseHelper.SQUAWK_SQUAWK_ID, sq.getSquawkId());
		values.put(DatabaseHelper.SQUAWK_GROUP_NUM, sq.getGroupNum());
		values.put(DatabaseHelper.SQUAWK_TYPE, sq.getType());
		// The boolean is stored as 1 or 0, and cursorToSquawk reads only 1 back as true.
		values.put(DatabaseHelper.SQUAWK_VIEWED, sq.isViewed() ? 1 : 0);
		values.put(DatabaseHelper.SQUAWK_TIMESTAMP, sq.getTimestamp());

		long insertId = database.insert(DatabaseHelper.TABLE_SQUAWK, null,
				values);

		return insertId;
	}

	public void updateSquawk(Squawk sq) {
		ContentValues values = new ContentValues();
		
		values.put(DatabaseHelper.SQUAWK_SQUAWK_ID, sq.getSquawkId());
		values.put(DatabaseHelper.SQUAWK_GROUP_NUM, sq.getGroupNum());
		values.put(DatabaseHelper.SQUAWK_TYPE, sq.getType());
		values.put(DatabaseHelper.SQUAWK_VIEWED, sq.isViewed() ? 1 : 0);
		values.put(DatabaseHelper.SQUAWK_TIMESTAMP, sq.getTimestamp());

		// Rows are matched on the squawk id column, not the local row id. No group filter is added
		// here, unlike the delete and query methods.
		database.update(DatabaseHelper.TABLE_SQUAWK, values, DatabaseHelper.SQUAWK_SQUAWK_ID
				+ "=" + sq.getSquawkId(), null);
	}
	
	public void deleteSquawkById(long id) {
		// Deletes only within the current group, so a row id belonging to another group removes
		// nothing.
		database.delete(DatabaseHelper.TABLE_SQUAWK,  DatabaseHelper.SQUAWK_ID
		        + " = " + id + " and " + whereClauseForGroupNum, null);
	}

	/**
	 * A squawk is purged only when its latest comment date is before the cutoff. For example, days
	 * = 30 gives a cutoff of 30 days before now, keeping the current time of day. Its comments are
	 * deleted before the squawk row itself.
	 */
	public void purgeSquawks(int days, boolean showDebug, Context context) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -days); // Subtract purge days from today's date to get purge date
		Date purgeDate = cal.getTime();
		CommentDAO daoC = new CommentDAO(context);
		daoC.open();
		// Already limited to the current group by getSquawks.
		List<Squawk> squawkList = getSquawks(null, null, null, null, null);
		for (Squawk mySq : squawkList) {
			long squawkId = mySq.getSquawkId();
			Date latestCommentDate = daoC.getLatestCommentDate(squawkId);
			if (latestCommentDate.before(purgeDate)) {
				daoC.deleteAllCommentsForSquawk(squawkId);
				// deleteSquawkById works on the local row id, not the server squawk id
				deleteSquawkById(mySq.getId());
			}
		}
		daoC.close();
	}

	public Squawk getSquawkBySquawkId(long squawkId) {
		return getOneSquawk(DatabaseHelper.SQUAWK_SQUAWK_ID + "=" + squawkId, null, null, null, null);
	}
	
	public Squawk getOneSquawk(String selection, String[] selectionArgs, String groupBy, String having,
			String orderBy) {
			List<Squawk> allSq = getSquawks(selection, selectionArgs, groupBy, having, orderBy);
			if (allSq != null && !allSq.isEmpty()) {
				return allSq.get(0);
			}
			return null;
	  	}

	  	/**
	  	 * The group filter is always appended. For example, a selection "A=5" becomes "A=5 and "
	  	 * followed by the group clause. No brackets are added, so a caller's selection that uses
	  	 * OR needs its own brackets to stay within the group.
	  	 */
	  	public List<Squawk> getSquawks(String selection, String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		    if (selection == null) {
		    	selection = "";
		    }
		    // Always filter by the current group number
		    if (!selection.isEmpty()) {
		    	selection += " and ";
		    }
		    selection += whereClauseForGroupNum;
		    
		    List<Squawk> squawks = new ArrayList<Squawk>();
		    Cursor cursor = database.query(DatabaseHelper.TABLE_SQUAWK, allColumns, selection, selectionArgs, groupBy,
		        having, orderBy);
		    cursor.moveToFirst();
		    while (!cursor.isAfterLast()) {
		      Squawk sq = cursorToSquawk(cursor);
		      squawks.add(sq);
		      cursor.moveToNext();
		    }
		    // make sure to close the cursor
		    cursor.close();
		    return squawks;
		}

		private Squawk cursorToSquawk(Cursor cursor) {
		    Squawk sq = new Squawk();
		    // Indexes follow the order of allColumns.
		    sq.setId(cursor.getLong(0));
		    sq.setSquawkId(cursor.getLong(1));
		    sq.setGroupNum(cursor.getInt(2));
		    sq.setType(cursor.getString(3));
		    sq.setViewed(cursor.getInt(4) == 1);
		    sq.setTimestamp(cursor.getString(5));
		    return sq;
		  }

}
