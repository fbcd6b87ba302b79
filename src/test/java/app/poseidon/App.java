package app.poseidon;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.poseidon.datamodel.ChartLogger;
import app.poseidon.datamodel.MemoryProtection;
import app.poseidon.datamodel.StorageOptions;
import app.poseidon.display.ExViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Plays Android's and the user's part for the tests and the launcher. */
final class App {
    static final String AGENT = "127.0.0.1:1161";
    static final File STUBS = new File(System.getProperty("stubs.dir", "stubs"));

    private App() {
    }

    /** A new process: the previous one's polling and memory threads end, its static managers go. */
    static ActivityController<MainActivity> launch() {
        if (MainActivity.sensMgr != null) {
            MainActivity.sensMgr.StopAcqusition(true);
            MainActivity.logger.StopMemCheck();
            MainActivity.logger.closeLoggers();
        }
        MainActivity.sensMgr = null;
        MainActivity.cfgMgr = null;
        MainActivity.logger = null;
        MainActivity.mScaleFactor = 2;
        MainActivity.defaultZoom = MainActivity.DataZoom.ZoomLastDay;
        try {
            for (String name : new String[]{"mDataset", "mRenderer"}) {
                Field field = MainActivity.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static MainActivity start() {
        return launch().get();
    }

    /** Types the address on the Sensors page and taps the quick-action item whose title starts so. */
    static void addSensor(MainActivity activity, String item, String address) {
        activity.findViewById(R.id.imageButton4).performClick();
        ((EditText) activity.findViewById(R.id.editText1)).setText(address);
        activity.findViewById(R.id.button1).performClick();
        ViewGroup items = (ViewGroup) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) items.getChildAt(i);
            if (((TextView) row.getChildAt(1)).getText().toString().startsWith(item)) {
                row.performClick();
                return;
            }
        }
        fail("no quick-action item " + item);
    }

    /** The page on show, numbered as ChangeLayout numbers it. */
    static int page(MainActivity activity) {
        return ((ExViewFlipper) activity.findViewById(R.id.ViewFlipper1)).getDisplayedChild();
    }

    /** Presses and releases Back. */
    static void back(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Runs what is due on the main looper, layout passes included. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The rows a list shows now, as Android lays them out. */
    static List<View> rows(AdapterView<?> list) {
        idle();
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** Long-presses a row: the context menu that opens. */
    static AlertDialog contextMenu(View row) {
        row.performLongClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static List<String> titles(AlertDialog menu) {
        List<String> titles = new ArrayList<String>();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) titles.addAll(texts(items.getView(i, null, menu.getListView())));
        return titles;
    }

    /** Long-presses a row and picks the item with this title from the context menu that opens. */
    static void contextMenu(View row, String title) {
        AlertDialog menu = contextMenu(row);
        int item = titles(menu).indexOf(title);
        if (item < 0) fail("no context-menu item " + title);
        shadowOf(menu).clickOnItem(item);
        idle();
    }

    /** Answers the dialog on show: types the text into its name field, when given, and presses the button. */
    static void answer(String text, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) ((EditText) dialog.findViewById(R.id.editText2)).setText(text);
        dialog.getButton(button).performClick();
        idle();
    }

    /** On the walk page: the add button opens dialog 5 with the walk results; picks the one with this OID. */
    static void pickWalkResult(MainActivity activity, String oid) {
        activity.findViewById(R.id.imageButton11).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter results = dialog.getListView().getAdapter();
        for (int i = 0; i < results.getCount(); i++)
            if (texts(results.getView(i, null, dialog.getListView())).get(0).equals(oid)) {
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        fail("no walk result " + oid);
    }

    /** On the walk page: presses a button of the first item row and answers the dialog it opens. */
    static void editWalkItem(MainActivity activity, int button, String text, int dialogButton) {
        ((AdapterView<?>) activity.findViewById(R.id.OIDlist)).getAdapter().getView(1, null, null).findViewById(button).performClick();
        answer(text, dialogButton);
    }

    /** Runs the main looper while the app's threads work, until the condition holds (20 s at most). */
    static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what + (MainActivity.sensMgr.getSensors().isEmpty() ? "" : ", title " + MainActivity.sensMgr.getSensors().get(0).Title));
    }

    /** Polls every sensor at once and waits until that pass has ended. */
    static void poll(BooleanSupplier done) {
        MainActivity.sensMgr.RefreshSensors();
        idleUntil("a poll", done);
    }

    /** Stores XML sensors as CfgManager saves them (each URI, then its ticked item ids), starts and waits for their poll. */
    static ActivityController<MainActivity> launchWith(String... signatures) {
        int ticked = 0;
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("NumSensors", signatures.length);
        for (int i = 0; i < signatures.length; i++) {
            prefs.putString("Sensor" + (i + 1), signatures[i]);
            ticked += signatures[i].split(",").length - 1;
        }
        prefs.commit();
        ActivityController<MainActivity> app = launch();
        int all = ticked;
        idleUntil("the first poll", () -> MainActivity.sensMgr.getSensorItems().size() == all);
        idle();
        return app;
    }

    /** Runs the action with ending the process turned into a SecurityException: true when any thread tried. */
    static boolean endsProcess(Runnable action) {
        final AtomicBoolean ended = new AtomicBoolean();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                ended.set(true);
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
        return ended.get();
    }

    /** Gives the app's memory rule a device of this many bytes (the rule assumes 64 MB). */
    static void deviceMemory(long bytes) {
        try {
            Field memMgr = ChartLogger.class.getDeclaredField("memMgr");
            memMgr.setAccessible(true);
            Field maxMemory = MemoryProtection.class.getDeclaredField("maxMemory");
            maxMemory.setAccessible(true);
            maxMemory.setLong(memMgr.get(MainActivity.logger), bytes);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Writes {time, tenths} readings as 12-byte records, the format LoadLogForSeries reads, into the app's folder. */
    static void writeLog(String file, long[]... readings) throws IOException {
        StorageOptions storage = new StorageOptions();
        storage.determineStorageOptions();
        try (FileOutputStream out = new FileOutputStream(new File(storage.appDirectory, file))) {
            for (long[] reading : readings) {
                for (int b = 7; b >= 0; b--) out.write((int) (reading[0] >> (8 * b)));
                for (int b = 0; b < 4; b++) out.write((int) (reading[1] >> (8 * b)));
            }
        }
    }

    /** The visible, non-empty texts of a view and its children, in order. */
    static List<String> texts(View view) {
        List<String> result = new ArrayList<String>();
        collect(view, result);
        return result;
    }

    private static void collect(View view, List<String> result) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), result);
        } else if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            result.add(((TextView) view).getText().toString());
        }
    }
}
