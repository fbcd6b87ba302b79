/*
 * Keeps the list of sensors and runs a background thread that polls them, then rebuilds flat lists
 * of their items and outputs for display. Each pass of SensorThread copies Sensors and checks
 * connectivity through canConnect. It then asks every sensor to update from its URL and, when
 * allowed, from its log, and reports progress to the activity. When anything changed,
 * SyncSensorItems refreshes Items, Outputs and the logger series, and the activity is told to
 * redraw. Sensors, Items and Outputs are guarded by their own monitors, while Delay, UseWiFi and
 * the thread's Command are read without locks. The adapters read these lists on every call, so
 * they show whatever the last sync left.
 */
package app.poseidon.datamodel;

import android.content.Context;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ListAdapter;

import app.poseidon.MainActivity;
import app.poseidon.display.ViewManager;
import app.poseidon.helpers.rtResult;
import app.poseidon.sensors.IPOutputItem;
import app.poseidon.sensors.IPSensor;
import app.poseidon.sensors.IPSensorItem;

import java.util.ArrayList;
import java.util.Date;

public class SensorManager {

	/**
	 * Loops until an exit is requested. Other threads change its behaviour only through Command,
	 * which the loop reads at fixed points in each pass.
	 */
	private class SensorThread extends Thread {
		private rtResult Command = rtResult.rtNone;

		/**
		 * An exit interrupts the thread, which ends a wait at once. Any other command notifies
		 * under the thread's own monitor, the one the loop waits on, so a pending wait ends early.
		 */
		public void postCommand(rtResult command) {
			Command = command;
			switch (Command) {
			case rtExit:
				this.interrupt();
				break;
			case rtRefresh:
				synchronized (this) {
					notify();
				}
				break;
			default:
				synchronized (this) {
					notify();
				}

			}
		}

		@Override
		public void run() {
			long localDelay;

			while (true) {
				try {
					while (true) {
						// Delay is read once per pass, so a setDelay call takes effect from the
						// next pass.
						localDelay = Delay;
						ArrayList<IPSensor> list;
						int updateCount = 0;
						// work on a local copy of the sensor list
						synchronized (Sensors) {
							// The lock is held only for the shallow copy, so AddSensor and
							// RemoveSensor are not blocked while slow network updates run on the
							// same sensor objects.
							list = (ArrayList<IPSensor>) Sensors.clone();
						}
						boolean updated;

						Date beginningTime = new Date();
						boolean hasConnection = canConnect(UseWiFi);
						// With UseWiFi 0, logs are only fetched when WiFi is connected. For
						// example, on mobile data alone, hasConnection is true and doLog is false,
						// so only URL updates run. In WiFi-only mode, the WiFi check has already
						// passed.
						boolean doLog = UseWiFi == 0 ? canConnect(1) : hasConnection;
						int i = 0;
						// read through sensors
						Activity.postProgress(0, list.size());
						if (hasConnection) {
							for (IPSensor toUpdate : list) {
								updated = toUpdate.UpdateFromURL();

								if (updated) {
									updateCount++;
								}
								if (doLog) {
									updated = toUpdate.UpdateFromLog();
									if (updated) {
										updateCount++;
									}
								}
								Activity.postProgress(++i, list.size());
							}
						} else {
							Activity.postNotConnected();
						}

						Activity.postProgress(0, 0);

						// An exit posted during a pass is acted on here, after the pass and its
						// progress reset are finished.
						if (Command == rtResult.rtExit) {
							return;
						}

						// Items are only rebuilt while the activity has a handler to receive the
						// update.
						if (updateCount > 0 && Activity.handler != null) {
							SyncSensorItems();
							Activity.postUpdate();

						}

						// The wait is skipped when a command arrived during the pass, so a refresh
						// starts the next pass right away.
						if (Command == rtResult.rtNone) {
							System.gc();
							Date endTime = new Date();
							// The wait is Delay minus the time the pass took. For example, with
							// 60000 ms and a 15000 ms pass it waits 45000 ms, and with a pass
							// longer than Delay it does not wait at all.
							localDelay += beginningTime.getTime()
									- endTime.getTime();
							if (localDelay > 0) {
								synchronized (this) {
									this.wait(localDelay);
								}

							}
						}

						// Clearing the command here means a refresh triggers exactly one immediate
						// pass. An exit posted meanwhile stays, so the next pass ends the thread.
						if (Command != rtResult.rtExit) Command = rtResult.rtNone;
					}

				} catch (InterruptedException e) {
					// keep running unless an exit was requested
					if (Command != rtResult.rtExit) {
						// An interrupt without an exit command restarts polling with a fresh pass.
						continue;
					}
				}
				return;
			}
		}

	}

