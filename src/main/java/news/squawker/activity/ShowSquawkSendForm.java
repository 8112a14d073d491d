/*
 * Shows the form for sending a squawk: a text message, a gallery picture, a camera photo, a live
 * video stream link, or a compass bearing with a distance, all tagged with location and device
 * data held in MainActivity's static fields. Every button except bearing first passes
 * Helper.checkLocationSet. Text, stream and bearing sends are single AsyncHttpClient posts to
 * Constants.WEB_UPLOAD_ADDRESS, with replies handled by JsonHttpHandler. Images take a longer
 * path: button, then onActivityResult, then a description dialog, then onDialogPositiveClick, then
 * UploadImageTask's multipart upload. The static fileUri and orientation carry data from the click
 * and camera stages to the background upload, and the compass sensors are fetched in onCreate,
 * registered in onResume and unregistered in onPause.
 */
package news.squawker.activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentCallbacks2;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.Date;

import mehdi.sakout.fancybuttons.FancyButton;

import news.squawker.R;
import news.squawker.common.Constants;
import news.squawker.common.Helper;
import news.squawker.common.Toaster;
import news.squawker.comms.HttpClient;
import news.squawker.comms.ImageHandler;
import news.squawker.comms.JsonHttpHandler;
import news.squawker.comms.PhoneLocationListener;
import news.squawker.fragment.DistanceDialogFragment;
import news.squawker.fragment.PictureDescriptionDialogFragment;

