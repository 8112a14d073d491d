/*
 * Holds one comment row in memory, with the same fields CommentDAO writes to and reads from the
 * comment table. It can be built with the long constructor, which sets everything except id, or
 * empty and then filled through setters, which is how CommentDAO.cursorToComment builds it from a
 * row. Every field is a primitive or a String, which lets Java serialization write the object as
 * it stands. Apart from plain storage, the class adds only a comma-separated toString.
 */
package news.squawker.database;

import java.io.Serializable;

public class Comment implements Serializable {

    /**
     * CommentDAO groups comments under a squawk by this value; it selects, deletes and dates
     * comments by it.
     */
    private long squawkId;
    /**
     * Both updateOverallRatingByMessageId and getCommentByMessageId in CommentDAO key on this
     * value.
     */
    private long messageId;
    private long registrationId;
    /**
     * CommentDAO stores this value on insert, but it filters reads and deletes by the group number
     * held in Constants rather than by this field.
     */
    private int groupNum;
    private String name;
    /**
     * Used as a flag: CommentDAO.getAllOriginalSquawks selects rows where it equals 1.
     */
    private int isOriginalSquawk;
    private String message;
    private String streamUrl;
    private String bearing;
    private String distance;
    private String imageLocation;
    private double latitude;
    private double longitude;
    private String showStreet;
    private String address;
    private String overallRating;
    /**
     * Kept as text and parsed by Helper.getDateInLocalTimeZone in CommentDAO.getLatestCommentDate.
     */
    private String timestamp;
    /**
     * Holds the database row id, which is set only through setId when read back from the table. It
     * stays 0 after either constructor.
     */
    private long id;

    public Comment() {
        // Do nothing
    }

    /**
     * The parameter order differs from the field order. groupNum and isOriginalSquawk are adjacent
     * ints, so swapping them at a call site still compiles and silently stores the wrong values.
     */
    public Comment(long squawkId, long messageId, long registrationId, int groupNum,
                    int isOriginalSquawk, String name, String message, String streamUrl, String bearing, String distance, String imageLocation,
                    double latitude, double longitude, String showStreet, String address, String overallRating, String timestamp) {

        this.squawkId = squawkId;
        this.messageId = messageId;
        this.registrationId = registrationId;
        this.groupNum = groupNum;
        this.isOriginalSquawk = isOriginalSquawk;
        this.name = name;
        this.message = message;
        this.streamUrl = streamUrl;
        this.bearing = bearing;
        this.distance = distance;
        this.imageLocation = imageLocation;
        this.latitude = latitude;
        this.longitude = longitude;
        this.showStreet = showStreet;
        this.address = address;
        this.overallRating = overallRating;
        this.timestamp = timestamp;
    }

    public long getId() {

        return id;
    }

    public long getSquawkId() {

        return squawkId;
    }

    public long getMessageId() {

        return messageId;
    }

    public long getRegistrationId() {
        return registrationId;
    }

    public int getGroupNum() {

        return groupNum;
    }

    public int getIsOriginalSquawk() {

        return isOriginalSquawk;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {

        return message;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getBearing() {
        return bearing;
    }

    public String getDistance() {
        return distance;
    }

    public String getImageLocation() {
        return imageLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getShowStreet() {
        return showStreet;
    }

    public String getAddress() {
        return address;
    }

    public String getOverallRating() {
        return overallRating;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setId(long id) {

        this.id = id;
    }

    public void setSquawkId(long squawkId) {

        this.squawkId = squawkId;
    }

    public void setMessageId(long messageId) {

        this.messageId = messageId;
    }

    public void setRegistrationId(long registrationId) {

        this.registrationId = registrationId;
    }

    public void setGroupNum(int groupNum) {

        this.groupNum = groupNum;
    }

    public void setIsOriginalSquawk(int isOriginalSquawk) {

        this.isOriginalSquawk = isOriginalSquawk;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMessage(String message) {

        this.message = message;
    }

    public void setStreamUrl(String streamUrl) {

        this.streamUrl = streamUrl;
    }

    public void setBearing(String bearing) {

        this.bearing = bearing;
    }

    public void setDistance(String distance) {

        this.distance = distance;
    }

    public void setImageLocation(String imageLocation) {

        this.imageLocation = imageLocation;
    }

    /**
     * Takes a boxed Double and unboxes it into the primitive field, so passing null throws
     * NullPointerException; setLongitude behaves the same.
     */
    public void setLatitude(Double latitude) {

        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setShowStreet(String showStreet) {

        this.showStreet = showStreet;
    }

    public void setAddress(String address) {

        this.address = address;
    }

    public void setOverallRating(String overallRating) {

        this.overallRating = overallRating;
    }

    public void setTimestamp(String timestamp) {

        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        // Prints id first, then the other fields, with isOriginalSquawk placed before name. A null
        // String field prints as "null".
        return id + ", " + squawkId + ", " + messageId + ", " + registrationId + ", " + groupNum + ", " + isOriginalSquawk + ", " + name + ", " + message + ", " + streamUrl +
                ", " + bearing + ", " + distance + ", " + imageLocation + ", " + latitude + ", " + longitude + ", " + showStreet + ", " + address + ", " +
                overallRating + ", " + timestamp;
    }

}
