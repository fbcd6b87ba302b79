/*
 * Checks the two values.xml readers by writing a document into a served folder and calling
 * UpdateFromURL on a sensor built once per test. A test can rewrite the document between reads to
 * see what a second read keeps. startDevice runs before each test, so serve() always writes into
 * the folder that url points at. assertItem then compares one parsed item with the expected values
 * field by field.
 */
package app.poseidon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.poseidon.sensors.IPSensor;
import app.poseidon.sensors.IPSensorItem;
import app.poseidon.sensors.IPSensorSensdesk;
import app.poseidon.sensors.IPSensorXML;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;


/** The values.xml readers' rules, read from the device stand-in as a poll reads them. */
public class SensorParserTest {
    @Rule
    public Devices devices = new Devices();

    private File folder;
    private String url;

    @Before
    public void startDevice() throws Exception {
        // The folder comes from the Devices rule, so each test gets its own empty folder and
        // server.
        folder = devices.files.newFolder();
        url = devices.serve(folder);
    }

    private void serve(String xml) throws Exception {
        // Overwrites values.xml in place; the sensor's next UpdateFromURL reads this text.
        Files.write(new File(folder, "values.xml").toPath(), xml.getBytes("UTF-8"));
    }

    private static void assertItem(IPSensor sensor, int index, String id, String name, String unit, int alarm, double value,
            double min, double max) {
        IPSensorItem item = sensor.Items.get(index);
        assertEquals(id, item.ID);
        assertEquals(name, item.Name);
        assertEquals(unit, item.UnitType);
        assertEquals(alarm, item.AlarmState);
        // Value, Min and Max are compared within 1e-4, so results of scaling such as 12.5 still
        // match.
        assertEquals(value, item.Value, 1e-4);
        assertEquals(min, item.Min, 1e-4);
        assertEquals(max, item.Max, 1e-4);
    }

    @Test
    public void xmlEntryKeepsWhatALaterReadLeavesOut() throws Exception {
        IPSensorXML sensor = new IPSensorXML(url, false);
        serve("<Root><Agent><Model>33</Model><MAC>00:0A:59:00:00:07</MAC></Agent><SenSet><Entry><ID>5</ID><Name>Room</Name>"
                + "<Units>C</Units><State>2</State><Value>1.5</Value><Min>1</Min><Max>9</Max></Entry></SenSet></Root>");
        assertTrue(sensor.UpdateFromURL());
        assertItem(sensor, 0, "5", "Room", "C", 2, 1.5, 1, 9);
        // The second document leaves out Name, Units, State, Min, Max and the agent's Model and
        // MAC. The asserts expect entry ID 5 to be updated in place, staying one item with only
        // Value changed from 1.5 to 2.5.
        serve("<Root><Agent></Agent><SenSet><Entry><ID>5</ID><Value>2.5</Value></Entry></SenSet></Root>");
        assertTrue(sensor.UpdateFromURL());
        assertEquals(1, sensor.Items.size());
        assertItem(sensor, 0, "5", "Room", "C", 2, 2.5, 1, 9);
        assertEquals(33, sensor.Model);
        // The file name is the MAC with its colons removed: 00:0A:59:00:00:07 gives 000A59000007.
        // It is still there after a read whose Agent is empty.
        assertEquals("000A59000007", sensor.getFileName());
    }

    @Test
    public void portalScalesByExpPrefersAliasAndReadsAlarms() throws Exception {
        IPSensorSensdesk sensor = new IPSensorSensdesk(url, false);
        serve("<Root><Agent><Name>Farm</Name><User>99</User></Agent><Device><Agent><Name>Unit</Name></Agent>"
                + "<Sensor><Senstype senstype_id=\"4\"/><ID>1</ID><Name>T</Name><Alias>Barn</Alias><Units>C</Units>"
                + "<Alarm>0</Alarm><Exp>-1</Exp><Value>125</Value><Min>50</Min><Max>300</Max></Sensor>"
                + "<Sensor><Senstype senstype_id=\"6\"/><ID>2</ID><Name>Flow</Name><Units>l</Units><Exp>2</Exp>"
                + "<Value>3</Value><Min>1</Min><Max>4</Max></Sensor>"
                + "<Sensor><Senstype senstype_id=\"3\"/><ID>3</ID><Name>Pump</Name><Value>1</Value></Sensor>"
                + "<Sensor><Senstype senstype_id=\"7\"/><ID>4</ID><Name>Other</Name></Sensor>"
                + "</Device></Root>");
        // Exp scales by a power of ten: with -1, 125, 50 and 300 become 12.5, 5 and 30; with 2, 3,
        // 1 and 4 become 300, 100 and 400. Alias Barn replaces Name T. The sensor with no Alarm
        // element is expected to read as alarm 2. Senstype 3 (Pump) ends up among the outputs, and
        // senstype 7 ends up in neither list.
        assertTrue(sensor.UpdateFromURL());
        assertEquals("SensDesk: Farm", sensor.Title);
        assertEquals("99", sensor.MAC);
        assertEquals(2, sensor.Items.size());
        assertItem(sensor, 0, "1", "Barn", "C", 0, 12.5, 5, 30);
        assertItem(sensor, 1, "2", "Flow", "l", 2, 300, 100, 400);
        assertEquals("Unit", sensor.Items.get(0).LocalTitle);
        assertEquals(1, sensor.Outputs.size());
        assertEquals("Pump", sensor.Outputs.get(0).Name);
        assertEquals(1, sensor.Outputs.get(0).Value);
    }

    @Test
    public void meterItemIdsJoinValueAndMeterIds() throws Exception {
        IPSensorXML sensor = new IPSensorXML(url, false);
        // The model45 fixture is the same file that XmlDeviceTest serves. The expected names carry
        // the meter name as a prefix, and Min and Max read as 0.
        serve(new String(Files.readAllBytes(new File(App.STUBS, "devices/model45/values.xml").toPath()), "UTF-8"));
        assertTrue(sensor.UpdateFromURL());
        assertItem(sensor, 0, "3", "Main: Voltage", "V", 0, 230.1, 0, 0);
        assertItem(sensor, 1, "6", "Main: Current", "A", 0, 4.2, 0, 0);
        assertItem(sensor, 2, "4", "Backup: Voltage", "V", 0, 229.8, 0, 0);
    }
}
