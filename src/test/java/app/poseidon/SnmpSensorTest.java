/*
 * Drives the app under Robolectric through the SNMP flow. Each test walks an agent from the
 * add-sensor quick action, picks walked OIDs into item rows and saves the sensor. It then checks
 * polling, the overview, chart and log, the error colour, the refusal messages and what a restart
 * keeps. walk() or App.start must run first, because the helpers read the activity field it sets.
 * Sensors are read from the static MainActivity.sensMgr. One test starts its own snmpd on port
 * 1162 and stops it to cause poll errors.
 */
package app.poseidon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.poseidon.datamodel.StorageOptions;
import app.poseidon.sensors.IPSensor;
import app.poseidon.sensors.IPSensorItem;
import app.poseidon.sensors.SnmpUtility;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.snmp4j.smi.OID;

@RunWith(RobolectricTestRunner.class)
public class SnmpSensorTest {
    /**
     * The agent answers NUMBER with 235 and TEXT with the text 23.5 C, as the walk dialog check
     * shows.
     */
    private static final String NUMBER = "1.3.6.1.4.1.8072.9999.1.0";
    private static final String TEXT = "1.3.6.1.4.1.8072.9999.2.0";

    private ActivityController<MainActivity> app;
    private MainActivity activity;

    /** Adds the agent with the quick action's OID item and waits until the walk has ended. */
    private void walk(String address) {
        // The controller is kept so restoredSensorKeepsItsRenamesAndLog can pause, stop and
        // destroy this activity.
        app = App.launch();
        activity = app.get();
        App.addSensor(activity, "OID", address);
        // The walk counts as ended once imageButton11 is enabled again.
        App.idleUntil("the walk", () -> activity.findViewById(R.id.imageButton11).isEnabled());
    }

    private ListAdapter walkRows() {
        // Row 0 of OIDlist is the agent header (name, description, uptime, contact, location);
        // each picked OID adds one row below it.
        return ((ListView) activity.findViewById(R.id.OIDlist)).getAdapter();
    }

    private List<String> walkRow(int position) {
        // A null convertView makes the adapter build a fresh row, so the texts show the current
        // data.
        return App.texts(walkRows().getView(position, null, null));
    }

    private void pick(String oid) {
        App.pickWalkResult(activity, oid);
    }

    /** Saves the walked sensor with the chosen OIDs into the Sensors page list. */
    private IPSensor save(String... oids) {
        for (String oid : oids) pick(oid);
        activity.findViewById(R.id.imageButton10).performClick();
        // Index 0 is the saved sensor only if the list was empty before the save.
        IPSensor sensor = MainActivity.sensMgr.getSensors().get(0);
        App.idleUntil("the first poll", () -> !sensor.isInError());
        return sensor;
    }

    private void pollUntil(String what, IPSensor sensor, boolean inError) {
        // Forces a poll instead of waiting for the schedule, then waits until the error flag has
        // the wanted value.
        MainActivity.sensMgr.RefreshSensors();
        App.idleUntil(what, () -> sensor.isInError() == inError);
    }

    @Test
    public void walkShowsTheAgentAndItsValues() {
        walk(App.AGENT);
        // Page 5 is the walk screen; page 3, checked in other tests, is the Sensors page.
        assertEquals(5, App.page(activity));
        List<String> header = walkRow(0);
        assertEquals("Lab agent", header.get(0));
        assertEquals("Test SNMP agent", header.get(1));
        // The uptime must look like 0:01:23.45, with one or more hour digits and hundredths of a
        // second.
        assertTrue(header.get(2), header.get(2).matches("\\d+:\\d\\d:\\d\\d\\.\\d\\d"));
        assertEquals("Lab admin", header.get(3));
        assertEquals("Server room", header.get(4));
        assertTrue(activity.findViewById(R.id.textView4).isEnabled());
        // Opens the settings menu item and goes back. The walk page and its controls must survive
        // the round trip.
        shadowOf(activity).clickMenuItem(R.id.item1);
        App.back(activity);
        assertEquals(5, App.page(activity));
        assertTrue("back from the settings, the walk's controls work", activity.findViewById(R.id.imageButton11).isEnabled());

        activity.findViewById(R.id.imageButton11).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter results = dialog.getListView().getAdapter();
        String all = "";
        // Each row's text list is appended in List.toString form, so a row holding NUMBER and 235
        // adds "[NUMBER, 235]". The check needs the OID and its value in the same row, in that
        // order.
        for (int i = 0; i < results.getCount(); i++) all += App.texts(results.getView(i, null, dialog.getListView()));
        assertTrue(all, all.contains("[" + NUMBER + ", 235]") && all.contains("[" + TEXT + ", 23.5 C]"));
        assertFalse("system group values are not offered: " + all, all.contains("Lab agent"));
    }

