/*
 * Covers the receiving side: other phones post to the test server over HTTP, pollOnce brings their
 * squawks and comments into Alice's database, and the tests then open the squawk list, a squawk's
 * detail view, its reply form, its controls, a video page or a notification. The private helpers
 * open the list and the newest entry and find FancyButtons by their text. The last test writes
 * squawks straight into the DAOs to check the purge that runs when the main screen starts.
 */
package news.squawker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import mehdi.sakout.fancybuttons.FancyButton;

import news.squawker.activity.ControlPanelActivity;
import news.squawker.activity.MainActivity;
import news.squawker.activity.ShowSquawkSendForm;
import news.squawker.activity.ViewMapMessagesPhotos;
import news.squawker.activity.ViewSquawks;
import news.squawker.activity.WebPageActivity;
import news.squawker.common.Constants;
import news.squawker.database.Comment;
import news.squawker.database.CommentDAO;
import news.squawker.database.Squawk;
import news.squawker.database.SquawkDAO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

public class ViewSquawksTest extends SquawkerTestCase {

	@Test
	public void incomingSquawksAreListedNewestFirst() throws Exception {
		MainActivity main = register("Alice");
		otherPhoneRegisters("phone-2", "Bea");
		// A squawk id of 0 asks for a new squawk, so these two messages start two separate
		// squawks. The test then polls once for each.
		otherPhoneSends("phone-2", 0, "AMBER", "Smoke on the hill", "");
		otherPhoneSends("phone-2", 0, "RED", "Fire on the hill", "");
		pollOnce();
		pollOnce();

		ViewSquawks list = openList(main);
		List<FancyButton> entries = entries(list);
		assertEquals(2, entries.size());
		// The RED message was sent second and is listed first. Each entry shows the name, time,
		// date, address and message, and the longitude 151.2 that was sent appears as 151.20.
		assertTrue(entries.get(0).getText().toString(), entries.get(0).getText().toString().matches(
				"Bea \\d\\d:\\d\\d [AP]M, \\w+ \\d\\d-\\d\\d-\\d{4}\nsuburb near -33.87, 151.20\nFire on the hill"));
		assertTrue(entries.get(1).getText().toString().endsWith("Smoke on the hill"));
	}

	@Test
	public void aSquawkShowsItsMessagesAndIsMarkedViewed() throws Exception {
		MainActivity main = register("Alice");
		otherPhoneRegisters("phone-2", "Bea");
		// The returned id lets the next message and the photo join this squawk rather than start
		// new ones.
		long squawkId = otherPhoneSends("phone-2", 0, "AMBER", "Smoke on the hill", "");
		otherPhoneSends("phone-2", squawkId, "AMBER", "It is spreading", "");
		otherPhoneSendsPhoto("phone-2", squawkId, "From the gate");
		// The test polls three times, once for each comment sent.
		pollOnce();
		pollOnce();
		pollOnce();

		ViewMapMessagesPhotos view = openSquawk(main);
		assertEquals("suburb near -33.87, 151.20", text(view, R.id.address));
		assertEquals("Smoke on the hill", text(view, R.id.message));
		String shown = screenText(view.findViewById(R.id.linearLayoutDynamic));
		assertTrue(shown, shown.contains("It is spreading") && shown.contains("From the gate"));
		List<ImageView> images = new ArrayList<>();
		collect(view.findViewById(R.id.linearLayoutDynamic), ImageView.class, images);
		// The photo is the only image in the comment area.
		assertEquals(1, images.size());
		assertTrue(((BitmapDrawable) images.get(0).getDrawable()).getBitmap().getWidth() > 0);
		// Opening the squawk marks it as viewed in the database.
		assertTrue(squawk(squawkId).isViewed());
	}

	@Test
	public void aBearingFollowsTheFirstMessagesTextAndAnUnreadablePhotoIsSaidToBeSo() throws Exception {
		MainActivity main = register("Alice");
		otherPhoneRegisters("phone-2", "Bea");
		// The post is built by hand because otherPhoneSends always sends an empty bearing and
		// distance.
		post("upload", "UPLOAD_TYPE=MESSAGE&mac=phone-2&group=1&currentSquawkId=0&type=AMBER&message=Smoke&streamUrl="
				+ "&lat=-33.87&log=151.2&addr=P&bearing=45&distance=2&pin=9753");
		long squawkId = lastAnswer.getLong("currentSquawkId");
		otherPhoneSendsPhoto("phone-2", squawkId, "From the gate");
		pollOnce();
		pollOnce();
		// the stored photo is damaged
		Files.write(Paths.get(comments(squawkId).get(1).getImageLocation()), new byte[] {1, 2, 3});
		// With invalid image data disallowed, decoding the damaged file fails, and the view falls
		// back to its unreadable photo text.
		ShadowBitmapFactory.setAllowInvalidImageData(false);

		ViewMapMessagesPhotos view = openSquawk(main);
		// When a bearing was sent, the first message's text is followed by the bearing and the
		// estimated distance in km.
		assertEquals("Smoke\nBearing: 45 degrees, Est Distance: 2 km", text(view, R.id.message));
		assertTrue(screenText(view.findViewById(R.id.linearLayoutDynamic)).contains("Unable to display photo"));
	}

