/*
 * Shows one squawk's comment thread: the first comment fills the fixed views and sets the map
 * position, and each later comment is added as generated views in a dynamic list. onCreate reads
 * squawkId, type and groupNumber from the intent. If the group differs from Constants.groupNumber,
 * it restarts the screen for that group and builds nothing. Otherwise it loads the comments
 * through CommentDAO, marks the squawk viewed through SquawkDAO, and stores the first comment's
 * position in static fields that onMapReady reads later. The buttons copy the squawk id and type
 * into MainActivity statics before posting a forward request or opening the send form.
 */
package news.squawker.activity;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import mehdi.sakout.fancybuttons.FancyButton;

import news.squawker.R;
import news.squawker.common.Constants;
import news.squawker.common.Helper;
import news.squawker.comms.JsonHttpHandler;
import news.squawker.comms.PhoneLocationListener;
import news.squawker.database.Comment;
import news.squawker.database.CommentDAO;
import news.squawker.database.Squawk;
import news.squawker.database.SquawkDAO;
import news.squawker.fragment.SignInDialogFragment;

/**
 * Implements OnMapReadyCallback so the map fragment calls onMapReady once the map has loaded. It
 * implements SignInDialogListener so the reply button can go through onDialogPositiveClick.
 */
public class ViewMapMessagesPhotos extends FragmentActivity implements OnMapReadyCallback, SignInDialogFragment.SignInDialogListener {

    /**
     * The squawk_* fields are static, so each onCreate overwrites them and they outlive any one
     * instance. onMapReady and the click handlers read these fields after onCreate has returned.
     */
    private static int squawk_groupNumber = -1;
    private static long squawk_squawkId = 0;
    private static String squawk_type = "";
    private static Double squawk_latitude = 0.0;
    private static Double squawk_longitude = 0.0;
    /**
     * Copied from the first comment. onMapReady only tests it against "F"; any other value gives
     * the wide map view with no marker.
     */
    private static String squawk_show_street = "P";
    /**
     * Opened and closed within onCreate; nothing else in the class uses it.
     */
    private CommentDAO commentDAO;

    /**
     * Set when onCreate hands off to Helper.restartScreen, so that the next onStart skips the
     * notification check once and clears the flag.
     */
    private static boolean screenRestarting = false;

    private static SimpleDateFormat simpleDisplayDateFormat = new SimpleDateFormat("hh:mm a ', ' E, dd-MM-yyyy", Locale.ENGLISH);

    /** This is the first method called when this activity is run */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Helper.logAvailableMemory("ViewMapMessagesPhotos: onCreate(), start ", this);

        Helper.ensureAllCommsRunning(this);

        Bundle extras = getIntent().getExtras();
        // Bundle getters return 0 for a missing long or int key and null for a missing string key.
        squawk_squawkId = extras.getLong("squawkId");
        squawk_type = extras.getString("type");
        squawk_groupNumber = extras.getInt("groupNumber");

