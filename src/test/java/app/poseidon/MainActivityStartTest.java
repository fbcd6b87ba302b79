/*
 * Checks that a full Robolectric start builds the main screen: a flipper of six pages showing the
 * first one, ImageView1 visible, and MainActivity's static sensor manager and logger set.
 */
package app.poseidon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import app.poseidon.display.ExViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @Test
    public void startShowsMainScreenWithSixPages() {
        // setup() runs the activity through create, start and resume before the checks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExViewFlipper pages = activity.findViewById(R.id.ViewFlipper1);
        assertEquals(6, pages.getChildCount());
        assertEquals(0, pages.getDisplayedChild());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ImageView1).getVisibility());
        assertNotNull(MainActivity.sensMgr);
        assertNotNull(MainActivity.logger);
    }
}
