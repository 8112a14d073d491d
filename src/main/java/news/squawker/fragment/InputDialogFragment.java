/*
 * Base of the app's text-entry dialogs: a subclass passes a title, hints and input types, and the
 * fragment builds one field per hint. On OK it collects the trimmed texts, hands them to onEntered
 * and then calls the hosting activity's onDialogPositiveClick. Cancel calls only
 * onDialogNegativeClick.
 */
package news.squawker.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A dialog of text fields whose OK keeps what was entered, then calls the activity that shows it.
 */
public abstract class InputDialogFragment extends DialogFragment {

	public interface InputDialogListener {
		void onDialogPositiveClick(DialogFragment dialog);

		void onDialogNegativeClick(DialogFragment dialog);
	}

	private final String title;
	private final String[] hints;
	private final int[] inputTypes;

	protected InputDialogFragment(String title, String[] hints, int[] inputTypes) {
		this.title = title;
		this.hints = hints;
		this.inputTypes = inputTypes;
	}

	/** Keeps the values entered, in the order of the fields. */
	protected abstract void onEntered(String[] values);

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The hosting activity must implement InputDialogListener, or this cast throws
		// ClassCastException when the dialog is created.
		final InputDialogListener listener = (InputDialogListener) getActivity();
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		// hints and inputTypes are read by the same index, so inputTypes must be at least as long
		// as hints.
		final EditText[] fields = new EditText[hints.length];
		for (int i = 0; i < hints.length; i++) {
			fields[i] = new EditText(getActivity());
			fields[i].setHint(hints[i]);
			fields[i].setInputType(inputTypes[i]);
			layout.addView(fields[i]);
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setView(layout)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String[] values = new String[fields.length];
						for (int i = 0; i < fields.length; i++) {
							values[i] = fields[i].getText().toString().trim();
						}
						// onEntered runs first so that the listener finds the new values already
						// stored.
						onEntered(values);
						listener.onDialogPositiveClick(InputDialogFragment.this);
					}
				})
				.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onDialogNegativeClick(InputDialogFragment.this);
					}
				})
				.create();
	}
}