        // A squawk from a group other than the loaded one is not drawn here. The notification flag
        // is raised, the screen is restarted for that group and the configuration refreshed, and
        // this instance builds no views.
        if (squawk_groupNumber != Constants.groupNumber) {
            MainActivity.notificationReceived = true;
            screenRestarting = true;
        	Helper.restartScreen(squawk_groupNumber, this);
    		Constants.refreshConfiguration(this);
		}
        else {
            // The layout must be inflated before any findViewById call below; the restart branch
            // never inflates it.
            setContentView(R.layout.view_map_messages_photos);
            Helper.setScreenLayout(this);
            
            Helper.setHeaderImage((LinearLayout)findViewById(R.id.header), this);
            Helper.setFooterImage((LinearLayout)findViewById(R.id.footer), Constants.ANIMAL_SOUND + " details", this);

            LinearLayout linearLayoutDynamic = (LinearLayout) findViewById(R.id.linearLayoutDynamic);

            // An eight-slot parameter array that is passed unchanged to Helper.configureButton,
            // which defines what each slot means. displayControllers builds the same values again
            // for its own buttons.
            String[] buttonParameters = new String[]{"0", null, null, null, null, "18", null, "52"};
            setUpForwardMessageButton(buttonParameters);
            setUpMessageBackButton(buttonParameters);

            List<Comment> allCommentsForSquawk;

            // The comments are read once and the DAO is closed straight away; everything below
            // works from this list.
            commentDAO = new CommentDAO(this);
            commentDAO.open();
            allCommentsForSquawk = commentDAO.getCommentsBySquawkId(squawk_squawkId);
            commentDAO.close();

            Helper.logDebug("SQUAWKER", "ViewMapMessagesPhotos: allCommentsForSquawk = " + allCommentsForSquawk.size());

            // Work out the width and height for the image use the display  to get the size of the screen
            Display display = getWindowManager().getDefaultDisplay();
            // Only the screen width is passed on, to displayPhoto, which uses it to scale every
            // photo.
            Point size = new Point();
            display.getSize(size);
            int screenWidth = size.x;
            int screenHeight = size.y;

            if(allCommentsForSquawk!=null) {

                // With an empty list the inflated layout is left as it is: no map request, no
                // colours and no touch handling on the map cover.
                if(!allCommentsForSquawk.isEmpty()) {

                    Helper.logAvailableMemory("ViewMapMessagesPhotos: allCommentsForSquawk", this);

                    // Get the first comment for this squawk
                    Comment firstComment = allCommentsForSquawk.get(0);
                    Helper.logDebug("SQUAWKER", "ViewMapMessagesPhotos: firstComment is " + firstComment);
                    squawk_latitude = firstComment.getLatitude();
                    squawk_longitude = firstComment.getLongitude();
                    squawk_show_street = firstComment.getShowStreet();

                    SquawkDAO squawkDAO = new SquawkDAO(this);
                    squawkDAO.open();
                    Squawk firstSquawk = squawkDAO.getSquawkBySquawkId(squawk_squawkId);
                    // The viewed flag is written back only when it changes, so later visits do not
                    // update the row again.
                    if(!firstSquawk.isViewed()) {
                        firstSquawk.setViewed(true);
                        squawkDAO.updateSquawk(firstSquawk);
                    }
                    squawkDAO.close();

                    // The loop further down starts index at 1 because comment 0 is shown in the
                    // fixed views.
                    int index=0;
                    // The defaults are black text on white. The AMBER and RED types replace both
                    // colours and also paint the scroll view and sub-heading; any other type keeps
                    // the defaults and the layout's own backgrounds.
                    int foregroundColour = Color.parseColor("#000000");
                    int backgroundColour = Color.parseColor("#FFFFFF");

                    ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
                    LinearLayout subHeadingLayout = (LinearLayout) findViewById(R.id.sub_heading);

                    if(squawk_type.equals("AMBER")) {
                        foregroundColour = Color.parseColor("#000000");
                        backgroundColour = Color.parseColor("#F79646");
                        scrollView.setBackgroundColor(backgroundColour);
                        subHeadingLayout.setBackgroundColor(backgroundColour);
                    }
                    else if(squawk_type.equals("RED")) {
                        foregroundColour = Color.parseColor("#FFFFFF");
                        backgroundColour = Color.parseColor("#D23641");
                        scrollView.setBackgroundColor(backgroundColour);
                        subHeadingLayout.setBackgroundColor(backgroundColour);
                    }

                    TextView nameTextView = (TextView) findViewById(R.id.name);
                    String timestamp = Helper.getDisplayDateInLocalTimeZone(firstComment.getTimestamp());
                    nameTextView.setText(firstComment.getName() + " " + timestamp);
                    nameTextView.setTextSize(18);
                    nameTextView.setTextColor(foregroundColour);

                    TextView addressTextView = (TextView) findViewById(R.id.address);
                    addressTextView.setText(firstComment.getAddress());
                    addressTextView.setTextSize(18);
                    addressTextView.setTextColor(foregroundColour);

                    // The first comment's buttons go into the row defined in the layout; each
                    // later comment gets a newly created row.
                    displayControllers(firstComment, (LinearLayout) findViewById(R.id.controllers_layout));

                    // Put the first message up in the text view
                    TextView messageTextView = (TextView) findViewById(R.id.message);
                    String textMessage = firstComment.getMessage();

                    // Add bearing and distance to message text
                    if (firstComment.getBearing() != null && !firstComment.getBearing().isEmpty()) {
                        if (!textMessage.isEmpty()) {
                            textMessage += "\n";
                        }
                        textMessage += "Bearing: " + firstComment.getBearing()
                                + " degrees, Est Distance: " + firstComment.getDistance() + " km";
                    }

                    // A blank or whitespace-only result is replaced by a placeholder, so the view
                    // is never empty.
                    if (textMessage.trim().length() == 0) {
                        textMessage = "No text message received";
                    }
                    messageTextView.setText(textMessage);
                    messageTextView.setTextSize(18);
                    messageTextView.setTextColor(foregroundColour);

                    // Add the map
                    // Obtain the map from the MapFragment.
                    MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
                    // Get notified when the map is ready to be used.
                    mapFragment.getMapAsync(this);

                    // The first comment's photo is the first item in the dynamic list, above the
                    // later comments. If it can't be opened or decoded, a full-width text line
                    // takes its place.
                    if (firstComment.getImageLocation() != null && !firstComment.getImageLocation().isEmpty()) {
                        Helper.logDebug("SQUAWKER", "ViewMapMessagesPhotos: Photo is " + firstComment.getImageLocation() + ", with description - " + firstComment.getMessage());
                        try {
                            displayPhoto(screenWidth, firstComment, linearLayoutDynamic, foregroundColour, backgroundColour);
                        } catch (IOException e) {
                            e.printStackTrace();
                            displayText("Unable to display photo", linearLayoutDynamic, foregroundColour, backgroundColour, 100);
                        }
                    }

                    // The dynamic list takes the same background as its generated views, so gaps
                    // between them match.
                    linearLayoutDynamic.setBackgroundColor(backgroundColour);

                    // Each later comment adds, in order: name and time at 80% width, "Near" plus
                    // the address at 85%, then either its photo or its text, then its button row
                    // and a separator line.
                    for(index=1; index<allCommentsForSquawk.size(); index++) {
                        Comment comment = allCommentsForSquawk.get(index);

                        String timestampText = comment.getName() + " " + Helper.getDisplayDateInLocalTimeZone(comment.getTimestamp());
                        displayText(timestampText, linearLayoutDynamic, foregroundColour, backgroundColour, 80);
                        String addressText = "Near " +comment.getAddress();
                        displayText(addressText, linearLayoutDynamic, foregroundColour, backgroundColour, 85);

                        // A comment with a photo shows its message only as the photo caption,
                        // without the bearing and distance text.
                        if (comment.getImageLocation() != null && !comment.getImageLocation().isEmpty()) {
                            if(comment.getImageLocation()!=null) {
                                Helper.logDebug("SQUAWKER", "ViewMapMessagesPhotos: Photo " + index + " is " + comment.getImageLocation() + "," + comment.getMessage());
                                try {
                                    displayPhoto(screenWidth, comment, linearLayoutDynamic, foregroundColour, backgroundColour);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    displayText("Unable to display photo", linearLayoutDynamic, foregroundColour, backgroundColour, 100);
                                }
                            }
                        }
                        else {
                            Helper.logDebug("SQUAWKER", "ViewMapMessagesPhotos: Comment " + index + " is " + comment.getMessage());
                            String commentMessage = comment.getMessage();

                            // Add bearing and distance to message text
                            if (comment.getBearing() != null && !comment.getBearing().isEmpty()) {
                                if(!commentMessage.isEmpty()) {
                                    commentMessage += "\n";
                                }
                                commentMessage += "Bearing: " + comment.getBearing()
                                + " degrees, Est Distance: " + comment.getDistance() + " km";
                            }

                            displayText(commentMessage, linearLayoutDynamic, foregroundColour, backgroundColour, 100);
                        }

                        // Each comment gets its own row, so its buttons capture that comment for
                        // the video link and the controls screen.
                        LinearLayout controllersLinearLayout = createLinearLayout(LinearLayout.HORIZONTAL);
                        linearLayoutDynamic.addView(controllersLinearLayout);
                        displayControllers(comment, controllersLinearLayout);

                        displayLine(linearLayoutDynamic, foregroundColour, backgroundColour);
                    }

                    final ScrollView scroll = (ScrollView) findViewById(R.id.scrollView);
                    ImageView coverer = (ImageView) findViewById(R.id.transparentImageOverMap);
                    // A transparent image over the map sorts touches between the map and the
                    // ScrollView around it. On down and move it stops the ScrollView intercepting
                    // and returns false, so the event falls through to the map and drags pan the
                    // map instead of scrolling. On up it allows interception again.
                    coverer.setOnTouchListener(new ImageView.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            int action = event.getAction();
                            switch (action) {
                                case MotionEvent.ACTION_DOWN:
                                    // Disallow ScrollView to intercept touch events.
                                    scroll.requestDisallowInterceptTouchEvent(true);
                                    // Disable touch on transparent view
                                    return false;

                                case MotionEvent.ACTION_UP:
                                    // Allow ScrollView to intercept touch events.
                                    scroll.requestDisallowInterceptTouchEvent(false);
                                    // Returning true consumes the up event once scrolling is
                                    // allowed again; other actions are also consumed by the
                                    // default branch.
                                    return true;

                                case MotionEvent.ACTION_MOVE:
                                    scroll.requestDisallowInterceptTouchEvent(true);
                                    return false;

                                default:
                                    return true;
                            }
                        }
                    });
                }
            }
        }
        
        Helper.logAvailableMemory("ViewMapMessagesPhotos: onCreate(), end ", this);
    }

    /**
     * Create a LinearLayout.
     */
    private LinearLayout createLinearLayout(int orientation) {
        // The row is full width with wrap-content height; the caller gives the orientation.
        LinearLayout newLinearLayout = new LinearLayout(this);
        newLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        newLinearLayout.setOrientation(orientation);
        return newLinearLayout;
    }

    /**
     * Displays the given string in the given linear layout in textview
     */
    private void displayText(String text, LinearLayout linearLayout, int foregroundColour, int backgroundColour, int percentWide) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(18);
        textView.setTextColor(foregroundColour);
        textView.setBackgroundColor(backgroundColour);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The width is a percentage of Constants.SCREEN_WIDTH_PX, not of the parent's width.
        // Multiplying before dividing keeps the integer result exact; for example, 1080 px at 85
        // gives 91800 / 100 = 918 px.
        params.width = Constants.SCREEN_WIDTH_PX * percentWide / 100;
        textView.setLayoutParams(params);
        linearLayout.addView(textView);
    }

    /**
     * Displays the comment controllers on the linear layout
     */
    private void displayControllers(final Comment comment, LinearLayout linearLayout) {

        // View video button
        String[] buttonParameters = new String[]{"0", null, null, null, null, "18", null, "52"};
        // Adds three items side by side to the given row: the video button, the rating text and
        // the controls button.
        FancyButton viewVideoButton = Helper.configureButton(this, null, null, -1, buttonParameters);
        viewVideoButton.setText("view video");
        // Without a stream id, the button is drawn at 30% opacity and gets no click listener, so
        // tapping it does nothing.
        if(comment.getStreamUrl().length()>0) {
            viewVideoButton.getBackground().setAlpha(Constants.BUTTON_COLOUR_ALPHA);
            viewVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                // Will be called when a user clicks the button
                    Intent webPageIntent = new Intent(ViewMapMessagesPhotos.this, WebPageActivity.class);
                    // WebPageActivity reads these static fields, so they must be set before
                    // startActivity, and the stream id is added as the videoId query value.
                    WebPageActivity.urlToLoad = Constants.STREAM_PLAYBACK_ADDRESS + "?videoId=" + comment.getStreamUrl();
                    WebPageActivity.portrait = false;
                    startActivity(webPageIntent);
                }
            });
        }
        else {
            viewVideoButton.setAlpha(0.3f);
        }
        linearLayout.addView(viewVideoButton);

        // Overall rating
        TextView overallRatingTextView = new TextView(this);
        overallRatingTextView.setText("verification\n" + comment.getOverallRating());
        overallRatingTextView.setTextSize(18);
        overallRatingTextView.setTextColor(Color.parseColor(Constants.BUTTON_TEXT_COLOUR));
        overallRatingTextView.setGravity(Gravity.CENTER);
        // The border drawable is looked up by name at runtime rather than through a generated R
        // constant.
        overallRatingTextView.setBackground(ContextCompat.getDrawable(this, getResources().getIdentifier("display_border", "drawable", getPackageName())));

        LinearLayout.LayoutParams ratingLayoutParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT);
        ratingLayoutParams.setMargins(7, 15, 7, 0);
        ratingLayoutParams.weight = 1.0f;
        overallRatingTextView.setLayoutParams(ratingLayoutParams);
        linearLayout.addView(overallRatingTextView);

        // Controls button
        FancyButton controlsButton = Helper.configureButton(this, null, null, -1, buttonParameters);
        controlsButton.setText("controls");
        controlsButton.getBackground().setAlpha(Constants.BUTTON_COLOUR_ALPHA);
        controlsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The controls screen opens only when Helper.checkLocationSet returns true. The
                // comment object travels as an intent extra, so Comment must be Serializable or
                // Parcelable.
                if(Helper.checkLocationSet(ViewMapMessagesPhotos.this)) {
                // Will be called when a user clicks the button
                    MainActivity.currentSquawkId = squawk_squawkId;
                    Intent controlPanelIntent = new Intent(ViewMapMessagesPhotos.this, ControlPanelActivity.class);
                    controlPanelIntent.putExtra("comment", comment);
                    startActivity(controlPanelIntent);
                }
            }
        });
        linearLayout.addView(controlsButton);
    }

    /**
     * Add a line to separate the comments
     */
    private void displayLine(LinearLayout linearLayout, int foregroundColour, int backgroundColour) {
        // A 40 px tall full-width row holds a 1 px black line centred vertically, which leaves
        // space above and below the line. FILL_PARENT behaves the same as MATCH_PARENT.
        LinearLayout linearLayoutLine = new LinearLayout(this);
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 40);

        // Now use this params to create the linear layout
        linearLayoutLine.setGravity(Gravity.CENTER_VERTICAL);
        linearLayoutLine.setLayoutParams(separatorParams);
        linearLayout.addView(linearLayoutLine);

        // Put the line in another linear layout, within this one
        TextView line = new TextView(this);
        line.setBackgroundColor(Color.BLACK);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 1);

        // Now use this params to add the line to the line linear layout
        line.setLayoutParams(lineParams);
        linearLayoutLine.addView(line);
    }

	/**
	 * Code to display a photo in the linearLayoutDynamic layout
	 * Requires the width of the screen
	 */
    private void displayPhoto(int screenWidth, Comment comment, LinearLayout linearLayout, int foregroundColour, int backgroundColour) throws IOException {

        Helper.logDebug("SQUAWKER", "ViewMapMessagesPhotos: displayPhoto() started");

    	// Photo description at the top if there is one
        if(comment.getMessage()!=null && !comment.getMessage().isEmpty()) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;

            TextView textView = new TextView(this);
            textView.setText(comment.getMessage());
            textView.setTextSize(18);
            textView.setTextColor(foregroundColour);
            textView.setBackgroundColor(backgroundColour);
            textView.setLayoutParams(params);
            linearLayout.addView(textView);

            Helper.logDebug("SQUAWKER", "ViewMapMessagesPhotos: displayPhoto() finished");
        }

        // Add a border in packed layout
        LinearLayout borderLinearLayout1 = addBorder(linearLayout);

        // Set up the image View
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        ImageView imageView = new ImageView(this);

        // Make the bitmap and set the image
        Uri imageUri = Uri.parse("file://" + comment.getImageLocation());
        
        // Get the bitmap and resize it
        Bitmap bitmap = getBitmapFromUri(imageUri);
        // A null decode is turned into an IOException, so callers show the "Unable to display
        // photo" text as they do for open failures.
        if (bitmap == null) {
            throw new IOException("ViewMapMessagesPhotos: displayPhoto(), " + imageUri + " could not be decoded");
        }
        int bitmapHeight = bitmap.getHeight();
        int bitmapWidth = bitmap.getWidth();
        // The ratio is the aspect ratio (height over width) at which a screen-wide image would be
        // 1000 px tall. With a width of 1080 the ratio is about 0.926. A 3000x4000 photo (1.333)
        // is capped at height 1000, width 3000*1000/4000 = 750. A 4000x3000 photo (0.75) takes the
        // screen width, height 3000*1080/4000 = 810.
        float ratio = (float)1000/screenWidth;
        if((float)bitmapHeight/bitmapWidth>ratio) {
        	// Make the new image height 1000 and calculate the width
            bitmapWidth = bitmapWidth * 1000 / bitmapHeight;
            bitmapHeight = 1000;
        }
        else {
        	// Make the new image width the screen width and calculate the height
            bitmapHeight = bitmapHeight * screenWidth / bitmapWidth;
            bitmapWidth = screenWidth;
        }
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, true);
        // The full-size bitmap is recycled once the scaled copy exists, to release its memory;
        // from then on only scaledBitmap is used.
        bitmap.recycle();

        imageView.setImageBitmap(scaledBitmap);
        imageView.setLayoutParams(params);
        
        imageView.setAdjustViewBounds(true);
        
        // Add another border in packed layout
        LinearLayout borderLinearLayout2 = addBorder(borderLinearLayout1);
        borderLinearLayout1.setBackgroundColor(Color.TRANSPARENT);

        // Now add the image to the second border
        borderLinearLayout2.addView(imageView);

        Helper.logDebug("SQUAWKER", "ViewMapMessagesPhotos: displayPhoto() finished");
    }

    /**
     * Adds a border in the layout
     */
    private LinearLayout addBorder(LinearLayout parent) {

        // The outer layout fills its parent, centres its content and adds 5 px padding. The
        // returned frame inside it wraps its content and draws the border drawable.
        LinearLayout borderLinearLayout = new LinearLayout(this);
        borderLinearLayout.setOrientation(LinearLayout.VERTICAL);
        borderLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        borderLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        borderLinearLayout.setPadding(5, 5, 5, 5);
        parent.addView(borderLinearLayout);

        LinearLayout photoFrameLayout = new LinearLayout(this);
        photoFrameLayout.setOrientation(LinearLayout.VERTICAL);
        photoFrameLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        photoFrameLayout.setBackground(ContextCompat.getDrawable(this, getResources().getIdentifier
                ("custom_border_black", "drawable", getPackageName())));

        borderLinearLayout.addView(photoFrameLayout);
        return photoFrameLayout;
    }

    /**
     * Gets bitmap image from URI
     */
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor;
        // The existence check only logs. The open below runs either way, so a missing file shows
        // up as the IOException thrown by openFileDescriptor.
        if(new File(uri.getPath()).exists()){
            Helper.logDebug("SQUAWKER", "ViewMapMessagesPhotos: getBitmapFromUri() " + uri.getPath() + "does exist");
        } else {
            Log.e("SQUAWKER","ViewMapMessagesPhotos: getBitmapFromUri() " + uri.getPath() + "does not exist");
        }

        parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        // BitmapFactory returns null when the data can't be decoded; displayPhoto turns that null
        // into an exception.
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        // The descriptor is closed only after decoding has finished reading from it.
        parcelFileDescriptor.close();
        return image;
    }

    @Override
    public void onMapReady(GoogleMap map) {

        // Uses the static position stored from the first comment; if onCreate did not set it, the
        // 0.0 defaults are used.
        LatLng coordinates = new LatLng(squawk_latitude, squawk_longitude);

        // The my-location layer needs location permission. A SecurityException is caught so the
        // camera is still moved below.
        try {
            map.setMyLocationEnabled(true);
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }

        // "F" gives street-level zoom 18 with a marker; any other value gives zoom 12 and no
        // marker.
        if(squawk_show_street.equals("F")) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinates, 18));
            map.addMarker(new MarkerOptions()
                    .title(Constants.ANIMAL_SOUND + " location")
                    .snippet("")
                    .position(coordinates));
        } else {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinates, 12));
        }
    }

    protected void setUpForwardMessageButton(String[] buttonParameters) {
        // Binds to the button defined in the layout, by id.
        FancyButton forwardMessageButton = Helper.configureButton(this, R.id.btn_forward_message, null, -1, buttonParameters);
        forwardMessageButton.setText("tell more people");
        forwardMessageButton.getBackground().setAlpha(Constants.BUTTON_COLOUR_ALPHA);
        forwardMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forwarding happens only when Helper.checkLocationSet returns true. The
                // JsonHttpHandler builds the request parameters and also receives the asynchronous
                // response.
                if(Helper.checkLocationSet(ViewMapMessagesPhotos.this)) {
                    // Will be called when a user clicks the button
                    // Forward the message
                    MainActivity.currentSquawkId = squawk_squawkId;
                    JsonHttpHandler jsonHttpHandler = new JsonHttpHandler(ViewMapMessagesPhotos.this);
                    RequestParams params = jsonHttpHandler.setUpRequestParams("REHOWL");
                    AsyncHttpClient client = new AsyncHttpClient();
                    client.post(Constants.WEB_UPLOAD_ADDRESS, params, jsonHttpHandler);
                }
            }
        });  
    }

    protected void setUpMessageBackButton(String[] buttonParameters) {
        // Unlike forward, reply does not check the location before acting.
        FancyButton messageBackButton = Helper.configureButton(this, R.id.btn_message_back, null, -1, buttonParameters);
        messageBackButton.setText("reply");
        messageBackButton.getBackground().setAlpha(Constants.BUTTON_COLOUR_ALPHA);
        messageBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // Will be called when a user clicks the button
                    // Send a message back
                    MainActivity.currentSquawkId = squawk_squawkId;
                    // The send form reads the squawk id, type and status from MainActivity
                    // statics, so they are set before it opens.
                    MainActivity.squawkType = squawk_type;

                    Helper.logDebug("SQUAWKER", "ViewMapMessagesPhotos: squawk ID = " + MainActivity.currentSquawkId);
                    Helper.logDebug("SQUAWKER", "ViewMapMessagesPhotos: squawk type = " + MainActivity.squawkType);

                    MainActivity.currentSquawkStatus = 1;

                    // The dialog is created but never shown. onDialogPositiveClick is called
                    // directly, so the send form opens at once.
                    SignInDialogFragment dialog = new SignInDialogFragment();
                    onDialogPositiveClick(dialog);
            }
        });
    }
	
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        Helper.logDebug("SQUAWKER", "ViewMapMessagesPhotos: onDialogPositiveClick(), Signed in");
        
		// Ask the data displayer to check the communications for updates if they should be
		ShowSquawkSendForm.checkComms = true;
		
		// Now open the send form
		Intent intent = new Intent(this, ShowSquawkSendForm.class);
		// Request code 7 has no case in onActivityResult, so the send form's return only triggers
		// the notification check there.
		startActivityForResult(intent, 7);        

    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        Helper.logDebug("SQUAWKER", "ViewMapMessagesPhotos: onDialogNegativeClick(), Cancelled sign in");
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    	
		// If a notification has been received then finish the activity
		Helper.finishIfNotificationReceived(this);
    	
		// Check to see which activity has finished
		switch (requestCode) {
		// Request code 3 starts listening for the phone's location again and records in
		// MainActivity whether location services are enabled.
		case 3:
			// Start listening for the phone's location
			MainActivity.locationServicesEnabled = PhoneLocationListener.listenForCoordinates(this);
			break;
		}
	}
    
    /**
     * Back only finishes this activity and returns to whatever is below it on the back stack.
     */
    @Override
    public void onBackPressed() {

        // Just return
        finish();
    }
    
    
    @Override
    public void onStart() {
    	super.onStart();
    	
		// The first onStart after a restart handoff only clears the flag. Later starts check for a
		// received notification and may finish the activity.
		if(ViewMapMessagesPhotos.screenRestarting) {
			ViewMapMessagesPhotos.screenRestarting = false;
		} 
		
		else {
			Helper.finishIfNotificationReceived(this);
		}
    	
    }
    
    /**
     * These lifecycle overrides only call the superclass and add no behaviour.
     */
    @Override
    public void onStop() {
    	super.onStop();
    	
	} 
    
    
 
    @Override
    protected void onResume() {
        super.onResume();
    }
 
    @Override
    protected void onPause() {
        super.onPause();

    }    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }    
}
