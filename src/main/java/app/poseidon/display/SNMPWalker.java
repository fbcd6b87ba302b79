/*
 * Walks a sensor's SNMP tree on a background thread and feeds the results to two list adapters for
 * an editor screen. Walk sets the current sensor and starts a WalkThread, which sorts each
 * returned binding by OID prefix into the sensor's Name and Title, the uptime, contact and
 * location strings, or a list of other OIDs, then reports back through the activity's
 * postWalkFinished. listAdapter shows a header row plus the sensor's items, and extOIDAdapter
 * shows the other OIDs, which AddItem copies into the sensor. Row buttons remove an item or store
 * it in modifiedItem and open a dialog.
 */
package app.poseidon.display;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.poseidon.MainActivity;
import app.poseidon.R;
import app.poseidon.sensors.IPSensorItem;
import app.poseidon.sensors.IPSensorSNMP;
import app.poseidon.sensors.SnmpUtility;

import java.util.ArrayList;
import java.util.List;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class SNMPWalker
{
    /**
     * Bindings from the last walk that were not sorted into header fields or skipped. It is null
     * before any walk and set to an empty list when a walk starts, then replaced whole by the
     * thread's result rather than filled in place.
     */
    private List<VariableBinding>           list = null;
    private MainActivity                    Activity = null;
    private ListAdapter                     listAdapter = null;
    private ListAdapter                     extOIDAdapter = null;

    /**
     * Sensor being edited; while null the header adapter reports no rows and AddItem returns
     * false.
     */
    private IPSensorSNMP                    Sensor = null;

    /**
     * Header strings shown in row 0 of listAdapter, cleared by Walk and written by the walk
     * thread.
     */
    private String                          Location = "";
    private String                          Uptime = "";
    private String                          Contact = "";

    /**
     * Item a rename dialog works on, set just before the dialog opens and read back through
     * getModifiedItem.
     */
    private IPSensorItem                    modifiedItem = null;

    public SNMPWalker(MainActivity activity)
    {
        list = null;

        Activity = activity;

        // Position 0 is a header row with the sensor's details, and each later position n shows
        // Sensor.Items[n-1]. Observer registration is ignored, so this adapter never notifies an
        // attached list of changes.
        listAdapter = new ListAdapter() {
            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {

            }
            @Override
            public void registerDataSetObserver(DataSetObserver observer) {

            }
            @Override
            public boolean isEmpty() {
                return Sensor == null;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }
            // Matches getItemViewType: type 0 for the header row, 1 for item rows.
            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Null at position 0, which getItem reserves for the header.
                final IPSensorItem item = (IPSensorItem)getItem(position);

                LayoutInflater inflater = (LayoutInflater) Activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view;

                if( position == 0)
                {
                    view = inflater.inflate(R.layout.oid_master, null);
                    // SensorName shows Sensor.Title and SensorType shows Sensor.Name, the two
                    // sensor fields the walk thread fills.
                    TextView txt = (TextView)view.findViewById(R.id.SensorName); txt.setText(Sensor.Title);
                    txt = (TextView)view.findViewById(R.id.SensorType); txt.setText(Sensor.Name);
                    txt = (TextView)view.findViewById(R.id.SensorUptime); txt.setText(Uptime);
                    txt = (TextView)view.findViewById(R.id.SensorContact); txt.setText(Contact);
                    txt = (TextView)view.findViewById(R.id.SensorLocation); txt.setText(Location);
                }
                else
                {
                    if( item != null)
                    {
                        view = inflater.inflate(R.layout.oid_item, null);
                        TextView txt = (TextView) view.findViewById(R.id.ItemName);
                        txt.setText(MainActivity.cfgMgr.sensorName(item));
                        txt = (TextView) view.findViewById(R.id.ItemUnit);
                        txt.setText(MainActivity.cfgMgr.unitName(item));
                        txt = (TextView) view.findViewById(R.id.ItemOID);
                        txt.setText(item.ID);
                        txt = (TextView) view.findViewById(R.id.ItemValue);
                        txt.setText(String.valueOf(item.Value));

                        // Each listener captures this row's item: button2 calls
                        // removeSNMPItemInEditor, button1 renameSNMPItemInEditor and button3
                        // renameSNMPUnitInEditor.
                        ImageButton button = (ImageButton) view.findViewById(R.id.button2);
                        button.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                removeSNMPItemInEditor(item);
                            }
                        });

                        button = (ImageButton) view.findViewById(R.id.button1);
                        button.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                renameSNMPItemInEditor(item);
                            }
                        });

                        button = (ImageButton) view.findViewById(R.id.button3);
                        button.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                renameSNMPUnitInEditor(item);
                            }
                        });
                    }
                    else
                    {
                        view = new TextView(null);
                        ((TextView)view).setText("Please wait for network update or add IP sensor manually...");
                    }
                }



                return view;
            }

            @Override
            public int getItemViewType(int position) {
                return position > 0 ? 1 : 0;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                // Offset by one for the header: with three items getCount is 4, and position 2
                // returns Items[1].
                return Sensor == null || position == 0 ? null : Sensor.Items.get(position - 1);
            }

            @Override
            public int getCount() {
                return Sensor == null ? 0 : Sensor.Items.size() + 1;
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }

            @Override
            public boolean areAllItemsEnabled() {
                return true;
            }
        };

        // One row per binding in list, showing its value text and its OID.
        extOIDAdapter = new ListAdapter() {

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {

            }

            @Override
            public void registerDataSetObserver(DataSetObserver observer) {

            }

            @Override
            public boolean isEmpty() {
                return list == null || list.size() == 0;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public int getViewTypeCount() {
                return 1;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                //---inflate the layout for each list row---

                LayoutInflater inflater = (LayoutInflater) Activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.oid_listitem, null);
                TextView   txt = (TextView)view.findViewById(R.id.OIDValue); txt.setTextColor(Color.BLACK);

                if( list == null)
                {
                    txt.setText("Please wait or reload...");
                }
                else if (list.size() == 0)
                {
                    txt.setText("Please wait or reload...");
                }
                else
                {
                    txt.setText(list.get(position).toValueString());

                    txt = (TextView)view.findViewById(R.id.OID);
                    txt.setText(list.get(position).getOid().toString());
                }

                return view;
            }

            @Override
            public int getItemViewType(int position) {

                return 0;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return list == null ? null : list.get(position);
             }

            @Override
            public int getCount() {
                return list == null ? 0 : list.size();
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }

            @Override
            public boolean areAllItemsEnabled() {
                return true;
            }
        };
    }


    static final String             MIB2Prefix = "1.3.6.1.2.1.1";
    static final String []          MIB2Names =  {"",       "Link", "Uptime:", "",  "Name:", "", "Services"};

    /**
     * Classifies a binding by OID prefix. Codes 0 and 2 to 5 name header fields, negative codes
     * mark OIDs the walk skips, and -100 covers every other OID. The walk applies Math.abs, so -1
     * and -6 land on skip cases 1 and 6, while 100 falls to default. Example: "1.3.6.1.2.1.1.3.0"
     * gives 2 and goes to Uptime.
     */
    protected int AssignValue(VariableBinding item)
    {
        String OID = item.getOid().toString();

        return OID.startsWith("1.3.6.1.2.1.1.1") ? 0 :
                OID.startsWith("1.3.6.1.2.1.1.2") ? -1 :
                        OID.startsWith("1.3.6.1.2.1.1.3") ? 2 :
                                OID.startsWith("1.3.6.1.2.1.1.4") ? 3 :
                                        OID.startsWith("1.3.6.1.2.1.1.5") ? 4 :
                                                OID.startsWith("1.3.6.1.2.1.1.6") ? 5 :
                                                                OID.startsWith("1.3.6.1.2.1.1.7") ? -6 : -100;
    }

    /**
     * Linear search for a binding whose OID text equals the argument exactly. It returns that
     * index, or -1 when the OID is absent or no walk has set list.
     */
    protected int findOIDPosition(final String OID)
    {
        if( list != null) {
            for (int i = 0; i < list.size(); i++) {
                VariableBinding item = list.get(i);
                if( item.getOid().toString().equals(OID))
                    return i;
            }
            return -1;
        }

        return -1;
    }


    public ListAdapter getListAdapter() {
        return listAdapter;
    }

    public ListAdapter getOIDAdapter() {
        return extOIDAdapter;
    }



    /**
     * Wraps the address in a new IPSensorSNMP, with its flag fixed to false, and walks it.
     */
    public void Walk(String URL)
    {
        Walk(new IPSensorSNMP(URL, false));
    }

    public void Walk(IPSensorSNMP Sensor)
    {
        // Sensor must be set before the thread is built, because WalkThread copies it into its own
        // field at construction.
        this.Sensor = Sensor;
        // Clears the previous sensor's header values before the new walk fills them.
        Uptime = Contact = Location = "";

        final WalkThread walkThread = new WalkThread(Sensor.getHost(), Sensor.getPort());
        walkThread.start();
    }

    /**
     * Runs one walk off the calling thread. Host and port are passed in, and the sensor is
     * captured at construction so the results can be matched to the walk that asked for them.
     */
    protected class WalkThread extends Thread
    {
        String  URL;
        int     PORT;
        // The sensor this walk was started for; a later Walk replaces Sensor but not this.
        IPSensorSNMP sensor = Sensor;
        public WalkThread(String url, int port)
        {
            URL = url;
            PORT = port;
        }

        @Override
        public void run() {
          try
          {
              // A fresh empty list is assigned before the walk, so the OID adapter sees no old
              // results. This thread fills a list of its own, handed over once complete.
              list = new ArrayList<VariableBinding>();
              ArrayList<VariableBinding> found = new ArrayList<VariableBinding>();

              // Uses SNMP version 1 on the sensor's port, walking from OID 1 with the community
              // string "public".
              SnmpUtility util = new SnmpUtility(SnmpUtility.VERSION_1, URL);
              util.setSnmpPort(PORT);

              List<VariableBinding> tempList = util.walk(new OID("1"), "public");
              // A walk started meanwhile for another sensor owns the lists and the header now.
              if (sensor != Sensor) return;

                for (VariableBinding item : tempList) {
                    int value = Math.abs(AssignValue(item));
                    switch (value) {
                        case 1:
                            continue;
                        // Values under .1 go to the sensor's Name, and those under .5 (case 4) go
                        // to its Title.
                        case 0:
                            sensor.Name = item.toValueString();
                            continue;
                        case 2:
                            Uptime = item.toValueString();
                            continue;
                        case 3:
                            Contact = item.toValueString();
                            continue;
                        case 4:
                            sensor.Title = item.toValueString();
                            continue;
                        case 5:
                            Location = item.toValueString();
                            continue;
                        case 6:
                            continue;
                        // Everything not sorted into the header, including OIDs outside the system
                        // group, is kept for extOIDAdapter and AddItem.
                        default:
                            found.add(item);
                            break;
                    }
                }
              // Handed over in one assignment after the loop, so readers see either the empty list
              // or the complete result.
              list = found;

              // False reports success and the catch passes true; a walk abandoned for a newer
              // sensor makes neither call.
              Activity.postWalkFinished(false);
          } catch (Exception e) {
              // An exception before the hand-over leaves list as the empty list assigned at the
              // start.
              Activity.postWalkFinished(true);
          }
        }
    }



    /**
     * Copies the OID at index pos of the walk results into the sensor as a new item with
     * placeholder name and unit. It returns false without change when no sensor is set or an item
     * already has that OID, compared ignoring case; pos must be a valid index into list.
     */
    public boolean AddItem(int pos)
    {
        if (Sensor != null) {
            final String OID = list.get(pos).getOid().toString();

            for(IPSensorItem item : Sensor.Items)
                if( item.ID.equalsIgnoreCase(OID))
                    return false;

            IPSensorItem item = new IPSensorItem();
            item.ID = OID;
            item.IPSensor = Sensor;

            item.Name = "<new>";
            item.UnitType = "<unit>";

            Sensor.Items.add(item);

            Activity.postWalkFinished(false);

            return true;
        }
        return false;
    }


    /**
     * Removes that exact item object from the sensor's list, then asks the activity to refresh the
     * editor.
     */
    protected void removeSNMPItemInEditor(final IPSensorItem item) {

        Sensor.Items.remove(item);

        Activity.postRefreshSNMPEditor();
    }

    protected void renameSNMPItemInEditor(final IPSensorItem item) {
    //Show rename dialog
        modifiedItem = item;
        // The item is stored first so the dialog opened with id 6 can read it through
        // getModifiedItem; the unit rename below does the same with id 7.
        Activity.showDialog(6);
    }

    protected void renameSNMPUnitInEditor(final IPSensorItem item) {
    //Show rename dialog
        modifiedItem = item;
        Activity.showDialog(7);
    }


    public IPSensorSNMP getSensor() {
        return Sensor;
    }

    public IPSensorItem getModifiedItem() {
        return modifiedItem;
    }

    /**
     * Walks the current sensor again without clearing the header strings or changing the sensor. A
     * sensor must already be set, because its host and port are read here.
     */
    public void Refresh()
    {
        final WalkThread walkThread = new WalkThread(Sensor.getHost(), Sensor.getPort());
        walkThread.start();

    }


    /**
     * Later callbacks, including those from a walk already running, go to the new activity,
     * because Activity is read at each call.
     */
    public void setActivity(MainActivity mainActivity) {
        Activity = mainActivity;
    }
}
