package news.squawker.activity;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import mehdi.sakout.fancybuttons.FancyButton;

import news.squawker.R;
import news.squawker.common.AndroidDatabaseManager;
import news.squawker.common.Constants;
import news.squawker.common.CustomDropDownArrayAdapter;
import news.squawker.common.Helper;
import news.squawker.common.Toaster;
import news.squawker.comms.JsonHttpHandler;
import news.squawker.comms.MessagePoller;
import news.squawker.comms.PhoneLocationListener;
import news.squawker.database.SquawkDAO;
import news.squawker.fragment.NewGroupDialogFragment;
import news.squawker.fragment.SignInDialogFragment;

/**
 * Main screen. Shared state lives in public static fields so other activities, the poller and the
 * JSON handler can read and set it. Those values outlive this activity instance, and onCreate()
 * resets only some of them.
 */
public class MainActivity extends Activity implements SignInDialogFragment.SignInDialogListener,
                                                      NewGroupDialogFragment.NewGroupDialogListener {

	// Used to check if all requested permissions have been granted.
	public final static int ALL_PERMISSIONS_REQUESTED = 0;

	// Used by addOrRemoveGroup()
	public static Boolean addGroup = true;

	// Static so that other activities can access the buttons.
	public static FancyButton btnShowSquawkButtons, btnViewSquawks,
                              btnProfile, btnPolling, btnToolBox, btnLocality;

	/**
	 * Zero means no current squawk. onCreate() resets it so a resumed screen does not refer to an
	 * old squawk.
	 */
	public static long currentSquawkId = 0;

	/**
	 * -1 means no squawk is selected. The squawk button sets this before opening
	 * ShowSquawkButtons.
	 */
	public static int currentSquawkStatus = -1;

	public static String bearingToSquawk = "", distanceToSquawk = "", showStreet = "P";

	/**
	 * Only locationChanged starts true; providerEnabled and notificationReceived start false.
	 */
	public static boolean providerEnabled, notificationReceived, locationChanged = true;

	// Location Variables.
	public static double lat = -1, log = -1, acc;

	public static String prov = "";

    // Used to enable location services.
    public static boolean locationServicesEnabled;

    // Permissions requested when using SDK 23+
	private static String[] permissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
	};

	/**
	 * squawkType and groupName start as null, not "", so the log in onCreate() may print "null".
	 */
	public static String pin = "", squawkType, groupName, imageDesc = "",
                         deviceId = "", groupPassword = "";

	// Gets set to true when setting the spinner selection in code so that
	// ready() doesn't act on that selection inside onItemSelected().
	private static boolean spinnerSetInCode = false;

	// Overridden Methods
	// *******************************************************************

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Helper.logAvailableMemory("MEMORY: MainActivity: onCreate() start", this);
		// The current squawk id needs to be reset otherwise a "squawk no
		// longer available" will appear when a user resumes this activity
		// before recording another squawk.
		currentSquawkId = 0;

		Helper.logDebug("SQUAWKER", "MainActivity: onCreate(), MainActivity.groupName = " + groupName);

		Helper.logDebug("SQUAWKER", "MainActivity: onCreate(), groupNumber" + "            = " + Helper.getGroupNumber(this));

		// Set content view.
		setContentView(R.layout.main_activity_screen);
		
		// Reset configuration in case user has logged into another group.
		Constants.refreshConfiguration(this);
		Helper.setScreenLayout(this);
		// The grant results come back under request code ALL_PERMISSIONS_REQUESTED.
		requestPermissions(permissions, ALL_PERMISSIONS_REQUESTED);

		// Purge the current group's old squawks.
		SquawkDAO squawkDAO = new SquawkDAO(this);
		// The DAO must be opened before purging and closed afterwards.
		squawkDAO.open();
		// Deletes only the current group's squawks older than PURGE_SQUAWK_DAYS. This runs on
		// every onCreate(), including restarts after a group change.
		squawkDAO.purgeSquawks(Constants.PURGE_SQUAWK_DAYS, false, this);
		squawkDAO.close();

        // Create the spinner and set the adapter for the village choice.
		CustomOnItemSelectedListener listener = new CustomOnItemSelectedListener();
		Spinner spinner = (Spinner) findViewById(R.id.villageChoice);
		if (Constants.ACTIVATE_MINIVILLAGES) {
			spinner.setOnItemSelectedListener(listener); // Set the listener.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) spinner.getLayoutParams();
			layoutParams.setMargins(0, 0, 0, 0);
	        final CustomDropDownArrayAdapter arrayAdapter = new CustomDropDownArrayAdapter(this, R.layout.spinner_item, Constants.VILLAGES);
	        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(arrayAdapter);
			// Set before setSelection(). The selection callback then returns early in ready()
			// instead of restarting the screen with the same village.
			spinnerSetInCode = true;
			spinner.setSelection(Helper.getCurrentPos());
		} else {
			// With mini-villages off, the spinner is removed from its parent, so the later code
			// never sees it.
			ViewManager spinnerParent = (ViewManager) spinner.getParent();
			spinnerParent.removeView(spinner);
		}

		// Set the images.
		Helper.setHeaderImage((LinearLayout) findViewById(R.id.header),this);
		Helper.setFooterImage((LinearLayout) findViewById(R.id.footer), 
                              Constants.FOOTER_MESSAGE, this);

		// Register Button Press Callback Functions.
		registerButtonCallbacks();
		
		// Show whether the phone is listening for coordinates.
		if (PhoneLocationListener.mPhoneLocationListener == null) {
			// btnPolling is only assigned in registerButtonCallbacks(), so that call must come
			// before this line.
			btnPolling.setText("not listening");
			// Without a location listener, polling is switched off so the button label and the
			// flag agree.
			MessagePoller.keepPolling = false;
		} else {
			btnPolling.setText("listening");
		}

		Helper.logDebug("SQUAWKER", "MainActivity: onCreate(), Helper.hasCredentials(this) = " + Helper.hasCredentials(this));
		// If the user credentials are not set, then get them by starting the
		// Register User activity.
		if (!Helper.hasCredentials(this)) {
			// Starts the signInActivity.
			startActivityForResult(new Intent(this, RegisterUserActivity.class), 8);
		}
		Helper.logAvailableMemory("MEMORY: MainActivity: onCreate() end", this);
	}
	
	/**
	 * Called when a child activity returns.
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
		// The order of checks matters. A return from location settings (3) is handled first.
		// Otherwise a pending notification restart wins. Otherwise a user still without
		// credentials closes this screen. Only then is a sign-in return (8) acted on.
		super.onActivityResult(requestCode, resultCode, intent);
		// If the result is from the location services activity, then just
		// listen for coordinates.
		if (requestCode == 3) {
			locationServicesEnabled = PhoneLocationListener.listenForCoordinates(this);
		} else if (notificationReceived) {
			// Need to finish and refresh this activity when it is resumed
			// due to a user tapping on a notification.
			this.finish();
			// Relaunches with the same intent to refresh the screen. The flag is cleared so the
			// next callback does not restart again.
			startActivity(getIntent());
			notificationReceived = false;
		} else if (!Helper.hasCredentials(this)){
			this.finish();
		} else if (requestCode == 8) {
			
			// The started flag makes sure the MessagePoller service is started only once, however
			// often sign-in returns.
			if (!MessagePoller.started) {
				// Called when the user has successfully signed in.
				// Starts the background service which keeps polling
				// the web and updating the database.
				Intent getMessages = new Intent(this, MessagePoller.class);
				MessagePoller.keepPolling = true;
				MessagePoller.started = true;
				startService(getMessages);
			}
			// If adding a new group from the spinner, then add group or
			// remove group.
			if (addGroup != null) {
				// addGroup == null skips the group request. true adds a group and false removes
				// one.
				addOrRemoveGroup(this); // static so this is OK.
			}
		}
	}

	// Class Specific Methods
	// *******************************************************************

	/**
	 * Registers all the button callback functions.
	 */
	protected void registerButtonCallbacks() {
		// The height of the buttons should be 6 equal rows less the
		// vertical spacing.
		int height = Constants.SCREEN_HEIGHT_DP - 50 -
				      50 - (Constants.FONT_ADJUSTMENT_DP * 6);
		// Width, row count and height are passed to configureButton() as strings.
		final int btnWidth = 250, btnRows = 6;

		// Register onClick Callback Functions for Each Button.
		btnViewSquawks = Helper.configureButton(this, R.id.btnViewSquawks, 
							 ViewSquawks.class, 5, 
							 new String[] {"" + btnWidth, "" + btnRows,
						              "" + height});
		btnViewSquawks.setText("incoming " + Constants.ANIMAL_SOUND + "s");


		// Configure the 'register a squawk' button.
		btnShowSquawkButtons = Helper.configureButton(this, R.id.btnShowSquawkButtons, 
							 null, -1, 
							 new String[] {"" + btnWidth, "" + btnRows,
						              "" + height});
		btnShowSquawkButtons.setText(Constants.ANIMAL_SOUND);
		btnShowSquawkButtons.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				currentSquawkStatus = -1; // As no squawk selected.
				Intent showSquawkButtons = new Intent(MainActivity.this, 
						                                 ShowSquawkButtons.class);
				startActivityForResult(showSquawkButtons,
						               4);
			}
		});
		
		// Configure the polling button.
		btnPolling = Helper.configureButton(this, R.id.btnPolling, 
							null, -1, 
							new String[] {"" + btnWidth, "" + btnRows, 
						                  "" + height});
		btnPolling.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The toggle runs first, so keepPolling below already holds the new state.
				Helper.togglePollingButton(MainActivity.this);
				// If polling is now set to 'listening', then check if
				// location services are enabled. If not, then display a
				// toast message and open the location services settings
				// page. When location services are enabled then listen
				// for coordinates.
				if (MessagePoller.keepPolling && !locationServicesEnabled) {
					Toaster.displayMessage(MainActivity.this, "Please enable Location Services.", Toast.LENGTH_LONG);
					// Request code 3 returns to onActivityResult(), which starts listening for
					// coordinates.
					startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 3);
				}
			}
		});

		// Configure the 'change profile' button.
		btnProfile = Helper.configureButton(this, R.id.btn_profile, 
				            RegisterUserActivity.class, 8, 
				            new String[] {"" + btnWidth, "" + btnRows, 
				                          "" + height});
		btnProfile.setText("change profile");
		btnProfile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent signIn = new Intent(MainActivity.this, RegisterUserActivity.class);
				startActivityForResult(signIn, 8);
			}
		});

		// Configure the 'tool box' button.
		btnToolBox = Helper.configureButton(this, R.id.btn_tool_box, null, 10, 
							new String[] {"" + btnWidth, "" + btnRows, 
				                          "" + height});
		btnToolBox.setText("tool box");
		btnToolBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent toolBoxActivity = new Intent(MainActivity.this, ToolBox.class);
				startActivityForResult(toolBoxActivity, 10);
			}
		});

		// Configure the locality button.
		if (Constants.groupNumber == 52) {
			btnLocality = Helper.configureButton(this, R.id.btn_locality, 
					AndroidDatabaseManager.class, 13, 
					new String[] {"" + btnWidth, "" + btnRows, 
			                      "" + height});
			btnLocality.setText("Database");
		} else if (Constants.groupNumber == 200) {
			btnLocality = Helper.configureButton(this, R.id.btn_locality,
					PreferencesActivity.class, 14,
					new String[]{"" + btnWidth, "" + btnRows,
					             "" + height});
			btnLocality.setText("Preferences");
		} else {
			btnLocality = Helper.configureButton(this, R.id.btn_locality, 
					      null, 11, 
					      new String[] {"" + btnWidth, "" + btnRows, 
			                            "" + height});
			btnLocality.setText(Constants.DISPLAY_NAME);
			btnLocality.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent webPage = new Intent(MainActivity.this, WebPageActivity.class);
					// The URL goes through a static field, not the intent, so it must be set
					// before the activity starts.
					WebPageActivity.urlToLoad = Constants.LOCALITY_WEB_ADDRESS;
					startActivityForResult(webPage, 11);
				}
			});
		}
	}

	/**
	 * Called by the sign in and new group dialogs.
	 */
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// These tags must match the ones given to show(), such as "NEW_GROUP DIALOG" in ready().
		String tag = dialog.getTag();
		if (tag.equals("PROFILE BUTTON")) {
			Helper.logDebug("SQUAWKER", "MainActivity onDialogPositiveClick(), "
							+ "Signed in");
			// Starts the signInActivity.
			startActivityForResult(new Intent(this, RegisterUserActivity.class),
					8);
		} else if (tag.equals("NEW_GROUP DIALOG")) {
			addOrRemoveGroup(this);
			// Hide the keyboard.
			Helper.hideKeyboard(this);
		} else {
			Log.e("SQUAWKER", "MainActivity: onDialogPositiveClick(), DialogFragment tag unknown - " + tag);
		}
	}

	/**
	 * Sends the new group and password back to the server. This method is
	 * used both for adding of a new group, or removing a group. The
	 * addGroup variable is static so can be accessed from the JSON handler
	 * class.
	 * @param context the Activity's context.
	 */
	public static void addOrRemoveGroup(Activity context) {
		// Create a new asynchronous http client and then post to the web.
		Helper.logDebug("SQUAWKER", "MainActivity: addOrRemoveGroup(), Sending new group name and password to Add or Remove");
		// The handler receives the server response. The post is asynchronous, so this method
		// returns before the group change is known.
		JsonHttpHandler jsonHttpHandler = new JsonHttpHandler(context);
		RequestParams params;
		// addGroup must be non-null here because the ternary unboxes it. true sends "NEW_GROUP"
		// and false sends "REMOVE_GROUP".
		params = jsonHttpHandler.setUpRequestParamsForNewOrRemovedGroup(addGroup ? "NEW_GROUP" : "REMOVE_GROUP",
				groupName, groupPassword);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(Constants.WEB_UPLOAD_ADDRESS,params, jsonHttpHandler);
	}

	/**
	 * Called when a dialog is cancelled. Only logs the cancellation.
	 */
	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		Helper.logDebug("SQUAWKER", "MainActivity onDialogNegativeClick(), Cancelled " + dialog.getTag());
	}

	
	/**
	 * This is called when the activity starts.
	 **/
	@Override
	protected void onStart() {
		super.onStart();
		Helper.logDebug("SQUAWKER", "MainActivity: onStart(), MainActivity.currentSquawkId = " + currentSquawkId);
		// Same restart as in onActivityResult(), for when the screen comes back without a result.
		if (notificationReceived) {
			// Need to finish and refresh this activity when it is resumed
			// due to a user tapping on a notification.
			this.finish();
			startActivity(getIntent());
			notificationReceived = false;
		}
	}

	/**
	 * Called when the activity is started or resumed over another
	 **/
	@Override
	protected void onResume() {
		super.onResume();
		Helper.logDebug("SQUAWKER", "MainActivity: onResume(), MainActivity.currentSquawkId = " + currentSquawkId);
	}
	
	/**
	 * Called when the activity is paused.
	 **/
	@Override
	protected void onPause() {
		Helper.logDebug("SQUAWKER", "MainActivity: onPause(), MainActivity.currentSquawkId = " + currentSquawkId);
		super.onPause();
	}
	
	/**
	 * This is called when the activity enters the Stopped state.
	 **/
	@Override
	protected void onStop() {
		super.onStop();
		Helper.logDebug("SQUAWKER", "MainActivity: onStop(), MainActivity.currentSquawkId = " + currentSquawkId);
	}

	/**
	 * This method gets called when the activity is destroyed.
	 **/
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Helper.logDebug("SQUAWKER", "MainActivity: onDestroy(), MainActivity.currentSquawkId = " + currentSquawkId);
	}
	
	/**
	 * Called when one of the villages in the spinner is selected.
	 */
	private class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		/**
		 * Waits for the textView to be fully loaded before calling ready() for the
		 * selected view.
		 */
		@Override
		public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
		    // The AdapterView may not have its child view yet, so retry
			// after a delay until it does.
			if (parent.getChildAt(0) == null) {
				// Retries every 500 ms with no limit until the spinner has a child view. ready()
				// casts child 0 to a TextView.
				parent.postDelayed(new Runnable () {
					@Override
					public void run() {
						onItemSelected(parent, view, pos, id);
					}
				}, 500);
		    } else {
		        ready(parent, view, pos, id);
		    }
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing - no village got selected.
			return;
		}
		
		/**
		 * Formats the selected view's text and then acts on the selection.
		 * @param parent the Adapter View
		 * @param view the View selected
		 * @param pos the index of the View
		 * @param id the ID of the View
		 */
		private void ready(AdapterView<?> parent, View view, int pos, long id) {
			((TextView) parent.getChildAt(0)).setTextColor(Color.parseColor(Constants.SPINNER_TEXT_COLOUR));
	        ((TextView) parent.getChildAt(0)).setTextSize(Constants.TEXT_SIZE - 5);
	        
			// The last two VILLAGES entries are actions, not villages. With 5 entries, position 3
			// opens the new-group dialog and position 4 opens the manage-groups page. Re-selecting
			// the current village, or a selection set in code, does nothing.
			if (spinnerSetInCode || pos == Helper.getCurrentPos()) {
				spinnerSetInCode = false;
				return;
			} else if (pos == Constants.VILLAGES.size()-2) {
				// If adding a new group, then show the dialog.
				parent.setSelection(Helper.getCurrentPos()); // Reset the selection.
				// The reset selection above equals getCurrentPos(), so its callback returns early
				// instead of firing again.
				DialogFragment newGroupDialog = new NewGroupDialogFragment();
				newGroupDialog.show(getFragmentManager(), "NEW_GROUP DIALOG");
			} else if (pos == Constants.VILLAGES.size()-1) {
				// If managing groups then open the manage groups web page.
				parent.setSelection(Helper.getCurrentPos());    // Reset back to the current village.
				// Uses startActivity(), not a request code, so onActivityResult() gets no result
				// for this page.
				Intent webPage = new Intent(MainActivity.this, WebPageActivity.class);
				WebPageActivity.urlToLoad = Constants.MANAGE_GROUP_WEB_ADDRESS;
				startActivity(webPage);
			} else {
				// Restart the MainActivity screen with the newly selected group.
				Helper.restartScreen(parent.getItemAtPosition(pos).toString(), MainActivity.this);
			}
		}
	}
}
