package news.squawker.activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import news.squawker.R;
import news.squawker.common.Constants;
import news.squawker.common.Helper;
import news.squawker.comms.PhoneLocationListener;
import news.squawker.fragment.SignInDialogFragment;

/**
 * Three-button screen: standby shows or hides the amber and red buttons, and either of those sets
 * MainActivity.squawkType and opens the send form directly.
 */
public class ShowSquawkButtons extends Activity implements SignInDialogFragment.SignInDialogListener {

	private ImageButton    standby;
	private ImageButton amberSquawk;
	private ImageButton    redSquawk;

	/** keep hold of the simple button images */
	private Drawable    standbyImage;
	private Drawable amberSquawkImage;
	private Drawable    redSquawkImage;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Helper.logAvailableMemory("MEMORY: ShowSquawkButtons: onCreate() start", this);
		setContentView(R.layout.show_squawk_buttons);
		Helper.setScreenLayout(this);

		Helper.ensureAllCommsRunning(this);

		Helper.setHeaderImage((LinearLayout) findViewById(R.id.header), this);
		Helper.setFooterImage((LinearLayout) findViewById(R.id.footer), "get ready to " + Constants.ANIMAL_SOUND, this);

		setUpSquawkButtons();
	}

    /**
     * Listen for the coordinates again once the user returns after enabling location services.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

		// check if we should indeed be here or should be have finished latest squawk
		Helper.finishIfNotificationReceived(this);

        if (requestCode == 3)
        {
            // the user will have been back to this activity after enabling location services
            MainActivity.locationServicesEnabled = PhoneLocationListener.listenForCoordinates(this);
        }
    }

	/**
     * Set up all the buttons and image buttons that are in this view
	 */
	protected void setUpSquawkButtons()
    {
		// set up the 'standby' button first

		// top padding shared by all three buttons
		int standbyY = (Constants.SCREEN_HEIGHT_DP - 100 - Helper.pxToDpVert(600, this)) / 4;

		// when the images are shared they are tinted to tell them apart
		boolean hasCustomLook = Constants.STANDBY_BUTTON_IMAGE.equals(Constants.AMBER_BUTTON_IMAGE) ||
								Constants.STANDBY_BUTTON_IMAGE.equals(Constants.RED_BUTTON_IMAGE) ||
								Constants.AMBER_BUTTON_IMAGE.equals(Constants.RED_BUTTON_IMAGE);

		standby =  (ImageButton) findViewById(R.id.standby_button);
		// getIdentifier returns 0 for an unknown name and getDrawable(0) throws, so each image
		// constant must name a drawable in this package.
		standbyImage = ContextCompat.getDrawable(this, getResources().getIdentifier(Constants.STANDBY_BUTTON_IMAGE, "drawable", getPackageName()));
		if (hasCustomLook)
		{
			// Drawables from one resource share their state. newDrawable().mutate() gives an
			// independent copy, so the tint does not spread to other uses of the same image.
			standbyImage = standbyImage.getConstantState().newDrawable().mutate();
			standbyImage.setColorFilter(Color.parseColor(Constants.BACKGROUND_CONTRAST_COLOUR), PorterDuff.Mode.SRC_ATOP);
		}
		standby.setImageDrawable(standbyImage);
		// For example, a screen height of 700 and a pxToDpVert(600) result of 300 give (700 − 100
		// − 300) / 4 = 75. Integer division drops any remainder, and short screens can give a
		// negative value.
		ViewCompat.setPaddingRelative(standby, 0, standbyY, 0, 0);

		// set up the 'amber' button

		amberSquawk = (ImageButton) findViewById(R.id.amber_squawk_button);
		amberSquawkImage = ContextCompat.getDrawable(this, getResources().getIdentifier(Constants.AMBER_BUTTON_IMAGE, "drawable", getPackageName()));
		if (hasCustomLook)
		{
			amberSquawkImage = amberSquawkImage.getConstantState().newDrawable().mutate();
			amberSquawkImage.setColorFilter(Color.parseColor("#F79646"), PorterDuff.Mode.SRC_ATOP);
		}
		// The amber and red images reach the views only through enableRedAndAmberButtons(true).
		ViewCompat.setPaddingRelative(amberSquawk, 0, standbyY, 0, 0);

		// set up the 'red' button

		redSquawk = (ImageButton) findViewById(R.id.red_squawk_button);
		redSquawkImage = ContextCompat.getDrawable(this, getResources().getIdentifier(Constants.RED_BUTTON_IMAGE, "drawable", getPackageName()));
		if (hasCustomLook)
		{
			redSquawkImage = redSquawkImage.getConstantState().newDrawable().mutate();
			redSquawkImage.setColorFilter(Color.parseColor("#D23641"), PorterDuff.Mode.SRC_ATOP);
		}
		ViewCompat.setPaddingRelative(redSquawk, 0, standbyY, 0, 0);

		// make only Standby button enabled
		amberSquawk.setEnabled(false);
		redSquawk.setEnabled(false);
		enableStandbyButton(true);

		// standby toggles the amber and red buttons
		standby.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v)
            {
				toggleRedAndAmberButtons();
			}
		});

		amberSquawk.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v)
            {
				MainActivity.squawkType = "AMBER";
				// The dialog is never shown; it only fills the parameter of onDialogPositiveClick,
				// which does not read it.
				SignInDialogFragment signInDialogFragment = new SignInDialogFragment();

				// hide the amber and red buttons and go straight to the send form
				enableRedAndAmberButtons(false);
				onDialogPositiveClick(signInDialogFragment);
			}
		});

		redSquawk.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v)
            {
				MainActivity.squawkType = "RED";
				SignInDialogFragment signInDialogFragment = new SignInDialogFragment();

				// hide the amber and red buttons and go straight to the send form
				enableRedAndAmberButtons(false);
				onDialogPositiveClick(signInDialogFragment);
			}
		});
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		Helper.logDebug("SQUAWKER", "ShowSquawkButtons onDialogPositiveClick(), Showing squawk send form");

		ShowSquawkSendForm.checkComms = true;

		// redirect to form so the squawk can be recorded and submitted
		Intent intent = new Intent(this, ShowSquawkSendForm.class);
		// onActivityResult here acts only on request code 3, so the form's result reaches just
		// super and the notification check.
		startActivityForResult(intent, 7);
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		Helper.logDebug("SQUAWKER", "ShowSquawkButtons onDialogNegativeClick(), Cancelled the showing of squawk send form");
	}

	private void enableStandbyButton(boolean enable)
    {
		standby.setEnabled(enable);
		if (enable)
        {
			// The cached image is reapplied because the disabled state replaces it with a fixed
			// resource.
			standby.setImageDrawable(standbyImage);
		}
        else
		{
			standby.setImageResource(R.drawable.standby_disabled);
		}
	}

	// change the enabling of the red and amber images
	private void toggleRedAndAmberButtons()
    {
		// Red's state stands for both buttons because they are always enabled together.
		boolean enable = !redSquawk.isEnabled();
		enableRedAndAmberButtons(enable);
	}

	// change the enabling of the red and amber images
	private void enableRedAndAmberButtons(boolean enable)
    {
		amberSquawk.setEnabled(enable);
		redSquawk.setEnabled(enable);

		if (enable)
        {
			amberSquawk.setImageDrawable(amberSquawkImage);
			redSquawk.setImageDrawable(redSquawkImage);
		}
        else
		{
			amberSquawk.setImageResource(R.drawable.invisible);
			redSquawk.setImageResource(R.drawable.invisible);
		}

		// reset the squawk id ready for this squawk
		MainActivity.currentSquawkId = 0L;
		MainActivity.currentSquawkStatus = -1;
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// check if we should indeed be here or should be have finished latest squawk
		Helper.finishIfNotificationReceived(this);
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

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
