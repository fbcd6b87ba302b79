/*
 * Pairs one IPOutputItem with a row view inflated from the list_output layout, with no parent,
 * when the object is built; both fields are package-visible.
 */
package app.poseidon.display;

import android.view.LayoutInflater;
import android.view.View;

import app.poseidon.R;
import app.poseidon.sensors.IPOutputItem;

public class OutputItemView
{
    View expandedDisplay;

    IPOutputItem item;

    public OutputItemView(LayoutInflater inflater, IPOutputItem new_item)
    {
        expandedDisplay =                   inflater.inflate(R.layout.list_output, null);
        item =                              new_item;
    }

}
