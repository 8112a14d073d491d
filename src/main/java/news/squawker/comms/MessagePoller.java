/*
 * Runs a background loop that, every timeInterval milliseconds, posts the device's current
 * coordinates and identity to the polling endpoint and turns each JSON reply into a Comment
 * broadcast within the app. onHandleIntent starts the loop on its own thread. sendPoll issues a
 * blocking request, so its response callbacks run on that same thread and adjust timeInterval
 * before the next sleep. The loop reads position and the locationChanged flag from static fields
 * of MainActivity, which PhoneLocationListener writes, and keepPolling is a static switch that
 * other classes flip to pause or resume polling. Embedded images are decoded and written to
 * external storage by saveImageFile before the broadcast.
 */
package news.squawker.comms;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.Base64;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import news.squawker.activity.MainActivity;
import news.squawker.common.Constants;
import news.squawker.common.Helper;
import news.squawker.database.Comment;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagePoller extends IntentService {

   /**
    * Static so PhoneLocationListener and the UI can pause the loop; while false the loop still
    * runs and sleeps but sends nothing.
    */
   public static boolean keepPolling = true;

   /**
    * Delay between polls in milliseconds: 15000 when idle, dropped to 0 after a message arrives so
    * the next poll follows at once, and restored to 15000 by any failure or retry.
    */
   private long timeInterval;

   /**
    * Shared formatter for image file names, used only by saveImageFile; the millisecond field
    * lowers the chance that two images saved in the same second get the same name.
    */
   private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss_S", Locale.ENGLISH);

   /**
    * Read in this class only for the debug log of each pass.
    */
   public static boolean started;

   public MessagePoller() {
      super("MessagePollerService");
      timeInterval = 15000;
   }

   // Will be called asynchronously by Android
   @Override
   protected void onHandleIntent(Intent intent) {

      Helper.logDebug("SQUAWKER", "MessagePoller: in onHandleIntent()");

      Helper.logDebug("SQUAWKER", "MessagePoller: Started: " + MainActivity.deviceId + ", " + MainActivity.lat + ", " + MainActivity.log + ", " + keepPolling);

      // onHandleIntent returns right after starting this thread, so the endless loop outlives the
      // intent that started it.
      Runnable polling = new Runnable() {

         public void run() {
            while (true) {

               Helper.logDebug("SQUAWKER", "MessagePoller: Might Send Poll " + MainActivity.deviceId + ", " + MainActivity.lat + ", " + MainActivity.log + ", " + started + " " + keepPolling);

               try {

                  if (keepPolling) {
                     // Polls only when neither coordinate equals -1.
                     if ((MainActivity.lat!= -1) && (MainActivity.log!= -1)) {
                        Helper.logDebug("SQUAWKER", "MessagePoller: Sending Poll " + MainActivity.deviceId + ", " + MainActivity.lat + ", " + MainActivity.log + ", changed: " + (MainActivity.locationChanged ? "Y":"N") + ", " + started + " " + keepPolling);
                        sendPoll();
                     }
                  }

                  // The sleep follows sendPoll's return, so a timeInterval set to 0 by a reply
                  // makes the next poll immediate, and queued messages are fetched back to back
                  // until a reply brings none.
                  Thread.sleep(timeInterval);

               } catch (InterruptedException e) {
                  e.printStackTrace();
                  // An interrupt clears keepPolling, but the loop keeps sleeping and checking
                  // until the flag is set again.
                  keepPolling = false;
               }
            }
         }
      };

      Thread timer = new Thread(polling);
      timer.start();

   }

   /**
    * Posts one POLL request carrying position, the change flag, device id, group and the
    * minivillages switch as 1 or 0. SyncHttpClient blocks until the response, so the callbacks
    * below finish before the caller sleeps.
    */
   private void sendPoll() {

      RequestParams params = new RequestParams();
      params.put("UPLOAD_TYPE", "POLL");
      params.put("lat", Double.toString(MainActivity.lat));
      params.put("log", Double.toString(MainActivity.log));
      params.put("lchg", MainActivity.locationChanged ? "Y" : "N");
      params.put("mac", MainActivity.deviceId);
      params.put("group", Constants.groupNumber);
      params.put("minis", (Constants.ACTIVATE_MINIVILLAGES?1:0));

      AsyncHttpClient client = new SyncHttpClient();

      client.post(Constants.WEB_POLLING_ADDRESS, params, new JsonHttpResponseHandler() {

         @Override
         public void onSuccess(int statusCode, Header[] headers, JSONObject result) {

            result.toString();

            Helper.logDebug("SQUAWKER", "MessagePoller: Polling Success: " + statusCode + ". " + result);

            // Cleared on every response path, so lchg is Y only on the first poll after
            // PhoneLocationListener records a move.
            MainActivity.locationChanged = false;

            long squawkId, messageId, registrationId;
            String name, message, streamUrl, imageDesc, groupName, type;
            int groupNumber;
            String bearing, distance, imageLocation, imageFileExtn;
            String latitude, longitude, showStreet, address, overallRating, timestamp;

            // org.json getters throw JSONException for a missing key, so a reply lacking any
            // required field skips to the catch: nothing is broadcast and timeInterval keeps its
            // current value.
            try {

               squawkId = result.getLong("squawkId");
               messageId = result.getLong("messageId");
               registrationId = result.getLong("registrationId");
               name = result.getString("name");
               message = result.getString("message");
               streamUrl = result.getString("streamUrl");
               imageDesc = result.getString("imageDesc");
               groupNumber = result.getInt("groupNumber");
               groupName = result.getString("groupName");

               Helper.logDebug("SQUAWKER", "MessagePoller: squawkId is " + squawkId);

               bearing = result.getString("bearing");
               distance = result.getString("distance");
               Helper.logDebug("SQUAWKER", "MessagePoller: message is " + message);

               type = result.getString("type");
               latitude = result.getString("latitude");
               longitude = result.getString("longitude");
               showStreet = result.getString("showStreet");
               address = result.getString("address");
               overallRating = result.getString("overallRating");
               timestamp = result.getString("timestamp");

               // imageFileExtn is optional; when absent it stays empty and no image is saved.
               imageFileExtn = "";
               try {
                  imageFileExtn = result.getString("imageFileExtn");
               } catch (Exception e) {
               }
               imageLocation = null;
               if (imageFileExtn != null && !imageFileExtn.isEmpty()) {

                  try {
                     String base64String = result.getString("base64String");
                     Helper.logDebug("SQUAWKER", "MessagePoller: imageFileExtn is " + imageFileExtn);
                     Helper.logDebug("SQUAWKER", "MessagePoller: base64String is " + base64String);
                     if (base64String != null) {
                        imageLocation = saveImageFile(imageFileExtn, base64String);
                     }
                     Helper.logDebug("SQUAWKER", "MessagePoller: imageLocation is " + imageLocation);
                  } catch (JSONException e) {
                     Helper.logDebug("SQUAWKER", "MessagePoller: no image - the message must have been sent with nothing in it");
                  }
               }

               // Empty coordinates become "0" so parseDouble below gets a number.
               if (latitude == null || latitude.length() == 0) latitude = "0";
               if (longitude == null || longitude.length() == 0) longitude = "0";

               if (imageDesc == null) imageDesc = "";
               if (message == null) message = "";

               // Joins message and image description with a newline only when both are non-empty:
               // "Hi" and "cat" give "Hi\ncat", while "" and "cat" give "cat".
               String separator = "\n";
               if (imageDesc.length() == 0 || message.length() == 0) separator = "";

               Comment comment = new Comment(squawkId, messageId, registrationId, groupNumber, 0, name, message + separator + imageDesc,
                  streamUrl, bearing, distance, imageLocation, Double.parseDouble(latitude), Double.parseDouble(longitude),
                  showStreet, address, overallRating, timestamp);

               // Limited to this package so only the app's own receivers get the comment.
               Intent broadcastIntent = new Intent("BROADCAST");
               broadcastIntent.setPackage(getPackageName());
               broadcastIntent.putExtra("comment", comment);
               broadcastIntent.putExtra("groupName", groupName);
               broadcastIntent.putExtra("type", type);
               broadcastIntent.putExtra("setSoundOff", (timeInterval == 0));    // setSoundOff will be true if timeInterval == 0
               // Reset after the extra is computed, so the first message after an idle interval
               // plays sound and follow-ups fetched immediately are silent.
               timeInterval = 0;
               sendBroadcast(broadcastIntent);

            } catch (JSONException e) {
               e.printStackTrace();
            }

         }

         @Override
         public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            MainActivity.locationChanged = false;

            Helper.logDebug("SQUAWKER", "MessagePoller: Polling Failure: " + statusCode + ".  " + ((errorResponse == null) ? "" : errorResponse.toString()));

            // A failure returns to the idle interval so the server is not polled again at once.
            timeInterval = 15000;
         }

         @Override
         public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
            MainActivity.locationChanged = false;
            // A 200 reply whose body is not a JSON object arrives here and is treated as no
            // message rather than an error.
            if (statusCode == 200) {
               Helper.logDebug("SQUAWKER", "MessagePoller: Polling Success - Status code is 200 but no message returned. " + errorResponse);
            } else {
               Log.e("SQUAWKER", "MessagePoller: Polling Failure: " + statusCode + ". " + errorResponse);
            }
            timeInterval = 15000;    // 15 sec when idle
         }

         @Override
         public void onStart() {
         }

         @Override
         public void onRetry(int retryNo) {
            MainActivity.locationChanged = false;
            Log.e("SQUAWKER", "MessagePoller: Polling Retry: retryNo " + retryNo);
            timeInterval = 15000;       // 15 sec when idle
         }
      });
   }


   /**
    * Decodes the Base64 image, re-encodes it as PNG or JPEG at quality 60, which PNG ignores, and
    * writes it to a squawker folder on external storage under a timestamped name. Returns the file
    * path, or null when the extension is not png, jpg or jpeg in any case, or when writing fails.
    */
   private static String saveImageFile(String imageFileExtn, String base64String) {

      byte[] imageArray = Base64.decode(base64String.getBytes(), Base64.DEFAULT);
      Bitmap bitmap = BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length);
      String timeStamp = simpleDateFormat.format(new Date());
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();

      String imgName = "squawker_" + timeStamp + "." + imageFileExtn;
      String destPath = Environment.getExternalStorageDirectory().toString() + File.separator + "squawker";
      File f = new File(destPath);
      if (!f.exists()) {
         f.mkdirs();
      }
      String imageLocation = destPath + File.separator + imgName;
      File imgFile = new File(imageLocation);
      // A file with the same name is deleted and then rewritten.
      if (imgFile.exists()) {
         imgFile.delete();
      }
      Helper.logDebug("SQUAWKER", "MessagePoller: saveImageFile(): imageLocation is " + imageLocation);

      if (imageFileExtn.equalsIgnoreCase("PNG")) {
         bitmap.compress(Bitmap.CompressFormat.PNG, 60, bytes);
      } else if (imageFileExtn.equalsIgnoreCase("JPG") || imageFileExtn.equalsIgnoreCase("JPEG")) {
         bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bytes);
      } else {
         // Any other extension leaves bytes empty, and the null location skips the write.
         imageLocation = null;
      }

      if (imgFile != null && imageLocation != null) {
         try {
            imgFile.createNewFile();
            try (FileOutputStream fo = new FileOutputStream(imgFile)) {
               fo.write(bytes.toByteArray());
            }
         } catch (IOException e) {
            e.printStackTrace();
            imageLocation = null;
         }
      }

      return imageLocation;
   }

}
