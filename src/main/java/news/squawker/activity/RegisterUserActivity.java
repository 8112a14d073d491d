/*
 * Registration screen that collects a name and an optional email, can let the user pick a
 * mini-village group to add or remove, and posts the registration to the upload address. onCreate
 * builds the form and uses the two counting helpers to decide whether the add/remove radio buttons
 * and the group selector appear at all. The determine methods fill the parallel name and code
 * lists that both the drop-down and the success handler read. On a successful upload the entries
 * are saved to the registration preferences and the static registrationSuccess flag is set. The
 * chosen group is then handed to MainActivity through its static addGroup, groupName and
 * groupPassword fields, and the activity finishes.
 */
package news.squawker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Arrays;

import mehdi.sakout.fancybuttons.FancyButton;

import news.squawker.R;
import news.squawker.common.Constants;
import news.squawker.common.CustomDropDownArrayAdapter;
import news.squawker.common.Helper;
import news.squawker.common.Toaster;
import news.squawker.comms.PhoneLocationListener;

import org.apache.http.Header;

public class RegisterUserActivity extends Activity {

    private static final String MODULE = "RegisterUserActivity";

    /**
     * Display names for the group drop-down. peopleCodes holds the matching codes at the same
     * indexes, and the determine methods always replace both lists together.
     */
    private ArrayList<String> peoples = null;
    private ArrayList<String> peopleCodes = null;
    /**
     * Whether a confirmed selection adds (true) or removes (false) a group. It stays null until a
     * mode is chosen, and onSuccess treats null as add.
     */
    private Boolean addGroup = null;
    private SharedPreferences sharedPref;

    /**
     * True from onCreate or onStart until onStop. It is public static so it can be read without a
     * reference to the activity.
     */
    public static boolean active = false;
    /**
     * Written only by the upload callbacks below, so it keeps the outcome of the last registration
     * attempt.
     */
    public static boolean registrationSuccess;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Helper.logDebug(MODULE, "onCreate() started");
        Helper.logAvailableMemory("MEMORY: RegisterUserActivity: onCreate() start", this);
        active = true; // mark this activity as active

        Helper.ensureAllCommsRunning(this);

        // reset
        MainActivity.addGroup    = null;
        // These three MainActivity fields are cleared first so that a group choice left from an
        // earlier visit is not applied. onSuccess sets them again only when a group was actually
        // picked.
        MainActivity.groupName   = null;
        MainActivity.groupPassword = null;

        setContentView(R.layout.register);
        Helper.logDebug(MODULE, "onCreate() about to setScreenLayout()");
        Helper.setScreenLayout(this);
        Helper.setHeaderImage((LinearLayout) findViewById(R.id.header), this);
        Helper.setFooterImage((LinearLayout) findViewById(R.id.footer), "please register", this);
        // Preference store that is written on successful registration and also passed to the input
        // setup for the name and email fields below.
        sharedPref = getSharedPreferences(getString(R.string.registration_file_key), Context.MODE_PRIVATE);
        Helper.logDebug(MODULE, "onCreate() header and footer set");

