/*
 * Pairs one IPSensorItem with five row views, each inflated in the constructor from its own
 * layout: big, mid-size, expanded, and demo and expanded-demo variants.
 */
package app.poseidon.display;

import android.view.LayoutInflater;
import android.view.View;

import app.poseidon.R;
import app.poseidon.sensors.IPSensorItem;

public class SensorItemView
{
    View bigDisplay;
    View smallDisplay;
    View expandedDisplay;
    View demoDisplay;
    View demoExDisplay;

    IPSensorItem item;

    public SensorItemView(LayoutInflater inflater, IPSensorItem new_item)
    {
        // Every view is inflated with no parent, so each constructor call creates all five views
        // whether or not each one is shown.
        bigDisplay =                inflater.inflate(R.layout.list_sensor_big, null);
        smallDisplay =              inflater.inflate(R.layout.list_sensor_mid, null);
        expandedDisplay =           inflater.inflate(R.layout.list_ex_item, null);

        demoDisplay =               inflater.inflate(R.layout.list_sensor_demo, null);
        demoExDisplay =             inflater.inflate(R.layout.list_ex_item_demo, null);


        item =                      new_item;

    }

}
