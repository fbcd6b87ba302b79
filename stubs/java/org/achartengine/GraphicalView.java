// Stand-in for the chart library's GraphicalView (org.achartengine, not served by any registry
// here). The chart view is a renderer: this plain view draws nothing.
package org.achartengine;

import android.content.Context;
import android.view.View;

public class GraphicalView extends View {
    public GraphicalView(Context context) {
        super(context);
    }

    public void repaint() {
        postInvalidate();
    }
}
