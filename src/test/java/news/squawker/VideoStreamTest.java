/*
 * Streams a live video from the send form to an ffmpeg process that listens on the stream URL. It
 * then checks with ffprobe that the recorded file holds H.264, and that a poll made as a second
 * phone stores the video squawk and posts a notification about it. ffmpeg and ffprobe must be on
 * the PATH, and the listening check reads Linux's /proc/net/tcp.
 */
package news.squawker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import news.squawker.activity.JavaCvActivity;
import news.squawker.activity.MainActivity;
import news.squawker.activity.ShowSquawkSendForm;
import news.squawker.database.Comment;
import news.squawker.database.CommentDAO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Debian's ffmpeg, listening on this machine, stands in for the streaming server. */
public class VideoStreamTest extends SquawkerTestCase {

	@Test
	public void aLiveVideoReachesTheStreamServerAndOtherPhonesSeeIt() throws Exception {
		ShowSquawkSendForm form = sendForm("Alice");
		click(form, R.id.btnVideoStream);
		Intent stream = nextStarted(form, JavaCvActivity.class).intent;
		String url = stream.getStringExtra("STREAM_URL");
		// The video id is the URL's last path segment, so ".../live/abc" gives "abc".
		String videoId = url.substring(url.lastIndexOf('/') + 1);
		assertTrue(url, url.startsWith(app.getString(R.string.stream_server_address)));

		File received = File.createTempFile("stream", ".flv");
		// With -listen 1, ffmpeg acts as the stream server and copies the incoming stream
		// unchanged into the temporary file. It gives up after 30 seconds.
		Process listener = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-listen", "1", "-timeout", "30",
				"-i", url, "-c", "copy", received.getPath()).redirectErrorStream(true).start();
		waitForListening(java.net.URI.create(url).getPort());
		// The video activity is built only once the listener is up, so its first connection finds
		// ffmpeg waiting.
		ActivityController<JavaCvActivity> video = Robolectric.buildActivity(JavaCvActivity.class, stream).setup();
		// The frame holds 320 * 240 * 3 / 2 = 115200 bytes, that is 1.5 bytes per pixel for a 320
		// by 240 frame, with every byte set to 0x80.
		byte[] frame = new byte[320 * 240 * 3 / 2];
		Arrays.fill(frame, (byte) 0x80);
		for (int i = 0; i < 30; i++) {
			video.get().onPreviewFrame(frame, null);
		}
		// Tearing the activity down ends the stream, so ffmpeg should exit. waitFor returns false
		// if it is still running after 30 seconds.
		video.pause().stop().destroy();
		assertTrue("stream server still running", listener.waitFor(30, TimeUnit.SECONDS));
		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name",
				"-of", "csv=p=0", received.getPath()).start();
		// ffprobe prints one codec name per stream, so a trimmed result of exactly "h264" means a
		// single H.264 stream.
		assertEquals("h264", new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());

		otherPhoneRegisters("phone-2", "Bea");
		// Switching the static device id makes the next poll run as phone-2, which receives
		// Alice's squawk.
		MainActivity.deviceId = "phone-2";
		pollOnce();
		CommentDAO commentDAO = new CommentDAO(app);
		commentDAO.open();
		List<Comment> comments = commentDAO.getAllOriginalSquawks();
		commentDAO.close();
		// The stored comment keeps only the video id, not the full stream URL.
		assertEquals(videoId, comments.get(0).getStreamUrl());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// The notification's RemoteViews are inflated so that their text can be read.
		assertTrue(screenText(notification.contentView.apply(app, null)).contains("From Alice: Live video."));
	}

	/** Waits until a socket listens on the port, without connecting to it: the listener takes one connection. */
	private static void waitForListening(int port) throws Exception {
		// /proc/net/tcp lists the local port in four hex digits, followed by a zero remote address
		// and state 0A for a listening socket. For example, port 8080 gives ":1F90 00000000:0000
		// 0A".
		String local = String.format(":%04X 00000000:0000 0A", port);
		// The check runs up to 100 times, 100 ms apart, then returns without failing even if no
		// listener was found.
		for (int i = 0; i < 100 && !new String(Files.readAllBytes(Paths.get("/proc/net/tcp"))).contains(local); i++) {
			Thread.sleep(100);
		}
	}
}