	/**
	 * Set through setLogger; SyncSensorItems calls it for every item, so it must be set before the
	 * first sync.
	 */
	private ChartLogger Logger;
	private MainActivity Activity; // notify if new data are available
	private ArrayList<IPSensor> Sensors;
	private SensorThread SensorThread;
	private ViewManager ViewMgr;
	/**
	 * The same list object is kept for its whole life and only cleared and refilled, so adapters
	 * holding it see each rebuild.
	 */
	private ArrayList<IPSensorItem> Items; // all SensorItems of all Sensors in
											// List
	private ArrayList<IPOutputItem> Outputs; // all OutputItems of all Sensors
												// in List
	private int Delay = 60000;
	private int UseWiFi = 0; // 0: any active network, otherwise WiFi only

	/**
	 * Sensors come from the configuration. Items and Outputs stay empty until the first sync, and
	 * the thread is created here but not started.
	 */
	public SensorManager(MainActivity Activity, CfgManager cfgMgr) {
		this.Activity = Activity;
		Sensors = new ArrayList<IPSensor>();
		cfgMgr.loadSensors(Sensors);

		Items = new ArrayList<IPSensorItem>();
		Outputs = new ArrayList<IPOutputItem>();

		SensorThread = new SensorThread();
		ViewMgr = new ViewManager(Activity);
	}

	public ViewManager getViewMgr() {
		return ViewMgr;
	}

	public void setLogger(ChartLogger logger) {
		Logger = logger;
	}

	/**
	 * Starts the thread only once; a Java thread that has finished cannot be started again.
	 */
	public void StartAquisition() {
		if (!SensorThread.isAlive()) {
			SensorThread.start();
		}
	}

	/**
	 * Posts the exit command and returns at once; the thread ends at its next check of the
	 * command.
	 */
	public void StopAcqusition(boolean Wait) {
		SensorThread.postCommand(rtResult.rtExit);
	}

	/**
	 * Returns the live list; code changing it should hold its monitor as AddSensor does.
	 */
	public ArrayList<IPSensor> getSensors() {
		return Sensors;
	}

	public ArrayList<IPSensorItem> getSensorItems() {
		return Items;
	}

	public ArrayList<IPOutputItem> getOutputs() {
		return Outputs;
	}

	public void setDelay(int delay) {
		Delay = delay;
	}

	public int getDelay() {
		return Delay;
	}

	public void setUseWiFi(int useWiFi) {
		UseWiFi = useWiFi;
	}

	/**
	 * The new activity receives progress and updates from the running thread and is also used for
	 * connectivity checks.
	 */
	public void setActivity(MainActivity activity) {
		Activity = activity;
		ViewMgr.UpdateActivity(activity);
	}

	/**
	 * Observers are not kept, so views learn of changes only by asking the adapter again. An item
	 * whose lookup fails is drawn with the empty view.
	 */
	public ListAdapter getSensorItemAdapter() {
		ListAdapter newAdapter = new ListAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View result;
				try {
					result = ViewMgr.getSensorDetailView(Items.get(position));
				} catch (Exception e) {
					result = ViewMgr.getEmptyView();
				}
				return result;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				Object item = null;
				try {
					item = Items.get(position);
				} catch (Exception e) {
				}
				return item;
			}

			@Override
			public int getCount() {
				int result = 1;
				try {
					result = Items.size();
				} catch (Exception e) {
				}
				return result;
			}

			@Override
			public int getItemViewType(int position) {
				return 0;
			}

			@Override
			public int getViewTypeCount() {
				return 1;
			}

			@Override
			public boolean hasStableIds() {
				return true;
			}

