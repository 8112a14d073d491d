// Stand-in for the FancyButtons library's FancyButton: a platform Button that draws a rounded, bordered
// background from the colours it is given (only the setters Squawker calls).
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Extends Button, whereas the library's FancyButton is a LinearLayout holding separate icon and
 * text views.
 */
public class FancyButton extends Button {
    private int backgroundColor = 0xFFD6D7D7;
    private int focusBackgroundColor = 0xFF9E9E9E;
    private int borderColor = 0;
    private int borderWidth = 0;
    private int radius = 0;

    public FancyButton(Context context) { super(context); update(); }
    public FancyButton(Context context, AttributeSet attrs) { super(context, attrs); update(); }

    private GradientDrawable shape(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        if (borderWidth > 0) d.setStroke(borderWidth, borderColor);
        return d;
    }

    private void update() {
        StateListDrawable s = new StateListDrawable();
        GradientDrawable focus = shape(focusBackgroundColor);
        s.addState(new int[]{android.R.attr.state_pressed}, focus);
        s.addState(new int[]{android.R.attr.state_focused}, focus);
        s.addState(new int[]{}, shape(backgroundColor));
        setBackground(s);
    }

    @Override
    public void setBackgroundColor(int color) { backgroundColor = color; update(); }
    public void setFocusBackgroundColor(int color) { focusBackgroundColor = color; update(); }
    public void setBorderColor(int color) { borderColor = color; update(); }
    public void setBorderWidth(int width) { borderWidth = width; update(); }
    public void setRadius(int r) { radius = r; update(); }
    /**
     * Sets the whole button's gravity, not just a text child's.
     */
    public void setTextGravity(int gravity) { setGravity(gravity); }
}
