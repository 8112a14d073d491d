/*
 * Builds a list of incoming squawks, one rounded button per original comment from CommentDAO,
 * styled by the matching Squawk row from SquawkDAO. CommentDAO is opened and closed before the
 * loop, while SquawkDAO stays open for the whole loop and is closed after it. Tapping a button
 * starts ViewMapMessagesPhotos for a result with request code 6, passing the squawk id, type and
 * group number. When that result comes back, the activity restarts itself, so onCreate runs again
 * and the list is rebuilt with fresh viewed state.
 */
package news.squawker.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

import news.squawker.R;
import news.squawker.common.Constants;
import news.squawker.common.Helper;
import news.squawker.database.Comment;
import news.squawker.database.CommentDAO;
import news.squawker.database.Squawk;
import news.squawker.database.SquawkDAO;

public class ViewSquawks extends Activity {
    private CommentDAO commentDAO;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_squawks);
        LinearLayout linearLayout = null;

        Helper.setScreenLayout(this);
        LinearLayout header = (LinearLayout)findViewById (R.id.header);
        Helper.setHeaderImage(header, this);
        LinearLayout footer = (LinearLayout)findViewById (R.id.footer);
        Helper.setFooterImage(footer, "incoming " + Constants.ANIMAL_SOUND + "s", this);

        Helper.setScreenLayout(this);
        commentDAO = new CommentDAO(this);
        commentDAO.open();
        List<Comment> originalSquawks = commentDAO.getAllOriginalSquawks();
        commentDAO.close();
        linearLayout = (LinearLayout)findViewById(R.id.linearLayoutDynamic);

        Helper.logDebug("SQUAWKER", "ViewSquawks: originalSquawks = " + originalSquawks.size());
        SquawkDAO squawkDAO = new SquawkDAO(this);
        squawkDAO.open();
        for (Comment comment :originalSquawks) {

            FancyButton fancyButton = new FancyButton(this);

            // The click listener reads this id back as the squawk id, so this relies on the id
            // fitting in an int.
            fancyButton.setId((int)comment.getSquawkId());
            String timestamp = comment.getTimestamp();
            Squawk squawk = squawkDAO.getSquawkBySquawkId(comment.getSquawkId());
            fancyButton.setBorderWidth (4);
            // A type other than AMBER or RED keeps the button's default colours.
            // MainActivity.squawkType ends up holding the type of the last AMBER or RED squawk in
            // the list.
            if (squawk.getType().equals("AMBER")) {
                fancyButton.setBackgroundColor(Color.parseColor("#F79646"));
                fancyButton.setFocusBackgroundColor(Color.parseColor("#B78A50"));
                fancyButton.setTextColor(Color.parseColor("#000000"));
                MainActivity.squawkType = "AMBER";
            } else if (squawk.getType().equals("RED")) {
                fancyButton.setBackgroundColor(Color.parseColor("#D23641"));
                fancyButton.setFocusBackgroundColor(Color.parseColor("#D22029"));
                fancyButton.setTextColor(Color.parseColor("#ffffff"));
                MainActivity.squawkType = "RED";
            }
            Helper.logDebug("SQUAWKER", "ViewSquawks: timestamp = " + timestamp);
            String actTimestamp = Helper.getDisplayDateInLocalTimeZone(timestamp);
            String message = comment.getMessage();
            // When a bearing is present, the stored message text is replaced by the bearing and
            // distance, e.g. "Bearing: 270 degrees, Est Distance: 3 km".
            if (comment.getBearing() != null && !comment.getBearing().isEmpty()) {
                message = "Bearing: " + comment.getBearing() + " degrees, Est Distance: " + comment.getDistance() + " km";
            }
            // leaves room for the video stream icon laid over the button
            String pad = "";
            if (comment.getStreamUrl().length() > 0)
                pad = "       ";
            // The text has three lines: name and local time, then address, then the message,
            // shifted right by the padding when a stream icon will cover its start.
            fancyButton.setText( comment.getName() + " " + actTimestamp + "\n" + comment.getAddress()   + "\n" +
                    pad + message);
            fancyButton.setRadius( 50);
            fancyButton.setTextSize(18);
            fancyButton.setTextGravity (Gravity.CENTER_HORIZONTAL);
            fancyButton.setGravity (Gravity.CENTER_HORIZONTAL);
            // Viewed squawks get a black border and slight transparency; unviewed ones get a white
            // border, so new ones stand out.
            if (squawk.isViewed()) {
                fancyButton.setBorderColor(Color.parseColor("#000000"));
                fancyButton.setAlpha(.9f);
            }
            else
                fancyButton.setBorderColor(Color.parseColor("#ffffff"));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            fancyButton.setLayoutParams(params);
            fancyButton.setPadding(50, 30, 50, 30);

            fancyButton.setOnClickListener(new SquawkButtonListener(squawk.getType()));
            LinearLayout buttonLayout = new LinearLayout(this);
            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // These margins change the same LayoutParams object already passed to the button, so
            // they apply to the button, not to buttonLayout.
            params.topMargin = 10;
            params.bottomMargin = 5;
            params.rightMargin = 10;
            params.leftMargin = 10;

            buttonLayout.setLayoutParams(buttonLayoutParams);
            buttonLayout.addView(fancyButton);

            // The RelativeLayout lets the stream icon be stacked over the button, since children
            // added later are drawn on top.
            RelativeLayout relativeLayout = new RelativeLayout(this);
            relativeLayout.addView(buttonLayout);

            if (comment.getStreamUrl().length() > 0) {
                ImageButton imageButton = new ImageButton(this);
                imageButton.setImageDrawable(ContextCompat.getDrawable(this,
                        getResources().getIdentifier("video_stream", "drawable", getPackageName())));
                imageButton.setBackgroundColor(Color.parseColor("#00000000"));
                imageButton.setContentDescription("live video");
                // The top and start padding push the icon down to the message line, next to the
                // space left by the padding in the text.
                ViewCompat.setPaddingRelative(imageButton, 70, 180, 0, 0);
                relativeLayout.addView(imageButton);
            }
            linearLayout.addView(relativeLayout);
        }
        squawkDAO.close();
    }

    /**
     * Request code 6 matches the one used in SquawkButtonListener. Restarting and finishing
     * replaces this instance with a newly built list.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // returning from a squawk started by SquawkButtonListener: rebuild the list
        if (requestCode == 6) {
            Intent intent = new Intent(this, ViewSquawks.class);
            startActivity(intent);
            finish();
        }
        // Also called from onStart, so the check runs both on return from a child activity and on
        // each start.
        Helper.finishIfNotificationReceived (this);
    }

    /**
     * Holds the squawk type captured when the button was built, so each button sends its own type,
     * not the shared MainActivity value.
     */
    private class SquawkButtonListener implements View.OnClickListener
    {
        private String squawkType;

        public SquawkButtonListener(String squawkType)
        {
            this.squawkType = squawkType;
        }

        @Override
        public void onClick(View v)
        {
            // The view id was set to the squawk id when the button was created.
            long squawkId = v.getId();
            Intent displaySquawkIntent = new Intent(getApplicationContext(), ViewMapMessagesPhotos.class);

            displaySquawkIntent.putExtra("squawkId", squawkId);
            displaySquawkIntent.putExtra("type", squawkType);
            displaySquawkIntent.putExtra ("groupNumber", Constants.groupNumber);
            startActivityForResult(displaySquawkIntent, 6);
        }
    }

    @Override
    protected void onStart ()
    {
        super.onStart();

        Helper.finishIfNotificationReceived(this);
    }
    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }
    }
