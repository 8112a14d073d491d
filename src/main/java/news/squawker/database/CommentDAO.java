/*
 * Reads and writes the comment table, where one row is one Comment, through DatabaseHelper,
 * keeping most operations inside a single group. open() must be called before other methods. Every
 * read goes through getComments, which adds whereClauseForGroupNum to the caller's selection and
 * maps rows with cursorToComment. The two deletes add the same clause themselves. Inserts and the
 * rating update do not filter by group: an insert stores the comment's own groupNum, and the
 * update touches rows in any group. The lookup methods and getLatestCommentDate build on
 * getComments through getCommentsBySquawkId and getOneComment.
 */
package news.squawker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import news.squawker.common.Constants;
import news.squawker.common.Helper;

public class CommentDAO {

    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    /**
     * cursorToComment reads these 18 columns by position 0 to 17, so any change in order here must
     * be matched there.
     */
    private String[] allColumns = {DatabaseHelper.COMMENT_ID, DatabaseHelper.COMMENT_SQUAWK_ID, DatabaseHelper.COMMENT_MESSAGE_ID,
            DatabaseHelper.COMMENT_REGISTRATION_ID, DatabaseHelper.COMMENT_GROUP_NUM, DatabaseHelper.COMMENT_NAME,
            DatabaseHelper.COMMENT_IS_ORIG_SQUAWK, DatabaseHelper.COMMENT_MESSAGE, DatabaseHelper.COMMENT_STREAM_URL,
            DatabaseHelper.COMMENT_BEARING, DatabaseHelper.COMMENT_DISTANCE, DatabaseHelper.COMMENT_IMAGE_LOCN,
            DatabaseHelper.COMMENT_LATITUDE, DatabaseHelper.COMMENT_LONGITUDE, DatabaseHelper.COMMENT_SHOW_STREET,
            DatabaseHelper.COMMENT_ADDRESS, DatabaseHelper.COMMENT_OVERALL_RATING, DatabaseHelper.COMMENT_TIMESTAMP};
    /**
     * This clause is built from Constants.groupNumber when each instance is created. A later
     * change to that value is not seen by an instance that already exists.
     */
    private String whereClauseForGroupNum = DatabaseHelper.COMMENT_GROUP_NUM + " = " + Constants.groupNumber;

    public CommentDAO(Context context) {

        dbHelper = new DatabaseHelper(context);
    }

    public void open() throws SQLException {

        database = dbHelper.getWritableDatabase();
    }

    public void close() {

        dbHelper.close();
    }

    public long insertComment(Comment comment) {

        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COMMENT_SQUAWK_ID, comment.getSquawkId());
        values.put(DatabaseHelper.COMMENT_MESSAGE_ID, comment.getMessageId());
        values.put(DatabaseHelper.COMMENT_REGISTRATION_ID, comment.getRegistrationId());
        values.put(DatabaseHelper.COMMENT_GROUP_NUM, comment.getGroupNum());
        values.put(DatabaseHelper.COMMENT_NAME, comment.getName());
        values.put(DatabaseHelper.COMMENT_IS_ORIG_SQUAWK, comment.getIsOriginalSquawk());
        values.put(DatabaseHelper.COMMENT_MESSAGE, comment.getMessage());
        values.put(DatabaseHelper.COMMENT_STREAM_URL, comment.getStreamUrl());
        values.put(DatabaseHelper.COMMENT_BEARING, comment.getBearing());
        values.put(DatabaseHelper.COMMENT_DISTANCE, comment.getDistance());
        values.put(DatabaseHelper.COMMENT_IMAGE_LOCN, comment.getImageLocation());
        values.put(DatabaseHelper.COMMENT_LATITUDE, comment.getLatitude());
        values.put(DatabaseHelper.COMMENT_LONGITUDE, comment.getLongitude());
        values.put(DatabaseHelper.COMMENT_SHOW_STREET, comment.getShowStreet());
        values.put(DatabaseHelper.COMMENT_ADDRESS, comment.getAddress());
        values.put(DatabaseHelper.COMMENT_OVERALL_RATING, comment.getOverallRating());
        values.put(DatabaseHelper.COMMENT_TIMESTAMP, comment.getTimestamp());

