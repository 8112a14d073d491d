/*
 * Restyles each drop-down row with Helper's typeface and Constants.TEXT_SIZE; the closed spinner
 * view keeps the superclass styling.
 */
package news.squawker.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows the drop-down items in the group's typeface and text size.
 */
public class CustomDropDownArrayAdapter extends ArrayAdapter<String> {

	public CustomDropDownArrayAdapter(Context context, int resource, List<String> items) {
		super(context, resource, items);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// The cast needs a drop-down resource whose root is a TextView, as the platform's
		// simple_spinner_dropdown_item is.
		TextView view = (TextView) super.getDropDownView(position, convertView, parent);
		view.setTypeface(Helper.getTypeface(getContext()), Constants.TYPEFACE_TYPE);
		view.setTextSize(Constants.TEXT_SIZE);
		return view;
	}
}
