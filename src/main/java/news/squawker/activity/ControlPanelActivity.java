/*
 * Shows one comment's author, message and overall rating, with two buttons that post VERIFY or
 * DISPUTE feedback on it to the server's upload address. onCreate reads the Comment from the
 * launching intent and wires both buttons through setUpFeedbackButton. On each click that method
 * builds the request parameters with a new JsonHttpHandler and sends them asynchronously, and the
 * same handler receives the response. onStart closes the screen through
 * Helper.finishIfNotificationReceived.
 */
package news.squawker.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import news.squawker.R;
import news.squawker.common.Constants;
import news.squawker.common.Helper;
import news.squawker.comms.JsonHttpHandler;
import news.squawker.database.Comment;

/**
 * The controls of one comment: feedback on it to the server, whose new overall rating
 * reaches every phone by the poll.
 */
public class ControlPanelActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.control_panel);
		Helper.setScreenLayout(this);
		Helper.setHeaderImage((LinearLayout) findViewById(R.id.header), this);
		Helper.setFooterImage((LinearLayout) findViewById(R.id.footer), "controls", this);

		// The intent must carry a Serializable Comment under "comment"; without it comment is null
		// and the next lines throw.
		Comment comment = (Comment) getIntent().getSerializableExtra("comment");
		TextView commentText = (TextView) findViewById(R.id.comment_text);
		commentText.setText(comment.getName() + ": " + comment.getMessage() + "\nverification " + comment.getOverallRating());

		String[] buttonParameters = new String[] {"250"};
		setUpFeedbackButton(R.id.btn_verify, "VERIFY", comment, buttonParameters);
		setUpFeedbackButton(R.id.btn_dispute, "DISPUTE", comment, buttonParameters);
	}

	private void setUpFeedbackButton(int id, final String uploadType, final Comment comment, String[] buttonParameters) {
		Helper.configureButton(this, id, null, -1, buttonParameters).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				JsonHttpHandler jsonHttpHandler = new JsonHttpHandler(ControlPanelActivity.this);
				// The feedback names the comment only by its squawk, message and registration ids;
				// the rating shown is not sent.
				RequestParams params = jsonHttpHandler.setUpRequestParamsForFeedback(uploadType,
						comment.getSquawkId(), comment.getMessageId(), comment.getRegistrationId());
				new AsyncHttpClient().post(Constants.WEB_UPLOAD_ADDRESS, params, jsonHttpHandler);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		Helper.finishIfNotificationReceived(this);
	}
}
