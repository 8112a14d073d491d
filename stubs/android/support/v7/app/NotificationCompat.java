// Stand-in for the Android support library's NotificationCompat: only the Builder members Squawker calls, handing on to the platform Notification.Builder.
package android.support.v7.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.widget.RemoteViews;

public class NotificationCompat {
    public static class Builder {
        private final Notification.Builder b;

        public Builder(Context context) { b = new Notification.Builder(context); }

        public Builder setContentIntent(PendingIntent intent) { b.setContentIntent(intent); return this; }
        public Builder setSound(Uri sound) { b.setSound(sound); return this; }
        public Builder setSmallIcon(int icon) { b.setSmallIcon(icon); return this; }
        public Builder setAutoCancel(boolean autoCancel) { b.setAutoCancel(autoCancel); return this; }
        /**
         * Goes straight to the platform builder, which has this method only from API 24; the
         * support builder also serves older versions.
         */
        public Builder setCustomContentView(RemoteViews views) { b.setCustomContentView(views); return this; }
        public Builder setCustomBigContentView(RemoteViews views) { b.setCustomBigContentView(views); return this; }
        public Notification build() { return b.build(); }
    }
}
