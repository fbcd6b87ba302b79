/*
 * Builds and refills the Android views that show sensor items, whole sensors and output items: a
 * big detail view, grid cells, expandable list rows and an empty placeholder. Each sensor item and
 * output item gets one holder (SensorItemView or OutputItemView), created on first request and
 * cached in a list matched by reference, so later calls rewrite the same views' texts, sizes,
 * colors and listeners instead of inflating again. Value and unit text sizes scale with the host
 * list or grid width divided by the reference width textSize measured in the constructor. The
 * constructor calls UpdateActivity first, and setViewportData should run before getSensorGridView,
 * which divides by numCols.
 */
package app.poseidon.display;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.poseidon.MainActivity;
import app.poseidon.R;
import app.poseidon.datamodel.LoggerItem;
import app.poseidon.sensors.IPOutputItem;
import app.poseidon.sensors.IPSensor;
import app.poseidon.sensors.IPSensorItem;

import java.util.ArrayList;
import java.util.Date;

public class ViewManager {

    /**
     * Pixels taken off the host list or grid height when a view's minimum height is set.
     */
    private static final int FRAME_WIDTH = 8;
    /**
     * Owning activity, replaced by UpdateActivity together with inflater and emptyLayout.
     */
    MainActivity Activity;
    View emptyLayout;
    /**
     * Holders for sensor items, searched linearly by reference to the item; nothing here removes
     * entries.
     */
    ArrayList<SensorItemView> displayItems;
    LayoutInflater inflater;
    /**
     * Fraction of the grid height each grid cell should at least fill; while it is zero the
     * computed height is negative and no minimum is set.
     */
    private float minHeight;
    private int numCols;
    /**
     * Pixel width of the reference string at a density-scaled size of 100, so width * 100 /
     * textSize gives the size at which that string fills the width.
     */
    private float textSize;
    ArrayList<OutputItemView> outputItems;

    /**
     * Chooses which cached layout of a holder getSensorItemView returns.
     */
    public enum DataDisplay {
        BigDisplay,
        SmallDisplay,
        ExpandedDisplay,
    }

    /**
     * UpdateActivity must run first because it creates the inflater that later holders are built
     * with.
     */
    public ViewManager(MainActivity Activity){
        UpdateActivity(Activity);
        displayItems = new ArrayList<>();
        outputItems = new ArrayList<>();
        // width of a reference value string at text size 100, used to scale the value text
        Paint pt = new Paint();
        // Scaling the measuring size by density keeps the width-to-textSize ratio the same across
        // screen densities.
        pt.setTextSize(100f * Activity.getResources().getDisplayMetrics().density);
        textSize = pt.measureText(" -100.0 %RH ");
    }

    /**
     * Finds the item's holder or creates and caches one, then returns the layout for the requested
     * display, so each item keeps one view per display kind.
     */
    private View getSensorItemView(IPSensorItem dispItemReq, DataDisplay display) {
        SensorItemView myView = null;
        for(SensorItemView view : displayItems)
            if (view.item == dispItemReq) {
                myView = view;
                break;
            }
        if (myView == null){
            myView = new SensorItemView(inflater, dispItemReq);
            displayItems.add(myView);
        }
        View view;
        // Demo items have only two layouts: ExpandedDisplay gets the expanded demo layout, Small
        // and Big both get demoDisplay.
        if (dispItemReq.Demo)
            view = (display == DataDisplay.ExpandedDisplay) ? myView.demoExDisplay : myView.demoDisplay;
        else
            switch (display){
                case SmallDisplay:
                    view = myView.smallDisplay;
                    break;
                case ExpandedDisplay:
                    view = myView.expandedDisplay;
                    break;
                case BigDisplay:
                    view = myView.bigDisplay;
                    break;
                default:
                    view = myView.demoDisplay;
            }
        return view;
    }

    /**
     * Same lookup-or-create pattern as for sensor items, with only the expanded layout used by
     * callers.
     */
    private OutputItemView getOutputItemView(IPOutputItem dispItemReq) {
        for(OutputItemView view : outputItems)
            if (view.item == dispItemReq)
                return view;
        OutputItemView view = new OutputItemView(inflater, dispItemReq);
        outputItems.add(view);
        return view;

    }

    /**
     * Only titles that begin with "SensDesk" are replaced by LocalTitle; "SensDesk 1" becomes the
     * local title, while "My SensDesk" is kept.
     */
    private String getTitle(IPSensorItem item) {
        String result = item.IPSensor.Title;
        if (result.indexOf("SensDesk") == 0)
            result = item.LocalTitle;
        return result;
    }

    /**
     * Each call re-inflates emptyLayout without a parent; holders already in displayItems and
     * outputItems are kept as they were built.
     */
    public void UpdateActivity(MainActivity activity){
        Activity = activity;
        inflater = (LayoutInflater)Activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        emptyLayout = inflater.inflate(R.layout.empty_layout, null);
    }

