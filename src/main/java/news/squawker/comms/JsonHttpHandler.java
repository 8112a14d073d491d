/*
 * Builds the request parameters for each upload to the server and handles the async-http JSON
 * response for it. Each setUp... method calls setUpCoreRequestParams, which stores the upload type
 * in currentUploadType, and the callbacks branch on that value. One instance therefore serves one
 * request at a time, and its parameters must be built before the request is sent. On success,
 * MainActivity.currentSquawkStatus and currentSquawkId are updated from the reply; a second pass
 * by type then shows toasts, writes group rows, edits Constants.VILLAGES and restarts screens.
 * Every failure callback sets currentSquawkStatus to -1.
 */
package news.squawker.comms;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import news.squawker.activity.MainActivity;
import news.squawker.common.Constants;
import news.squawker.common.Helper;
import news.squawker.common.Toaster;
import news.squawker.database.GroupAttributes;
import news.squawker.database.GroupAttributesDAO;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHttpHandler extends JsonHttpResponseHandler {

	private Activity activity;
	/**
	 * Empty until a setUp... method runs; every toast and log in the callbacks quotes it.
	 */
	String currentUploadType = "";

	public JsonHttpHandler(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		// Stays true unless the response is null or the squawk ID cannot be read, and it gates the
		// per-type pass below.
		boolean populateDB = true;
		
		Helper.logDebug("SQUAWKER", "client.post(), onSuccess() for a " + currentUploadType);

		if (response == null) {
			populateDB = false;
			Toaster.displayMessage(activity, "ERROR: " + currentUploadType + " response is null.", Toast.LENGTH_LONG);
			Log.e("SQUAWKER", "onSuccess() " + currentUploadType + " response is null");
		} else {

			// A missing classifications key is ignored and leaves the table untouched, yet the
			// generic success toast still shows.
			if (currentUploadType.equals("CLASS")) {
				// Download classifiations
				JSONArray classifArray = null;
				try {
					classifArray = response.getJSONArray("classifications");
				} catch (JSONException e) {

				}
				if (classifArray != null) {
					Helper.populateClassifTable(classifArray);
				}
				populateDB = true;

			} 
			else if (currentUploadType.equals("NEW_GROUP") || currentUploadType.equals("REMOVE_GROUP") || currentUploadType.equals("NEW_KING"))
			{
				// Group requests carry no squawk ID, so the status becomes 1 without reading one.
				MainActivity.currentSquawkStatus = 1;
			}
			else if (MainActivity.currentSquawkStatus == 0) {
				// Get currentSquawkId and set MainActivity.currentSquawkId
				try {
					// The ID is only read while the status is 0. With any other status the reply
					// is not inspected here and populateDB stays true. A zero ID is logged but
					// still counts as success, and the status stays 0.
					MainActivity.currentSquawkId = response.getLong("currentSquawkId");

					if (MainActivity.currentSquawkId == 0) {
						String errorMessage = "Error: for " + currentUploadType + "onSuccess(), response.getLong(\"currentSquawkId\") should never return zero";
						Log.e("SQUAWKER", errorMessage);
						new Exception("Error: onSuccess(), response.getLong(\"currentSquawkId\") should never return zero").printStackTrace();
						populateDB = true;
						
					} else {
						MainActivity.currentSquawkStatus = 1;
						populateDB = true;
					}
					
				} catch (JSONException e) {
					// A reply without currentSquawkId marks the squawk failed (-1) and skips the
					// per-type pass.
					populateDB = false;
					
					MainActivity.currentSquawkStatus = -1;
					e.printStackTrace();
					Log.e("SQUAWKER", "JsonHttpHandler: onSuccess(): JSONException, ERROR " + e.getMessage());
					Toaster.displayMessage(activity, "Oops: " + response.toString(), Toast.LENGTH_LONG);
					Toaster.displayMessage(activity, "SUGGESTION: Save your Profile again", Toast.LENGTH_LONG);
				}

			} 
		}

		if (populateDB) {

			Helper.logDebug("SQUAWKER", "client.post(), " + currentUploadType + " currentSquawkId = " + MainActivity.currentSquawkId);

			// Display 'SUCCESS' message for DB update
			if (currentUploadType.equals("REHOWL")) {
				Toaster.displayMessage(activity, "SUCCESS: Request to tell more people sent! " + Constants.ANIMAL_SOUND + " ID is " + MainActivity.currentSquawkId, Toast.LENGTH_SHORT);
			}

			else if (currentUploadType.equals("NEW_KING")) {

				try {
					// A JSONException from building GroupAttributes out of the reply skips the
					// insert and shows an error toast.
					GroupAttributes groupAttributes = new GroupAttributes(response);
					
					// Add newly downloaded group attributes to database
					GroupAttributesDAO groupAttributesDAO = new GroupAttributesDAO(activity);
					groupAttributesDAO.open();
					groupAttributesDAO.insertGroupAttributes(groupAttributes);
					groupAttributesDAO.close();
				} catch (JSONException e) {
					Log.e("SQUAWKER", "JsonHttpHandler: onSuccess(): JSONException, ERROR downloading KING group attributes: " + e.getMessage());
					e.printStackTrace();
					Toaster.displayMessage(activity, "ERROR: on " + currentUploadType + ". New group details for KING could not be downloaded", Toast.LENGTH_LONG);
				}
			}

			else if (currentUploadType.equals("NEW_GROUP")) {
				try {
					GroupAttributes groupAttributes = new GroupAttributes(response);
					
					// Add newly downloaded group attributes to database
					GroupAttributesDAO groupAttributesDAO = new GroupAttributesDAO(activity);
					groupAttributesDAO.open();

					// With VILLAGES loaded, a group already present is deleted by name and then
					// reinserted below. Pressing ADD and then refreshing therefore replaces the
					// row instead of duplicating it, and the list entry is added only the first
					// time. The entry goes at index size-2, e.g. size 5 gives index 3, which keeps
					// the last two entries at the end.
					if (Constants.VILLAGES != null) {

						// To make sure that the same group can never be added twice (if insert by clicking ADD button and then again by refresh),
						// get any group with the same groupName as the newly downloaded group
						if (Helper.isGroupAttributesAlreadyLoaded(groupAttributes.getGroupName())) {
							// Delete any group with the same groupName
							groupAttributesDAO.deleteGroupAttributesByGroupName(groupAttributes.getGroupName());
						} else {
							// Only add to Constants.VILLAGES if not already added to the database
							Constants.VILLAGES.add(Constants.VILLAGES.size() - 2, groupAttributes.getSelectionItem());
						}
					} else {
						// With no VILLAGES list yet, the first group to arrive becomes the master
						// group.
						Constants.MASTER_GROUP_NUMBER = groupAttributes.getGroupNumber();
					}

					groupAttributesDAO.insertGroupAttributes(groupAttributes);
					groupAttributesDAO.close();

					// This runs after the insert, so the refreshed configuration and the restarted
					// MainActivity see the new row. The same restart happens when the added group
					// is the current one.
					if (Constants.VILLAGES == null) {
						// No villages set up yet, use the new group
						Constants.groupNumber = groupAttributes.getGroupNumber();
						
						Constants.refreshConfiguration(activity);

						// Re-start the main page
						Intent i = new Intent(activity, MainActivity.class);
						activity.startActivity(i);
						activity.finish();
						
					} else if (Constants.groupNumber == groupAttributes.getGroupNumber()) {
						// The just added group is the current group

						// Re-start the main page
						Intent i = new Intent(activity, MainActivity.class);
						activity.startActivity(i);
						activity.finish();
					}
					
					Toaster.displayMessage(activity, "SUCCESS: " + currentUploadType + " done! ID is " + groupAttributes.getSelectionItem(), Toast.LENGTH_SHORT);
					// restartScreen runs in every successful NEW_GROUP case, including after
					// MainActivity was started above.
					Helper.restartScreen(groupAttributes.getGroupNumber(), activity);
				} catch (JSONException e) {
					Log.e("SQUAWKER", "JsonHttpHandler: onSuccess(): JSONException, ERROR " + e.getMessage());
					e.printStackTrace();
					Toaster.displayMessage(activity, "ERROR: on " + currentUploadType + ". New group details could not be downloaded", Toast.LENGTH_LONG);
				}
			}
			
			else if (currentUploadType.equals("REMOVE_GROUP")) {
				GroupAttributesDAO groupAttributesDAO = new GroupAttributesDAO(activity);
				groupAttributesDAO.open();

				// The group to remove is found by MainActivity.groupName, so that field must be
				// set before the request.
				GroupAttributes removeGroup = groupAttributesDAO.getGroupAttributesByGroupName(MainActivity.groupName);
				
				// Nothing is deleted when VILLAGES is null or the name has no row. GROUP_NAMES is
				// still reloaded and the screen still restarts on the master group.
				if (Constants.VILLAGES != null && removeGroup != null) {
					// remove selected group from groupAttributes table
					groupAttributesDAO.deleteGroupAttributesByGroupName(removeGroup.getGroupName());
					
					// remove selected group from Constants.VILLAGES
					Constants.VILLAGES.remove(removeGroup.getSelectionItem());
				}
				Constants.GROUP_NAMES = groupAttributesDAO.getAllGroupNames();
				
				groupAttributesDAO.close();	
				
				Toaster.displayMessage(activity, "SUCCESS: " + currentUploadType + " done! ID is " + (removeGroup == null ? MainActivity.groupName : removeGroup.getSelectionItem()), Toast.LENGTH_SHORT);
				Helper.restartScreen(Constants.MASTER_GROUP_NUMBER, activity);

				// The pending group name, password and add flag are cleared only on a successful
				// REMOVE_GROUP.
				MainActivity.addGroup = null;
				MainActivity.groupName = null;
				MainActivity.groupPassword = null;
			}
			
			else {

				// Reached by CLASS and by squawk types other than REHOWL. The ID shown is the one
				// just read, or the earlier one if the status was not 0.
				Toaster.displayMessage(activity, "SUCCESS: " + currentUploadType + " sent! " + Constants.ANIMAL_SOUND + " ID is " + MainActivity.currentSquawkId, Toast.LENGTH_SHORT);
			}
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
		String errorString;
		
		if (response == null) {				
			// Only a message containing SocketTimeoutException followed by a closing parenthesis
			// counts as a timeout warning; the status is still set to -1 below.
			if (e != null && e.getMessage() != null && e.getMessage().contains("SocketTimeoutException)")) {
				errorString = "Warning. SocketTimeoutException but should be OK";
				Toaster.displayMessage(activity, "Warning: " + currentUploadType + " timed out but should be OK. ", Toast.LENGTH_LONG);
			} else {
				errorString = "If message not received back in ten more seconds, try Saving your Profile and ensuring Flight Mode is disabled.";
				Toaster.displayMessage(activity, "ERROR: " + currentUploadType + " not sent. " + errorString, Toast.LENGTH_LONG);
			}
		} else {
			errorString = response.toString();
			Toaster.displayMessage(activity, "ERROR: " + currentUploadType + " not sent. " + errorString, Toast.LENGTH_LONG);
		}
		Log.e("SQUAWKER", "onFailure(), " + currentUploadType + " errorString = " + errorString + ", e.getMessage() = " + (e==null?"e is null":e.getMessage()));
		MainActivity.currentSquawkStatus = -1;
	}
	
	@Override
	public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
		String errorString;
		
		if (res == null) {				
			
			errorString = "No error response";
		} else {
			errorString = res;
		}
		// Unlike the JSON overload, this one shows an error toast in every case, timeouts
		// included.
		Toaster.displayMessage(activity, "ERROR: " + currentUploadType + ", " + errorString, Toast.LENGTH_LONG);
	
		Log.e("SQUAWKER", "onFailure(), " + currentUploadType + " errorString = " + errorString + ", " + t.getMessage());
		MainActivity.currentSquawkStatus = -1;
	}

	@Override
	public void onRetry(int retryNo) {
		// The library calls this before each retry, so the toast can appear several times for one
		// upload.
		String retryString = "WARNING: " + currentUploadType + " not sent. Retrying.";
		Toaster.displayMessage(activity, retryString, Toast.LENGTH_LONG);

		Log.e("SQUAWKER", currentUploadType + " retryString = " + retryString);

	}

	public RequestParams setUpRequestParams(String currentUploadType) {
		// Each shorter overload passes null for its unused fields. The five-argument version turns
		// these into empty strings, so every key is always present.
		return setUpRequestParams(currentUploadType, null, null, null, null);
	}
	
	public RequestParams setUpRequestParams(String currentUploadType, String message) {
		return setUpRequestParams(currentUploadType, message, null, null, null);
	}
	
	public RequestParams setUpRequestParamsForVideoStream(String currentUploadType, String message, String streamUrl) {
		return setUpRequestParams(currentUploadType, message, null, null, streamUrl);
	}
	
	public RequestParams setUpRequestParams(String currentUploadType, String bearing, String distance) {
		return setUpRequestParams(currentUploadType, null, bearing, distance, null);
	}

	public RequestParams setUpRequestParams(String currentUploadType, String message, String bearing, String distance, String streamUrl) {
		RequestParams params = setUpCoreRequestParams(currentUploadType);
		
		// addr and type come from MainActivity statics at call time, not from the arguments.
		params.put("addr",   	MainActivity.showStreet);
		params.put("type",      MainActivity.squawkType);	
		params.put("message",   (message==null?"":message));
		params.put("bearing",   (bearing==null?"":bearing));
		params.put("distance",  (distance==null?"":distance));
		params.put("streamUrl", (streamUrl==null?"":streamUrl));
		
		return params;
	}

	public RequestParams setUpRequestParamsForNewOrRemovedGroup(String currentUploadType, String groupName, String groupPassword) {
		RequestParams params = setUpCoreRequestParams(currentUploadType);
		
		params.put("groupName", groupName == null ? "" : groupName);
		params.put("groupPassword", groupPassword == null ? "" : groupPassword);
		
		return params;
	}
	
	public RequestParams setUpRequestParamsForFeedback(String currentUploadType, long squawkId, long commentId, long repRegId) {
		RequestParams params = setUpCoreRequestParams(currentUploadType);
		
		// The three IDs are sent as numbers, and commentId goes under the key messageId.
		params.put("squawkId",  	squawkId);
		params.put("messageId",  	commentId);
		params.put("repRegId",  	repRegId);
		
		return params;
	}
	
	public RequestParams setUpCoreRequestParams(String currentUploadType) {
		// Both waits run before currentUploadType is set and before any MainActivity value is
		// read, so the currentSquawkId sent is the one present after the first wait. If lat/long
		// are not set, the error toast shows but the request is still built with the current
		// values.
		Helper.waitForSquawkIdFromServer();
		
		// Set up lat/long here as if blank won't be in JSON message
		if (!Helper.waitForLatLongToBeSet()) {
			Toaster.displayMessage(activity, "ERROR in JsonHttpHandler: lat = " + MainActivity.lat + ", long = " + MainActivity.log, Toast.LENGTH_LONG); 
		}
		this.currentUploadType = currentUploadType;
		
		RequestParams params = new RequestParams();
		params.put("UPLOAD_TYPE",           currentUploadType);
		params.put("pin",  		MainActivity.pin);
		params.put("lat",  		Double.toString(MainActivity.lat));
		params.put("log",  	    Double.toString(MainActivity.log));
		params.put("acc",   	Double.toString(MainActivity.acc));
		params.put("prov",  	MainActivity.prov);				
		params.put("mac",       MainActivity.deviceId);		
		params.put("group", Constants.groupNumber);
		
		params.put("currentSquawkId", "" + MainActivity.currentSquawkId);
		
		return params;
	}
}