public class ShowSquawkSendForm extends Activity
        implements PictureDescriptionDialogFragment.PictureDescriptionDialogListener, DistanceDialogFragment.DistanceDialogListener,
        SensorEventListener, ComponentCallbacks2 {

    /**
     * Sentinel for "no bearing yet". A real reading is always 0–359, so the bearing button can
     * test bearing against this value.
     */
    private static final int BIG_INTEGER = 1000;

    /**
     * Static, so the picture or photo URI chosen at click or result time is still there when
     * UploadImageTask reads it, and it is shared by every instance of this activity.
     */
    private static Uri fileUri;

    private FancyButton bearingButton;
    private TextView bearingText;
    /**
     * Text from the message box, captured at click time. UploadImageTask reads it later, after the
     * dialog, rather than reading the box again.
     */
    private String message=null;
    /**
     * Copied from MainActivity.pin when a picture, photo or bearing is started. It is sent as the
     * "pin" form field.
     */
    private String pin =null;
    private int bearing = BIG_INTEGER;			// An obviously invalid value
    /**
     * Radians-to-degrees factor, about 57.2958. It turns the azimuth from
     * SensorManager.getOrientation into degrees.
     */
    private float conversionFactor = (float) (180/Math.PI);
    /**
     * Latest accelerometer and magnetometer values. A bearing is computed only once both have been
     * set at least once.
     */
    float[] mGravity;
    float[] mGeomagnetic;
    /**
     * Time of the last bearing update, used to throttle onSensorChanged. It starts at
     * construction, so the first bearing shows at least 500 ms after the activity is created.
     */
    private long prevTime= new Date().getTime();
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    /**
     * Public static flag. It is set true in onCreate and onStart and false in onStop, so other
     * code can tell whether this form is on screen.
     */
    public static boolean active = false;
    /**
     * When true, createSendForm asks Helper to restart all communications; otherwise it only logs
     * available memory.
     */
    public static boolean checkComms = false;
    private OrientationEventListener orientationEventListener;
    /**
     * Last coarse orientation from the orientation listener, stored as one of the four constants
     * below and sent as the "rotate" field. It is -1 until the listener first fires.
     */
    private static int orientation = -1;
    private static final int ORIENTATION_PORTRAIT_NORMAL = 90;
    private static final int ORIENTATION_PORTRAIT_INVERTED = 270;
    private static final int ORIENTATION_LANDSCAPE_NORMAL = 0;
    private static final int ORIENTATION_LANDSCAPE_INVERTED = 180;
    private static int sensorChangeCtr;
    private Sensor sensor;



    /**
     * Marks the form active and resets the address choice to "P" to match the suburb radio button,
     * which is checked by default. It then builds the whole UI.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        active = true;
        MainActivity.showStreet = "P";
        createSendForm();

    }

    /**
     * Builds the layout, styles every control, attaches all listeners and creates the orientation
     * listener. It must run before onResume, because it also fetches the sensors that onResume
     * registers.
     */
    private void createSendForm() {
        setContentView(R.layout.show_squawk_send_form);

        Helper.setScreenLayout(this);

        if (checkComms) {
            Helper.ensureAllCommsRunning(this);
        } else {
            Helper.logAvailableMemory("ShowSquawkSendForm restarted", this);
        }

        // A null DISPLAY_TITLE is taken to mean Constants must be reloaded. squawkType is forced
        // to AMBER first, so the equals checks below never see a null type.
        if (Constants.DISPLAY_TITLE == null) {
            Helper.logDebug("SQUAWKER", "ShowSquawkSendForm: onCreate(), running Constants.refreshConfiguration()");
            MainActivity.squawkType="AMBER";
            Constants.refreshConfiguration(this);
        }

        Helper.setHeaderImage((LinearLayout) findViewById(R.id.header),this);
        Helper.setFooterImage((LinearLayout) findViewById(R.id.footer),Constants.ANIMAL_SOUND + " to the internet",this);


        // Keeps the soft keyboard hidden when the form opens, even though an EditText is present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final RadioGroup group = (RadioGroup)findViewById(R.id.radio_group);

        final Typeface tf = Helper.getTypeface(this);

        final AppCompatRadioButton streetButton = (AppCompatRadioButton) findViewById(R.id.radio_btn_street);
        streetButton.setText("street addr");
        streetButton.setTypeface(tf, Constants.TYPEFACE_TYPE);
        streetButton.setTextSize(Constants.TEXT_SIZE);
        streetButton.setChecked(false);

        final AppCompatRadioButton suburbButton = (AppCompatRadioButton) findViewById(R.id.radio_btn_suburb);
        suburbButton.setText("  suburb addr");
        suburbButton.setTypeface(tf, Constants.TYPEFACE_TYPE);
        suburbButton.setTextSize(Constants.TEXT_SIZE);
        // Suburb is the default choice, matching showStreet = "P" set in onCreate.
        suburbButton.setChecked(true);

        final TextView messageLabel = (TextView) findViewById(R.id.squawk_message_label);
        messageLabel.setTypeface(tf, Constants.TYPEFACE_TYPE);
        messageLabel.setTextSize(Constants.PROMPT_TEXT_SIZE);

        final EditText messageET = (EditText) findViewById(R.id.squawk_message);
        messageET.setTextColor(Color.parseColor(Constants.INPUT_TEXT_COLOUR));
        messageET.setTextSize(Constants.INPUT_TEXT_SIZE);

        // Default text and background colours for an AMBER squawk. A RED squawk swaps in the other
        // pair below.
        String squawkTextColour = "#000000";
        String squawkBackgroundColour = "#F79646";		//Amber button
        if (MainActivity.squawkType.equals("RED")) {
            squawkTextColour = "#ffffff";
            squawkBackgroundColour = "#D23641";
        }

        // Shared config for all five buttons. The third entry is screen height minus 220 dp minus
        // five font adjustments; for example, a 640 dp screen with an adjustment of 4 gives 640 -
        // 220 - 20 = 400.
        final String[] buttonConfig = {"250","6","" + (Constants.SCREEN_HEIGHT_DP - 50 - 50 - 120 - (Constants.FONT_ADJUSTMENT_DP * 5)), squawkTextColour, squawkBackgroundColour};
        final FancyButton squawkButton = Helper.configureButton(this, R.id.btnSquawk, null, -1, buttonConfig);
        squawkButton.setText("send message");
        squawkButton.setEnabled(true);

        final FancyButton pictureButton = Helper.configureButton(this, R.id.btnPicture, null, -1, buttonConfig);
        pictureButton.setEnabled(true);

        final FancyButton photoButton = Helper.configureButton(this, R.id.btnPhoto, null, -1, buttonConfig);
        photoButton.setEnabled(true);

        final FancyButton videoStreamButton = Helper.configureButton(this, R.id.btnVideoStream, null, -1, buttonConfig);
        videoStreamButton.setEnabled(true);

        bearingButton = Helper.configureButton(this, R.id.btnBearing, null, -1, buttonConfig);
        bearingButton.setEnabled(true);

        bearingText = (TextView) findViewById(R.id.bearingText);
        bearingText.setTypeface(tf, Constants.TYPEFACE_TYPE);
        bearingText.setTextColor(Color.parseColor(Constants.PROMPT_COLOUR));


        // Looks up the sensor manager and both sensors. Listening only starts when onResume
        // registers them.
        listenForDirectionChange();

        Helper.logDebug("SQUAWKER", getClass().getName() + ": onCreate(): MainActivity.squawkType.equals(Constants.RED) is " + MainActivity.squawkType.equals("RED"));

        streetButton.setTextColor(Color.parseColor(Constants.PROMPT_COLOUR));
        suburbButton.setTextColor(Color.parseColor(Constants.PROMPT_COLOUR));
        messageLabel.setTextColor(Color.parseColor(Constants.PROMPT_COLOUR));
        // mutate() gives this EditText its own copy of the background state, so the tint does not
        // reach other views sharing the same drawable.
        messageET.getBackground().mutate().setColorFilter(Color.parseColor(Constants.PROMPT_COLOUR), PorterDuff.Mode.SRC_ATOP);

        // Change background colour when button has focus
        squawkButton.setFocusBackgroundColor(Color.parseColor("#0000FF"));
        pictureButton.setFocusBackgroundColor(Color.parseColor("#0000FF"));
        photoButton.setFocusBackgroundColor(Color.parseColor("#0000FF"));
        videoStreamButton.setFocusBackgroundColor(Color.parseColor("#0000FF"));
        bearingButton.setFocusBackgroundColor(Color.parseColor("#0000FF"));


        // Maps the radio choice onto MainActivity.showStreet: street becomes "F" and suburb
        // becomes "P". The picture/photo upload later sends this value as the "addr" field.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radio_btn_street:
                        MainActivity.showStreet = "F";
                        break;
                    case R.id.radio_btn_suburb:
                        MainActivity.showStreet = "P";
                }
            }
        });

        // Listen to squawk button being pressed
        squawkButton.setOnClickListener(new View.OnClickListener() {
            // Sends the typed text as a MESSAGE. If no location is set, the click does nothing
            // here; Helper.checkLocationSet decides that.
            public void onClick(View v) {
                if (Helper.checkLocationSet(ShowSquawkSendForm.this)) {
                    message = messageET.getText().toString();

                    Helper.hideKeyboard(ShowSquawkSendForm.this);
                    JsonHttpHandler jsonHttpHandler = new JsonHttpHandler(ShowSquawkSendForm.this);
                    RequestParams params = jsonHttpHandler.setUpRequestParams("MESSAGE", message);
                    Helper.logDebug("SQUAWKER", "ShowSquawkSendForm: squawkButton.setOnClickListener, about to post message, lat = " + MainActivity.lat);
                    AsyncHttpClient client = new AsyncHttpClient();
                    // Asynchronous post; the JsonHttpHandler built above handles the reply, so
                    // onClick returns at once.
                    client.post(Constants.WEB_UPLOAD_ADDRESS,  params, jsonHttpHandler);
                }
            }
        });


		/*********************************************************************************************
		 * Listens for Send Photo button being pressed.
		 *********************************************************************************************/

        pictureButton.setOnClickListener(new View.OnClickListener() {
            // Opens any app that can return an image, using request code 300. The message and pin
            // are captured now, because the upload happens only after the result and the
            // description dialog.
            public void onClick(View v) {
                if (Helper.checkLocationSet(ShowSquawkSendForm.this)) {
                    message = messageET.getText().toString();
                    pin = MainActivity.pin;
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent, 300);
                }
            }
        });


		/*********************************************************************************************
		 * Listens for Take Photo button being pressed.
		 *********************************************************************************************/

        photoButton.setOnClickListener(new View.OnClickListener() {
            // Takes a new photo in CameraActivity, using request code 100. The output URI is
            // created here and kept in the static fileUri so the later upload can find the file.
            public void onClick(View v) {
                if (Helper.checkLocationSet(ShowSquawkSendForm.this)) {
                    message = messageET.getText().toString();
                    pin = MainActivity.pin;
                    fileUri = ImageHandler.getOutputMediaFileUri(1);
                    Helper.logDebug("SQUAWKER", "ShowSquawkSendForm: photoButton.setOnClickListener(), fileUri = " + fileUri);
                    Intent intent = new Intent(ShowSquawkSendForm.this, CameraActivity.class);
                    intent.putExtra("PHOTO_PATH", fileUri.getPath());
                    // Orientation tracking runs only while the camera is open. onActivityResult
                    // disables it again, so the orientation sent is the one last seen during
                    // capture.
                    orientationEventListener.enable();
                    startActivityForResult(intent, 100);



                }

            }
        });


        /*********************************************************************************************
         * Listens for Send Video Stream button being pressed.
         *********************************************************************************************/

        videoStreamButton.setOnClickListener(new View.OnClickListener() {
            // First posts a STREAM_URL squawk carrying the public stream address, then starts
            // JavaCvActivity with the local address to stream to, using request code 400.
            public void onClick(View v) {
                Helper.logDebug("SQUAWKER", "ShowSquawkSendForm: videoStreamButton.setOnClickListener()");
                if (Helper.checkLocationSet(ShowSquawkSendForm.this)) {
                    message = messageET.getText().toString();
                    // Helper returns two URLs: index 0 is shown on the site and index 1 is where
                    // the streamer sends video.
                    String [] resultArray = Helper.createStreamUrls(ShowSquawkSendForm.this);
                    String streamUrlSquawker = resultArray[0];			// stream url for display on Squawker
                    String streamUrlLocal = resultArray[1];             // For sending to streamer

                    JsonHttpHandler jsonHttpHandler = new JsonHttpHandler(ShowSquawkSendForm.this);
                    RequestParams params = jsonHttpHandler.setUpRequestParamsForVideoStream("STREAM_URL", message, streamUrlSquawker);
                    Helper.logDebug("SQUAWKER", "ShowSquawkSendForm: squawkButton.setOnClickListener, about to post video stream link, lat = " + MainActivity.lat);
                    AsyncHttpClient client = new AsyncHttpClient();
                    client.post(Constants.WEB_UPLOAD_ADDRESS,  params, jsonHttpHandler);


                    Intent intent = new Intent(ShowSquawkSendForm.this, JavaCvActivity.class);
                    intent.putExtra("STREAM_URL", streamUrlLocal);
                    startActivityForResult(intent, 400);


                }
            }
        });

        /**********************************************************************************************
         * Listens for Send bearing button being pressed.
         *********************************************************************************************/

        bearingButton.setOnClickListener(new View.OnClickListener() {
            // Needs no location check. While bearing still holds the sentinel, it only shows a
            // toast; otherwise it opens the distance dialog.
            public void onClick(View v) {
                message = messageET.getText().toString();

                if (bearing == BIG_INTEGER) {
                    Toaster.displayMessage(ShowSquawkSendForm.this, "Error. Compass not ready. Try again later.", Toast.LENGTH_SHORT);
                } else {
                    pin = MainActivity.pin;
                    // The bearing reaches the upload through MainActivity.bearingToSquawk, which
                    // onDialogPositiveClick reads after the distance dialog closes.
                    MainActivity.bearingToSquawk = Integer.toString(bearing);
                    DialogFragment newFragment = new DistanceDialogFragment();
                    newFragment.show(getFragmentManager(), "DISTANCE DIALOG");
                }


            }
        });

        // Created only once per instance. It stays disabled until the photo button enables it.
        if (orientationEventListener == null) {
            orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

                // Maps the reported device rotation in degrees onto four coarse constants. For
                // example, 0 or 350 gives 90, 270 gives 0, 180 gives 270, and 90 gives 180. An
                // unknown rotation of -1 falls into the first branch and gives 90.
                @Override
                public void onOrientationChanged(int rotation) {
                    int previousOrientation = orientation;

                    if ((rotation >= 315) || (rotation < 45)) {
                        if (orientation != ORIENTATION_PORTRAIT_NORMAL) {
                            orientation = ORIENTATION_PORTRAIT_NORMAL;
                        }
                    }
                    else if ((rotation < 315) && (rotation >= 225)) {
                        if (orientation != ORIENTATION_LANDSCAPE_NORMAL) {
                            orientation = ORIENTATION_LANDSCAPE_NORMAL;
                        }
                    }
                    else if ((rotation < 225) && (rotation >= 135)) {
                        if (orientation != ORIENTATION_PORTRAIT_INVERTED) {
                            orientation = ORIENTATION_PORTRAIT_INVERTED;
                        }
                    } else {
                        if (orientation != ORIENTATION_LANDSCAPE_INVERTED) {
                            orientation = ORIENTATION_LANDSCAPE_INVERTED;
                        }
                    }

                    // Logs only when the coarse value actually changes, not on every callback.
                    if (orientation != previousOrientation) {
                        Helper.logDebug("SQUAWKER", "ShowSquawkSendForm: onOrientationChanged(), new orientation = " + orientation);
                    }
                }

            };
        }

    }



    /**
     * Dispatches on the request codes used by this form. Code 3 restarts location listening. Codes
     * 100 and 200 stop orientation tracking and, on RESULT_OK, ask for a description. Code 300
     * stores the picked image URI and asks for a description. Code 400 only logs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 3) {
            MainActivity.locationServicesEnabled = PhoneLocationListener.listenForCoordinates(ShowSquawkSendForm.this);
        } else if ((requestCode == 100) || (requestCode == 200)) {
            // Stopped whatever the result code, so a cancelled camera session also stops tracking.
            orientationEventListener.disable();
            Helper.logDebug("SQUAWKER", "ShowSquawkSendForm: onActivityResult(), fileUri = " + fileUri);
            Helper.logAvailableMemory("photo taken", this);

            // Show a dialog where user can enter description of picture/photo
            if (resultCode == RESULT_OK) {
                DialogFragment newFragment = new PictureDescriptionDialogFragment();
                newFragment.show(getFragmentManager(), "DESCRIPTION DIALOG");
            }

        } else if (requestCode == 300) {
            if (resultCode == RESULT_OK) {
                // The picked image replaces any earlier photo URI in the static fileUri, which
                // UploadImageTask then uploads.
                fileUri = data.getData();
                Helper.logDebug("SQUAWKER", "ShowSquawkSendForm: onActivityResult(), selectedImageUri = " + fileUri);
                // Show a dialog where user can enter description of picture/photo
                if (resultCode == RESULT_OK) {
                    DialogFragment newFragment = new PictureDescriptionDialogFragment();
                    newFragment.show(getFragmentManager(), "DESCRIPTION DIALOG");
                }
            }

        } else if(requestCode == 400) {
            Helper.logDebug("SQUAWKER", "ShowSquawkSendForm: onActivityResult(), requestCode = Constants.VIDEO_STREAM");
            Helper.logDebug("SQUAWKER", "ShowSquawkSendForm: onActivityResult(), Constants.DISPLAY_TITLE = " + Constants.DISPLAY_TITLE);
        }
    }


    /**********************************************************************************************
     * Following two methods are part of the dialog listener interfaces. Both
     *  dismiss the dialog that called them.
     *********************************************************************************************/

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // User touched the dialog's positive button
        String dialogTag = dialog.getTag();
        // The tag is read before dismiss, and it must match the tag passed to show(): "DESCRIPTION
        // DIALOG" or "DISTANCE DIALOG". Any other tag is only logged.
        dialog.dismiss();
        if (dialogTag.equals("DESCRIPTION DIALOG")) {
            Helper.logDebug("SQUAWKER", "ShowSquawkSendForm: onDialogPositiveClick(), Sending picture/photo and description");
            Helper.logAvailableMemory("photo description entered", this);
            // Waits for a squawk id from the server before the upload task starts, because the
            // multipart request carries MainActivity.currentSquawkId.
            Helper.waitForSquawkIdFromServer();
            UploadImageTask uploadImageTask = new UploadImageTask();
            uploadImageTask.execute();
        } else if (dialogTag.equals("DISTANCE DIALOG")) {
            Helper.logDebug("SQUAWKER", "ShowSquawkSendForm: onDialogPositiveClick(), Sending bearing and distance");
            Helper.hideKeyboard(ShowSquawkSendForm.this);
            JsonHttpHandler jsonHttpHandler = new JsonHttpHandler(ShowSquawkSendForm.this);
            // Sends the bearing and distance that were left in MainActivity statics by the bearing
            // button and the distance dialog.
            RequestParams params = jsonHttpHandler.setUpRequestParams("MESSAGE", MainActivity.bearingToSquawk, MainActivity.distanceToSquawk);
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(Constants.WEB_UPLOAD_ADDRESS,  params, jsonHttpHandler);

        } else {
            Log.e("SQUAWKER", "ShowSquawkSendForm: onDialogPositiveClick(), DialogFragment tag unknown - " + dialogTag);
        }

    }

    /**
     * Cancelling either dialog only closes it. No upload or post happens, and the captured message
     * and fileUri stay as they were.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // User touched the dialog's cancel button
        dialog.dismiss();
        Helper.logDebug("SQUAWKER", "ShowSquawkSendForm: onDialogNegativeClick(), Cancelled picture/photo and description");

    }

    /**
     * Closes this form straight away with finish(), rather than using the default back handling.
     */
    @Override
    public void onBackPressed() {
        Helper.logDebug("SQUAWKER", "ShowSquawkSendForm: onBackPressed(), finishing");
        super.finish();
    }

    /**
     * Runs the multipart image upload off the UI thread. Its File parameters are ignored; the
     * image comes from the static fileUri, and the result decides which toast appears.
     */
    class UploadImageTask extends AsyncTask<File, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on the UI thread after the upload. A short toast confirms success, and a long toast
         * plus an error log report failure.
         */
        @Override
        protected void onPostExecute(Boolean uploadSuccessful) {
            super.onPostExecute(uploadSuccessful);
            if (uploadSuccessful) {
                Toaster.displayMessage(ShowSquawkSendForm.this, "SUCCESS: Photo/Picture uploaded!", Toast.LENGTH_SHORT);
                Helper.logDebug("SQUAWKER", "ShowSquawkSendForm: onPostExecute(), SUCCESS: Photo/Picture uploaded!");
            } else {
                Toaster.displayMessage(ShowSquawkSendForm.this, "ERROR: Photo/Picture not uploaded.", Toast.LENGTH_LONG);
                Log.e("SQUAWKER", "ShowSquawkSendForm: onPostExecute(), ERROR: Photo/Picture not uploaded.");

            }
        }

        @Override
        protected Boolean doInBackground(File... uri) {
            return doFileUpload();
        }

        /**
         * Builds the image file from fileUri, sends it with location, device, address choice,
         * message, description, type, rotation and pin as one multipart request, and updates
         * MainActivity's squawk id and status from the reply. It returns true only for HTTP 200.
         * Any exception returns false, and multiPart.cleanup() runs in every case.
         */
        private boolean doFileUpload() {

            HttpClient multiPart = new HttpClient();
            boolean uploadSuccessful = true;
            Helper.logAvailableMemory("doFileUpload() start", ShowSquawkSendForm.this);

            try {
                // If the location never becomes set, the upload still continues; it only shows the
                // current lat and long values.
                if (!Helper.waitForLatLongToBeSet()) {
                    Toaster.displayMessage(ShowSquawkSendForm.this, "ERROR in Send Form: lat = " + MainActivity.lat + ", long = " + MainActivity.log, Toast.LENGTH_LONG);
                }
                ContentResolver cr = getContentResolver();
                ImageHandler imageHandler = new ImageHandler(ShowSquawkSendForm.this, fileUri);

                Helper.logAvailableMemory("getImageFile() start", ShowSquawkSendForm.this);
                // ImageHandler produces the file actually sent, using the content resolver so
                // gallery content URIs work as well as camera file URIs.
                File imageFile = imageHandler.getImageFile(cr, 100, -1);
                Helper.logAvailableMemory("getImageFile() end", ShowSquawkSendForm.this);

                Helper.logDebug("SQUAWKER", "ShowSquawkSendForm: doFileUpload(), imageDesc = " + MainActivity.imageDesc + ", orientation = " + orientation);
                Helper.logDebug("SQUAWKER", "ShowSquawkSendForm: doFileUpload() Start, fileName is " + imageFile.getName());

                multiPart.connectForMultipart("PHOTO", MainActivity.currentSquawkId);

                multiPart.addFormData("lat", Double.toString(MainActivity.lat));
                multiPart.addFormData("log", Double.toString(MainActivity.log));
                multiPart.addFormData("acc", Double.toString(MainActivity.acc));
                multiPart.addFormData("prov", MainActivity.prov);
                multiPart.addFormData("mac", MainActivity.deviceId);
                multiPart.addFormData("group", "" + Constants.groupNumber);
                multiPart.addFormData("addr", MainActivity.showStreet);
                multiPart.addFormData("message", message);
                multiPart.addFormData("desc", MainActivity.imageDesc);
                multiPart.addFormData("type", MainActivity.squawkType);
                // Sends the coarse orientation captured while the camera was open, or -1 if the
                // listener never fired.
                multiPart.addFormData("rotate", Integer.toString(orientation));
                multiPart.addFormData("pin", pin);
                multiPart.addFormData("currentSquawkId", "" + MainActivity.currentSquawkId);
                multiPart.addFilePart("file", imageFile);

                multiPart.finishMultipart();
                // Cleared after the request is sent, so the next upload does not reuse this
                // description.
                MainActivity.imageDesc = "";

                int statusCode = multiPart.getResponseCode();
                // The server's squawk id replaces the local one. A zero id is only logged, and the
                // in-progress status is then left unchanged.
                MainActivity.currentSquawkId = multiPart.getCurrentSquawkId();

                if (MainActivity.currentSquawkId == 0) {
                    // We should always receive a non-zero currentSquawkId.
                    Log.e("SQUAWKER", "ShowSquawkSendForm: " + "doFileUpload(), client.getCurrentSquawkId() should never return zero");
                    Throwable e = new Exception("ShowSquawkSendForm" + "doFileUpload(), client.getCurrentSquawkId() should never return zero");
                    e.printStackTrace();

                }  else {
                    // Set currentSquawkStatus to SQUAWKING_IN_PROGRESS.
                    MainActivity.currentSquawkStatus = 1;
                    Helper.logDebug("SQUAWKER", "ShowSquawkSendForm: doFileUpload() End, set SQUAWKING_IN_PROGRESS, MainActivity.currentSquawkStatus is now " + MainActivity.currentSquawkStatus);
                }

                Helper.logDebug("SQUAWKER", "ShowSquawkSendForm: doFileUpload() End, Received MainActivity.currentSquawkId = " +
                        MainActivity.currentSquawkId);
                Helper.logDebug("SQUAWKER", "ShowSquawkSendForm: doFileUpload() End, Received responseCode = " + statusCode);
                Helper.logAvailableMemory("doFileUpload() end", ShowSquawkSendForm.this);

                // Success depends only on the HTTP status; a 200 with a zero squawk id still
                // counts as success.
                if(statusCode != 200){
                    uploadSuccessful = false;
                }
                return uploadSuccessful;

            } catch (Exception e) {
                Log.e("SQUAWKER", "ShowSquawkSendForm: doFileUpload(), Exception - " + e.getMessage());
                e.printStackTrace();
                uploadSuccessful = false;
                return uploadSuccessful;

            } finally {  // cleanup request
                multiPart.cleanup();
            }
        }
    }

    /**********************************************************************************************
     * Start of compass/direction detection code, using the accelerometer and magnetometer.
     *********************************************************************************************/

    private void listenForDirectionChange() {
        // Only fetches the default accelerometer and magnetometer. Registration happens in
        // onResume, so readings arrive only while the form is in the foreground.
        Helper.logDebug("SQUAWKER", "ShowSquawkSendForm: listenForDirectionChange(), started");

        bearingText = (TextView) findViewById(R.id.bearingText);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

    }

    /**
     * Accuracy changes are ignored; the bearing uses whatever readings arrive.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mGravity = event.values;
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = event.values;
        }

        if (mGravity != null && mGeomagnetic != null) {
            long currentTime = new Date().getTime();
            if ((currentTime - prevTime) > 500L) {	// Update at most every half second
                prevTime = currentTime;

                float R[] = new float[9];
                float I[] = new float[9];
                // Returns false when the readings cannot give a rotation matrix. In that case the
                // bearing and its label keep their previous values.
                boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
                if (success) {
                    float orientation[] = new float[3];
                    SensorManager.getOrientation(R, orientation);

                    // The azimuth runs from -π to π radians. For example, -0.5 rad times 57.2958
                    // is -28.6, which truncates to -28 and is then wrapped to 332 below.
                    bearing = (int)(orientation[0]*conversionFactor);

                    // Wrapping negatives by adding 360 turns -1…-180 into 359…180, so the bearing
                    // always lies in 0–359.
                    if (bearing < 0) {
                        bearing = 360 + bearing;
                    }

                    bearingText.setText("" + bearing + " degrees");
                }
            }
        }
    }


    /**
     * Marks the form active again and lets Helper close it if a notification has arrived.
     */
    @Override
    public void onStart() {
        super.onStart();
        Helper.logDebug("SQUAWKER", "ShowSquawkSendForm: onStart()");
        active = true;
        Helper.finishIfNotificationReceived(ShowSquawkSendForm.this);

    }

    @Override
    public void onStop() {
        super.onStop();
        Helper.logDebug("SQUAWKER", "ShowSquawkSendForm: onStop()");
        active = false;
    }

    /**
     * Starts compass updates. It relies on listenForDirectionChange having already set
     * sensorManager and both sensors in onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Helper.logDebug("SQUAWKER", "ShowSquawkSendForm: onResume()");
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Unregisters both sensors together, so no sensor callbacks arrive while the form is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Helper.logDebug("SQUAWKER", "ShowSquawkSendForm: onPause()");
        sensorManager.unregisterListener(this);
    }

    /**
     * Stops orientation tracking in case the activity is destroyed while the camera flow still has
     * it enabled.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Helper.logDebug("SQUAWKER", "ShowSquawkSendForm: onDestroy()");
        orientationEventListener.disable();

    }

    // ComponentCallbacks2 Interface overrides

    @Override
    public void onTrimMemory(int level) {
        // Only logs free memory and the trim level by name; no memory is released here.
        Helper.logAvailableMemory("onTrimMemory()", this);
        switch (level) {
            case TRIM_MEMORY_RUNNING_MODERATE:
                Helper.logDebug("MEMORY", "TRIM_MEMORY_RUNNING_MODERATE");
                break;
            case TRIM_MEMORY_RUNNING_LOW:
                Helper.logDebug("MEMORY", "TRIM_MEMORY_RUNNING_LOW");
                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
                Helper.logDebug("MEMORY", "TRIM_MEMORY_RUNNING_CRITICAL");
                break;
            case TRIM_MEMORY_UI_HIDDEN:
                Helper.logDebug("MEMORY", "TRIM_MEMORY_UI_HIDDEN");
                break;
            case TRIM_MEMORY_BACKGROUND:
                Helper.logDebug("MEMORY", "TRIM_MEMORY_BACKGROUND");
                break;
            case TRIM_MEMORY_MODERATE:
                Helper.logDebug("MEMORY", "TRIM_MEMORY_MODERATE");
                break;
            case TRIM_MEMORY_COMPLETE:
                Helper.logDebug("MEMORY", "TRIM_MEMORY_COMPLETE");
                break;
            default:
                Helper.logDebug("MEMORY", "default");
        }

    }
}
