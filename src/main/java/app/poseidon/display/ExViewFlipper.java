/*
 * A ViewFlipper whose detach step catches any exception thrown by the base class and stops
 * flipping instead, so the failure never leaves onDetachedFromWindow.
 */
package app.poseidon.display;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

public class ExViewFlipper extends ViewFlipper {

    public ExViewFlipper(Context context) {
        super(context);
    }

    public ExViewFlipper(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        } catch (final Exception e) {
            this.stopFlipping();
        }
    }
}