	@Test
	public void aNotificationOfAnotherGroupSwitchesToItAndShowsTheSquawk() throws Exception {
		MainActivity main = register("Alice", "Northside");
		otherPhoneRegisters("phone-2", "Bea");
		// otherPhoneSends posts under the current Constants.groupNumber. That is still Alice's
		// Northside group, so the squawk is made there before Alice switches away.
		post("upload", "UPLOAD_TYPE=NEW_GROUP&mac=phone-2&groupName=NORTHSIDE&groupPassword=");
		long squawkId = otherPhoneSends("phone-2", 0, "RED", "Road closed", "");
		// Choosing the first spinner entry moves Alice to group 1, which restarts the main screen.
		select((android.widget.Spinner) main.findViewById(R.id.villageChoice), 0);
		main = restarted(main);
		assertEquals(1, Constants.groupNumber);

		pollOnce();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// The detail view is built from the intent held in the notification's pending intent, as a
		// tap would build it.
		ViewMapMessagesPhotos tapped = Robolectric.buildActivity(ViewMapMessagesPhotos.class,
				shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
		// The view restarts itself after it switches to the squawk's group, group 3 here, and the
		// restarted view shows the squawk.
		ViewMapMessagesPhotos view = restarted(tapped);

		assertEquals(3, Constants.groupNumber);
		assertEquals("Road closed", text(view, R.id.message));
		assertTrue(squawk(squawkId).isViewed());
	}

	@Test
	public void aReplyJoinsTheSquawk() throws Exception {
		MainActivity main = register("Alice");
		long squawkId = beaSquawks("RED", "Fire on the hill");
		ViewMapMessagesPhotos view = openSquawk(main);

		// The reply button opens a send form that adds to this same squawk.
		click(view, R.id.btn_message_back);
		ShowSquawkSendForm form = started(view, ShowSquawkSendForm.class);
		((android.widget.EditText) form.findViewById(R.id.squawk_message)).setText("On my way");
		click(form, R.id.btnSquawk);
		idleUntil("reply sent", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("SUCCESS: MESSAGE sent!"));
		pollOnce();

		List<Comment> comments = comments(squawkId);
		assertEquals(2, comments.size());
		// The reply is stored as the squawk's second comment, under Alice's name.
		assertEquals("Alice", comments.get(1).getName());
		assertEquals("On my way", comments.get(1).getMessage());
	}

	@Test
	public void tellingMorePeopleSendsTheSquawkAgain() throws Exception {
		MainActivity main = register("Alice");
		long squawkId = beaSquawks("RED", "Fire on the hill");
		ViewMapMessagesPhotos view = openSquawk(main);
		assertTrue(squawk(squawkId).isViewed());

		click(view, R.id.btn_forward_message);
		idleUntil("rehowl", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("SUCCESS: Request to tell more people sent!"));
		pollOnce();

		// After the forward request, the poll brings the squawk back as unviewed and adds no
		// comment.
		assertFalse(squawk(squawkId).isViewed());
		assertEquals(1, comments(squawkId).size());
	}

	@Test
	public void feedbackFromTheControlsChangesTheRatingEveryPhoneSees() throws Exception {
		MainActivity main = register("Alice");
		long squawkId = beaSquawks("RED", "Fire on the hill");
		ViewMapMessagesPhotos view = openSquawk(main);
		// screenText puts each text on its own line, so the verification label is followed by its
		// count of 0.
		assertTrue(screenText(view.findViewById(R.id.controllers_layout)).contains("verification\n0"));

		button(view.findViewById(R.id.controllers_layout), "controls").performClick();
		ControlPanelActivity controls = started(view, ControlPanelActivity.class);
		click(controls, R.id.btn_verify);
		idleUntil("feedback", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("SUCCESS: VERIFY sent!"));
		pollOnce();

		// One verify raises the first comment's overall rating to "1".
		assertEquals("1", comments(squawkId).get(0).getOverallRating());
	}

	@Test
	public void aLiveVideoSquawkOpensItsPlaybackPage() throws Exception {
		MainActivity main = register("Alice");
		otherPhoneRegisters("phone-2", "Bea");
		// A non-empty stream URL makes the upload a STREAM_URL, which gives the entry its video
		// icon.
		otherPhoneSends("phone-2", 0, "AMBER", "Watch this", "phone2_42");
		pollOnce();

		ViewSquawks list = openList(main);
		List<ImageButton> icons = new ArrayList<>();
		collect(list.findViewById(R.id.linearLayoutDynamic), ImageButton.class, icons);
		assertEquals(1, icons.size());
		entries(list).get(0).performClick();
		ViewMapMessagesPhotos view = started(list, ViewMapMessagesPhotos.class);
		button(view.findViewById(R.id.controllers_layout), "view video").performClick();
		WebPageActivity page = started(view, WebPageActivity.class);

		// The playback page loads the test server's stream page for the squawk's video id.
		assertEquals(root + "stream?videoId=phone2_42", loadedUrl(page, R.id.locality));
	}

	@Test
	public void squawksOlderThanThePurgeAgeGoAtTheNextStart() throws Exception {
		// The timestamps are written in the server's format, in UTC.
		SimpleDateFormat serverTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		serverTime.setTimeZone(TimeZone.getTimeZone("UTC"));
		long day = 24L * 60 * 60 * 1000;
		// One squawk is one day past the purge age and the other one day short of it. If
		// PURGE_SQUAWK_DAYS were 7, they would be 8 days and 6 days old.
		String old = serverTime.format(new Date(System.currentTimeMillis() - (Constants.PURGE_SQUAWK_DAYS + 1) * day));
		String recent = serverTime.format(new Date(System.currentTimeMillis() - (Constants.PURGE_SQUAWK_DAYS - 1) * day));
		SquawkDAO squawkDAO = new SquawkDAO(app);
		CommentDAO commentDAO = new CommentDAO(app);
		squawkDAO.open();
		commentDAO.open();
		// Squawk 7 gets the old timestamp and squawk 8 the recent one, each with a single comment.
		for (long squawkId : new long[] {7, 8}) {
			String timestamp = squawkId == 7 ? old : recent;
			squawkDAO.insertSquawk(new Squawk(squawkId, 1, "AMBER", true, timestamp));
			commentDAO.insertComment(new Comment(squawkId, squawkId, 1, 1, 1, "Bea", "hello", "", "", "", null,
					-33.87, 151.2, "P", "suburb", "0", timestamp));
		}
		squawkDAO.close();
		commentDAO.close();

		// Only starting the main screen runs the purge, and no looper idling follows it.
		Robolectric.buildActivity(MainActivity.class).setup();

		// The old squawk is gone along with its comments, while the recent one keeps its comment.
		assertEquals(null, squawk(7));
		assertTrue(comments(7).isEmpty());
		assertEquals(1, comments(8).size());
	}

	/** Bea's phone sends a new squawk, which the next poll brings. */
	private long beaSquawks(String type, String message) throws Exception {
		otherPhoneRegisters("phone-2", "Bea");
		long squawkId = otherPhoneSends("phone-2", 0, type, message, "");
		pollOnce();
		return squawkId;
	}

	private ViewSquawks openList(MainActivity main) {
		click(main, R.id.btnViewSquawks);
		return started(main, ViewSquawks.class);
	}

	private ViewMapMessagesPhotos openSquawk(MainActivity main) {
		ViewSquawks list = openList(main);
		// The first entry is the newest squawk, so this opens the most recent one.
		entries(list).get(0).performClick();
		return started(list, ViewMapMessagesPhotos.class);
	}

	private static List<FancyButton> entries(ViewSquawks list) {
		List<FancyButton> entries = new ArrayList<>();
		collect(list.findViewById(R.id.linearLayoutDynamic), FancyButton.class, entries);
		return entries;
	}

	private static FancyButton button(android.view.View layout, String text) {
		List<FancyButton> buttons = new ArrayList<>();
		collect(layout, FancyButton.class, buttons);
		for (FancyButton button : buttons) {
			if (button.getText().toString().equals(text)) {
				return button;
			}
		}
		// No FancyButton in the layout carries exactly the given text, so the test fails here.
		throw new AssertionError("no button " + text);
	}
}
