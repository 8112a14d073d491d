package news.squawker.fragment;

import android.app.DialogFragment;

/**
 * The pin sign-in before a squawk; the screens go straight on through their positive path.
 */
public class SignInDialogFragment extends DialogFragment {

	public interface SignInDialogListener extends InputDialogFragment.InputDialogListener {
	}
}
