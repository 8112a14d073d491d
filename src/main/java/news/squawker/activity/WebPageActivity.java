/*
 * Shows the page named by the static urlToLoad in a WebView, in the orientation chosen by the
 * static portrait flag, with JavaScript, zoom and geolocation turned on. Callers set these static
 * fields before starting the activity. The active flag is true from onCreate or onStart until
 * onStop. Taps on tel and mailto links go to outside apps, and any other link loads in the same
 * view. The static previousUrl drives the back-button rules and outlives each instance.
 */
package news.squawker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import news.squawker.R;
import news.squawker.common.Helper;

public class WebPageActivity extends Activity {
    /**
     * onBackPressed sets this back to true, so the next opening defaults to portrait unless a
     * caller changes it again.
     */
    public static boolean portrait = true;
    public static String urlToLoad;
    public static boolean active = false;
    /**
     * Static, so the page last left by going back is kept across instances of this activity.
     */
    private static String previousUrl = "";
    private WebView webPageView;

    /**
     * Shows the page in urlToLoad in a web view.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;
        setContentView(R.layout.locality_web);

        Helper.setScreenLayout(this);

        if (portrait)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        webPageView = (WebView) findViewById(R.id.locality);
        webPageView.setWebViewClient(new CustomWebViewClient());
        WebSettings webSetting = webPageView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webPageView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // The cache is cleared on each creation, so the page is fetched again rather than served
        // stale.
        webPageView.clearCache(true);
        webPageView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Hardware layers are used from KitKat (API 19) on; older versions render in software.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            webPageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else{
            webPageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Wide viewport with overview mode fits the page to the screen width. Pinch zoom stays on
        // while the on-screen zoom buttons are hidden.
        webPageView.getSettings().setUseWideViewPort     (true);
        webPageView.getSettings().setLoadWithOverviewMode(true);
        webPageView.getSettings().setBuiltInZoomControls (true);
        webPageView.getSettings().setDisplayZoomControls (false);

        // Runs before loadUrl, so the chrome client and geolocation setting are in place before
        // the page can ask for location.
        enableLocationAccess();
        webPageView.loadUrl(urlToLoad);
    }

    /**
     * On the start page the back button ends the activity. On the page last left by going back, it reloads
     * the start page; anywhere else it goes back one page and remembers the page it left.
     */
    @Override
    public void onBackPressed() {
        portrait = true;
        // Example with start page A: from A the user goes to B, then C. Back on C stores C and
        // returns to B. Back on B stores B and returns to A. Back on A ends the activity. If the
        // user goes from C back to B and then taps through to C again, back on C matches the
        // stored URL and reloads A directly.
        if (webPageView.getUrl() == null || webPageView.getUrl().equals(urlToLoad))
            super.onBackPressed();
        else if (webPageView.getUrl().equals(previousUrl))
            webPageView.loadUrl(urlToLoad);
        else {
            previousUrl = webPageView.getUrl();
            webPageView.goBack();
        }
    }

    private void enableLocationAccess() {
        webPageView.getSettings().setGeolocationEnabled(true);
        webPageView.setWebChromeClient(new WebChromeClient() {
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                if (isSameOrigin(origin, urlToLoad)) {
                    callback.invoke(origin, true, false); // geolocation permission is granted but not remembered
                    return;
                }
                // other sites get the location only if the user allows it; the answer is not remembered
                new AlertDialog.Builder(WebPageActivity.this)
                        .setMessage(origin + " wants to use your location.")
                        .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .show();
            }
        });
    }

    private static boolean isSameOrigin(String first, String second) {
        if (first == null || second == null)
            return false;
        Uri a = Uri.parse(first);
        Uri b = Uri.parse(second);
        return a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme())
                && a.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost())
                && a.getPort() == b.getPort();
    }

    /**
     * This method handles taps on dialable phone numbers and e-mail addresses appearing on web pages
     */
    private class CustomWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A missing dialer app is only logged. Returning true keeps the WebView from trying to
            // load the tel URL itself.
            if (url.startsWith("tel:")) { // Call phone app
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("SQUAWKER", "WebPageActivity: no app to dial " + url);
                }
                return true;
            }
            if (url.startsWith("mailto:")) { // Run mail app
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(intent);
                return true;
            }
            // Every other URL is loaded in this same view and marked as handled, so links never
            // open an outside browser.
            view.loadUrl(url);
            return true;
        }

    };

    /**
     * Called when the contents of the activity are being made visible to the user
     */
    public void onStart() {
        super.onStart();
        active = true;

        Helper.finishIfNotificationReceived(this);
    }

    /**
     * Clears active, which onStart and onCreate set, so other code can tell the page is no longer
     * shown.
     */
    public void onStop() {
        super.onStop();
        active = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed after the activity's own teardown so that it releases its
        // resources.
        super.onDestroy();
        webPageView.destroy();
    }

}
