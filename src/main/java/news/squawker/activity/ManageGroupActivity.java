package news.squawker.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import news.squawker.R;
import news.squawker.common.Constants;
import news.squawker.common.Helper;

/**
 * Shows the group management web page in a WebView.
 */
public class ManageGroupActivity extends Activity {
	
	/**
	 * True from onCreate()/onStart() until onStop().
	 */
	public static boolean active;
	
	private WebView manageGroupWebView; 
	
	private static String previousUrl = "";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		active = true;

        setContentView(R.layout.manage_group_web);

		manageGroupWebView = (WebView) findViewById(R.id.manage_group);

		// If a link is selected, then load the page within the WebView.
		manageGroupWebView.setWebViewClient(new WebViewClient());

		// Pages on this site need JavaScript and may open windows from script.
		manageGroupWebView.getSettings().setJavaScriptEnabled(true);
		manageGroupWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		manageGroupWebView.getSettings().setSupportMultipleWindows(true);
		enableJsAlerts();

		// Disable the cache so the web page is always fetched from the server.
		manageGroupWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Load the manage groups page.
		manageGroupWebView.loadUrl(Constants.MANAGE_GROUP_WEB_ADDRESS);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void enableJsAlerts() {
		// Replaces any previous WebChromeClient. Only alerts are customised; other callbacks keep
		// their default behaviour.
		manageGroupWebView.setWebChromeClient(new WebChromeClient() {
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// Let the web view show JavaScript alerts.
				return false;
			}
		});
	}
	
	private void enableLocationAccess() {
		// Open tel: links in the dialer and load other links in the WebView.
		manageGroupWebView.setWebViewClient(new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {			
			if (url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
				startActivity(intent);
				view.reload();
				return true;
			} else {
				view.loadUrl(url);
			}
			return true;
		}});
	}
    /** Called when the activity is started. */
    @Override
    public void onStart() {	
    	super.onStart();
		active = true;
		// Checked on every start, not only on create, so a notification tap is seen when the
		// screen returns.
		Helper.finishIfNotificationReceived(this);
	}    

    /** Called when the activity is stopped. */
	@Override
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
		super.onDestroy();
		// The WebView is destroyed here to release its resources. It must not be used after this
		// point.
		manageGroupWebView.destroy();
	}
}
