// Stand-in for the Android support library's ContextCompat: only the member Squawker calls, handing on to the platform.
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {
    public static Drawable getDrawable(Context context, int id) {
        // Always calls Context.getDrawable; the support library also handles API levels below 21.
        return context.getDrawable(id);
    }
}
