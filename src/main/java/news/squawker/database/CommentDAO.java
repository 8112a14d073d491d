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
    private String[] allColumns = {"_id", "squawk_id", "message_id", "registration_id", "group_num", "name", "is_original_squawk", "message",
            "stream_url", "bearing", "distance", "image_location", "latitude", "longitude", "show_street", "address",
            "overall_rating", "timestamp"};
    private String whereClauseForGroupNum = "group_num = " + Constants.groupNumber;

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
        values.put("squawk_id", comment.getSquawkId());
        values.put("message_id", comment.getMessageId());
        values.put("registration_id", comment.getRegistrationId());
        values.put("group_num", comment.getGroupNum());
        values.put("name", comment.getName());
        values.put("is_original_squawk", comment.getIsOriginalSquawk());
        values.put("message", comment.getMessage());
        values.put("stream_url", comment.getStreamUrl());
        values.put("bearing", comment.getBearing());
        values.put("distance", comment.getDistance());
        values.put("image_location", comment.getImageLocation());
        values.put("latitude", comment.getLatitude());
        values.put("longitude", comment.getLongitude());
        values.put("show_street", comment.getShowStreet());
        values.put("address", comment.getAddress());
        values.put("overall_rating", comment.getOverallRating());
        values.put("timestamp", comment.getTimestamp());

        return database.insert("comment", null, values);
    }

    public void updateOverallRatingByMessageId(String overallRating, long messageId) {

        ContentValues values = new ContentValues();
        values.put("overall_rating", overallRating);

        database.update("comment", values, "message_id=" + messageId, null);
    }

    public void deleteCommentById(long id) {
        database.delete("comment", "_id = " + id + " and " + whereClauseForGroupNum, null);
    }

    public void deleteAllCommentsForSquawk(long id) {
        database.delete("comment", "squawk_id = " + id + " and " + whereClauseForGroupNum, null);
    }

    public Date getLatestCommentDate(long squawkId) {

        Date latestTimestamp = null;

        List<Comment> comments = getCommentsBySquawkId(squawkId);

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

        return getComments("squawk_id=" + id, null, null, null, "_id");
    }

    public Comment getCommentByCommentId(long id) {

        return getOneComment("_id=" + id, null, null, null, null);
    }

    public Comment getCommentByMessageId(long id) {

        return getOneComment("message_id=" + id, null, null, null, null);
    }

    public Comment getOneComment(String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {

        List<Comment> comments = getComments(selection, selectionArgs, groupBy, having, orderBy);

        if (comments != null && !comments.isEmpty())
            return comments.get(0);
        else
            return null;
    }

    public List<Comment> getAllOriginalSquawks() {

        return getComments("is_original_squawk = 1", null, null, null, "squawk_id desc");
    }


    public List<Comment> getComments(String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {

        String finalWhere = selection;

        if (!finalWhere.isEmpty())
            finalWhere += " and ";

        finalWhere += whereClauseForGroupNum;

        List<Comment> comments = new ArrayList<>();

        Cursor cursor = database.query("comment",
                allColumns, finalWhere, selectionArgs, groupBy, having, orderBy);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Comment comment = cursorToComment(cursor);
            comments.add(comment);
            cursor.moveToNext();
        }

        cursor.close();
        return comments;
    }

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
