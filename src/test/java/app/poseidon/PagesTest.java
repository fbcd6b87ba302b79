/*
 * Robolectric tests of the pages over a served meter device. They cover the overview as grid or
 * list with its long-press menus, pinch zoom, the empty overview, the chart's range buttons, and
 * the menus of the sensors and outputs pages. start ticks items through a selection suffix and
 * keeps the first sensor. gridShown, cell and sensorsPage read the views that are currently shown.
 * MainActivity's static gv and lv are the overview's grid and list.
 */
package app.poseidon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import app.poseidon.display.ExViewFlipper;
import app.poseidon.sensors.IPSensor;
import app.poseidon.sensors.IPSensorItem;

import java.util.Date;
import java.util.List;

import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.XYSeriesRenderer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** The pages, over a stored meter device (items 3 and 6 ticked) served by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    @Rule
    public Devices devices = new Devices();

    private MainActivity activity;
    private IPSensor sensor;

    /**
     * selection is a suffix such as ",3,6", which ticks items 3 and 6.
     */
    private void start(String selection) throws Exception {
        activity = App.launchWith(devices.serve("model45") + selection).get();
        sensor = MainActivity.sensMgr.getSensors().get(0);
    }

    private boolean gridShown() {
        // Child 1 of exViewFlipper1 is the grid; otherwise the list is shown.
        return ((ExViewFlipper) activity.findViewById(R.id.exViewFlipper1)).getDisplayedChild() == 1;
    }

    private View cell(int position) {
        return App.rows(MainActivity.gv).get(position);
    }

    @Test
    public void overviewShowsListOrGridAndItsMenuActs() throws Exception {
        start(",3,6");
        assertTrue(gridShown());
        assertEquals(1, MainActivity.gv.getNumColumns());
        assertTrue(App.texts(cell(0)).containsAll(List.of("Main: Voltage", "230.1", "V")));
        // Each cell is at least half the grid's height less 8, so a 600-pixel grid gives 292.
        assertEquals((int) (MainActivity.gv.getHeight() * 0.5f) - 8, cell(0).getMinimumHeight());
        // Each pair is the zoom reached and the column count it gives: 3 gives 1 column, 4 and 5
        // give 2.
        int[][] columnsAndThirds = {{3, 1}, {4, 2}, {5, 2}};
        for (int[] step : columnsAndThirds) {
            App.contextMenu(cell(0), "Zoom out");
            assertEquals("Zoom " + step[0] + "x", ShadowToast.getTextOfLatestToast());
            assertEquals(step[1], MainActivity.gv.getNumColumns());
        }
        assertEquals((int) (MainActivity.gv.getHeight() * 0.5f) - 8, cell(0).getMinimumHeight());

        App.contextMenu(cell(1), "Show details");
        assertFalse(gridShown());
        assertEquals(1, MainActivity.roundedScaleFactor);
        // From the list, View chart opens page 1 and Add sensors opens page 3. imageButton1
        // returns to the overview.
        App.contextMenu(App.rows(MainActivity.lv).get(0), "View chart");
        assertEquals(1, App.page(activity));
        activity.findViewById(R.id.imageButton1).performClick();
        App.contextMenu(App.rows(MainActivity.lv).get(0), "Add sensors");
        assertEquals(3, App.page(activity));
        activity.findViewById(R.id.imageButton1).performClick();
        Date polled = sensor.LastDate;
        App.contextMenu(App.rows(MainActivity.lv).get(0), "Refresh");
        // LastDate is replaced on each poll, so a changed reference marks a new poll.
        App.idleUntil("a poll", () -> sensor.LastDate != polled);
        // Zooming out from the list shows the grid again, whose cell 0 is then removed.
        App.contextMenu(App.rows(MainActivity.lv).get(0), "Zoom out");
        App.contextMenu(cell(0), "Remove");
        assertFalse(sensor.Items.get(0).Selected);
        assertEquals(1, MainActivity.sensMgr.getSensorItems().size());
    }

    /**
     * Builds a two-finger event at height 200, with the fingers at left and right, pointer ids 0
     * and 1, and timed from down.
     */
    private static MotionEvent pinch(long down, int action, float left, float right) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        properties[1].id = 1;
        coords[0].x = left;
        coords[1].x = right;
        coords[0].y = coords[1].y = 200;
        coords[0].pressure = coords[1].pressure = coords[0].size = coords[1].size = 1;
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void spreadingFingersZoomsTheGridInToTheList() throws Exception {
        start(",3");
        long down = SystemClock.uptimeMillis();
        MotionEvent first = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 150, 200, 0);
        MainActivity.gv.dispatchTouchEvent(first);
        // The second finger lands at x 250, and the action carries its pointer index 1 in the
        // index bits.
        MainActivity.gv.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 250));
        // Ten moves 20 ms apart spread the fingers from 100 to 500 pixels apart; at step 10 they
        // are at 50 and 550.
        for (int step = 1; step <= 10; step++) {
            SystemClock.sleep(20);
            MainActivity.gv.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_MOVE, 150 - 10 * step, 250 + 30 * step));
        }
        // Spreading zooms in until the list replaces the grid at 1x.
        assertFalse(gridShown());
        assertEquals("Zoom 1x", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyOverviewLeadsToTheSensorsPage() {
        activity = App.start();
        // The empty grid still has a cell at position 0, and its button opens page 3.
        View empty = MainActivity.gv.getAdapter().getView(0, null, MainActivity.gv);
        empty.findViewById(R.id.imageButton1).performClick();
        assertEquals(3, App.page(activity));
    }

    private void assertRange(int button, double from, double to) {
        activity.findViewById(button).performClick();
        // Times are checked to within 1 ms and values to within 1e-3. Values are padded by a
        // twentieth of their span: readings from 225.0 to 230.1 span 5.1, so 0.255 is added on
        // each side.
        assertEquals(from, MainActivity.defaultRange[0], 1);
        assertEquals(to, MainActivity.defaultRange[1], 1);
        assertEquals(225.0 - 5.1 / 20, MainActivity.defaultRange[2], 1e-3);
        assertEquals(230.1 + 5.1 / 20, MainActivity.defaultRange[3], 1e-3);
    }

    @Test
    public void chartZoomsOverTheLoggedAndPolledReadings() throws Exception {
        long first = System.currentTimeMillis() - 2 * 3600000L;
        long[][] readings = new long[25][];
        // 25 readings one minute apart starting two hours ago, 2250 to 2298 in tenths. They are
        // written under the log name of model45's item 3, so they are read back on start.
        for (int i = 0; i < 25; i++) readings[i] = new long[]{first + i * 60000L, 2250 + 2 * i};
        App.writeLog("HWG_000A59000045_3.bin", readings);
        start(",3");
        activity.findViewById(R.id.imageButton2).performClick();
        App.idle();
        IPSensorItem item = MainActivity.sensMgr.getSensorItems().get(0);
        assertTrue(MainActivity.logger.getSeries(item).getItemCount() > 20);
        assertEquals(PointStyle.POINT, ((XYSeriesRenderer) MainActivity.logger.FindSensor(item).sensorRenderers).getPointStyle());

        double last = MainActivity.logger.getDataRange()[1];
        double hour = 3600000;
        // imageButton6 shows all the data with half an hour added on each side, imageButton8 shows
        // the last hour, and imageButton9 shows the last 24 hours.
        assertRange(R.id.imageButton6, first - hour / 2, last + hour / 2);
        assertRange(R.id.imageButton8, last - hour, last);
        assertRange(R.id.imageButton9, last - 24 * hour, last);
        // imageButton5 halves the span around its centre, so 24 hours becomes last−18h to last−6h.
        // imageButton7 then doubles it back.
        assertRange(R.id.imageButton5, last - 18 * hour, last - 6 * hour);
        assertRange(R.id.imageButton7, last - 24 * hour, last);
    }

    /** Long-presses a row, picks the menu item and answers the dialog it opens. */
    private void dialog(View row, String menu, String text, int button) {
        App.contextMenu(row, menu);
        App.answer(text, button);
    }

    private List<View> sensorsPage() {
        // Each call reopens the page and reads its rows again, so the tests act on the rows now
        // shown. Row 0 is group 0's own row.
        activity.findViewById(R.id.imageButton4).performClick();
        ExpandableListView list = activity.findViewById(R.id.ExpandableListView1);
        list.expandGroup(0);
        return App.rows(list);
    }

    @Test
    public void sensorsPageTicksItemsAndItsMenusAct() throws Exception {
        activity = App.launchWith(devices.serve("model45") + ",3", devices.serve("xml") + ",215").get();
        sensor = MainActivity.sensMgr.getSensors().get(0);
        // Ticking row 2 adds a third selected item to the two ticked at launch.
        sensorsPage().get(2).findViewById(R.id.ItemSelect).performClick();
        assertEquals(3, MainActivity.sensMgr.getSensorItems().size());

        Date polled = sensor.LastDate;
        App.contextMenu(sensorsPage().get(0), "Refresh");
        App.idleUntil("a poll", () -> sensor.LastDate != polled);

        dialog(sensorsPage().get(1), "Rename", "Mains", Dialog.BUTTON_POSITIVE);
        assertEquals("Mains", App.texts(sensorsPage().get(1)).get(0));
        // The neutral button resets the name to the device's own name.
        dialog(sensorsPage().get(1), "Rename", null, Dialog.BUTTON_NEUTRAL);
        assertEquals("Main: Voltage", App.texts(sensorsPage().get(1)).get(0));

        activity.findViewById(R.id.imageButton3).performClick();
        // Outputs get the same rename and reset. Text 1 of an output row is the output's name.
        dialog(App.rows(activity.findViewById(R.id.OutputView)).get(0), "Rename", "Pump", Dialog.BUTTON_POSITIVE);
        assertEquals("Pump", App.texts(App.rows(activity.findViewById(R.id.OutputView)).get(0)).get(1));
        dialog(App.rows(activity.findViewById(R.id.OutputView)).get(0), "Rename", null, Dialog.BUTTON_NEUTRAL);
        assertEquals("Relay", App.texts(App.rows(activity.findViewById(R.id.OutputView)).get(0)).get(1));

        ExpandableListView list = activity.findViewById(R.id.ExpandableListView1);
        sensorsPage();
        list.expandGroup(1);
        App.contextMenu(App.rows(list).get(0), "Remove");
        AlertDialog remove = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(List.of("Power meter"), App.texts(remove.findViewById(R.id.itemToDelete)));
        remove.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        assertEquals(2, MainActivity.sensMgr.getSensors().size());
        App.contextMenu(App.rows(list).get(0), "Remove");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Removing the first device leaves the second device at the top, and its item becomes the
        // only cell in the overview.
        assertEquals("Lab unit A", App.texts(App.rows(list).get(0)).get(0));
        activity.findViewById(R.id.imageButton1).performClick();
        assertEquals(1, App.rows(MainActivity.gv).size());
        assertTrue(App.texts(cell(0)).contains("Room temperature"));
        activity.findViewById(R.id.imageButton3).performClick();
        ListView outputs = activity.findViewById(R.id.OutputView);
        assertEquals(2, App.rows(outputs).size());
        // The adapter still returns a view for position 3, past the two rows now listed.
        assertNotNull("a row from before the removal", outputs.getAdapter().getView(3, null, outputs));
    }
}