    /**
     * Colors the SensorView container by the sensor's error state; layouts without that id are
     * left unchanged.
     */
    public void CheckSensorError(View view, IPSensor sensor) {
        LinearLayout layView = (LinearLayout)view.findViewById(R.id.SensorView);
        if (layView != null)
            if (sensor.isInError())
                layView.setBackgroundColor(0xFFFF0000);
            else
                layView.setBackgroundColor(0xFF142227);
    }

    /**
     * Besides the sensor error color, colors the ItemView container by the item's alarm state,
     * where only AlarmState 2 gets the alarm color.
     */
    public void CheckSensorError(View view, IPSensorItem item) {
        LinearLayout layView = (LinearLayout)view.findViewById(R.id.SensorView);
        if (layView != null)
            if (item.IPSensor.isInError())
                layView.setBackgroundColor(0xFFFF0000);
            else
                layView.setBackgroundColor(0xFF142227);
        // The two containers are looked up independently, so a layout may hold either one, both or
        // neither.
        layView = (LinearLayout)view.findViewById(R.id.ItemView);
        if (layView != null)
            if (item.AlarmState == 2)
                layView.setBackgroundColor(0xFFFF0000);
            else
                layView.setBackgroundColor(0xFF1B4351);
    }

    /**
     * Falls back to the default display's size when the configuration gives no orientation: equal
     * sides give square, 800 by 1280 gives portrait, 1280 by 800 landscape.
     */
    public int getScreenOrientation() {
        Configuration config = Activity.getResources().getConfiguration();
        int Orientation = config.orientation;
        if (Orientation == Configuration.ORIENTATION_UNDEFINED) {
            Display getOrient = Activity.getWindowManager().getDefaultDisplay();
            if(getOrient.getWidth() == getOrient.getHeight())
                Orientation = Configuration.ORIENTATION_SQUARE;
            else {
                if (getOrient.getWidth() < getOrient.getHeight() )
                    Orientation = Configuration.ORIENTATION_PORTRAIT;
                else
                    Orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return Orientation;
    }

    /**
     * Returns the found view or null; ids a layout lacks are skipped, letting one filler serve
     * every layout.
     */
    private View UpdateItem(View view, int resource, String text) {
        View txt = view.findViewById(resource);
        if (txt != null)
            ((TextView)txt).setText(text);
        return txt;
    }

    /**
     * Non-positive sizes are skipped, so while the host width is still 0 before layout the size
     * from the layout resource stays.
     */
    private View UpdateItemSize(View view, int resource, float size) {
        View txt = view.findViewById(resource);
        if ((txt != null) && (size > 0))
            ((TextView)txt).setTextSize(size);
        return txt;
    }

    /**
     * Fills the big layout for one item; its minimum height is the list height less FRAME_WIDTH so
     * a single item fills the list.
     */
    public View getSensorDetailView(IPSensorItem sensorItem) {
        View listSensorBig = getSensorItemView(sensorItem, DataDisplay.BigDisplay);
        listSensorBig.setMinimumHeight(MainActivity.lv.getHeight() - FRAME_WIDTH);
        UpdateItem(listSensorBig, R.id.SensorName, getTitle(sensorItem));
        UpdateItem(listSensorBig, R.id.SensorType, sensorItem.IPSensor.Name);
        UpdateItem(listSensorBig, R.id.URL,sensorItem.IPSensor.URI);
        UpdateItem(listSensorBig, R.id.ItemName, MainActivity.cfgMgr.sensorName(sensorItem));
        // Sensors in error show a placeholder instead of the last value.
        if (sensorItem.IPSensor.isInError())
            UpdateItem(listSensorBig, R.id.Value, "--.-");
        else
            UpdateItem(listSensorBig, R.id.Value, String.format("%.1f", sensorItem.Value));
        // For example, a 1080 px wide list and a 1800 px textSize give a value size of 60, and the
        // unit below gets 70 / 100 of that, 42.
        UpdateItemSize(listSensorBig, R.id.Value, MainActivity.lv.getWidth() * 100 / textSize);
        UpdateItem(listSensorBig, R.id.Unit, MainActivity.cfgMgr.unitName(sensorItem));
        UpdateItemSize(listSensorBig, R.id.Unit, MainActivity.lv.getWidth() * 70 / textSize);
        UpdateItem(listSensorBig, R.id.ValueUnit, String.format("%.1f %s", sensorItem.Value, sensorItem.UnitType));
        UpdateItem(listSensorBig, R.id.MinValue, String.format("Min.: %5.1f %s", sensorItem.Min, MainActivity.cfgMgr.unitName(sensorItem)));
        UpdateItem(listSensorBig, R.id.MaxValue, String.format("Max.: %5.1f %s", sensorItem.Max, MainActivity.cfgMgr.unitName(sensorItem)));
        // With no logger entry the span, count and last-update fields keep whatever text the
        // cached view already had.
        LoggerItem logItem = MainActivity.logger.FindSensor(sensorItem);
        if (logItem != null) {
            // The span divided by 1000 is rounded to seconds and split up: 93785 s gives 5 s, 1563
            // min gives 3 min, 26 h gives 2 h and 1 day, shown as "Span: 1 day 02:03:05".
            long span = Math.round(logItem.getSpan() / 1000.0);
            long seconds = span % 60;
            span /= 60;
            long minutes = span % 60;
            span /= 60;
            long hours = span % 24;
            span /= 24;
            UpdateItem(listSensorBig, R.id.Span, String.format("Span: %d %s %02d:%02d:%02d", span, span == 1 ? "day" : "days", hours, minutes, seconds));
            int items = logItem.getCount();
            UpdateItem(listSensorBig, R.id.LogCount, String.format("%d %s", items, items == 1 ? "item" : "items"));
            Date lastUpdate = new Date();
            // MaxTime is cast to long and used as milliseconds since the epoch.
            lastUpdate.setTime((long) logItem.MaxTime);
            UpdateItem(listSensorBig, R.id.LastUpdate, String.format("Last update: %s", lastUpdate.toLocaleString()));
        }
        // Run on every refill because the cached view keeps the colors set by the previous call.
        CheckSensorError(listSensorBig, sensorItem);
        return listSensorBig;
    }

    /**
     * Fills the grid cell layout, with sizes derived from the grid's current width and height and
     * the stored viewport data.
     */
    public View getSensorGridView(IPSensorItem sensorItem) {
        View smallSensorView = getSensorItemView(sensorItem, DataDisplay.SmallDisplay);
        int gvWidth = MainActivity.gv.getWidth();
        int gvHeight = MainActivity.gv.getHeight();
        // For example, minHeight 0.5 and a 1000 px grid give a minimum cell height of 492.
        int viewHeight = (int)(gvHeight * minHeight) - FRAME_WIDTH;
        if (viewHeight > 0)
            smallSensorView.setMinimumHeight(viewHeight);
        UpdateItem(smallSensorView, R.id.SensorName, getTitle(sensorItem));
        UpdateItem(smallSensorView, R.id.SensorType, sensorItem.IPSensor.Name);
        UpdateItem(smallSensorView, R.id.URL,sensorItem.IPSensor.URI);
        UpdateItem(smallSensorView, R.id.ItemName, MainActivity.cfgMgr.sensorName(sensorItem));
        if (sensorItem.IPSensor.isInError())
            UpdateItem(smallSensorView, R.id.Value, "--.-");
        else
            UpdateItem(smallSensorView, R.id.Value, String.format("%.1f", sensorItem.Value));
        // Width per column drives the size: 1080 px, 2 columns and a 1800 px textSize give 30 for
        // the value and 21 for the unit.
        UpdateItemSize(smallSensorView, R.id.Value, gvWidth * 100 / (textSize * numCols));
        UpdateItem(smallSensorView, R.id.Unit, MainActivity.cfgMgr.unitName(sensorItem));
        UpdateItemSize(smallSensorView, R.id.Unit, gvWidth * 70 / (textSize * numCols));
        UpdateItem(smallSensorView, R.id.ValueUnit, String.format("%.1f %s", sensorItem.Value, sensorItem.UnitType));
        UpdateItem(smallSensorView, R.id.MinValue, String.format("Min.: %5.1f %s", sensorItem.Min, MainActivity.cfgMgr.unitName(sensorItem)));
        UpdateItem(smallSensorView, R.id.MaxValue, String.format("Max.: %5.1f %s", sensorItem.Max, MainActivity.cfgMgr.unitName(sensorItem)));
        // The grid cell shows fixed labels here rather than logger data.
        UpdateItem(smallSensorView, R.id.Span, "Span");
        UpdateItem(smallSensorView, R.id.LogCount, "x items");
        UpdateItem(smallSensorView, R.id.LastUpdate, "Last update");
        // The chart icon shows only for selected items, so it follows the checkbox in the expanded
        // rows.
        View button = smallSensorView.findViewById(R.id.ChartIconBtn);
        if (button != null)
            button.setVisibility(sensorItem.Selected ? View.VISIBLE : View.GONE);
        CheckSensorError(smallSensorView, sensorItem);
        return smallSensorView;
    }

    /**
     * Inflates a new sensor-level row on every call instead of using the cache, and colors it only
     * by the sensor's error state.
     */
    public View getExpandableSensorView(View convertView, IPSensor sensor) {
        View sensorView = inflater.inflate(R.layout.list_ex_sensor, null);
        CheckSensorError(sensorView, sensor);
        UpdateItem(sensorView, R.id.SensorName,sensor.Title);
        UpdateItem(sensorView, R.id.SensorType,sensor.Name);
        UpdateItem(sensorView, R.id.URL,sensor.URI);
        return sensorView;
    }

    /**
     * Fills the cached expanded row for an item and wires its checkbox to the item's Selected
     * flag.
     */
    public View getExpandableItemView(View convertView, final IPSensorItem sensorItem) {
        final View smallSensorView = getSensorItemView(sensorItem, DataDisplay.ExpandedDisplay);
        UpdateItem(smallSensorView, R.id.SensorName,getTitle(sensorItem));
        UpdateItem(smallSensorView, R.id.SensorType,sensorItem.IPSensor.Name);
        UpdateItem(smallSensorView, R.id.URL,sensorItem.IPSensor.URI);
        UpdateItem(smallSensorView, R.id.ItemName, MainActivity.cfgMgr.sensorName(sensorItem));
        if (sensorItem.IPSensor.isInError())
            UpdateItem(smallSensorView, R.id.Value, "--.-");
        else
            UpdateItem(smallSensorView, R.id.Value, String.format("%.1f", sensorItem.Value));
        UpdateItem(smallSensorView, R.id.Unit, MainActivity.cfgMgr.unitName(sensorItem));
        UpdateItem(smallSensorView, R.id.ValueUnit, String.format("%.1f %s", sensorItem.Value, MainActivity.cfgMgr.unitName(sensorItem)));
        UpdateItem(smallSensorView, R.id.MinValue, String.format("Min.: %5.1f %s", sensorItem.Min, MainActivity.cfgMgr.unitName(sensorItem)));
        UpdateItem(smallSensorView, R.id.MaxValue, String.format("Max.: %5.1f %s", sensorItem.Max, MainActivity.cfgMgr.unitName(sensorItem)));
        UpdateItem(smallSensorView, R.id.Span, "Span");
        UpdateItem(smallSensorView, R.id.LogCount, "x items");
        UpdateItem(smallSensorView, R.id.LastUpdate, "Last update");
        View button = smallSensorView.findViewById(R.id.ChartIconBtn);
        if (button != null)
            button.setVisibility(sensorItem.Selected ? View.VISIBLE : View.GONE);
        button = smallSensorView.findViewById(R.id.ItemSelect);
        if (button != null) {
            ((CheckBox)button).setChecked(sensorItem.Selected);
            ((CheckBox)button).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Writing the flag into the item itself makes later refills of every layout
                    // see the new selection, and sensMgr then refreshes the items.
                    sensorItem.Selected = isChecked;
                    smallSensorView.invalidate();
                    MainActivity.sensMgr.RefreshItems();
                }
            });
        }

