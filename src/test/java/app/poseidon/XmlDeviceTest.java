/*
 * Runs the XML device flow under Robolectric. addDevice copies a fixture folder (xml or model45)
 * and serves it, optionally behind credentials. It adds the address through the quick action and
 * waits for the first read, setting the server, activity and sensor fields the other helpers use,
 * so it must run first. The tests then check the Sensors and Outputs pages and the refusal
 * messages. They also check the error title and colours when values.xml is broken or missing or
 * the server stops, credentials in the sensor URI, and that output switching needs Pro.
 */
package app.poseidon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import app.poseidon.sensors.IPSensor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.DeviceServer;

@RunWith(RobolectricTestRunner.class)
public class XmlDeviceTest {
    @Rule
    public Devices devices = new Devices();

    private DeviceServer server;
    private MainActivity activity;
    private IPSensor sensor;

    /** Serves the device's data, adds it with the quick action's XML item and waits until its first read has ended. */
    private File addDevice(String data, String credentials, String firstTitle) throws Exception {
        File folder = devices.copy(data);
        // Port 0 is passed and the port actually used is read back with getPort. credentials is
        // user:password, or null for an open server.
        server = devices.serve(folder, 0, credentials);
        activity = App.start();
        App.addSensor(activity, "XML", "127.0.0.1:" + server.getPort());
        sensor = MainActivity.sensMgr.getSensors().get(0);
        // With credentials, the first read is expected to fail with the title 401: Unauthorized
        // and the sensor in error. Without them, it must show the device title with no error.
        App.idleUntil("the first poll", () -> firstTitle.equals(sensor.Title) && sensor.isInError() == (credentials != null));
        return folder;
    }

    private void outputsPage() {
        // Both fixtures have two outputs, so the Outputs page is opened only once both are known.
        App.idleUntil("the outputs", () -> MainActivity.sensMgr.getOutputs().size() == 2);
        activity.findViewById(R.id.imageButton3).performClick();
    }

    private List<View> sensorsPage() {
        ExpandableListView list = activity.findViewById(R.id.ExpandableListView1);
        // Expanding group 0 makes the item rows follow the sensor row at index 0.
        list.expandGroup(0);
        return App.rows(list);
    }

    @Test
    public void addedDeviceShowsItsItemsAndOutputs() throws Exception {
        addDevice("xml", null, "Lab unit A");
        String url = Devices.url(server);
        List<View> rows = sensorsPage();
        assertEquals(List.of("Lab unit A", "Lab unit", url), App.texts(rows.get(0)));
        assertEquals(List.of("Room temperature", "23.5 \u00B0C"), App.texts(rows.get(1)));
        assertEquals(List.of("Humidity", "81.2 %RH"), App.texts(rows.get(2)));
        assertEquals(List.of("Dew point", "Demo"), App.texts(rows.get(3)));

        outputsPage();
        List<View> outputs = App.rows(activity.findViewById(R.id.OutputView));
        assertEquals(List.of("Lab unit A", "Fan", "ON"), App.texts(outputs.get(0)));
        assertEquals(List.of("Lab unit A", "Heater", "OFF"), App.texts(outputs.get(1)));
    }

