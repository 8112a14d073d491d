/*
 * Asks for a group name and a masked password. On OK it stores both, trimmed, in MainActivity's
 * static fields and sets addGroup to true before the activity's positive callback runs.
 */
package news.squawker.fragment;

import android.text.InputType;

import news.squawker.activity.MainActivity;

public class NewGroupDialogFragment extends InputDialogFragment {

	public interface NewGroupDialogListener extends InputDialogListener {
	}

	public NewGroupDialogFragment() {
		super("add a group", new String[] {"group name", "password"}, new int[] {InputType.TYPE_CLASS_TEXT,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD});
	}

	@Override
	protected void onEntered(String[] values) {
		MainActivity.groupName = values[0];
		MainActivity.groupPassword = values[1];
		MainActivity.addGroup = true;
	}
}