        // The id column is not written, so SQLite assigns it; the result is the new row id, or -1
        // on failure.
        return database.insert(DatabaseHelper.TABLE_COMMENT, null, values);
    }

    public void updateOverallRatingByMessageId(String overallRating, long messageId) {

        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COMMENT_OVERALL_RATING, overallRating);

        // Not limited to the current group, so every row carrying this message id has its rating
        // replaced.
        database.update(DatabaseHelper.TABLE_COMMENT, values, DatabaseHelper.COMMENT_MESSAGE_ID + "=" + messageId, null);
    }

    public void deleteCommentById(long id) {
        // The group clause means a row with this id that belongs to another group is left in
        // place.
        database.delete(DatabaseHelper.TABLE_COMMENT, DatabaseHelper.COMMENT_ID + " = " + id + " and " + whereClauseForGroupNum, null);
    }

    public void deleteAllCommentsForSquawk(long id) {
        // Removes only this squawk's comments that belong to the current group.
        database.delete(DatabaseHelper.TABLE_COMMENT, DatabaseHelper.COMMENT_SQUAWK_ID + " = " + id + " and " + whereClauseForGroupNum, null);
    }

    public Date getLatestCommentDate(long squawkId) {

        Date latestTimestamp = null;

        List<Comment> comments = getCommentsBySquawkId(squawkId);

        // Keeps the latest parsed timestamp seen so far. For example, comments at 10:00, 12:00 and
        // 11:00 yield 12:00, and a squawk with no comments in this group yields null.
        for (Comment comment : comments) {

            Date csd = Helper.getDateInLocalTimeZone(comment.getTimestamp()).getTime();

            // Either first time through or the comment squawk date is later ...
            if (latestTimestamp == null || csd.after(latestTimestamp)) {
                latestTimestamp = csd;
            }
        }

        return latestTimestamp;
    }

    public List<Comment> getCommentsBySquawkId(long id) {

        // Results are ordered by row id in ascending order.
        return getComments(DatabaseHelper.COMMENT_SQUAWK_ID + "=" + id, null, null, null, DatabaseHelper.COMMENT_ID);
    }

    public Comment getCommentByCommentId(long id) {

        // Because this still passes through the group filter, a comment id that belongs to another
        // group returns null.
        return getOneComment(DatabaseHelper.COMMENT_ID + "=" + id, null, null, null, null);
    }

    public Comment getCommentByMessageId(long id) {

        return getOneComment(DatabaseHelper.COMMENT_MESSAGE_ID + "=" + id, null, null, null, null);
    }

    public Comment getOneComment(String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {

        List<Comment> comments = getComments(selection, selectionArgs, groupBy, having, orderBy);

        // getComments never returns null, so null here means no row matched.
        if (comments != null && !comments.isEmpty())
            return comments.get(0);
        else
            return null;
    }

    public List<Comment> getAllOriginalSquawks() {

        // Original squawks are the rows flagged 1, listed with the highest squawk id first.
        return getComments(DatabaseHelper.COMMENT_IS_ORIG_SQUAWK + " = 1", null, null, null, DatabaseHelper.COMMENT_SQUAWK_ID + " desc");
    }


    public List<Comment> getComments(String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {

        // selection must not be null, since isEmpty is called on it; an empty string selects by
        // group alone. For example, "X=5" becomes "X=5 and " followed by the group clause. The
        // group clause is appended without parentheses, so a caller's OR condition must be wrapped
        // in parentheses for the filter to cover all of it.
        String finalWhere = selection;

        if (!finalWhere.isEmpty())
            finalWhere += " and ";

        finalWhere += whereClauseForGroupNum;

        List<Comment> comments = new ArrayList<>();

        Cursor cursor = database.query(DatabaseHelper.TABLE_COMMENT,
                allColumns, finalWhere, selectionArgs, groupBy, having, orderBy);

        // An empty result leaves the cursor after the last row, so the loop is skipped and an
        // empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Comment comment = cursorToComment(cursor);
            comments.add(comment);
            cursor.moveToNext();
        }

        cursor.close();
        return comments;
    }

    /**
     * Reads by position, so this relies on the query using allColumns in its declared order.
     */
    private Comment cursorToComment(Cursor cursor) {
        Comment comment = new Comment();

        comment.setId(cursor.getLong(0));
        comment.setSquawkId(cursor.getLong(1));
        comment.setMessageId(cursor.getLong(2));
        comment.setRegistrationId(cursor.getLong(3));
        comment.setGroupNum(cursor.getInt(4));
        comment.setName(cursor.getString(5));
        comment.setIsOriginalSquawk(cursor.getInt(6));
        comment.setMessage(cursor.getString(7));
        comment.setStreamUrl(cursor.getString(8));
        comment.setBearing(cursor.getString(9));
        comment.setDistance(cursor.getString(10));
        comment.setImageLocation(cursor.getString(11));
        comment.setLatitude(cursor.getDouble(12));
        comment.setLongitude(cursor.getDouble(13));
        comment.setShowStreet(cursor.getString(14));
        comment.setAddress(cursor.getString(15));
        comment.setOverallRating(cursor.getString(16));
        comment.setTimestamp(cursor.getString(17));

        return comment;
    }
}
