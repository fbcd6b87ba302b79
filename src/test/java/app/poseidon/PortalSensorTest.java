/*
 * Robolectric tests of portal sensors. One adds portal users through the add-sensor dialog and
 * checks the URL each one gets, plus the toasts for a duplicate and for a refused name. The other
 * stores a portal sensor in preferences before start and lets it poll a served folder. It then
 * checks the sensors and outputs pages, an item's alarm state, and recovery after a failed read.
 */
package app.poseidon;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;

import app.poseidon.sensors.IPSensor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class PortalSensorTest {
    @Rule
    public Devices devices = new Devices();

    @Test
    public void userNumberOrGroupNameGetsItsPortalUrl() {
        MainActivity activity = App.start();
        // A number becomes a user path on the portal, and a group name becomes a lowercased
        // subdomain.
        App.addSensor(activity, "SensDesk", "4711");
        App.addSensor(activity, "SensDesk", "Lab-Group");
        App.addSensor(activity, "SensDesk", "4711");
        assertEquals("Sensor is already in the list", ShadowToast.getTextOfLatestToast());
        // "9lives" mixes digits and letters, so it is refused.
        App.addSensor(activity, "SensDesk", "9lives");
        assertEquals("Only group names or numeric users are allowed, see your profile!", ShadowToast.getTextOfLatestToast());
        List<String> urls = new ArrayList<>();
        for (IPSensor sensor : MainActivity.sensMgr.getSensors()) urls.add(sensor.URI);
        assertEquals(List.of("http://www.sensdesk.com/en/user/4711/values.xml", "http://lab-group.sensdesk.com/values.xml"), urls);
    }

    @Test
    public void storedPortalSensorShowsTheStandInData() throws Exception {
        File folder = devices.copy("portal");
        String url = devices.serve(folder);
        // These are the keys the app reads at start: a sensor count, the URL, and a type marking
        // the sensor as a portal one.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("NumSensors", 1).putString("Sensor1", url).putString("SensorType1", "SENS").commit();
        MainActivity activity = App.start();
        IPSensor sensor = MainActivity.sensMgr.getSensors().get(0);
        // isInError clears once the first poll succeeds.
        App.idleUntil("the first poll", () -> !sensor.isInError());
        activity.findViewById(R.id.imageButton4).performClick();
        ExpandableListView list = activity.findViewById(R.id.ExpandableListView1);
        list.expandGroup(0);
        List<View> rows = App.rows(list);
        // The group row shows the portal title, the group name and the URL.
        assertEquals(List.of("SensDesk: Demo group", "Demo group", url), App.texts(rows.get(0)));
        assertEquals(List.of("Cellar temperature", "12.5 \u00B0C"), App.texts(rows.get(1)));
        assertEquals(List.of("Humidity", "Demo"), App.texts(rows.get(2)));
        // Item 1, the humidity reading shown as Demo, carries alarm state 2.
        assertEquals(2, sensor.Items.get(1).AlarmState);

        // Outputs arrive in the background, so the test waits for both of them.
        App.idleUntil("the outputs", () -> MainActivity.sensMgr.getOutputs().size() == 2);
        activity.findViewById(R.id.imageButton3).performClick();
        List<View> outputs = App.rows(activity.findViewById(R.id.OutputView));
        assertEquals(List.of("SensDesk: Demo group", "Sump pump", "ON"), App.texts(outputs.get(0)));
        assertEquals(List.of("SensDesk: Demo group", "Siren", "OFF"), App.texts(outputs.get(1)));

        // A refused read leaves the connection free for the next poll.
        File values = new File(folder, "values.xml");
        byte[] good = Files.readAllBytes(values.toPath());
        values.delete();
        // With values.xml gone, the served folder answers 404, and that answer becomes the
        // sensor's title.
        App.poll(() -> "404: Not Found".equals(sensor.Title));
        Files.write(values.toPath(), good);
        App.poll(() -> !sensor.isInError());
    }
}
