/*
 * Robolectric tests of the options menu (setup, about, exit), the back key, settings saved in
 * default shared preferences across a restart, and a configuration change. startWithDevice fills
 * the url, app and activity fields for the tests that need a served device; the other tests set
 * app and activity themselves. Results are read from preferences and from MainActivity's static
 * members, such as sensMgr, logger, cfgMgr and the scale factors.
 */
package app.poseidon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.poseidon.sensors.IPSensor;
import app.poseidon.sensors.IPSensorItem;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class MenuAndSettingsTest {
    @Rule
    public Devices devices = new Devices();

    private String url;
    private ActivityController<MainActivity> app;
    private MainActivity activity;

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts over a stored meter device with item 3 ticked. */
    private void startWithDevice() throws Exception {
        url = devices.serve("model45");
        app = App.launchWith(url + ",3");
        activity = app.get();
    }

    @Test
    public void setupPageSetsDelayWifiOnlyAndKeepAwake() {
        app = App.launch();
        activity = app.get();
        // item1 opens the setup page, which is page 4.
        shadowOf(activity).clickMenuItem(R.id.item1);
        assertEquals(4, App.page(activity));
        SeekBar delay = activity.findViewById(R.id.DelayBar);
        TextView label = activity.findViewById(R.id.DelayView);
        // The delay is the progress plus one, in minutes. Progress 0 gives 60s, 59 gives 60
        // minutes shown as 1h with a trailing space, and 89 gives 90 minutes shown as 1h 30m.
        assertEquals("60s", label.getText().toString());
        delay.setProgress(59);
        assertEquals("1h ", label.getText().toString());
        delay.setProgress(0);
        assertEquals("60s", label.getText().toString());
        delay.setProgress(89);
        assertEquals("1h 30m", label.getText().toString());
        // Pausing saves the delay in milliseconds (90 × 60,000 = 5,400,000) and hands it to the
        // sensor manager.
        app.pause();
        assertEquals(5400000, prefs().getInt("ThreadDelay", 0));
        assertEquals(5400000, MainActivity.sensMgr.getDelay());

        ((CheckBox) activity.findViewById(R.id.WiFiCheck)).performClick();
        // The WiFi choice is saved on the click itself, with no pause needed.
        assertEquals(1, prefs().getInt("UseWiFi", 0));
        MainActivity.sensMgr.RefreshSensors();
        // A refresh limited to WiFi posts this toast when WiFi is unavailable, as it is here.
        App.idleUntil("the no-WiFi toast", () -> "WiFi connectivity is unavailable. Connect to WiFi network or check setup!"
                .equals(ShadowToast.getTextOfLatestToast()));

        ((CheckBox) activity.findViewById(R.id.AwakeCheck)).performClick();
        assertEquals(1, prefs().getInt("KeepOn", 0));
        // Ticking keep-awake holds the newest wake lock, and unticking releases it.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        ((CheckBox) activity.findViewById(R.id.AwakeCheck)).performClick();
        assertEquals(0, prefs().getInt("KeepOn", 1));
        assertFalse(lock.isHeld());
    }

    @Test
    public void aboutShowsVersionMemoryAndTrimCounts() {
        activity = App.start();
        shadowOf(activity).clickMenuItem(R.id.item2);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Version: 1.0", ((TextView) about.findViewById(R.id.Version)).getText().toString());
        // The memory figures vary from run to run, so only their form is checked.
        assertTrue(((TextView) about.findViewById(R.id.Memory)).getText().toString().matches("Used \\d+\\.\\d MB/Total \\d+\\.\\d MB"));
        assertEquals("Removed: 0/Failed: 0 data", ((TextView) about.findViewById(R.id.Obsoleted)).getText().toString());
    }

    /**
     * Threads are matched by class-name suffix, so inner classes such as
     * SensorManager$SensorThread are found without the test seeing those classes.
     */
    private static boolean threadAlive(String name) {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getName().endsWith(name) && thread.isAlive()) return true;
        return false;
    }

    @Test
    public void exitSavesStopsClosesAndEnds() throws Exception {
        startWithDevice();
        ((CheckBox) activity.findViewById(R.id.AwakeCheck)).performClick();
        IPSensorItem item = MainActivity.sensMgr.getSensorItems().get(0);
        // Set directly so the test can see the exit write it to ScaleFactor.
        MainActivity.mScaleFactor = 4;
        // Reports whether clicking item3 ended the process.
        assertTrue(App.endsProcess(() -> shadowOf(activity).clickMenuItem(R.id.item3)));
        assertEquals(4f, prefs().getFloat("ScaleFactor", 0), 0);
        assertEquals(url + ",3", prefs().getString("Sensor1", ""));
        // Both background threads end asynchronously after the exit, so the test waits for them.
        App.idleUntil("the threads' end", () -> !threadAlive("SensorManager$SensorThread") && !threadAlive("MemoryProtection$MemoryCheckThread"));
        // The memory-check thread can still be started after the exit.
        MainActivity.logger.StartMemCheck();
        assertTrue(threadAlive("MemoryProtection$MemoryCheckThread"));
        // The exit closes the item's log stream.
        assertFalse(MainActivity.logger.FindSensor(item).sensorFileStream.getChannel().isOpen());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private void back() {
        App.back(activity);
    }

    @Test
    public void backUndoesOneStepAPressThenLeaves() throws Exception {
        startWithDevice();
        // imageButton2 shows page 1, the chart, and imageButton1 returns to page 0, the overview.
        // A zoom out then takes the factor from 2 to 3.
        activity.findViewById(R.id.imageButton2).performClick();
        activity.findViewById(R.id.imageButton1).performClick();
        App.contextMenu(App.rows(MainActivity.gv).get(0), "Zoom out");
        assertEquals(3, MainActivity.roundedScaleFactor);
        // Back undoes one step at a time, newest first: the zoom, then the return to page 0, then
        // the move to page 1. Only after that does it leave.
        back();
        assertEquals(2, MainActivity.roundedScaleFactor);
        assertEquals(0, App.page(activity));
        back();
        assertEquals(1, App.page(activity));
        back();
        assertEquals(0, App.page(activity));
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsAreSavedOnPauseAndReadOnTheNextStart() {
        app = App.launch();
        activity = app.get();
        // Adds an OID sensor for App.AGENT. The walk runs in the background and enables
        // imageButton11 when it is done.
        App.addSensor(activity, "OID", App.AGENT);
        App.idleUntil("the walk", () -> activity.findViewById(R.id.imageButton11).isEnabled());
        App.pickWalkResult(activity, "1.3.6.1.4.1.8072.9999.1.0");
        App.editWalkItem(activity, R.id.button1, "Boiler", Dialog.BUTTON_POSITIVE);
        App.editWalkItem(activity, R.id.button3, "bar", Dialog.BUTTON_POSITIVE);
        activity.findViewById(R.id.imageButton10).performClick();
        ExpandableListView list = activity.findViewById(R.id.ExpandableListView1);
        // Group 0 is the new sensor, and row 1, its first item after the group row, gets ticked.
        list.expandGroup(0);
        App.rows(list).get(1).findViewById(R.id.ItemSelect).performClick();
        activity.findViewById(R.id.imageButton1).performClick();
        App.contextMenu(App.rows(MainActivity.gv).get(0), "Zoom out");
        ((SeekBar) activity.findViewById(R.id.DelayBar)).setProgress(4);
        // The teardown's pause saves the settings chosen above.
        app.pause().stop().destroy();

        activity = App.start();
        assertEquals(3, MainActivity.roundedScaleFactor);
        // Progress 4 means 5 minutes, which is 300,000 ms.
        assertEquals(300000, MainActivity.sensMgr.getDelay());
        assertEquals(4, ((SeekBar) activity.findViewById(R.id.DelayBar)).getProgress());
        IPSensor sensor = MainActivity.sensMgr.getSensors().get(0);
        // Items come back from the device in the background, so the test waits for the ticked one.
        App.idleUntil("the restored item", () -> MainActivity.sensMgr.getSensorItems().size() == 1);
        IPSensorItem item = sensor.Items.get(0);
        assertTrue(item.Selected);
        assertEquals("Boiler", MainActivity.cfgMgr.sensorName(item));
        assertEquals("bar", MainActivity.cfgMgr.unitName(item));
    }

    @Test
    public void configurationChangeKeepsPageSensorsChartHistoryAndWakeLockUntilLeft() throws Exception {
        startWithDevice();
        ((CheckBox) activity.findViewById(R.id.AwakeCheck)).performClick();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        activity.findViewById(R.id.imageButton2).performClick();
        IPSensor sensor = MainActivity.sensMgr.getSensors().get(0);
        int series = MainActivity.logger.logSeries();
        MainActivity before = activity;

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change builds a new activity. The page, the sensor object, the series
        // count and the held wake lock all carry over.
        activity = app.configurationChange(landscape).visible().get();
        assertNotSame(before, activity);
        assertEquals(1, App.page(activity));
        assertSame(sensor, MainActivity.sensMgr.getSensors().get(0));
        assertEquals(series, MainActivity.logger.logSeries());
        assertSame(lock, ShadowPowerManager.getLatestWakeLock());
        assertTrue(lock.isHeld());
        // After the change, back still first undoes the move to page 1, and only then leaves.
        back();
        assertEquals(0, App.page(activity));
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
        app.pause();
        // Pausing the finishing activity releases the lock.
        assertFalse(lock.isHeld());
    }
}