        FancyButton registerButton = Helper.configureButton(this, R.id.btnSave, null, -1, new String[]{"250"});
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)registerButton.getLayoutParams();
        // Margins are in pixels, so the 30-pixel gap above the register button varies in visual
        // size with screen density.
        lp.setMargins(0, 30, 0, 0);

        Helper.configurePrompt(R.id.prompt_name, this);
        Helper.configurePrompt(R.id.prompt_email, this);
        final EditText nameET = (EditText) findViewById(R.id.reg_name);
        final EditText emailET = (EditText) findViewById(R.id.reg_email);
        Helper.configureInputText(sharedPref, this, nameET, R.string.name, Constants.TEXT_SIZE, 20);
        Helper.configureInputText(sharedPref, this, emailET, R.string.email, Constants.TEXT_SIZE, 20);

        RadioGroup rg = (RadioGroup)findViewById(R.id.radio_group);
        final AutoCompleteTextView selectedGroupTextView = (AutoCompleteTextView)findViewById(R.id.group_name);

        // Each counting call builds a new list, so these log lines recompute both counts rather
        // than read stored values.
        Helper.logDebug("SQUAWKER", "getNumberOfInstalledPeoples() = " + getNumberOfInstalledPeoples());
        Helper.logDebug("SQUAWKER", "getNumberOfUninstalledPeoples() = " + getNumberOfUninstalledPeoples());
        // The add/remove choice is offered only when both sides have entries. For example, with no
        // installed groups there is nothing to remove, so the radio buttons are taken away in the
        // else branch.
        if (Constants.ACTIVATE_MINIVILLAGES &&
                getNumberOfInstalledPeoples() > 0 &&
                getNumberOfUninstalledPeoples() > 0)
        {
            // style the add / remove radio buttons
            Typeface tf = Helper.getTypeface(this);

            AppCompatRadioButton rb1 = (AppCompatRadioButton)findViewById(R.id.radio_btn_add);
            rb1.setText("groups:  add");
            rb1.setTextColor(Color.parseColor(Constants.PROMPT_COLOUR));
            rb1.setTypeface(tf, Constants.TYPEFACE_TYPE);
            rb1.setTextSize(Constants.TEXT_SIZE);
            // Add starts checked, which matches the initial add mode chosen further down for the
            // same counts.
            rb1.setChecked(true);

            AppCompatRadioButton rb2 = (AppCompatRadioButton)findViewById(R.id.radio_btn_remove);
            rb2.setText(" remove");
            rb2.setTextColor(Color.parseColor(Constants.PROMPT_COLOUR));
            rb2.setTypeface(tf, Constants.TYPEFACE_TYPE);
            rb2.setTextSize(Constants.TEXT_SIZE);
            rb2.setChecked(false);

            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup rg, int checkedId)
                {
                    // Clearing the text stops a name picked from one list from being looked up in
                    // the other list after the switch.
                    selectedGroupTextView.setText("");
                    switch (checkedId)
                    {
                        case R.id.radio_btn_add:
                            addGroup = true;
                            determineUninstalledPeoples();
                            selectedGroupTextView.setHint("touch to add a group");
                            break;
                        case R.id.radio_btn_remove:
                            addGroup = false;
                            determineInstalledPeoples();
                            selectedGroupTextView.setHint("touch to remove a group");
                            break;
                    }
                }
            });
        }
        else
        {
            // This removes the buttons but leaves the empty RadioGroup in the layout.
            rg.removeAllViews();
        }

        // manual adding of mini-village add or remove
        if (Constants.ACTIVATE_MINIVILLAGES)
        {
            // With nothing to add and nothing to remove, the selector is dropped and peoples stays
            // null, which onSuccess checks before looking up a selection.
            if (getNumberOfInstalledPeoples() <= 0 &&
                    getNumberOfUninstalledPeoples() <= 0)
            {
                // delete AutoCompleteTextView from layout since there is nothing to add or remove
                LinearLayout ll = (LinearLayout) findViewById(R.id.group_selector);
                ll.removeView(selectedGroupTextView);
            }
            else
            {
                Helper.configureInputText(selectedGroupTextView, 18, Typeface.NORMAL);
                // 'hint' text
                selectedGroupTextView.setHintTextColor(Color.parseColor(Constants.INPUT_TEXT_COLOUR));

                // Initial mode: add when both kinds exist, remove when only installed groups
                // exist, and otherwise add from whatever is still uninstalled.
                if (getNumberOfInstalledPeoples() > 0 &&
                        getNumberOfUninstalledPeoples() > 0)
                {
                    determineUninstalledPeoples();
                    addGroup = true;
                    selectedGroupTextView.setHint("touch to add a group");
                }
                else if (getNumberOfInstalledPeoples() > 0)
                {
                    determineInstalledPeoples();
                    addGroup = false;
                    selectedGroupTextView.setHint("touch to remove a group");
                }
                else
                {
                    determineUninstalledPeoples();
                    addGroup = true;
                    selectedGroupTextView.setHint("touch to add a group");
                }

                // show the drop-down list when the field is touched
                selectedGroupTextView.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View view, MotionEvent event)
                    {
                        Helper.hideKeyboard(RegisterUserActivity.this);
                        // A fresh adapter is built on every touch, so the drop-down always shows
                        // the list most recently filled by a determine method after a radio
                        // change.
                        ArrayAdapter adapter = new CustomDropDownArrayAdapter(RegisterUserActivity.this,
                                android.R.layout.simple_list_item_1,
                                peoples);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        selectedGroupTextView.setAdapter(adapter);
                        selectedGroupTextView.setThreshold(1);
                        selectedGroupTextView.showDropDown();
                        // Returning true consumes the touch, so the field does not run its own
                        // touch handling and only the drop-down appears.
                        return true;
                    }
                });

                selectedGroupTextView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView parent, View view, int position, long id)
                    {
                        // Index 0 is the no-selection entry at the head of the list. Choosing it
                        // empties the field, so onSuccess then finds no group to apply.
                        if (position == 0)
                        {
                            // user must have selected the 'null' option so clear the text view box
                            selectedGroupTextView.setText("");
                        }
                    }
                });
            }
        }
        else
        {
            // delete AutoCompleteTextView from layout when not required
            LinearLayout ll = (LinearLayout) findViewById(R.id.group_selector);
            ll.removeView(selectedGroupTextView);
        }

        // register button click
        registerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String message = "";
                boolean valid = false;
                // name is final because the response handler below reads it.
                final String name = nameET.getText().toString();
                String email = emailET.getText().toString();

                // Validation rules: a blank or whitespace-only name fails. A non-empty email must
                // be the literal placeholder or pass Helper.isValidEmail. A blank email becomes
                // the placeholder, so for example "  " is sent and stored as "no email".
                if (name.trim().length() == 0)
                {
                    message = "A name must be entered";
                }
                else if (email.trim().length() > 0)
                {
                    if (!email.equals("no email") && !Helper.isValidEmail(email))
                    {
                        message = "Enter a valid email address or leave it blank";
                    }
                    else
                    {
                        valid = true;
                    }
                }
                else if (email.trim().length() == 0)
                {
                    email = "no email";
                    valid = true;
                }
                else if (("9753").trim().length() == 0)
                {
                    message = "The first pin number must be entered";
                }
                else if (("9753").trim().length() == 0)
                {
                    message = "The second pin number must be entered";
                }
                else if (!("9753").equals("9753"))
                {
                    message = "Both pin numbers must be the same";
                }
                else
                {
                    valid = true;
                }

                // An invalid form only shows the message; nothing is sent and the fields keep
                // their contents.
                if (!valid)
                {
                    Toaster.displayMessage(RegisterUserActivity.this, "ERROR: " + message, Toast.LENGTH_LONG);
                }
                else
                {
                    Helper.hideKeyboard(RegisterUserActivity.this);

                    // Nothing is sent when Helper.checkLocationSet returns false. The location
                    // values below are read from MainActivity's static fields at the moment of the
                    // click.
                    if (Helper.checkLocationSet(RegisterUserActivity.this))
                    {
                        RequestParams params = new RequestParams();
                        params.put("UPLOAD_TYPE", "REGISTRATION");
                        params.put("lat", Double.toString(MainActivity.lat));
                        params.put("log", Double.toString(MainActivity.log));
                        params.put("acc", Double.toString(MainActivity.acc));
                        params.put("prov", MainActivity.prov);
                        params.put("mac", MainActivity.deviceId);
                        params.put("group", "" + Constants.groupNumber);
                        params.put("name", name);
                        params.put("email", email);
                        params.put("pin", "9753");

                        // email may have been reassigned above, so the anonymous handler needs an
                        // effectively final copy to capture.
                        final String finalEmail = email;
                        AsyncHttpClient userRegistration = new AsyncHttpClient();
                        // The callbacks arrive after onClick has returned, and the activity stays
                        // open until onSuccess finishes it.
                        userRegistration.post(Constants.WEB_UPLOAD_ADDRESS, params, new AsyncHttpResponseHandler() {

                            @Override
                            public void onStart() {
                                // called before request is started
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response)
                            {
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putString(getString(R.string.name), name);
                                editor.putString(getString(R.string.email), finalEmail);
                                editor.putString(getString(R.string.pin), "9753");
                                // commit writes the name, email and pin synchronously, before the
                                // flag is set and the activity finishes.
                                editor.commit();
                                RegisterUserActivity.registrationSuccess = true;
                                Toaster.displayMessage(RegisterUserActivity.this, "SUCCESS: Registration uploaded!", Toast.LENGTH_SHORT);

                                Helper.logDebug("SQUAWKER", "RegisterUserActivity: onSuccess(), Constants.ACTIVATE_MINIVILLAGES = " + Constants.ACTIVATE_MINIVILLAGES);
                                if (Constants.ACTIVATE_MINIVILLAGES)
                                {
                                    Helper.logDebug("SQUAWKER", "RegisterUserActivity: onSuccess(), peoples == null " + ((peoples == null)?"true":"false"));
                                    if (peoples != null)
                                    {
                                        Helper.logDebug("SQUAWKER", "RegisterUserActivity: onSuccess(), selectedGroupTextView.getText() = " + selectedGroupTextView.getText().toString());
                                        // The typed text is looked up in the display list. indexOf
                                        // gives -1 when the text matches no entry exactly and 0
                                        // for the no-selection entry, and both leave the
                                        // MainActivity group fields null. The code at the same
                                        // index in peopleCodes is taken as the group, so the two
                                        // lists must correspond position by position.
                                        int position = peoples.indexOf(selectedGroupTextView.getText().toString());

                                        Helper.logDebug("SQUAWKER", "RegisterUserActivity: onSuccess(), position = " + position);

                                        // group to be added or removed
                                        if (position > 0)
                                        {
                                            // If no mode was ever chosen, the selection is treated
                                            // as an add.
                                            MainActivity.addGroup = ((addGroup != null) ? addGroup : true);
                                            MainActivity.groupName = peopleCodes.get(position);
                                            MainActivity.groupPassword = "";
                                        }
                                    }
                                }
                                else
                                {
                                    // Without mini-villages, every successful registration joins
                                    // the master group with an empty password.
                                    MainActivity.addGroup = true;
                                    MainActivity.groupName = Constants.MASTER_GROUP_NAME;
                                    MainActivity.groupPassword = "";
                                }
                                Helper.logDebug("SQUAWKER", "RegisterUserActivity: onSuccess(), MainActivity.addGroup = " + MainActivity.addGroup);
                                Helper.logDebug("SQUAWKER", "RegisterUserActivity: onSuccess(), MainActivity.groupName = " + MainActivity.groupName);
                                Helper.logDebug("SQUAWKER", "RegisterUserActivity: onSuccess(), MainActivity.groupPassword = " + MainActivity.groupPassword);

                                // Finishing here returns control to whichever activity started
                                // this one, with the MainActivity group fields already set.
                                RegisterUserActivity.this.finish();
                            }

                            @Override
                            public void onRetry(int retryNo)
                            {
                                // Shown on each retry the client makes; the request is still
                                // pending, so the form stays open.
                                Toaster.displayMessage(RegisterUserActivity.this, "WARNING: Registration not uploaded. Retrying.", Toast.LENGTH_SHORT);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // The flag is cleared and the activity stays open, so the user can
                                // press register again.
                                registrationSuccess = false;
                                Toaster.displayMessage(RegisterUserActivity.this, "ERROR: Registration not uploaded.", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                }
            }
        });
        Helper.logDebug(MODULE, "onCreate() finished");
    }

    /**
     * Handle the user's response to the enabling of location services.
     *
     * @param     requestCode the request code the activity was started with
     * @param     resultCode the result code returned by the activity
     * @param     data Intent returned by the activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is checked. resultCode and data are ignored, so listening restarts
        // whatever result the started activity returned.
        if (requestCode == 3)
        {
            // the user will have been back to this activity after enabling location services
            MainActivity.locationServicesEnabled = PhoneLocationListener.listenForCoordinates(this);
        }
    }

    /**
     * If mini-communities are activated then determine which ones can be added to this device.
     */
    private void determineUninstalledPeoples()
    {
        // Start from the full catalogue of names and codes, copied into resizable lists so that
        // removals do not touch the constant arrays.
        peoples = new ArrayList<>(Arrays.asList(Constants.PEOPLES_ARRAY));
        peopleCodes = new ArrayList<>(Arrays.asList(Constants.PEOPLES_CODES_ARRAY));
        // remove any peoples that have already been installed as they are not available this time
        for (int i = 0; i < Constants.GROUP_NAMES.size(); i++)
        {
            String group = Constants.GROUP_NAMES.get(i);
            for (int j = 0; j < peopleCodes.size(); j++)
            {
                if (group.equals(peopleCodes.get(j)))
                {
                    // Both lists lose the same index so names stay aligned with codes. The i--
                    // makes the outer loop retry the same installed group, so a second copy of
                    // that code is also removed. The loop moves on once a scan finds no match.
                    peopleCodes.remove(j);
                    peoples.remove(j);
                    i--;
                    break;
                }
            }
        }
    }

    /**
     * Utility method to determine how many mini-villages are available to be added.
     * Works like the method above on a temporary list and also drops empty codes.
     */
    private int getNumberOfUninstalledPeoples()
    {
        // Counting works on a copy, so peoples and peopleCodes are left unchanged.
        ArrayList<String> tmpPeopleCodes = new ArrayList<>(Arrays.asList(Constants.PEOPLES_CODES_ARRAY));
        // remove any peoples that have already been installed as they are not available this time
        for (int i = 0; i < Constants.GROUP_NAMES.size(); i++)
        {
            String group = Constants.GROUP_NAMES.get(i);
            for (int j = 0; j < tmpPeopleCodes.size(); j++)
            {
                if (group.equals(tmpPeopleCodes.get(j)))
                {
                    tmpPeopleCodes.remove(j);
                    i--;
                    break;
                }
                else if (tmpPeopleCodes.get(j).equals(""))
                {
                    // remove empty option
                    tmpPeopleCodes.remove(j);
                    // An empty code met during a scan is also dropped, and the same group is
                    // scanned again. Trace with codes ['', 'a', 'b'] and 'a' installed: the first
                    // pass drops '', the second drops 'a', the third finds nothing, and the result
                    // is 1. With no installed groups the loop never runs, and any empty code is
                    // counted.
                    i--;
                    break;
                }
            }
        }
        return tmpPeopleCodes.size();
    }

    /**
     * If mini-communities are activated then determine which ones have been installed on this device.
     */
    private void determineInstalledPeoples()
    {
        Helper.logDebug(MODULE, "Constants.FAMILY_APP_NAME   is " + Constants.FAMILY_APP_NAME);

        // remove the master group and the 'special' emergency-family groups so users cannot remove them
        peopleCodes = new ArrayList<>(Constants.GROUP_NAMES);
        // GROUP_NAMES must contain MASTER_GROUP_NAME. The same index is reused below to drop the
        // matching entry from the name list.
        int indexMasterGroup = peopleCodes.indexOf(Constants.MASTER_GROUP_NAME);
        peopleCodes.remove(indexMasterGroup);
        // remove(Object) drops the first equal entry and leaves the list unchanged if the family
        // group is absent.
        peopleCodes.remove(Constants.FAMILY_GROUP_NAME);
        // add an option for them to select if they don't actually want to remove any
        peopleCodes.add(0,"");

        peoples = new ArrayList<>(Constants.VILLAGES);
        peoples.remove(indexMasterGroup);
        // The last two village entries are dropped by position, and the family app name by value.
        // The code list has no matching positional removals, so the two lists line up only if
        // VILLAGES carries those extra entries beyond GROUP_NAMES.
        peoples.remove(peoples.size()-1);
        peoples.remove(peoples.size()-1);
        peoples.remove(Constants.FAMILY_APP_NAME);
        // add an option for them to select if they don't actually want to remove any
        peoples.add(0, "Clear selection");
    }

    /**
     * Utility method to determine how many mini-villages are currently installed on this device.
     */
    private int getNumberOfInstalledPeoples()
    {
        // Applies the same removals as determineInstalledPeoples to a copy, without the blank
        // option. For example, GROUP_NAMES of [master, family, x] gives 1.
        ArrayList<String> tmpPeopleCodes = new ArrayList<>(Constants.GROUP_NAMES);
        // remove the master group and the 'special' emergency-family groups so users cannot remove them
        int indexMasterGroup = tmpPeopleCodes.indexOf(Constants.MASTER_GROUP_NAME);
        tmpPeopleCodes.remove(indexMasterGroup);
        tmpPeopleCodes.remove(Constants.FAMILY_GROUP_NAME);
        return tmpPeopleCodes.size();
    }

    @Override
    public void onBackPressed()
    {
        // Back simply finishes the activity, leaving registrationSuccess and the MainActivity
        // group fields as they were.
        finish();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Set again here because onStop clears the flag and a restart from the stopped state does
        // not run onCreate.
        active = true; // mark this activity as active
        // finish this activity if one was cancelled in a previous activity before it could be started
        Helper.finishIfNotificationReceived(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Cleared whenever the activity leaves the screen, not only when it finishes.
        active = false; // mark this activity as no longer active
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
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
