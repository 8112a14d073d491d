/*
 * Robolectric tests of groups seen from the main screen. They cover joining a group through the
 * add-a-group dialog and being refused with a wrong password, a group chosen at registration and
 * then removed in the profile, and switching groups with the village spinner. They also check the
 * web pages and screens that the spinner, the tool box and the locality button open, and the
 * screens shown for the groups joined as JOBS and ADMIN. Each test starts from a registered user
 * and reads the outcome from Constants.groupNumber, the main button's label, the spinner's entries
 * and the URLs the pages load.
 */
package news.squawker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import news.squawker.activity.MainActivity;
import news.squawker.activity.ManageGroupActivity;
import news.squawker.activity.PreferencesActivity;
import news.squawker.activity.RegisterUserActivity;
import news.squawker.activity.ToolBox;
import news.squawker.activity.WebPageActivity;
import news.squawker.common.AndroidDatabaseManager;
import news.squawker.common.Constants;
import news.squawker.database.GroupAttributesDAO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GroupsTest extends SquawkerTestCase {

	@Test
	public void theAddAGroupDialogJoinsTheGroupAndSwitchesToIt() throws Exception {
		MainActivity main = joinGroup(register("Alice"), "FAMILY", "family");

		// The joined group becomes current: group 2, whose main button reads call, in place of the
		// master group 1.
		assertEquals(2, Constants.groupNumber);
		assertEquals("call", text(main, R.id.btnShowSquawkButtons));
		Spinner villages = (Spinner) main.findViewById(R.id.villageChoice);
		assertEquals("Family", villages.getSelectedItem());
		// The last two entries open the add-a-group dialog and the manage-groups page (count − 2
		// and count − 1 in the tests below), so four entries means two groups.
		assertEquals(4, villages.getCount());
	}

	@Test
	public void theAddAGroupDialogRefusesAWrongPassword() throws Exception {
		MainActivity main = register("Alice");
		Spinner villages = (Spinner) main.findViewById(R.id.villageChoice);
		// count − 2 is the entry that opens the add-a-group dialog.
		select(villages, villages.getCount() - 2);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText[] fields = dialogFields(dialog);
		fields[0].setText("ADMIN");
		fields[1].setText("guess");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// The refusal arrives as a toast some time later, so the test idles until the toast shows.
		idleUntil("refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("ERROR: NEW_GROUP not sent."));
		GroupAttributesDAO groups = new GroupAttributesDAO(app);
		groups.open();
		// A refused join stores nothing for ADMIN and leaves the master group current.
		assertNull(groups.getGroupAttributesByGroupName("ADMIN"));
		groups.close();
		assertEquals(1, Constants.groupNumber);
	}

	@Test
	public void aGroupChosenAtRegistrationIsAddedThenRemovedFromTheProfile() throws Exception {
		MainActivity main = register("Alice", "Northside");
		// A group named at registration becomes current at once: group 3, with the label howl.
		assertEquals(3, Constants.groupNumber);
		assertEquals("howl", text(main, R.id.btnShowSquawkButtons));

		click(main, R.id.btn_profile);
		Intent profileIntent = nextStarted(main, RegisterUserActivity.class).intent;
		RegisterUserActivity profile = Robolectric.buildActivity(RegisterUserActivity.class, profileIntent).setup().get();
		assertEquals("Alice", text(profile, R.id.reg_name));
		((RadioButton) profile.findViewById(R.id.radio_btn_remove)).setChecked(true);
		((EditText) profile.findViewById(R.id.group_name)).setText("Northside");
		click(profile, R.id.btnSave);
		idleUntil("profile saved", profile::isFinishing);
		// Result code 0 is RESULT_CANCELED; main gets the profile's result the way the framework
		// would deliver it when the profile screen finishes.
		shadowOf(main).receiveResult(profileIntent, 0, null);

		// After the removal, the master group is back and the spinner drops to three entries, its
		// two fixed ones plus the master group.
		main = restarted(main);
		assertEquals(1, Constants.groupNumber);
		assertEquals(3, ((Spinner) main.findViewById(R.id.villageChoice)).getCount());

		// the same removal again, for a group this phone no longer holds
		MainActivity.addGroup = false;
		MainActivity.groupName = "NORTHSIDE";
		MainActivity.addOrRemoveGroup(main);
		restarted(main);
		assertEquals("SUCCESS: REMOVE_GROUP done! ID is NORTHSIDE", ShadowToast.getTextOfLatestToast());
		assertNull(MainActivity.groupName);
	}

	@Test
	public void theSpinnerSwitchesGroup() throws Exception {
		MainActivity main = register("Alice", "Riverton");
		assertEquals("Riverton", ((Spinner) main.findViewById(R.id.villageChoice)).getSelectedItem());

		// Entry 0 is the master group, so main restarts in group 1 with the label squawk.
		select((Spinner) main.findViewById(R.id.villageChoice), 0);
		main = restarted(main);

		assertEquals(1, Constants.groupNumber);
		assertEquals("squawk", text(main, R.id.btnShowSquawkButtons));
	}

	@Test
	public void manageGroupsOpensTheServersPageFromTheSpinnerAndTheToolBox() throws Exception {
		MainActivity main = register("Alice");
		Spinner villages = (Spinner) main.findViewById(R.id.villageChoice);
		// The last spinner entry and the tool box's manage-groups screen both load the same
		// manage_groups page.
		select(villages, villages.getCount() - 1);
		WebPageActivity page = started(main, WebPageActivity.class);
		assertEquals(root + "manage_groups", loadedUrl(page, R.id.locality));

		click(main, R.id.btn_tool_box);
		ToolBox toolBox = started(main, ToolBox.class);
		click(toolBox, R.id.btn_manage_groups);
		ManageGroupActivity manage = started(toolBox, ManageGroupActivity.class);
		assertEquals(root + "manage_groups", loadedUrl(manage, R.id.manage_group));
	}

	@Test
	public void theLocalityButtonOpensTheGroupsLocalityPage() throws Exception {
		MainActivity main = register("Alice");
		click(main, R.id.btn_locality);
		WebPageActivity page = started(main, WebPageActivity.class);
		// The page URL carries the current group number, here 1 for the master group.
		assertEquals(root + "locality?group=1", loadedUrl(page, R.id.locality));
	}

	@Test
	public void theToolBoxOpensTheNewsAndHelpPages() throws Exception {
		MainActivity main = register("Alice");
		click(main, R.id.btn_tool_box);
		ToolBox toolBox = started(main, ToolBox.class);

		click(toolBox, R.id.btn_news);
		WebPageActivity news = started(toolBox, WebPageActivity.class);
		assertEquals(root + "news?group=1", loadedUrl(news, R.id.locality));
		click(toolBox, R.id.btn_help);
		WebPageActivity help = started(toolBox, WebPageActivity.class);
		assertEquals(root + "help?group=1", loadedUrl(help, R.id.locality));
	}

	@Test
	public void preferencesOfGroup200PickAnOccupationAndKeepIt() throws Exception {
		MainActivity main = joinGroup(register("Alice"), "JOBS", "jobs200");
		// For this group, the locality button is labelled Preferences and opens the preferences
		// screen.
		assertEquals("Preferences", text(main, R.id.btn_locality));
		click(main, R.id.btn_locality);
		PreferencesActivity preferences = started(main, PreferencesActivity.class);

		// Index 1 in the first two spinners narrows the third to four occupations.
		select((Spinner) preferences.findViewById(R.id.classif0), 1);
		select((Spinner) preferences.findViewById(R.id.classif1), 1);
		Spinner occupations = (Spinner) preferences.findViewById(R.id.classif2);
		assertEquals(4, occupations.getCount());
		select(occupations, 2);
		assertEquals("Corporate General Manager", text(preferences, R.id.occup0));
		((CheckBox) preferences.findViewById(R.id.check_occup0)).setChecked(true);
		click(preferences, R.id.btnSave);
		// The save uploads in the background, so the test idles until the static success flag
		// turns true.
		idleUntil("preferences saved", () -> PreferencesActivity.preferencesSuccess);

		// A fresh screen shows the saved occupation and tick, so the choice was stored and not
		// only held in the open screen.
		PreferencesActivity reopened = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		assertEquals("Corporate General Manager", text(reopened, R.id.occup0));
		assertTrue(((CheckBox) reopened.findViewById(R.id.check_occup0)).isChecked());

		// no answer from the server: the handshake with a plain web server fails
		Constants.WEB_UPLOAD_ADDRESS = Constants.WEB_UPLOAD_ADDRESS.replace("http:", "https:");
		click(reopened, R.id.btnSave);
		// The failure must also clear the success flag that the first save left true.
		idleUntil("failure", () -> "ERROR: Preferences not uploaded.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(PreferencesActivity.preferencesSuccess);
	}

	@Test
	public void theDatabaseScreenOfGroup52ShowsTablesAndQueries() throws Exception {
		MainActivity main = joinGroup(register("Alice"), "ADMIN", "admin52");
		assertEquals("Database", text(main, R.id.btn_locality));
		click(main, R.id.btn_locality);
		AndroidDatabaseManager database = started(main, AndroidDatabaseManager.class);

		Spinner tables = (Spinner) database.findViewById(R.id.table_list);
		// The table is found by name, not by its position in the spinner.
		for (int i = 0; i < tables.getCount(); i++) {
			if (tables.getItemAtPosition(i).equals("group_attributes")) {
				select(tables, i);
			}
		}
		assertTrue(screenText(database.findViewById(R.id.db_rows)).contains("ADMIN"));

		((EditText) database.findViewById(R.id.query)).setText("SELECT group_name FROM group_attributes");
		click(database, R.id.btn_run_query);
		// The only stored group, ADMIN, gives one row; db_rows shows a header line and then one
		// line per row.
		assertEquals("Success: 1 rows", text(database, R.id.db_message));
		assertEquals("group_name\nADMIN\n", screenText(database.findViewById(R.id.db_rows)));

		((EditText) database.findViewById(R.id.query)).setText("SELECT * FROM nowhere");
		click(database, R.id.btn_run_query);
		assertTrue(text(database, R.id.db_message), text(database, R.id.db_message).contains("no such table"));
		// A failed query shows the SQLite error and leaves the rows area empty.
		assertEquals(0, ((LinearLayout) database.findViewById(R.id.db_rows)).getChildCount());
	}
}
