/*
 * Drives the app from system properties and prints what the screen would show. run starts the
 * activity and adds one sensor per recognised entry of app.add through App.addSensor. It then
 * keeps the main looper turning for app.seconds, so the app's threads can post their results.
 * print walks the view tree recursively, descending only into the page on show and asking list
 * adapters for every row. row and texts flatten one row into a single line.
 */
package app.poseidon;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.poseidon.display.ExViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): Robolectric plays Android's part and this class the user's. For each address in
 * -Dapp.add (xml:HOST[:PORT], snmp:HOST[:PORT] or portal:USER, comma separated) it types the address on
 * the Sensors page and taps the matching quick-action item; then it lets the app run for -Dapp.seconds
 * and prints the tab bar with the page on show, then the Sensors page.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /**
     * Each address prefix maps to the start of a quick-action title; an entry whose prefix matches
     * none of the three is skipped without error.
     */
    private static final String[][] ACTIONS = {{"xml", "XML"}, {"snmp", "OID"}, {"portal", "SensDesk"}};

    @Test
    public void run() throws InterruptedException {
        MainActivity activity = App.start();
        // An unset property gives the empty string, and split turns that into one empty entry,
        // which the next line skips; a doubled comma gives the same.
        for (String entry : System.getProperty("app.add", "").split(",")) {
            if (entry.isEmpty()) continue;
            String type = entry.substring(0, entry.indexOf(':'));
            for (String[] action : ACTIONS)
                if (action[0].equals(type)) App.addSensor(activity, action[1], entry.substring(type.length() + 1));
        }
        // app.seconds defaults to 5; a non-numeric value throws NumberFormatException here, after
        // the sensors were added but before anything prints.
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("app.seconds", "5"));
        while (System.currentTimeMillis() < end) {
            // Each idle runs what the app's threads have posted to the main thread, and the sleep
            // leaves those threads time to work.
            App.idle();
            Thread.sleep(100);
        }
        // One more pass, so that results posted during the last sleep reach the views before they
        // are printed.
        App.idle();
        ExViewFlipper pages = activity.findViewById(R.id.ViewFlipper1);
        System.out.println("== Page " + pages.getDisplayedChild());
        print(activity.findViewById(android.R.id.content), "");
        System.out.println("== Sensors page");
        print((View) activity.findViewById(R.id.button1).getParent(), "");
        print(activity.findViewById(R.id.ExpandableListView1), "");
    }

    /** Lists hand out their rows through their adapters; other views print their texts. */
    private static void print(View view, String indent) {
        // ExpandableListView is itself an AdapterView, so it must be tested first; the general
        // branch would list only what its flat adapter exposes, not every group with all its
        // children.
        if (view instanceof ExpandableListView) {
            ExpandableListAdapter adapter = ((ExpandableListView) view).getExpandableListAdapter();
            for (int group = 0; group < adapter.getGroupCount(); group++) {
                // Rows are built fresh with no convert view or parent, so each group and each
                // child prints whether expanded or scrolled into view or not, children indented
                // four spaces more.
                System.out.println(indent + row(adapter.getGroupView(group, true, null, null)));
                for (int child = 0; child < adapter.getChildrenCount(group); child++)
                    System.out.println(indent + "    " + row(adapter.getChildView(group, child, false, null, null)));
            }
        } else if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            if (list.getAdapter().isEmpty()) return;
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                System.out.println(indent + row(list.getAdapter().getView(i, null, list)));
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            ViewGroup group = (ViewGroup) view;
            // In an ExViewFlipper only the current child is descended, keeping the other pages
            // out; for any other group shown stays null and every child is printed.
            View shown = group instanceof ExViewFlipper ? ((ExViewFlipper) group).getCurrentView() : null;
            for (int i = 0; i < group.getChildCount(); i++)
                if (shown == null || group.getChildAt(i) == shown) print(group.getChildAt(i), indent);
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
    }

    /** The texts of one row; a red sensor frame is the app's error mark. */
    private static String row(View view) {
        StringBuilder text = new StringBuilder();
        texts(view, text);
        View frame = view.findViewById(R.id.SensorView);
        // Only a plain ColorDrawable of exactly 0xFFFF0000 counts; another drawable or colour, or
        // a row without SensorView, gets no mark.
        if (frame != null && frame.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) frame.getBackground()).getColor() == 0xFFFF0000)
            text.append(" [in error]");
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        // CheckBox is a TextView too, so it is tested first and prints as [x] or [ ] without its
        // label and without a separator. A title Temp, a ticked box and 21.5 give Temp[x] | 21.5.
        if (view instanceof CheckBox)
            text.append(((CheckBox) view).isChecked() ? "[x]" : "[ ]");
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), text);
        else if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0)
            text.append(text.length() > 0 ? " | " : "").append(((TextView) view).getText());
    }
}