    @Test
    public void badDuplicateAndThirdAddressesAreRefused() {
        activity = App.start();
        // An address with a scheme is refused; only server or server:port is accepted.
        App.addSensor(activity, "XML", "http://127.0.0.1:1/");
        assertEquals("Only server or server:port are allowed!", ShadowToast.getTextOfLatestToast());
        App.addSensor(activity, "XML", "127.0.0.1:1");
        // The same address padded with spaces counts as a duplicate.
        App.addSensor(activity, "XML", " 127.0.0.1:1 ");
        assertEquals("Sensor is already in the list", ShadowToast.getTextOfLatestToast());
        App.addSensor(activity, "XML", "127.0.0.1:2");
        App.addSensor(activity, "XML", "127.0.0.1:3");
        // A third XML sensor is refused, and the count stays 2.
        assertEquals("Only two XML sensors are allowed. Upgrade to Pro version for unlimited access.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, MainActivity.sensMgr.getSensors().size());
    }

    private void pollUntilTitle(String title) {
        // Power meter is the only good title here, so any other title must come with the error
        // flag set.
        boolean error = !title.equals("Power meter");
        App.poll(() -> title.equals(sensor.Title) && sensor.isInError() == error);
    }

    private List<String> overview() {
        return App.texts(MainActivity.gv.getAdapter().getView(0, null, MainActivity.gv));
    }

    @Test
    public void failedReadsMarkTheSensorInErrorUntilAGoodPoll() throws Exception {
        File folder = addDevice("model45", null, "Power meter");
        File values = new File(folder, "values.xml");
        byte[] good = Files.readAllBytes(values.toPath());
        sensorsPage().get(1).findViewById(R.id.ItemSelect).performClick();
        activity.findViewById(R.id.imageButton1).performClick();
        assertTrue(overview().toString(), overview().contains("230.1"));

        // A cut-off document gives Data parsing error. The overview cell then shows --.- on a red
        // background.
        Files.write(values.toPath(), "<Root><Agent>".getBytes());
        pollUntilTitle("Data parsing error");
        View cell = MainActivity.gv.getAdapter().getView(0, null, MainActivity.gv);
        assertTrue(App.texts(cell).toString(), App.texts(cell).contains("--.-"));
        assertEquals(0xFFFF0000, ((ColorDrawable) cell.findViewById(R.id.SensorView).getBackground()).getColor());

        values.delete();
        // A missing file gives 404: Not Found. A stopped server is expected to show Data parsing
        // error again, the same title as bad XML.
        pollUntilTitle("404: Not Found");
        int port = server.getPort();
        server.stop();
        pollUntilTitle("Data parsing error");

        Files.write(values.toPath(), good);
        // Serving again on the saved port lets the sensor's stored URL reach the device; a good
        // poll clears the error.
        server = devices.serve(folder, port, null);
        pollUntilTitle("Power meter");
        assertTrue(overview().toString(), overview().contains("230.1"));
    }

    /** Sensor menu "Set credentials": dialog 2 with user and password, answered with a button. */
    private void credentials(String user, String password, int button) {
        App.contextMenu(sensorsPage().get(0), "Set credentials");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With a null user no text is entered, and only the button is pressed.
        if (user != null) {
            ((EditText) dialog.findViewById(R.id.editText2)).setText(user);
            ((EditText) dialog.findViewById(R.id.editText1)).setText(password);
        }
        dialog.getButton(button).performClick();
        App.idle();
    }

    @Test
    public void credentialsPassTheChallengeAndResetRemovesThem() throws Exception {
        addDevice("model45", "admin:s@cret", "401: Unauthorized");
        String url = "127.0.0.1:" + server.getPort() + "/values.xml";
        credentials("admin", "s@cret", Dialog.BUTTON_POSITIVE);
        // The @ in the password is sent as %40 in the URI, because a bare @ ends the user part;
        // getPassword gives it back decoded.
        assertEquals("http://admin:s%40cret@" + url, sensor.URI);
        assertEquals("s@cret", sensor.getPassword());
        pollUntilTitle("Power meter");
        credentials(null, null, Dialog.BUTTON_NEUTRAL);
        // The neutral button removes the user part from the URI.
        assertEquals("http://" + url, sensor.URI);
    }

    @Test
    public void meterValuesBecomeItemsNamedByMeter() throws Exception {
        addDevice("model45", null, "Power meter");
        List<View> rows = sensorsPage();
        assertEquals(List.of("Main: Voltage", "230.1 V"), App.texts(rows.get(1)));
        assertEquals(List.of("Main: Current", "4.2 A"), App.texts(rows.get(2)));
        assertEquals(List.of("Backup: Voltage", "229.8 V"), App.texts(rows.get(3)));
    }

    @Test
    public void outputsPageListsStatesAndSwitchingIsPro() throws Exception {
        addDevice("model45", null, "Power meter");
        outputsPage();
        List<View> outputs = App.rows(activity.findViewById(R.id.OutputView));
        assertEquals(List.of("Power meter", "Relay", "ON"), App.texts(outputs.get(0)));
        assertEquals(List.of("Power meter", "Alarm out", "OFF"), App.texts(outputs.get(1)));
        // The toggle of Alarm out, which is OFF, is disabled; only Relay's toggle can be pressed.
        assertFalse(outputs.get(1).findViewById(R.id.ToggleOutputButton).isEnabled());
        outputs.get(0).findViewById(R.id.ToggleOutputButton).performClick();
        // Pressing Relay shows the free-version toast. The later poll must keep ON from the device
        // and show no new toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("We thank you for trying the free version. Change outputs"));
        ShadowToast.reset();
        App.poll(() -> MainActivity.sensMgr.getOutputs().get(0).Value == 1);
        outputs = App.rows(activity.findViewById(R.id.OutputView));
        assertEquals(List.of("Power meter", "Relay", "ON"), App.texts(outputs.get(0)));
        assertEquals("the device's state is shown, not switched", 0, ShadowToast.shownToastCount());
    }
}
