// Stand-in for the Android support library's ViewCompat: only the member Squawker calls, handing on to the platform.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static void setPaddingRelative(View view, int start, int top, int end, int bottom) {
        view.setPaddingRelative(start, top, end, bottom);
    }
}
