// Stand-in for the Android support library's AppCompatRadioButton: a plain platform RadioButton.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A plain RadioButton, without the support library's tinting or its three-argument constructor.
 */
public class AppCompatRadioButton extends RadioButton {
    public AppCompatRadioButton(Context context) { super(context); }
    public AppCompatRadioButton(Context context, AttributeSet attrs) { super(context, attrs); }
}
