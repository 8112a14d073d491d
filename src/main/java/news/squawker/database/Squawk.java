/*
 * Plain holder for one squawk record: its row id, squawk id, group number, type, viewed flag and
 * timestamp string, with getters, setters and a one-line text form.
 */
package news.squawker.database;

public class Squawk {
	  private long id;
	  private long squawkId;
	  private int groupNum;
	  private String type;
	  /**
	   * Public unlike the other fields, so it can be changed directly as well as through
	   * setViewed.
	   */
	  public boolean viewed;
	  private String timestamp;

	  public Squawk() {
	  }

	  /**
	   * Sets every field except the row id, which stays 0 until setId is called.
	   */
	  public Squawk(long squawkId, int groupNum, String type, boolean viewed, String timestamp) {
		  this.squawkId = squawkId;
		  this.groupNum = groupNum;
		  this.type = type;
		  this.viewed = viewed;
		  this.timestamp = timestamp;
	  }

	  public long getId() {
	    return id;
	  }

	  public long getSquawkId() {
		    return squawkId;
	  }

	  public int getGroupNum() {
	    return groupNum;
	  }

	  public String getType() {
	    return type;
	  }

	  public boolean isViewed() {
		return viewed;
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

	  public void setGroupNum(int groupNum) {
	    this.groupNum = groupNum;
	  }

	  public void setType(String type) {
	    this.type = type;
	  }

	  public void setViewed(boolean viewed) {
		this.viewed = viewed;
	  }

	  public void setTimestamp(String timestamp) {
	    this.timestamp = timestamp;
	  }

	  @Override
	  public String toString() {
	    // Gives the six fields comma-separated in declaration order, for example "5, 1201, 3,
	    // alert, false, <timestamp>".
	    return "" + id + ", " + squawkId + ", " + groupNum + ", " + type + ", " + viewed + ", " + timestamp;
	  }

}
