/*
 * Robolectric test of receiving. After the user registers, a second phone registers and sends a
 * RED squawk. The test then runs the MessagePoller service that the app asked to start and waits
 * for a notification. It checks the stored comment and squawk, that the broadcast is limited to
 * the app's package, the notification's text, and that tapping the notification opens
 * ViewMapMessagesPhotos for that squawk.
 */
package news.squawker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import news.squawker.activity.ViewMapMessagesPhotos;
import news.squawker.comms.MessagePoller;
import news.squawker.database.Comment;
import news.squawker.database.Squawk;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The message poller's own thread polls here, for as long as this class's JVM lives. */
public class ReceiveTest extends SquawkerTestCase {

	@Test
	public void thePollerStoresAnIncomingSquawkAndNotifiesIt() throws Exception {
		register("Alice");
		otherPhoneRegisters("phone-2", "Bea");
		long squawkId = otherPhoneSends("phone-2", 0, "RED", "Flood at the bridge", "");

		// Robolectric records a service start without running the service, so the test takes the
		// app's recorded start request and creates and starts the poller from that intent.
		Intent pollerIntent = shadowOf(app).getNextStartedService();
		assertEquals(MessagePoller.class.getName(), pollerIntent.getComponent().getClassName());
		Robolectric.buildService(MessagePoller.class, pollerIntent).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The poller works on its own thread, so the test idles until a notification appears.
		idleUntil("notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
		assertEquals("only the app hears it", app.getPackageName(), shadowOf(app).getBroadcastIntents().get(0).getPackage());

		List<Comment> comments = comments(squawkId);
		assertEquals(1, comments.size());
		assertEquals("Bea", comments.get(0).getName());
		assertEquals("Flood at the bridge", comments.get(0).getMessage());
		Squawk squawk = squawk(squawkId);
		assertEquals("RED", squawk.getType());
		// An incoming squawk is stored as not yet viewed.
		assertFalse(squawk.isViewed());

		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertTrue(screenText(notification.contentView.apply(app, null)).contains("Squawker  From Bea: Flood at the bridge"));
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ViewMapMessagesPhotos.class.getName(), tap.getComponent().getClassName());
		// The default of 0 makes a missing extra fail the assertion.
		assertEquals(squawkId, tap.getLongExtra("squawkId", 0));
	}
}
