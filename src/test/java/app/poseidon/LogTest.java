/*
 * Robolectric tests of the chart logger's per-item binary log. They check that polled readings are
 * written after a session separator and read back on the next start, that read-back keeps a window
 * of days that narrows under memory pressure, and that trimming followed by the daily rewrite
 * leaves a file that reloads to the same points. The tests reach the app through MainActivity's
 * static sensMgr and logger, and they wait on background work with App.poll and App.idle before
 * checking a series or a file.
 */
package app.poseidon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import app.poseidon.datamodel.ChartLogger;
import app.poseidon.datamodel.MemoryProtection;
import app.poseidon.datamodel.StorageOptions;
import app.poseidon.sensors.IPSensor;
import app.poseidon.sensors.IPSensorItem;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.model.XYSeries;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class LogTest {
    private static final long DAY = 86400000L;

    @Rule
    public Devices devices = new Devices();

    /** The readings of a series as {time, value} texts, without the gap markers. */
    private static List<String> readings(XYSeries series) {
        // Points whose Y equals Double.MAX_VALUE mark gaps and are skipped. Other points print X
        // with no decimals and Y to one decimal, so X 5000 and Y 23.04 read as 5000=23.0.
        List<String> readings = new ArrayList<>();
        for (int i = 0; i < series.getItemCount(); i++)
            if (series.getY(i) != Double.MAX_VALUE) readings.add(String.format("%.0f=%.1f", series.getX(i), series.getY(i)));
        return readings;
    }

    @Test
    public void readingsFollowASessionSeparatorAndAreReadBackOnTheNextStart() throws Exception {
        File device = devices.copy("model45");
        String sensor = devices.serve(device) + ",3";
        // A second device, with item 215 ticked. Its updates are what draw the first device's
        // failed poll as a gap.
        String other = devices.serve("xml") + ",215";
        ActivityController<MainActivity> app = App.launchWith(sensor, other);
        IPSensorItem item = MainActivity.sensMgr.getSensorItems().get(0);
        XYSeries series = MainActivity.logger.getSeries(item);
        int points = series.getItemCount();
        App.poll(() -> series.getItemCount() > points);
        List<String> logged = readings(series);
        assertEquals(2, logged.size());

        StorageOptions storage = new StorageOptions();
        storage.determineStorageOptions();
        ByteBuffer log = ByteBuffer.wrap(Files.readAllBytes(new File(storage.appDirectory, item.getFileName()).toPath()));
        // The file is 32 bytes: a 12-byte separator, then a 12-byte reading whose first byte has
        // bit 0x80 clear, then an 8-byte reading whose first byte has that bit set.
        assertEquals(12 + 12 + 8, log.limit());
        // order() switches the buffer itself to little-endian, so the later getInt calls read that
        // way too. The -9999 at offset 8 is the separator's value.
        assertEquals(-9999, log.order(ByteOrder.LITTLE_ENDIAN).getInt(8));
        assertEquals(0, log.get(12) & 0x80);
        // Values are stored in tenths: 2301 is the 230.1 the device shows. It sits at offset 20 in
        // the first reading and at offset 28 in the second.
        assertEquals(2301, log.getInt(20));
        assertEquals(0x80, log.get(24) & 0x80);
        assertEquals(2301, log.getInt(28));

        // The other device's update draws this one's failed poll as a gap point, which then ends
        // the file that the daily rewrite writes.
        File values = new File(device, "values.xml");
        File hidden = new File(device, "hidden.xml");
        assertTrue(values.renameTo(hidden));
        App.poll(() -> series.getY(series.getItemCount() - 1) == Double.MAX_VALUE);
        MainActivity.logger.refreshLogs();
        App.idle();
        assertTrue(hidden.renameTo(values));
        App.poll(() -> readings(series).size() == 3);
        logged = readings(series);

        app.pause().stop().destroy();
        App.launchWith(sensor, other);
        // containsAll is used rather than equals, because the relaunched app may poll again before
        // this check.
        assertTrue(readings(MainActivity.logger.getSeries(MainActivity.sensMgr.getSensorItems().get(0))).containsAll(logged));
    }

    private static IPSensorItem item(String id) {
        IPSensor sensor = new IPSensor("http://10.0.0.9/values.xml", false);
        sensor.MAC = "00:0A:59:00:00:77";
        IPSensorItem item = new IPSensorItem();
        item.IPSensor = sensor;
        item.ID = id;
        item.Name = "Item " + id;
        return item;
    }

    private static List<String> load(IPSensorItem item) {
        ChartLogger logger = MainActivity.logger;
        // The item's log is read in the background, and idling lets that read finish.
        logger.AddSensorSeries(item);
        App.idle();
        return readings(logger.getSeries(item));
    }

    @Test
    public void readBackKeeps31DaysOrAQuarterOfThemUnderMemoryPressure() throws Exception {
        App.start();
        long now = System.currentTimeMillis();
        long[][] readings = {{now - 40 * DAY, 100}, {now - 20 * DAY, 200}, {now - 5 * DAY, 300}};
        IPSensorItem pressed = item("1");
        IPSensorItem relaxed = item("2");
        App.writeLog(pressed.getFileName(), readings);
        App.writeLog(relaxed.getFileName(), readings);
        assertTrue("this JVM holds more than the app's 64 MB rule allows", new MemoryProtection(MainActivity.logger).IsMemoryCritical());
        // The readings are 40, 20 and 5 days old, in tenths. With memory critical, only a quarter
        // of 31 days (7.75 days) is read back, which leaves just the 5-day-old reading.
        assertEquals(List.of((now - 5 * DAY) + "=30.0"), load(pressed));
        // Reporting four times the JVM maximum ends the pressure. The full 31 days then keep the
        // 20-day-old and 5-day-old readings.
        App.deviceMemory(4 * Runtime.getRuntime().maxMemory());
        assertEquals(List.of((now - 20 * DAY) + "=20.0", (now - 5 * DAY) + "=30.0"), load(relaxed));
    }

    @Test
    public void trimmingAndTheDailyRewriteLeaveAFileThatReadsBackTheSamePoints() throws Exception {
        App.start();
        long now = System.currentTimeMillis();
        IPSensorItem item = item("3");
        App.writeLog(item.getFileName(), new long[]{now - 10 * DAY, 100}, new long[]{now - 2 * DAY, 200},
                new long[]{now - DAY, 300}, new long[]{now - 3600000, 400});
        App.deviceMemory(4 * Runtime.getRuntime().maxMemory());
        assertEquals(4, load(item).size());
        App.deviceMemory(64 * 1024 * 1024);
        // At 64 MB the check trims to a quarter of 31 days. The 10-day-old reading goes, and the
        // three newer ones stay.
        MainActivity.logger.checkMemoryAllocation();
        App.idle();
        List<String> kept = readings(MainActivity.logger.getSeries(item));
        assertEquals(List.of((now - 2 * DAY) + "=20.0", (now - DAY) + "=30.0", (now - 3600000) + "=40.0"), kept);
        assertEquals(1, MainActivity.logger.obsoletedSuccesful);

        MainActivity.logger.refreshLogs();
        App.idle();
        // Removing the series makes the next load come from the rewritten file.
        MainActivity.logger.RemoveSensorSeries(item);
        assertEquals(kept, load(item));
    }
}
