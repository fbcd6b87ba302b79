/*
 * Tests how readings a device logs in spilog.bin reach an item's temporary log and then its chart.
 * addLoggingDevice serves a copied device folder, starts the app, writes the log and adds the
 * device. readOnWifi turns WiFi on and polls until the log has been read. tick hands the log to
 * the chart, and has looks for points in it. The tests differ in the memory rule and in whether
 * spilog.bin exists, which decides whether history is dropped, merged, or refused while later
 * reads go on.
 */
package app.poseidon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ExpandableListView;

import app.poseidon.datamodel.MemoryProtection;
import app.poseidon.helpers.TemporaryDataRecord;
import app.poseidon.sensors.IPSensor;
import app.poseidon.sensors.IPSensorItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.achartengine.model.XYSeries;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.DeviceServer;

/** Each test adds its own Model 34 device, whose one item takes one of the two non-demo XML items. */
@RunWith(RobolectricTestRunner.class)
public class DeviceHistoryTest {
    @Rule
    public Devices devices = new Devices();

    /**
     * Set by addLoggingDevice and read by the other helpers, so it must run first in each test.
     */
    private MainActivity activity;
    private File folder;
    private IPSensorItem item;
    private long now;

    /** One spilog record: length, type, time in seconds (low byte first), one group of one entry. */
    private static void record(ByteArrayOutputStream out, int type, long seconds, int group, int id, int value) {
        // 12 is the whole record's size including this byte: length 1, type 1, time 4, group 1,
        // count 1, id 2, value 2.
        out.write(12);
        out.write(type);
        for (int i = 0; i < 4; i++) out.write((int) (seconds >> (8 * i)));
        out.write(group);
        out.write(1);
        out.write(id);
        out.write(id >> 8);
        // Tenths, low byte first: 215 is written as 0xD7 then 0x00, and the chart shows it as
        // 21.5.
        out.write(value);
        out.write(value >> 8);
    }

    private static void wifi(MainActivity activity) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected WiFi network; the first test shows history is not read without one.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Starts the app, then lets the device log two readings of item 1 made after the start, beside a
     * record of another type and a group of another type, and adds the device.
     */
    private IPSensor addLoggingDevice() throws Exception {
        folder = devices.copy("model34");
        // Port 0 serves on a free port, with no credentials.
        DeviceServer server = devices.serve(folder, 0, null);
        activity = App.start();
        // After 2.5 s, now - 1 is still at least a second past the start, whatever fraction of a
        // second the start fell on.
        Thread.sleep(2500);
        now = System.currentTimeMillis() / 1000;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        record(log, 0, now - 1, 0, 1, 215);
        // Type 1 and group 3 carry 999, which must never appear; only the first and last records,
        // type 0 in group 0, count.
        record(log, 1, now - 1, 0, 1, 999);
        record(log, 0, now, 3, 1, 999);
        record(log, 0, now, 0, 1, 216);
        Files.write(new File(folder, "spilog.bin").toPath(), log.toByteArray());
        App.addSensor(activity, "XML", "127.0.0.1:" + server.getPort());
        IPSensor sensor = MainActivity.sensMgr.getSensors().get(0);
        // The first poll runs without WiFi, so it clears the error state but reads no history.
        App.idleUntil("the first poll", () -> !sensor.isInError());
        item = sensor.Items.get(0);
        return sensor;
    }

    private void readOnWifi(IPSensor sensor) {
        wifi(activity);
        // The poll is over once the last temporary record holds -9999; the log then holds both
        // readings in milliseconds and that record one millisecond after the last.
        App.poll(() -> !item.TemporaryLog.isEmpty() && item.TemporaryLog.get(item.TemporaryLog.size() - 1).Value == -9999);
        assertEquals(3, item.TemporaryLog.size());
        assertRecord(item.TemporaryLog.get(0), (now - 1) * 1000, 215);
        assertRecord(item.TemporaryLog.get(1), now * 1000, 216);
        assertRecord(item.TemporaryLog.get(2), now * 1000 + 1, -9999);
    }

    private static void assertRecord(TemporaryDataRecord record, long time, int value) {
        assertEquals(time, record.Time);
        assertEquals(value, record.Value);
    }

    /** Ticks the item on the Sensors page, which hands it to the chart with its temporary log. */
    private XYSeries tick() {
        ExpandableListView list = activity.findViewById(R.id.ExpandableListView1);
        list.expandGroup(0);
        // Row 1 is the first child of the expanded group, the device's item; ticking it empties
        // TemporaryLog into the logger's series.
        App.rows(list).get(1).findViewById(R.id.ItemSelect).performClick();
        App.idle();
        assertTrue(item.TemporaryLog.isEmpty());
        return MainActivity.logger.getSeries(item);
    }

    private static boolean has(XYSeries series, long time, double value) {
        for (int i = 0; i < series.getItemCount(); i++)
            if (series.getX(i) == time && series.getY(i) == value) return true;
        return false;
    }

    @Test
    public void historyReadOnWifiIsDroppedWhileMemoryIsNotSafe() throws Exception {
        IPSensor sensor = addLoggingDevice();
        assertTrue("no WiFi, no history", item.TemporaryLog.isEmpty());
        readOnWifi(sensor);
        // The guard built on the logger must find this JVM's heap unsafe, so the readings are not
        // kept in the series.
        assertFalse("this JVM holds more than the app's 64 MB rule calls safe",
                new MemoryProtection(MainActivity.logger).IsMemorySafe());
        XYSeries series = tick();
        assertFalse(has(series, (now - 1) * 1000, 21.5));
        assertFalse(has(series, now * 1000, 21.6));
    }

    @Test
    public void historyIsMergedIntoTheChartWhenMemoryIsSafe() throws Exception {
        IPSensor sensor = addLoggingDevice();
        // Gives the rule a device four times this JVM's heap, so memory counts as safe and history
        // is merged.
        App.deviceMemory(4 * Runtime.getRuntime().maxMemory());
        readOnWifi(sensor);
        XYSeries series = tick();
        assertTrue(has(series, (now - 1) * 1000, 21.5));
        assertTrue(has(series, now * 1000, 21.6));
        // The -9999 record enters the chart as Double.MAX_VALUE, one millisecond after the last
        // reading.
        assertTrue(has(series, now * 1000 + 1, Double.MAX_VALUE));
    }

    @Test
    public void aRefusedHistoryLeavesTheNextReadsWorking() throws Exception {
        IPSensor sensor = addLoggingDevice();
        new File(folder, "spilog.bin").delete();
        wifi(activity);
        // With spilog.bin gone the history request fails and the sensor's title shows the server's
        // 404 answer.
        App.poll(() -> "404: Not Found".equals(sensor.Title));
        File values = new File(folder, "values.xml");
        // Changing 21.8 to 22.4 in values.xml lets the next poll prove that current values are
        // still read after the refused history.
        Files.write(values.toPath(), new String(Files.readAllBytes(values.toPath()), "UTF-8").replace("21.8", "22.4").getBytes("UTF-8"));
        App.poll(() -> item.Value == 22.4f);
    }
}
