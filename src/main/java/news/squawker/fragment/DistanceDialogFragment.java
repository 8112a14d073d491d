/*
 * A one-field dialog for a decimal distance in kilometres; on OK the trimmed text, possibly empty,
 * goes into MainActivity.distanceToSquawk before the activity is called.
 */
package news.squawker.fragment;

import android.text.InputType;

import news.squawker.activity.MainActivity;

public class DistanceDialogFragment extends InputDialogFragment {

	public interface DistanceDialogListener extends InputDialogListener {
	}

	public DistanceDialogFragment() {
		super("estimated distance", new String[] {"distance in km"},
				new int[] {InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL});
	}

	@Override
	protected void onEntered(String[] values) {
		MainActivity.distanceToSquawk = values[0];
	}
}
