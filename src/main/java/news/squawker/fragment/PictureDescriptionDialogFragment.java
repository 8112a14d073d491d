/*
 * A one-field text dialog whose OK stores the trimmed description, possibly empty, in
 * MainActivity.imageDesc before the activity's positive callback runs.
 */
package news.squawker.fragment;

import android.text.InputType;

import news.squawker.activity.MainActivity;

public class PictureDescriptionDialogFragment extends InputDialogFragment {

	public interface PictureDescriptionDialogListener extends InputDialogListener {
	}

	public PictureDescriptionDialogFragment() {
		super("describe the picture", new String[] {"description"}, new int[] {InputType.TYPE_CLASS_TEXT});
	}

	@Override
	protected void onEntered(String[] values) {
		MainActivity.imageDesc = values[0];
	}
}