    @Test
    public void badAddressAndASecondSnmpSensorAreRefused() {
        activity = App.start();
        // Only the toast and the unchanged page 3 are checked: nothing is added.
        App.addSensor(activity, "OID", "localhost");
        assertEquals("Only server or server:port are allowed!", ShadowToast.getTextOfLatestToast());
        assertEquals(3, App.page(activity));

        walk(App.AGENT);
        save(NUMBER);
        // A second agent address is refused while one SNMP sensor exists, and the count stays 1.
        App.addSensor(activity, "OID", "127.0.0.2:1161");
        assertEquals("Only one SNMP sensor is allowed. Upgrade to Pro version for unlimited access.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, MainActivity.sensMgr.getSensors().size());
    }

    @Test
    public void pickedResultBecomesAnItemRowOnlyOnce() {
        walk(App.AGENT);
        pick(NUMBER);
        // Two rows: the header and the new item, which starts as <new>, 0.0 and <unit>, with three
        // buttons.
        assertEquals(2, walkRows().getCount());
        assertEquals(List.of(NUMBER, "<new>", "0.0", "<unit>", "Rename", "Unit", "Remove"), walkRow(1));
        // Picking an OID already in the rows is refused with a toast and adds no row.
        pick(NUMBER);
        assertEquals("This item is already in the list. Select different OID!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, walkRows().getCount());
    }

    private void editRow(int button, String text, int dialogButton) {
        // In these tests button1 renames, button3 sets the unit and button2 removes the row.
        App.editWalkItem(activity, button, text, dialogButton);
    }

    @Test
    public void itemRowRenamesSetsUnitResetsAndRemoves() {
        walk(App.AGENT);
        pick(TEXT);
        editRow(R.id.button1, "Room", Dialog.BUTTON_POSITIVE);
        editRow(R.id.button3, "degrees", Dialog.BUTTON_POSITIVE);
        assertEquals(List.of(TEXT, "Room", "0.0", "degrees", "Rename", "Unit", "Remove"), walkRow(1));
        // The neutral button with no text restores the defaults <new> and <unit>.
        editRow(R.id.button1, null, Dialog.BUTTON_NEUTRAL);
        editRow(R.id.button3, null, Dialog.BUTTON_NEUTRAL);
        assertEquals(List.of(TEXT, "<new>", "0.0", "<unit>", "Rename", "Unit", "Remove"), walkRow(1));
        walkRows().getView(1, null, null).findViewById(R.id.button2).performClick();
        App.idle();
        assertEquals(1, walkRows().getCount());
    }

    @Test
    public void refreshWalksTheAgentAgain() throws InterruptedException {
        walk(App.AGENT);
        String uptime = walkRow(0).get(2);
        // The uptime is shown in hundredths of a second, so 50 ms lets about 5 ticks pass and the
        // new walk's header differs.
        Thread.sleep(50);
        activity.findViewById(R.id.imageButton12).performClick();
        App.idleUntil("a new walk", () -> !walkRow(0).get(2).equals(uptime));
    }

    @Test
    public void savedSensorIsPolledShownChartedAndLogged() {
        walk(App.AGENT);
        IPSensor sensor = save(NUMBER, TEXT);
        assertEquals(3, App.page(activity));
        assertEquals("Lab agent", sensor.Title);
        IPSensorItem text = sensor.Items.get(1);
        // The text value 23.5 C is expected to become the number 23.5. 23.5 is exact in binary, so
        // == on the float works.
        App.idleUntil("the values", () -> text.Value == 23.5f);
        assertEquals(235f, sensor.Items.get(0).Value, 0);

        ExpandableListView list = activity.findViewById(R.id.ExpandableListView1);
        list.expandGroup(0);
        // Row 0 is the sensor and rows 1 and 2 are NUMBER and TEXT. Selecting TEXT and pressing
        // imageButton1 puts it in the overview grid.
        App.rows(list).get(2).findViewById(R.id.ItemSelect).performClick();
        activity.findViewById(R.id.imageButton1).performClick();
        App.idle();
        List<String> overview = App.texts(MainActivity.gv.getAdapter().getView(0, null, MainActivity.gv));
        assertTrue(overview.toString(), overview.containsAll(List.of("<new>", "23.5", "\u00B0C")));

        // The point count and log size are taken before a forced poll. The poll must add a chart
        // point and grow the item's log file, whose name comes from getFileName.
        int points = MainActivity.logger.getSeries(text).getItemCount();
        StorageOptions storage = new StorageOptions();
        storage.determineStorageOptions();
        File log = new File(storage.appDirectory, text.getFileName());
        long logged = log.length();
        MainActivity.sensMgr.RefreshSensors();
        App.idleUntil("a charted poll", () -> MainActivity.logger.getSeries(text).getItemCount() > points);
        assertTrue(log.length() > logged);
    }

    @Test
    public void changeSnmpSetupWalksTheListedSensor() {
        walk(App.AGENT);
        IPSensor sensor = save(NUMBER);
        // Change SNMP setup reopens the walk page for the saved sensor. assertSame shows row 1 is
        // the sensor's own item object, so editing it there edits the saved sensor.
        App.contextMenu(App.rows((ExpandableListView) activity.findViewById(R.id.ExpandableListView1)).get(0), "Change SNMP setup");
        assertEquals(5, App.page(activity));
        App.idleUntil("the walk", () -> activity.findViewById(R.id.imageButton11).isEnabled());
        assertEquals(2, walkRows().getCount());
        assertSame(sensor.Items.get(0), walkRows().getItem(1));
    }

    private static Process agent(int port) throws IOException {
        // snmpd runs in the foreground (-f), reads only the given config (-C -c) and logs to
        // stdout (-Lo). That output is discarded so the process never blocks on a full pipe.
        return new ProcessBuilder("/usr/sbin/snmpd", "-f", "-C", "-c", new File(App.STUBS, "snmpd.conf").getPath(),
                "-Lo", "udp:127.0.0.1:" + port).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    @Test
    public void stoppedAgentMarksTheSensorInErrorUntilItIsBack() throws Exception {
        Process agent = agent(1162);
        try {
            walk("127.0.0.1:1162");
            IPSensor sensor = save(NUMBER);
            agent.destroy();
            // waitFor makes sure the agent is gone before the poll that should fail.
            agent.waitFor();
            pollUntil("the error", sensor, true);
            View row = App.rows((ExpandableListView) activity.findViewById(R.id.ExpandableListView1)).get(0);
            // Opaque red marks a sensor row in error.
            assertEquals(0xFFFF0000, ((ColorDrawable) row.findViewById(R.id.SensorView).getBackground()).getColor());
            // Restarting on the same port lets the stored address work again. The finally block
            // destroys whichever process agent now holds.
            agent = agent(1162);
            pollUntil("the recovery", sensor, false);
        } finally {
            agent.destroy();
        }
    }

    @Test
    public void snmpUtilityThrowsWithoutAnswer() {
        // With no agent on port 1163, get and walk both throw IOException instead of returning
        // nothing.
        SnmpUtility none = new SnmpUtility(SnmpUtility.VERSION_1, "127.0.0.1");
        none.setSnmpPort(1163);
        try {
            none.get(new OID(NUMBER), "public");
            fail("no agent, no value");
        } catch (IOException expected) {
        }
        try {
            none.walk(new OID("1"), "public");
            fail("no agent, no walk");
        } catch (IOException expected) {
        }
        SnmpUtility agent = new SnmpUtility(SnmpUtility.VERSION_1, "127.0.0.1");
        agent.setSnmpPort(1161);
        try {
            // The agent on 1161 lacks this OID, and get reports that as an IOException too.
            agent.get(new OID("1.3.6.1.4.1.8072.9999.3.0"), "public");
            fail("an OID the agent lacks is an error");
        } catch (IOException expected) {
        }
    }

    @Test
    public void restoredSensorKeepsItsRenamesAndLog() {
        walk(App.AGENT);
        pick(NUMBER);
        editRow(R.id.button1, "Boiler", Dialog.BUTTON_POSITIVE);
        // With no OIDs, save() stores the row already picked and renamed Boiler.
        IPSensor sensor = save();
        String file = sensor.Items.get(0).getFileName();
        ExpandableListView list = activity.findViewById(R.id.ExpandableListView1);
        list.expandGroup(0);
        App.rows(list).get(1).findViewById(R.id.ItemSelect).performClick();
        // The activity is torn down fully, so the sensor below comes from what was stored.
        app.pause().stop().destroy();

        activity = App.start();
        IPSensor restored = MainActivity.sensMgr.getSensors().get(0);
        // The items of the restored sensor appear only after a delay, so the test waits for them.
        // They must keep the rename and the same log file name.
        App.idleUntil("the restored item", () -> restored.Items.size() == 1);
        assertEquals("Boiler", MainActivity.cfgMgr.sensorName(restored.Items.get(0)));
        assertEquals(file, restored.Items.get(0).getFileName());
    }
}