        CheckSensorError(smallSensorView, sensorItem);
        return smallSensorView;
    }

    /**
     * Fills the cached row for an output item and wires its toggle to the output's Value.
     */
    public View getOutputView(IPOutputItem outputItem) {
        final View smallOutputView = getOutputItemView(outputItem).expandedDisplay;
        UpdateItem(smallOutputView, R.id.SensorName,outputItem.IPSensor.Title);
        UpdateItem(smallOutputView, R.id.ItemName, MainActivity.cfgMgr.outputName(outputItem));
        View button = smallOutputView.findViewById(R.id.ToggleOutputButton);
        if (button != null) {
            ToggleButton toggle = (ToggleButton)button;
            // The toggle accepts input only while the sensor is not in error and Mode is not
            // positive; Mode 0 with no error enables it.
            toggle.setEnabled(!(outputItem.IPSensor.isInError() || (outputItem.Mode > 0)));
            // The view is cached per output: the previous listener goes before the device's state
            // is shown, so only the user's switching reaches the listener.
            toggle.setOnCheckedChangeListener(null);
            toggle.setChecked(outputItem.Value == 1);
            toggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checked maps to 1 and unchecked to 0, matching setChecked above, which shows
                    // only Value 1 as on.
                    outputItem.Value = isChecked ? 1 : 0;
                    smallOutputView.invalidate();
                    Activity.ReportImplementedPro();
                }
            });
        }
        return smallOutputView;
    }

    /**
     * Returns the single placeholder inflated in UpdateActivity; the click listener is set again
     * on each call, replacing the one before.
     */
    public View getEmptyView() {
        View view = emptyLayout;
        View btnView = view.findViewById(R.id.imageButton1);
        if (btnView != null)
            btnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button asks the activity to switch to layout 3.
                    Activity.ChangeLayout(3);
                }
            });
        return view;
    }

    /**
     * Stores the grid geometry used by getSensorGridView; values are kept as given, without
     * checks.
     */
    public void setViewportData(float minHeight, int numCols) {
        this.minHeight = minHeight;
        this.numCols = numCols;
    }
}
