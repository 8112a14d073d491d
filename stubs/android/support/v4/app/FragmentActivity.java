// Stand-in for the Android support library's FragmentActivity: Squawker only needs a plain platform Activity.
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {}
