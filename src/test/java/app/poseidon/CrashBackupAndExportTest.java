/*
 * Checks three paths of the app outside normal polling: its handling of an uncaught exception, its
 * settings backup agent, and XML export of a logged series and of an output. The crash test runs
 * under App.endsProcess, so the exit the app attempts comes back as true instead of ending the
 * JVM. The export tests start from saved settings via App.launchWith against a device served
 * through the Devices rule, whose temporary folder also takes the written files.
 */
package app.poseidon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import app.poseidon.datamodel.LoggerItem;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;


@RunWith(RobolectricTestRunner.class)
public class CrashBackupAndExportTest {
    /**
     * Creates a temporary folder before each test; afterwards stops every device served and
     * deletes the folder.
     */
    @Rule
    public Devices devices = new Devices();

    @Test
    public void uncaughtExceptionWritesItsTraceNotifiesAndEndsTheProcess() throws Exception {
        MainActivity activity = App.start();
        // Taken before the crash so the log's name, a time in seconds, can be bounded: with
        // seconds at 1000, names 1000.log to 1005.log pass.
        long seconds = System.currentTimeMillis() / 1000;
        assertTrue(App.endsProcess(() -> {
            // Thrown on a thread of its own, so the exception goes to the uncaught-exception
            // handling instead of JUnit; join waits until that handling and its exit attempt have
            // run.
            Thread failing = new Thread(() -> {
                throw new IllegalStateException("probe failure");
            });
            failing.start();
            try {
                failing.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }));
        // Exactly one .log file in the app's folder under external storage shows the failure was
        // written once.
        File[] logs = new File(Environment.getExternalStorageDirectory(), "HWG_Eye").listFiles((dir, name) -> name.endsWith(".log"));
        assertEquals(1, logs.length);
        long stamp = Long.parseLong(logs[0].getName().replace(".log", ""));
        assertTrue(stamp >= seconds && stamp <= seconds + 5);
        String trace = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(trace, trace.contains("Error: java.lang.IllegalStateException: probe failure"));
        // The lambda that threw is declared in this class, so its name must appear among the
        // trace's frames.
        assertTrue(trace, trace.contains("CrashBackupAndExportTest"));

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, carrying the app's icon and an intent to fire when tapped.
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(R.drawable.hwg_eye, posted.get(0).icon);
        assertNotNull(posted.get(0).contentIntent);
    }

    @Test
    public void backupAgentBacksUpTheSettingsFile() throws Exception {
        MainActivity activity = App.start();
        ((CheckBox) activity.findViewById(R.id.AwakeCheck)).performClick();
        assertTrue(shadowOf(new BackupManager(activity)).isDataChanged());

        AppBackupAgent agent = Robolectric.setupBackupAgent(AppBackupAgent.class);
        // The dispatcher's helpers and each helper's file list are private, so reflection reads
        // them: one helper, backing up only the default shared-preferences file.
        Field helpers = agent.getDispatcher().getClass().getDeclaredField("mHelpers");
        helpers.setAccessible(true);
        Field files = SharedPreferencesBackupHelper.class.getDeclaredField("mPrefGroups");
        files.setAccessible(true);
        Map<?, ?> registered = (Map<?, ?>) helpers.get(agent.getDispatcher());
        assertEquals(1, registered.size());
        String[] backedUp = (String[]) files.get(registered.values().iterator().next());
        assertEquals(List.of(PreferenceManager.getDefaultSharedPreferencesName(activity)), List.of(backedUp));
        ParcelFileDescriptor state = ParcelFileDescriptor.open(devices.files.newFile(), ParcelFileDescriptor.MODE_READ_WRITE);
        // Run once with no old state, an empty output and a fresh state file; the test needs only
        // that it does not throw.
        agent.onBackup(null, BackupDataOutputFactory.newInstance(), state);
    }

    @Test
    public void loggedSeriesExportsAsXml() throws Exception {
        // The suffix ,3 is one ticked item id, so launchWith waits until exactly one sensor item
        // exists.
        App.launchWith(devices.serve("model45") + ",3");
        LoggerItem log = MainActivity.logger.FindSensor(MainActivity.sensMgr.getSensorItems().get(0));
        File xml = devices.files.newFile("log.xml");
        assertTrue(log.exportXMLLog(xml));
        Element values = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
        assertEquals("Values", values.getTagName());
        assertFalse(values.getAttribute("Time").isEmpty());
        // Count must equal the log's count, and each Item must carry the series' x and y at the
        // same index as decimal strings.
        assertEquals(String.valueOf(log.getCount()), values.getAttribute("Count"));
        NodeList items = values.getElementsByTagName("Item");
        assertEquals(2, items.getLength());
        for (int i = 0; i < items.getLength(); i++) {
            assertEquals(String.valueOf(log.sensorSeries.getX(i)), ((Element) items.item(i)).getAttribute("Time"));
            assertEquals(String.valueOf(log.sensorSeries.getY(i)), ((Element) items.item(i)).getAttribute("Value"));
        }
        // A directory as target makes export return false rather than throw.
        assertFalse("a folder is no file to write", log.exportXMLLog(devices.files.getRoot()));
    }

    @Test
    public void outputDescribesItselfAsXml() throws Exception {
        App.launchWith(devices.serve("model45") + ",3");
        // Output 0 of that device must come out as one Entry element with no whitespace between
        // its tags.
        assertEquals("<Entry><ID>1</ID><Name>Relay</Name><Type>1</Type><Mode>0</Mode><Value>1</Value></Entry>",
                MainActivity.sensMgr.getOutputs().get(0).GenerateXMLDesc());
    }
}
