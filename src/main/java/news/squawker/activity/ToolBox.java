/*
 * Offers three buttons built by Helper.configureButton: two open the news and help pages in
 * WebPageActivity and the third starts ManageGroupActivity. A web page button hands its address
 * over through WebPageActivity's static urlToLoad before starting that screen.
 */
package news.squawker.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import news.squawker.R;
import news.squawker.common.Constants;
import news.squawker.common.Helper;

/**
 * The tool box: the group's news and help pages, and the managing of groups.
 */
public class ToolBox extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tool_box);
		Helper.setScreenLayout(this);
		Helper.setHeaderImage((LinearLayout) findViewById(R.id.header), this);
		Helper.setFooterImage((LinearLayout) findViewById(R.id.footer), "tool box", this);

		// The third parameter is the screen height less two 50 dp bands and three font
		// adjustments; for example, 640 dp with an adjustment of 4 gives 640 - 100 - 12 = 528.
		String[] buttonParameters = new String[] {"250", "3",
				"" + (Constants.SCREEN_HEIGHT_DP - 50 - 50 - (Constants.FONT_ADJUSTMENT_DP * 3))};
		setUpWebPageButton(R.id.btn_news, Constants.NEWS_WEB_ADDRESS, buttonParameters);
		setUpWebPageButton(R.id.btn_help, Constants.HELP_WEB_ADDRESS, buttonParameters);
		Helper.configureButton(this, R.id.btn_manage_groups, ManageGroupActivity.class, 12, buttonParameters);
	}

	private void setUpWebPageButton(int id, final String url, String[] buttonParameters) {
		Helper.configureButton(this, id, null, -1, buttonParameters).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// This is a shared static field, so it holds the address of whichever button was
				// pressed last.
				WebPageActivity.urlToLoad = url;
				startActivity(new Intent(ToolBox.this, WebPageActivity.class));
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		Helper.finishIfNotificationReceived(this);
	}
}
