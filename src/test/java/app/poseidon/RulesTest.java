/*
 * Robolectric tests of input and settings rules. They check which device addresses and portal user
 * names MainActivity accepts, and how zoom steps from the rounded factor shown and stops at 1 and
 * 5. They also check how CfgManager keeps item renames in preferences so a new CfgManager reads
 * them back, where an empty name resets the rename.
 */
package app.poseidon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.poseidon.datamodel.CfgManager;
import app.poseidon.sensors.IPSensor;
import app.poseidon.sensors.IPSensorItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule
    public Devices devices = new Devices();

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void addressesAndPortalUsersAreCheckedBeforeAdding() {
        MainActivity activity = App.start();
        // Accepted are an IPv4 address, a host with a port, and hyphens inside labels. Refused are
        // a single label, a scheme, a path, an empty port, a trailing dot and a leading hyphen.
        for (String address : new String[]{"192.168.1.10", "sensor.example.com:8080", "a-b.c1"})
            assertTrue(address, activity.checkUrlValid(address));
        for (String address : new String[]{"localhost", "http://a.b", "a.b/values.xml", "a.b:", "a.b.", "-a.b"})
            assertFalse(address, activity.checkUrlValid(address));
        // Accepted are positive numbers and names with hyphens or underscores. Refused are zero, a
        // negative, a digit-led mix, an eleven-digit number, a space and the empty string.
        for (String user : new String[]{"4711", "lab-group", "_x1"})
            assertTrue(user, activity.checkSensDeskUserValid(user));
        for (String user : new String[]{"0", "-5", "9lives", "99999999999", "a b", ""})
            assertFalse(user, activity.checkSensDeskUserValid(user));
    }

    @Test
    public void zoomStepsFromTheShownFactorAndStaysWithinOneToFive() throws Exception {
        // 2.6 is shown rounded to 3, and Zoom in steps from that 3 to exactly 2.
        prefs().edit().putFloat("ScaleFactor", 2.6f).commit();
        App.launchWith(devices.serve("model45") + ",3");
        assertEquals(3, MainActivity.roundedScaleFactor);
        App.contextMenu(App.rows(MainActivity.gv).get(0), "Zoom in");
        assertEquals("Zoom 2x", ShadowToast.getTextOfLatestToast());
        assertEquals(2f, MainActivity.mScaleFactor, 0);
        App.contextMenu(App.rows(MainActivity.gv).get(0), "Zoom in");
        // The second Zoom in reached 1 and the list, whose menu then offers no Zoom in.
        AlertDialog listMenu = App.contextMenu(App.rows(MainActivity.lv).get(0));
        assertFalse(App.titles(listMenu).contains("Zoom in"));
        listMenu.dismiss();
        // Four zoom outs go from 1 to 5; the first is done from the list and the rest from the
        // grid.
        for (int factor = 2; factor <= 5; factor++)
            App.contextMenu(App.rows(factor == 2 ? MainActivity.lv : MainActivity.gv).get(0), "Zoom out");
        assertEquals(5, MainActivity.roundedScaleFactor);
        AlertDialog gridMenu = App.contextMenu(App.rows(MainActivity.gv).get(0));
        // At 5 the grid menu drops Zoom out but keeps Zoom in.
        assertFalse(App.titles(gridMenu).contains("Zoom out"));
        assertTrue(App.titles(gridMenu).contains("Zoom in"));
    }

    private static IPSensorItem item(IPSensor sensor, String id, String name) {
        IPSensorItem item = new IPSensorItem();
        item.IPSensor = sensor;
        item.ID = id;
        item.Name = name;
        item.UnitType = "%";
        return item;
    }

    @Test
    public void renamesSurviveARestartAndResetOfWhatWasNeverRenamedChangesNothing() {
        MainActivity activity = App.start();
        IPSensor sensor = new IPSensor("http://10.0.0.5/values.xml", false);
        sensor.MAC = "00:0A:59:00:00:99";
        IPSensorItem first = item(sensor, "1", "First");
        IPSensorItem second = item(sensor, "2", "Second");
        IPSensorItem third = item(sensor, "3", "Third");
        CfgManager settings = MainActivity.cfgMgr;
        settings.sensorRename(first, "Alpha");
        settings.sensorRename(second, "Beta");
        settings.unitRename(first, "K");
        // An empty name resets first's name. third was never renamed, so its empty names change
        // nothing.
        settings.sensorRename(first, "");
        settings.sensorRename(third, "");
        settings.unitRename(third, "");

        // A new CfgManager reads only what was saved, as a restart would.
        CfgManager restarted = new CfgManager(activity);
        assertEquals("First", restarted.sensorName(first));
        assertEquals("Beta", restarted.sensorName(second));
        assertEquals("K", restarted.unitName(first));
        assertEquals("Third", restarted.sensorName(third));
        assertEquals("%", restarted.unitName(third));
        // Two entries remain: first, whose unit K is still renamed, and second. third left no
        // entry.
        assertEquals(2, prefs().getInt("RenamedItems", 0));
        assertFalse(prefs().contains("MAC2"));
    }
}
