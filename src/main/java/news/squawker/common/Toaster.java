package news.squawker.common;

import android.app.Activity;
import android.widget.Toast;

public class Toaster {

	/**
	 * Shows a toast on the UI thread, so that background threads may call it too.
	 */
	public static void displayMessage(final Activity activity, final String message, final int duration) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, duration).show();
			}
		});
	}
}