			@Override
			public boolean isEmpty() {
				return Items.size() == 0;
			}

			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
			}

			@Override
			public boolean areAllItemsEnabled() {
				return true;
			}

			@Override
			public boolean isEnabled(int position) {
				return true;
			}
		};
		return newAdapter;
	}

	public ListAdapter getSensorItemGridAdapter() {
		ListAdapter newAdapter = new ListAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View result;
				try {
					result = ViewMgr.getSensorGridView(Items.get(position));
				} catch (Exception e) {
					result = ViewMgr.getEmptyView();
				}
				return result;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				Object item = null;
				try {
					item = Items.get(position);
				} catch (Exception e) {
				}
				return item;
			}

			@Override
			public int getCount() {
				int result = 1;
				try {
					// Keeps at least one cell. With no items, getView(0) fails on Items.get and
					// returns the empty view, which is consistent with isEmpty always answering
					// false.
					result = Math.max(1, Items.size());
				} catch (Exception e) {
				}
				return result;
			}

			@Override
			public int getItemViewType(int position) {
				return 0;
			}

			@Override
			public int getViewTypeCount() {
				return 1;
			}

			@Override
			public boolean hasStableIds() {
				return true;
			}

			@Override
			public boolean isEmpty() {
				return false;
			}

			@Override
			public void registerDataSetObserver(DataSetObserver observer) {

			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {

			}

			@Override
			public boolean areAllItemsEnabled() {
				return true;
			}

			@Override
			public boolean isEnabled(int position) {
				return true;
			}

		};
		return newAdapter;
	}

	/**
	 * Groups are the sensors in order, and children come from each sensor's own Items field rather
	 * than from the flat list. Lookups that fail return null or 0.
	 */
	public ExpandableListAdapter getExpandableSensorAdapter() {
		ExpandableListAdapter newAdapter = new ExpandableListAdapter() {

			@Override
			public boolean isChildSelectable(int groupPosition,
					int childPosition) {
				return true;
			}

			@Override
			public boolean hasStableIds() {
				return true;
			}

			@Override
			public View getGroupView(int groupPosition, boolean isExpanded,
					View convertView, ViewGroup parent) {
				View result = null;
				try {
					result = ViewMgr.getExpandableSensorView(convertView, Sensors.get(groupPosition));
				} catch (Exception e) {
				}
				return result;
			}

			@Override
			public long getGroupId(int groupPosition) {
				return groupPosition;
			}

			@Override
			public int getGroupCount() {
				int result = 0;
				try {
					result = Sensors.size();
				} catch (Exception e) {
				}
				return result;
			}

			@Override
			public Object getGroup(int groupPosition) {
				Object result = null;
				try {
					result = Sensors.get(groupPosition);
				} catch (Exception e) {
				}
				return result;
			}

			@Override
			public int getChildrenCount(int groupPosition) {
				int result = 0;
				try {
					IPSensor sensor = Sensors.get(groupPosition);
					result = sensor.Items.size();
				} catch (Exception e) {
				}
				return result;
			}

			@Override
			public View getChildView(int groupPosition, int childPosition,
					boolean isLastChild, View convertView, ViewGroup parent) {
				View result = null;
				try {
					result = ViewMgr.getExpandableItemView(convertView, Sensors
							.get(groupPosition).Items.get(childPosition));
				} catch (Exception e) {
				}
				return result;
			}

			@Override
			public long getChildId(int groupPosition, int childPosition) {
				return childPosition;
			}

			@Override
			public Object getChild(int groupPosition, int childPosition) {
				Object result = null;
				try {
					result = Sensors.get(groupPosition).Items.get(childPosition);
				} catch (Exception e) {
				}
				return result;
			}

			@Override
			public boolean areAllItemsEnabled() {
				return true;
			}

			// For example, group 2 and child 3 combine to 0x8000000200000003. Group ids are
			// non-negative positions, so the set top bit keeps child ids apart from group ids.
			@Override
			public long getCombinedChildId(long groupId, long childId) {
				// Unique per child and apart from the group ids: the top bit, the group, the child.
				return 0x8000000000000000L | ((groupId & 0x7FFFFFFF) << 32) | (childId & 0xFFFFFFFFL);
			}

			@Override
			public long getCombinedGroupId(long groupId) {
				return groupId;
			}

			@Override
			public boolean isEmpty() {
				return Sensors.size() == 0;
			}

			@Override
			public void onGroupCollapsed(int groupPosition) {
				
			}

			@Override
			public void onGroupExpanded(int groupPosition) {
				
			}

			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
				
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
				
			}

		};
		return newAdapter;
	}

	/**
	 * Unlike the grid adapter, the count is 0 when there are no outputs.
	 */
	public ListAdapter getOutputAdapter() {
		ListAdapter newAdapter = new ListAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View result;
				try {
					result = ViewMgr.getOutputView(Outputs.get(position));
				} catch (Exception e) {
					result = ViewMgr.getEmptyView();
				}
				return result;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				Object item = null;
				try {
					item = Outputs.get(position);
				} catch (Exception e) {
				}
				return item;
			}

			@Override
			public int getCount() {
				int result = 0;
				try {
					result = Outputs.size();
				} catch (Exception e) {
				}
				return result;
			}

			@Override
			public int getItemViewType(int position) {
				return 0;
			}

			@Override
			public int getViewTypeCount() {
				return 1;
			}

			@Override
			public boolean hasStableIds() {
				return true;
			}

			@Override
			public boolean isEmpty() {
				return Outputs.size() == 0;
			}

			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
			}

			@Override
			public boolean areAllItemsEnabled() {
				return true;
			}

			@Override
			public boolean isEnabled(int position) {
				return true;
			}

		};
		return newAdapter;
	}

	/**
	 * A needWiFi of 0 accepts any active network; any other value requires WiFi.
	 * getActiveNetworkInfo returns null when there is no default network, and the resulting
	 * NullPointerException is turned into false.
	 */
	protected boolean canConnect(int needWiFi) {
		ConnectivityManager connManager = (ConnectivityManager) Activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			if (needWiFi == 0) {
				return connManager.getActiveNetworkInfo().isConnected();
			} else {
				NetworkInfo mWifi = connManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				return mWifi.isConnected();
			}
		} catch (NullPointerException e) {
			return false;
		}
	}

	/**
	 * Rebuilds Items and Outputs from the current sensors. Locks are taken Items first, then
	 * Outputs, then Sensors. Any other code holding more than one must use the same order.
	 */
	private void SyncSensorItems() {
		synchronized (Items) {
			synchronized (Outputs) {
				ArrayList<IPSensorItem> helperList = new ArrayList<IPSensorItem>();

				ArrayList<IPOutputItem> outputList = new ArrayList<IPOutputItem>();
				synchronized (Sensors) {
					for (IPSensor item : Sensors) {
						// fill a list with all SensorItems of all Sensors
						item.AddActiveSensors(helperList);
						outputList.addAll(item.Outputs);
					}
				}
				// remove from Logger
				for (IPSensorItem item : Items) {
					// Items missing from the rebuilt list lose their logger series; the match is
					// by equals.
					if (!helperList.contains(item)) {
						Logger.RemoveSensorSeries(item);
					}
				}
				// The lists are refilled in place rather than replaced, so references handed out
				// by the getters and adapters stay valid.
				Items.clear();
				Items.addAll(helperList);

				Outputs.clear();
				Outputs.addAll(outputList);

				// perhaps there are new SensorItems in List, add to Logger
				for (IPSensorItem item : Items) {
					// Runs after the replacement, for every current item, old and new alike.
					Logger.AddSensorData(item);
				}

				helperList.clear();
				outputList.clear();
			}
		}
	}

	/**
	 * Adding and removal hold the Sensors lock, so they cannot overlap the clone taken by the
	 * polling thread or the rebuild of the items.
	 */
	public void AddSensor(IPSensor sensor) {
		synchronized (Sensors) {
			Sensors.add(sensor);
		}
	}

	/**
	 * The position is an index into Sensors, and an index out of range throws. Items and Outputs
	 * keep the removed sensor's entries until the next sync.
	 */
	public void RemoveSensor(int position) {
		synchronized (Sensors) {
			Sensors.remove(position);
		}
	}

	/**
	 * Wakes the thread so a pass starts now instead of after the remaining delay.
	 */
	public void RefreshSensors() {
		this.SensorThread.postCommand(rtResult.rtRefresh);
	}

	/**
	 * Runs the rebuild on the caller's thread, taking the same locks in the same order as the
	 * polling thread.
	 */
	public void RefreshItems() {
		SyncSensorItems();
	}
}
