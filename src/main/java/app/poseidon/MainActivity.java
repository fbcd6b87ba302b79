/*
 * Runs the main screen of a sensor monitoring app: it builds a view flipper whose pages show
 * sensor tiles or a list, a time chart, outputs, the sensor setup list, a settings page and an
 * SNMP walk editor, binds them to adapters from the sensor manager and SNMP walker, and starts
 * data acquisition. Worker threads never touch views directly; each post* method wraps its
 * arguments in a Runnable and posts it on handler, so the work runs on the UI thread. The config
 * manager, logger, sensor manager and chart model live in static fields and are handed across
 * rotation in a RetentionData. Page switches and zoom steps are pushed onto History, and the Back
 * key undoes them one at a time through rollBackHistory.
 */
package app.poseidon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.poseidon.datamodel.CfgManager;
import app.poseidon.datamodel.ChartLogger;
import app.poseidon.datamodel.LoggerItem;
import app.poseidon.datamodel.SensorManager;
import app.poseidon.display.ExViewFlipper;
import app.poseidon.display.SNMPWalker;
import app.poseidon.helpers.HistoryRecord;
import app.poseidon.sensors.IPOutputItem;
import app.poseidon.sensors.IPSensor;
import app.poseidon.sensors.IPSensorItem;
import app.poseidon.sensors.IPSensorSNMP;
import app.poseidon.sensors.IPSensorSensdesk;
import app.poseidon.sensors.IPSensorXML;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class MainActivity extends Activity {
	/**
	 * ZoomIn and ZoomOut step the current window and then leave defaultZoom at ZoomFree; the other
	 * values recompute the window from the logger's data range each time invalidateChart runs.
	 */
	public enum DataZoom { ZoomIn, ZoomOut, ZoomAll, ZoomLastHour, ZoomLastDay, ZoomFree };

	// Main handler from all asynchronous operations are served
	public Handler handler;
	
	/*
	 * This function will be called from the other thread to add the sample
	 * chart series from the array
	 */
	
	private class ChartAddSeriesRunnable implements Runnable {
		private XYSeries mSeries;
		private List<Long> mDate;
		private List<Double> mData;
		
		/**
		 * The lists are kept by reference, not copied, and run empties them, so the caller's own
		 * lists end up cleared; data needs at least as many entries as date.
		 */
		public ChartAddSeriesRunnable(XYSeries seriesin,List<Long> datein, List<Double> datain) {
			mData=datain;
			mDate=datein;
			mSeries=seriesin;
		}
		
		@Override
		public void run() {
			// Pairs entry i of both lists, e.g. date [1000, 2000] and data [5.0, 6.5] add the
			// points (1000, 5.0) and (2000, 6.5).
			for(int i=0;i<mDate.size();i++) {
				mSeries.add(mDate.get(i),mData.get(i));
			}
			// Clearing empties the caller's lists because they are the same objects.
			mData.clear();
			mDate.clear();
		}
	}
	
	/**
	 * Queues a bulk append so the chart series is changed only on the UI thread, where the chart
	 * also reads it.
	 */
	public void postAddChartSeries(XYSeries series, List<Long> date,List<Double> data) {
		Runnable r = new ChartAddSeriesRunnable(series, date, data);
		handler.post(r);
	}

	/*
	 * This function adds one data sample in a chart series. Called from other 
	 * thread
	 */
	
	private class ChartAddDataRunnable implements Runnable {
		private XYSeries mSeries;
		private double mDate;
		private double mData;
		
		public ChartAddDataRunnable(XYSeries seriesin,double datein, double datain) {
			mData=datain;
			mDate=datein;
			mSeries=seriesin;
		}
		@Override
		public void run() {
			mSeries.add(mDate,mData);
		} 
	}
	
	/**
	 * Queues a single point; x and y are appended as given, on the UI thread.
	 */
	public void postAddChartData(XYSeries series,double date, double data)  {
		Runnable r = new ChartAddDataRunnable(series, date, data);
		handler.post(r);
		
	}
	
    /**
     * Drives the shared progress panel and its memory label from a worker's position out of size.
     */
    private class ProgressRunnable implements Runnable {
    	public ProgressRunnable(int positionAt,int sizeAt) {
    		position=positionAt;
    		size=sizeAt;
    	}
    	int position;
		int size;
		
		@Override
		@SuppressLint("DefaultLocale")
		public void run() {
			long fSize,tSize,Used;
			// Starts at -1 so the label reads "-1M" if the runtime query throws before Used is
			// set.
			Used=-1;
		    LinearLayout ll = (LinearLayout)findViewById(R.id.progressLayout);
		    ProgressBar pb = (ProgressBar)findViewById(R.id.progressBar);
		    TextView t = (TextView)findViewById(R.id.MemSize);
			Runtime r = Runtime.getRuntime();
			
			// The panel stays visible while work remains; position equal to or above size hides
			// it, e.g. 10 of 10.
			if (position<size) {
				ll.setVisibility(LinearLayout.VISIBLE);
			} else {
				ll.setVisibility(LinearLayout.GONE);
				
			}
			pb.setMax(size);
			pb.setProgress(position);

	   		tSize=0;
	   		try {
		   		// Integer division drops the fraction, e.g. 3,500,000 free bytes count as 3 MB.
		   		fSize=r.freeMemory()/(1024*1024);
		   		tSize=r.totalMemory()/(1024*1024);
		   		Used=tSize-fSize;
	   		} catch(Exception e) {
	   			e.printStackTrace();
	   		}
			String message = String.format("%dM/%dM", Used,tSize);
			t.setText(message);
		}
    } 
	
	public void postProgress(int processed,int size) {
		Runnable r=new ProgressRunnable(processed, size);
		handler.post(r);
	}

	/**
	 * Runs one log-refresh step for one logger item on the UI thread and moves the shared progress
	 * bar.
	 */
	private class RefreshLogRunnable implements Runnable {
		public RefreshLogRunnable(LoggerItem itemin) {
			loggerItem=itemin;
		}
		
		LoggerItem loggerItem;
		@Override
		public void run() {
		    LinearLayout ll = (LinearLayout)findViewById(R.id.progressLayout);
		    ProgressBar pb = (ProgressBar)findViewById(R.id.progressBar);
		    TextView t = (TextView)findViewById(R.id.MemSize);
		  
		    
		    // The null item indicates the end
		    if(loggerItem== null) {
				ll.setVisibility(LinearLayout.GONE);
		    } else {
				ll.setVisibility(LinearLayout.VISIBLE);
		        // Bar maximum and position come from the logger, so progress counts series rather
		        // than samples.
		        pb.setMax(MainActivity.logger.logSeries());
		        pb.setProgress(MainActivity.logger.logPosition(loggerItem));
			    t.setText("Log trim");
			    // The refresh itself runs after the bar update, on the UI thread, so the logger's
			    // data is changed on the same thread that draws the chart.
			    logger.refreshLog(loggerItem);
		    }
		}
	}
	
    /**
     * A worker posts one call per item and a final call with null to hide the panel.
     */
    public void postRefreshLog(LoggerItem item) {
    	Runnable r=new RefreshLogRunnable(item);
    	handler.post(r);
    }
	
	/**
	 * Same progress handling as RefreshLogRunnable, but each step asks the logger to cut the
	 * item's records against startDate.
	 */
	private class TrimRecordRunnable implements Runnable {
		public TrimRecordRunnable(LoggerItem itemin,long dateFrom) {
			loggerItem=itemin;
			startDate=dateFrom;
		}

		LoggerItem loggerItem;
		long startDate;
		
		@Override
		public void run() {
		    LinearLayout ll = (LinearLayout)findViewById(R.id.progressLayout);
		    ProgressBar pb = (ProgressBar)findViewById(R.id.progressBar);
		    TextView t = (TextView)findViewById(R.id.MemSize);
		  
		    
		    // The null item indicates the end
		    if(loggerItem== null) {
				ll.setVisibility(LinearLayout.GONE);
		    } else {
				ll.setVisibility(LinearLayout.VISIBLE);
		        pb.setMax(MainActivity.logger.logSeries());
		        pb.setProgress(MainActivity.logger.logPosition(loggerItem));
			    t.setText("Log trim");
			    logger.cutRecord(loggerItem,startDate);
		    }
		}
	}
	
	/**
	 * Pass a null item once all items are done so the panel is hidden.
	 */
	public void postTrimRecords(LoggerItem item,long dateFrom) {
		Runnable r=new TrimRecordRunnable(item, dateFrom);
		handler.post(r);
	}
	
	private class SNMPRefreshRunnable implements Runnable { 
		@Override
		public void run() {
			oid.invalidateViews();
		}
		
	}
	/**
	 * Redraws the OID list after the walker changes its data.
	 */
	public void postRefreshSNMPEditor() {
		Runnable r=new SNMPRefreshRunnable();
		handler.post(r);
	}
	
	/**
	 * Redraws only the page now shown in the view flipper; child 0 is the sensor tiles, 1 the
	 * chart, 2 the outputs, 3 the sensor setup list, and other pages are left alone.
	 */
	private class UpdateRunnable implements Runnable {
		@Override
		public void run() {
		    switch(vfp.getDisplayedChild()) {
		    case 0: 
		    	// A rounded scale of 1 means the list view is the one on screen (see
		    	// setScaleFactor); any other value means the grid.
		    	if(roundedScaleFactor==1) {
		    		lv.invalidateViews();
		    	} else {
		    		gv.invalidateViews();
		    	}
		    	break;
		    case 2:
		    	go.invalidateViews();
		    	break;
		    case 3:
		    	expSensorList.invalidateViews();
		    	break;
		    case 1:
		    	invalidateChart();
		    	break;
		    }
		}
	}
	/**
	 * Called after new readings arrive so the visible page picks them up.
	 */
	public void postUpdate() {
		Runnable r=new UpdateRunnable();
		handler.post(r);
	}
	
	private class NotConnectedRunnable implements Runnable {
		@Override
		public void run() {
			// One Toast instance is reused, so a new message replaces the one on screen instead of
			// queueing another.
			toast.setText("WiFi connectivity is unavailable. Connect to WiFi network or check setup!");
			toast.show();
		}
	}
	
	public void postNotConnected() {
		Runnable r =new NotConnectedRunnable();
		handler.post(r);
	}
	/**
	 * Reports the end of an SNMP walk; an error shows a toast and leaves the walk page controls as
	 * they were.
	 */
	private class WalkFinishedRunnable implements Runnable {
		boolean inError=false;
		
		public WalkFinishedRunnable(boolean error) {
			inError=error;
		}
		
		@Override
		public void run() {
			if(inError) {
				toast.setText("SNMP sensor walk generated an error.");
				toast.show();
			} else {
		   		ImageButton b=(ImageButton) findViewById(R.id.imageButton11);
	    		b.setEnabled(true);
	    		TextView t=(TextView) findViewById(R.id.textView4);
	    		t.setEnabled(true);
		    	// oid is a static field assigned in onCreate, so the check covers a call that
		    	// arrives before it is set.
		    	if(oid!=null) oid.invalidateViews();
			}
		}
		
	}
	
    
    /**
     * Posted by the walk on completion with true when it failed.
     */
    public void postWalkFinished(boolean error) {
    	Runnable r=new WalkFinishedRunnable(error);
    	handler.post(r);
    }
	

	
	// Data retained across device rotation change
	public class RetentionData {
		public SensorManager sensorManager;
		public ChartLogger logger;
		public CfgManager cfgMgr;
		public XYMultipleSeriesDataset dataset;
		public XYMultipleSeriesRenderer renderer;
		/**
		 * Index of the flipper child on screen; onCreate replays it with ChangeLayout(-1-page) so
		 * no History record is added.
		 */
		public int page;
		public SNMPWalker SNMPWalker;
		public ArrayList<HistoryRecord> History;
		/**
		 * Handing the lock over keeps it held across rotation instead of releasing it and taking a
		 * new one.
		 */
		public PowerManager.WakeLock wakeLock;
		
		public RetentionData() {
			page=0;
		}
	};

	/**
	 * The rounded factor last applied; setScaleFactor compares against it to skip a relayout when
	 * nothing changed.
	 */
	protected static int NoOfTextColumns;
	/**
	 * Continuous pinch value, clamped to 1..5 by the scale listener and rounded into
	 * roundedScaleFactor.
	 */
	protected static float mScaleFactor=2;
	public static int roundedScaleFactor=2;
	
	/**
	 * Static fields outlive a recreated activity within the same process; onCreate only builds
	 * these objects when they are still null.
	 */
	public static CfgManager cfgMgr;
	public static ChartLogger logger;
	public static GridView gv;
	public static ListView lv;
	private static ListView oid,go;
	
	
	/**
	 * Zoom that invalidateChart re-applies on every redraw.
	 */
	static DataZoom defaultZoom=DataZoom.ZoomLastDay;
	/**
	 * Computed once when the class loads: the last 24 hours (86,400,000 ms) up to then on x and
	 * 0..100 on y; ApplyZoom replaces it.
	 */
	static double[] defaultRange={new Date().getTime()-1000*60*60*24,new Date().getTime(),0,100};
	
    /**
     * Packs everything that must survive rotation into a RetentionData; onCreate reads it back
     * through getLastNonConfigurationInstance.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
    	RetentionData d=new RetentionData();
    	d.sensorManager=sensMgr;
    	d.cfgMgr=cfgMgr;
    	d.logger=logger;
    	d.dataset=mDataset;
    	d.renderer=mRenderer;
    	d.SNMPWalker=SNMPWalker;
		d.page=vfp.getDisplayedChild();
    	d.History=History;
    	d.wakeLock=wakeLock;
    	return d;
    }

    // Menu item ids used by the UI
    private final static int menuSensorRefresh=2;
    private final static int menuSensorCredentials=3;
    private final static int menuSensorRemove=4;
    private final static int menuSensorSNMPSetup=5;
    
    /**
     * onContextItemSelected tests ids 2..5 and 12..15 as ranges, so each group must stay
     * contiguous and not overlap other ids.
     */
    private final static int menuAddSensors=11;
    /**
     * Ids 12 to 15 are handled together and read AdapterContextMenuInfo from the grid or list.
     */
    private final static int menuShowDetails=12;
    private final static int menuViewChart=13;
    private final static int menuRefresh=14;
    private final static int menuRemoveItem=15;
    /**
     * Zoom ids change the tile scale by one step, not the chart.
     */
    private final static int menuZoomIn=16;
    private final static int menuZoomOut=17;
    
    /**
     * Rename for a child row of the expandable list; it opens dialog 3.
     */
    private final static int menuItemRename=22;
    private final static int menuOutputRename=32;
    /**
     * Ids of the add-sensor popup actions; they are matched in the popup's own listener, not in
     * onContextItemSelected.
     */
    private final static int actionAddXML=42;
    private final static int actionAddOID=43;
    private final static int actionAddSensDesk=44;
    
    public static SensorManager sensMgr;
	/**
	 * Address or user entry read when an add-sensor action is picked.
	 */
	private EditText sensorURI;

    
    /**
     * Picks the marker style from the longest series, then re-applies the zoom so the window
     * follows new data.
     */
    public void invalidateChart() {
    	SimpleSeriesRenderer[] rend=mRenderer.getSeriesRenderers();
    	int maxp=0;
    	
    	for(XYSeries item : mDataset.getSeries()) {
    		if (item.getItemCount()>maxp) {
    			maxp=item.getItemCount();
    		}
    	}
    	for (SimpleSeriesRenderer item : rend) {
    		// Above 20 points in the longest series markers become plain dots; e.g. 21 points
    		// gives POINT and 20 gives CIRCLE.
    		if(maxp>20) {
    			((XYSeriesRenderer)item).setPointStyle(PointStyle.POINT);
    		} else {
    			((XYSeriesRenderer)item).setPointStyle(PointStyle.CIRCLE);
    		}
    	}
    	// After ZoomIn or ZoomOut defaultZoom is ZoomFree, so this keeps the current window
    	// instead of jumping back.
    	ApplyZoom(defaultZoom);
   }
    
    // Called when the activity is first created. 
    @SuppressLint("ShowToast")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Created once here and reused by the posted runnables through setText.
        toast=Toast.makeText(this, "Hello", Toast.LENGTH_SHORT);

    	// Any uncaught exception on any thread writes its stack trace to a file on external
    	// storage, posts a notification naming that file and ends the process.
    	Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				String error ="\n";
				for (StackTraceElement item : ex.getStackTrace()) {
					error += "\n"+item.toString();
				}
				error=String.format("Thread ID: %s\nError: %s\nStack trace: %s", thread.toString(),ex.toString(),error);
				File loc=new File(Environment.getExternalStorageDirectory().getPath()+"/HWG_Eye/");
				loc.mkdirs();
				// Named by whole seconds, e.g. 12345678 ms gives "12345.log", so two crashes in
				// the same second share a file name.
				String filename=String.valueOf((getTimeInms()/1000))+".log";
				File Errorlog=new File(loc,filename);
				try {
					FileOutputStream fos=new FileOutputStream(Errorlog);
					byte[] buffer=error.getBytes();
					fos.write(buffer);
					fos.close();
					String ns = Context.NOTIFICATION_SERVICE;
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		            Intent notificationIntent = new Intent();
					// An empty Intent: the notification carries text only and opens nothing
					// specific.
					PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,notificationIntent, 0);
		            Notification notification=new Notification(R.drawable.hwg_eye, "IP Sensors Eye crashed.", getTimeInms());
		            notification.setLatestEventInfo(getApplicationContext(), "IP Sensors Eye Pro crashed.", "IP Sensors Eye crashed and we are sorry for that. May you help improve it by sending the file "+Errorlog.getAbsolutePath()+" to crash-reports@example.com, please?", contentIntent); 
					mNotificationManager.notify(1, notification);
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs even when writing or notifying throws, so the process always exits
					// here.
					System.exit(0);
				}
			}
    	});

    	
        // Must be set before the restore below, because ChangeLayout reads the flipper.
        vfp=(ExViewFlipper)findViewById(R.id.ViewFlipper1);
        handler=new Handler();
        RetentionData d=(RetentionData)getLastNonConfigurationInstance();
        if (d!=null) {
        	logger=d.logger;
        	sensMgr=d.sensorManager;
        	mRenderer=d.renderer;
        	mDataset=d.dataset;
        	cfgMgr=d.cfgMgr;
        	SNMPWalker=d.SNMPWalker;
        	// The retained walker is bound to this new activity instance.
        	SNMPWalker.setActivity(this);
        	History=d.History;
        	wakeLock=d.wakeLock;
        	// Restores the page shown before rotation without recording it in History again.
        	ChangeLayout(-1-d.page);
        }
        
        // Each object is built only if neither rotation nor a static field supplied it; cfgMgr
        // must exist before sensMgr, and dataset and renderer before logger, because they are
        // constructor arguments.
        if (SNMPWalker==null) SNMPWalker=new SNMPWalker(this);
        if (cfgMgr==null) cfgMgr=new CfgManager(this);
        if (sensMgr==null) sensMgr=new SensorManager(this,cfgMgr);
        if (mDataset==null) mDataset = new XYMultipleSeriesDataset();
        if (mRenderer==null) mRenderer = new XYMultipleSeriesRenderer(2);
        if (logger == null) logger = new ChartLogger(mDataset,mRenderer,cfgMgr);
        // Done on every start, restored or not, so the manager works with the current activity and
        // logger.
        sensMgr.setActivity(this);
        sensMgr.setLogger(logger);
        if (History==null) History=new ArrayList<HistoryRecord>();

		CheckBox cb;
		TextView tv;
		
	    sensorURI=(EditText) findViewById(R.id.editText1);
	    expSensorList=(ExpandableListView) findViewById(R.id.ExpandableListView1);
	    expSensorList.setAdapter(sensMgr.getExpandableSensorAdapter());
	    // Long presses on these views reach onCreateContextMenu, which tells them apart by view
	    // id.
	    registerForContextMenu(expSensorList);

	    gv=(GridView) findViewById(R.id.gridView1);
	    gv.setAdapter(sensMgr.getSensorItemGridAdapter());
	    registerForContextMenu(gv);

	    lv=(ListView) findViewById(R.id.listView1);
	    lv.setAdapter(sensMgr.getSensorItemAdapter());
	    registerForContextMenu(lv);

	    go=(ListView) findViewById(R.id.OutputView);
	    go.setAdapter(sensMgr.getOutputAdapter());
	    registerForContextMenu(go);
	    
	    oid=(ListView) findViewById(R.id.OIDlist);
	    oid.setAdapter(SNMPWalker.getListAdapter());
	    
	    SeekBar delayBar=(SeekBar)findViewById(R.id.DelayBar);
	    tv=(TextView)findViewById(R.id.DelayView);
	    delayBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
						// The bar counts minutes from 1; e.g. progress 89 gives 90 minutes, shown
						// as "1h 30m", progress 59 gives "1h", and progress 0 gives "60s".
						int min=(progress+1)%60;
						int hrs=(progress+1)/60;
						String text="";
						if((progress+1)==1) {
							text="60s";
						} else {
							if (hrs>0) {
								text=String.valueOf(hrs)+"h ";
							}
							if (min>0) {
								text+=String.valueOf(min)+"m";
							}
						}
							
						tv.setText(text);
						// The poll delay in ms, e.g. progress 4 gives 300,000.
						sensMgr.setDelay(60000*(progress+1));
					}
				}
			);
	    
	    cb=(CheckBox)findViewById(R.id.WiFiCheck);
	    // Stored as int 1 or 0 and written at once on change, unlike the values saved in
	    // SavePreferences.
	    cb.setChecked(cfgMgr.getInt("UseWiFi",0)==1);
	    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				cfgMgr.putInt("UseWiFi",(isChecked)?1:0);
		        sensMgr.setUseWiFi(isChecked?1:0);
			}
		});
	    cb=(CheckBox)findViewById(R.id.AwakeCheck);
	    cb.setChecked(cfgMgr.getInt("KeepOn",0)==1);
	    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				cfgMgr.putInt("KeepOn",(isChecked)?1:0);
				keepAwake(isChecked);
			}
		});
	    // Applies the stored setting at start; after rotation the retained lock is already set, so
	    // no second lock is taken.
	    keepAwake(cb.isChecked());

	    scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {
	    	
	    	@Override
	    	public boolean onScale(ScaleGestureDetector detector) {
	    		float factor=detector.getScaleFactor();
	    		// Dividing means spreading the fingers (factor above 1) lowers the value toward
	    		// the list view, e.g. 2 / 1.25 = 1.6, which rounds to 2.
	    		if(factor>0) mScaleFactor/=detector.getScaleFactor();
				mScaleFactor=Math.min(5,Math.max(mScaleFactor, 1));
    	    	setScaleFactor(false);
	    		return true;
	    	}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
			}
	    }); 
	    
	    gv.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				scaleDetector.onTouchEvent(event);
				// The touch is claimed only while a pinch runs, so scrolling and long presses
				// still reach the view otherwise.
				return scaleDetector.isInProgress();
			}
		});
	    
	    lv.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				scaleDetector.onTouchEvent(event);
				return scaleDetector.isInProgress();
			}
		});
        
        LinearLayout ln=(LinearLayout)findViewById(R.id.ChartLayout);
        mRenderer.setApplyBackgroundColor(true);
        mRenderer.setBackgroundColor(Color.argb(100, 50, 50, 50));

		mRenderer.setAxisTitleTextSize(16);
		mRenderer.setChartTitleTextSize(20);
		mRenderer.setLabelsTextSize(16);
		mRenderer.setLegendTextSize(16);
        mRenderer.setLegendHeight(70);
		// Margins are top, left, bottom, right in pixels.
		mRenderer.setMargins(new int[] {25, 30, 10, 0});
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setPointSize(10);
        mRenderer.setChartTitle("Sensor Log");
        mRenderer.setYTitle("Y axis");
        mRenderer.setShowGrid(true);
        mRenderer.setZoomEnabled(true);
          // Scale index 1 is the second y axis of the two the renderer was built with; it is
          // labelled and drawn on the right.
          mRenderer.setYTitle("Hours",1);
          mRenderer.setYAxisAlign(Paint.Align.RIGHT, 1);
          mRenderer.setYLabelsAlign(Paint.Align.LEFT, 1);
          mRenderer.setRange(defaultRange);
        
        // A time chart formats x values as times; the null format lets the library pick its
        // default.
        dataChart=ChartFactory.getTimeChartView(this, mDataset, mRenderer, null);
        dataChart.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
        ln.addView(dataChart);
        
        // Must come before the seek bar is set, so the bar shows the stored delay; setProgress
        // fires onProgressChanged, which writes the same delay back, e.g. 60,000 ms gives progress
        // 0.
        LoadPreferences();
        delayBar.setProgress((sensMgr.getDelay()/60000)-1);
        // Acquisition starts only after adapters, logger and delay are in place.
        sensMgr.StartAquisition();
        logger.StartMemCheck();
        ApplyZoom(defaultZoom);
        // Forced layout for the loaded scale, with no toast and no History record.
        setScaleFactor(true);
        
        // Create action for adding sensors dynamically
        ActionItem addXMLItem 		= new ActionItem(actionAddXML, "XML (HWg products)", getResources().getDrawable(R.drawable.logo_hwg));
        ActionItem addOIDItem 		= new ActionItem(actionAddOID, "OID (general SNMP)", getResources().getDrawable(R.drawable.zemegula));
        ActionItem addSensItem 		= new ActionItem(actionAddSensDesk, "SensDesk", getResources().getDrawable(R.drawable.sensdesk));
 
        addXMLItem.setSticky(true);
        addOIDItem.setSticky(true);
        addSensItem.setSticky(true);
 
        //create QuickAction, the second parameter defines the layout orientation
        final QuickAction quickAction = new QuickAction(this, 1);
 
        //add action items into QuickAction
        quickAction.addActionItem(addXMLItem);
        quickAction.addActionItem(addOIDItem);
        quickAction.addActionItem(addSensItem);
 
        //Set listener for action item clicked
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@SuppressLint("DefaultLocale")
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// The popup is dismissed here for every action.
				source.dismiss();
				
				// The entry is trimmed and lowercased before any check, so "Host.Lan " is checked
				// as "host.lan".
				String url=sensorURI.getText().toString().trim().toLowerCase(); 
				                
				if (actionId == actionAddXML)    {
					// HWg XML sensor, make sure URL is valid
					if (checkUrlValid(url)) {
						AddXMLSensor(url);
					} else {
						Toast.makeText(MainActivity.this, "Only server or server:port are allowed!", Toast.LENGTH_SHORT).show();
					}
				} else if (actionId == actionAddOID) {
					// general SNMP, make sure URL is valid
					if (checkUrlValid(url)) {
						AddSNMPSensor(url);
					} else {
						Toast.makeText(MainActivity.this, "Only server or server:port are allowed!", Toast.LENGTH_SHORT).show();
					}
				} else if (actionId == actionAddSensDesk) {
					// SensDesk using User code
					if(checkSensDeskUserValid(url)) {
						AddSensdeskSensor(url);
					} else 
					Toast.makeText(MainActivity.this, "Only group names or numeric users are allowed, see your profile!", Toast.LENGTH_SHORT).show();
				}
			}
		});
        
       // Opens the add-sensor popup anchored to the tapped button.
       ImageButton b=(ImageButton)findViewById(R.id.button1);
       b.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			quickAction.show(v);
		}
	});
    }

    
    /**
     * Accepts a positive integer, or a name that starts with a letter, underscore or hyphen and
     * goes on with letters, digits, underscores or hyphens; e.g. "42" and "lab-2" pass, while "0",
     * "-5" and "2lab" fail.
     */
    protected boolean checkSensDeskUserValid(String url) {
	   try {
		   int	user=Integer.parseInt(url);
		   return user>0;
	   } catch (NumberFormatException e) {
		   return url.matches("[a-zA-Z_-]+[0-9a-zA-Z_-]*");
	   }
	}

	/* Function to check if the submited URI is correct. We do not allow "http://" and "/status.xml" at the end */
	
	protected boolean checkUrlValid(String url) {
		return url.matches("(\\w+[-\\w]*\\.[-\\w\\.]+)+\\w(:\\d+)?");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Runs on every pause, rotation included, so sensors and settings are stored before the
		// activity may be killed.
		SavePreferences();
		// Leaving for good (not a rotation) drops the keep-awake lock.
		if (isFinishing()) keepAwake(false);
	}

	/**
	 * Defaults are a scale of 2, a 60,000 ms poll delay and WiFi off.
	 */
	private void LoadPreferences(){
	    mScaleFactor = cfgMgr.getFloat("ScaleFactor", 2);
	    sensMgr.setDelay(cfgMgr.getInt("ThreadDelay", 60*1000));
	    sensMgr.setUseWiFi(cfgMgr.getInt("UseWiFi", 0));
	}

	private void SavePreferences(){
		// The sensor list is saved too, not just the scalar settings.
		cfgMgr.saveSensors(sensMgr.getSensors());
	    cfgMgr.putFloat("ScaleFactor",mScaleFactor);
	    cfgMgr.putInt("ThreadDelay", sensMgr.getDelay());
	}
	// <-- sensor functions
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    // This will be called always when the new dialog is popped on the screen. Set here current data
    
    @SuppressLint("CutPasteId")
	@Override
    protected void onPrepareDialog(final int id,Dialog dialog,Bundle args) {
    	super.onPrepareDialog(id, dialog,args);
    	switch (id) {
    		case 1:
    		    TextView tv;
    			tv=(TextView) dialog.findViewById(R.id.Memory);
    			double fSize,tSize;
    			fSize=0;
    			tSize=0;
    			try {
    		    	Runtime r = Runtime.getRuntime();
    		    	// Divides by a double, so the About dialog shows one decimal, unlike the
    		    	// whole-MB progress label.
    		    	fSize=r.freeMemory()/(1024*1024.0);
    		    	tSize=r.totalMemory()/(1024*1024.0);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			tv.setText(String.format("Used %.1f MB/Total %.1f MB", tSize-fSize,tSize));
    			tv=(TextView) dialog.findViewById(R.id.Obsoleted);
    			tv.setText(String.format("Removed: %d/Failed: %d data",logger.obsoletedSuccesful,logger.obsoletedFailed));
    			break;
    		case 2:
    			// Cases 2, 3, 4 and 8 read their positions from args, so they must be shown
    			// through showDialog with a Bundle.
    			final int groupPos=args.getInt("SensorID");
    			final IPSensor sensor=sensMgr.getSensors().get(groupPos);
    			if (sensor!=null) {
    				final EditText user=(EditText)dialog.findViewById(R.id.editText2);
    				final EditText pass=(EditText)dialog.findViewById(R.id.editText1);
    				user.setText(sensor.getUsername());
    				pass.setText(sensor.getPassword());
    				AlertDialog d=(AlertDialog) dialog;
    				d.setButton(Dialog.BUTTON_POSITIVE, "OK",new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							sensor.setUsernamePassword(user.getText().toString(), pass.getText().toString());
						}
					});
    				d.setButton(Dialog.BUTTON_NEUTRAL, "Reset",new DialogInterface.OnClickListener() {
    					@Override
						public void onClick(DialogInterface dialog, int which) {
    						// Reset stores empty username and password.
    						sensor.setUsernamePassword("", "");
    					}
					});
    			}
    			break;
    		case 3:
    			final int groupPos1=args.getInt("SensorID");
    			final int childPos=args.getInt("SensorItemID");
    			final IPSensor sensor1=sensMgr.getSensors().get(groupPos1);
    			
    			if(sensor1!=null) {
    				// SensorItemID is the child position inside the sensor picked by SensorID.
    				final IPSensorItem sensorItem=sensor1.Items.get(childPos);
    				if (sensorItem!=null){
    					final EditText user=(EditText)dialog.findViewById(R.id.editText2);
    					user.setText(cfgMgr.sensorName(sensorItem));
    					AlertDialog d=(AlertDialog) dialog;
    					d.setButton(Dialog.BUTTON_POSITIVE, "Rename",new DialogInterface.OnClickListener() {
    						
    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							cfgMgr.sensorRename(sensorItem, user.getText().toString());
    							// The logger is told of the new name through UpdateSensorName, and
    							// the list is redrawn to show it.
    							logger.UpdateSensorName(sensorItem);
    							expSensorList.invalidateViews();
    						}
    					});
    					d.setButton(Dialog.BUTTON_NEUTRAL, "Reset",new DialogInterface.OnClickListener() {
    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							// An empty name is the reset value passed to the config manager.
    							cfgMgr.sensorRename(sensorItem, "");
    							logger.UpdateSensorName(sensorItem);
    							expSensorList.invalidateViews();
    						}
    					});
    				}
    			}
    			break;
    			
    		case 4:
    			final int OutputID=args.getInt("OutputID");
    			final IPOutputItem out=sensMgr.getOutputs().get(OutputID);
    			
    			if(out!=null) {
    				final EditText user=(EditText)dialog.findViewById(R.id.editText2);
    				user.setText(cfgMgr.outputName(out));
    				AlertDialog d=(AlertDialog) dialog;
    				d.setButton(Dialog.BUTTON_POSITIVE, "Rename",new DialogInterface.OnClickListener() {
    					
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						cfgMgr.outputRename(out, user.getText().toString());
    						go.invalidateViews();
    					}
    				});
    				d.setButton(Dialog.BUTTON_NEUTRAL, "Reset",new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						cfgMgr.outputRename(out, "");
    						go.invalidateViews();
    					}
    				});
    			}
    			break;
    		case 6:
    			// Dialogs 6 and 7 need no args; they act on the item the walker reports as being
    			// edited.
    			final IPSensorItem item=SNMPWalker.getModifiedItem();
    			final EditText title=(EditText)dialog.findViewById(R.id.editText2);
    			title.setText(cfgMgr.sensorName(item));
    			AlertDialog d=(AlertDialog) dialog;
    			d.setButton(Dialog.BUTTON_POSITIVE, "Rename",new DialogInterface.OnClickListener() {
    				
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					cfgMgr.sensorRename(item, title.getText().toString());
    					logger.UpdateSensorName(item);
    					oid.invalidateViews();
    				}
    			});
    			d.setButton(Dialog.BUTTON_NEUTRAL, "Reset",new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					cfgMgr.sensorRename(item, "");
    					logger.UpdateSensorName(item);
    					oid.invalidateViews();
    				}
    			});
    			break;
        	case 7: 
    			final IPSensorItem item0=SNMPWalker.getModifiedItem();
    			final EditText title0=(EditText)dialog.findViewById(R.id.editText2);
    			title0.setText(cfgMgr.unitName(item0));
    			AlertDialog d0=(AlertDialog) dialog;
    			d0.setButton(Dialog.BUTTON_POSITIVE, "Rename",new DialogInterface.OnClickListener() {
    				
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					cfgMgr.unitRename(item0, title0.getText().toString());
    					oid.invalidateViews();
    				}
    			});
    			d0.setButton(Dialog.BUTTON_NEUTRAL, "Reset",new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					cfgMgr.unitRename(item0, "");
    					oid.invalidateViews();
    				}
    			});
    			break;
            case 8:
    			final int groupID=args.getInt("SensorID");
    			final IPSensor sensor0=sensMgr.getSensors().get(groupID);
    			if(sensor0!=null) {
    				TextView itemName=(TextView)dialog.findViewById(R.id.itemToDelete);
    				itemName.setText(sensor0.Title);
    				AlertDialog d1=(AlertDialog) dialog;
    				d1.setButton(Dialog.BUTTON_POSITIVE, "Delete",new DialogInterface.OnClickListener() {
    					
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						// Removal runs only on Delete; Keep does nothing.
    						doDeleteIPSensor(groupID);
    					}
    				});
    				d1.setButton(Dialog.BUTTON_NEGATIVE, "Keep",new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    					}
    				});
    			}
    			break;
    	}
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	AlertDialog.Builder diag;
    	String versionName;
    	
    	diag=new AlertDialog.Builder(this);
    	Dialog d=null;
    	
	    switch (id) {
	    	case 1:
	    		versionName="-N/A-";
	            try {
	            	versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
				}
	            diag.setTitle(R.string.AboutTitle);
	            diag.setIcon(R.drawable.hwg_eye);
	            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            View V = inflater.inflate(R.layout.about, null);
	            TextView tv=(TextView)V.findViewById(R.id.Version);
	            tv.setText(String.format("Version: %s",versionName ));
	            diag.setView(V);
	            diag.setCancelable(true);
	            diag.setPositiveButton("OK", null);
	            d=diag.create();
	    		break;
	    	case 2:
	    		diag.setTitle("Sensor credentials");
	    		diag.setIcon (android.R.drawable.ic_menu_manage);
	            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            V = inflater.inflate(R.layout.pwd_input, null);
	            diag.setView(V);
	            diag.setCancelable(true);
	            diag.setPositiveButton("OK",null);
	            diag.setNeutralButton("Reset", null);
	            diag.setNegativeButton("Cancel", null);
	            d=diag.create();
	    		break;
	    	case 3:
	    	// Ids 3 and 6 share one layout; onPrepareDialog tells them apart.
	    	case 6:
	    		diag.setTitle("Sensor title");
	    		diag.setIcon (android.R.drawable.ic_menu_manage);
	            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            V= inflater.inflate(R.layout.name_input, null);
	            diag.setView(V);
	            diag.setCancelable(true);
	            diag.setPositiveButton("OK",null);
	            diag.setNeutralButton("Reset", null);
	            diag.setNegativeButton("Cancel", null);
	            d=diag.create();
	    		break;
	    	case 4:
	    		diag.setTitle("Output title");
	    		diag.setIcon (android.R.drawable.ic_menu_manage);
	            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            V= inflater.inflate(R.layout.name_output, null);
	            diag.setView(V);
	            diag.setCancelable(true);
	            diag.setPositiveButton("OK",null);
	            diag.setNeutralButton("Reset", null);
	            diag.setNegativeButton("Cancel", null);
	            d=diag.create();
	    		break;
	    	case 5:
	    		diag.setTitle("Select value for sensor");
	    		diag.setIcon(android.R.drawable.ic_dialog_dialer);
	    		diag.setAdapter(SNMPWalker.getOIDAdapter(), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// AddItem returns false for an OID already chosen; the dialog closes
						// either way.
						if (!SNMPWalker.AddItem(which)) {
							Toast.makeText(getApplicationContext(), "This item is already in the list. Select different OID!", Toast.LENGTH_SHORT).show();
						} 
						dialog.dismiss();
					}
				});
	            diag.setCancelable(true);
	            diag.setNegativeButton("Cancel", null);
	            d=diag.create();
	    	  	break;
	    	case 7:
	    		diag.setTitle("Sensor unit");
	    		diag.setIcon(android.R.drawable.ic_menu_manage);
	    		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		V = inflater.inflate(R.layout.name_input, null);
	    		diag.setView(V);
	    		diag.setCancelable(true);
	    		diag.setPositiveButton("OK", null);
	    		diag.setNeutralButton("Reset", null);
	    		diag.setNegativeButton("Cancel", null);
	    		d=diag.create();
	    		break;
	    	case 8:
	    	// Id 9 builds the same delete dialog, but onPrepareDialog binds buttons only for id 8.
	    	case 9:
	    		diag.setTitle("Delete item");
	    		diag.setIcon(android.R.drawable.ic_delete);
	    		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		V = inflater.inflate(R.layout.item_delete, null);
	    		diag.setView(V);
	    		diag.setCancelable(true);
	    		diag.setPositiveButton("Delete", null);
	    		diag.setNegativeButton("Keep", null);
	    		d=diag.create();
	    		break;
    	// Unknown ids fall back to the platform, which returns null.
    	default: d=super.onCreateDialog(id);
    	}
    	return d;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		switch(id) {
		// Page 4 is reached only from this menu, and no tab indicator lights for it.
		case R.id.item1:
			ChangeLayout(4);
			break; 
		case R.id.item2:
			showDialog(1);
			break;
		case R.id.item3:
			// Quit saves first, then stops acquisition and logging and drops the wake lock before
			// ending the process.
			SavePreferences();
			sensMgr.StopAcqusition(true);
			logger.StopMemCheck();
			logger.closeLoggers();
			keepAwake(false);
    		System.exit(0);
			break;
		}
		return true;
	}

	
	/**
	 * Click handler for the tab buttons; both imageButton4 and button3 open page 3.
	 */
	public void ChangeLayout(View v) {
		switch(v.getId()){
		case R.id.imageButton1:
			ChangeLayout(0);
			break;
		case R.id.imageButton2:
			ChangeLayout(1);
			break;
		case R.id.imageButton3:
			ChangeLayout(2);
			break;
		case R.id.imageButton4:
			ChangeLayout(3);
			break;
		case R.id.button3:
			ChangeLayout(3);
			break;
		}
	}
	
	/* function that switches between the pages of the view flipper, Index = 0 .. 5. Index -1-n shows page n without recording it in history */
	
	public void ChangeLayout(int ViewIndex) {
	    ImageView iv;
		// The page being left is pushed before switching, so Back returns to it. A negative index
		// -1-n replays page n from history without recording it (-0 would be page 0, recorded).
		int AbsIndex = (ViewIndex<0) ? -1-ViewIndex : ViewIndex;
		if (ViewIndex>=0) {
			History.add(new HistoryRecord(HistoryRecord.PAGE,vfp.getDisplayedChild()));
		}
	    // The target page's view is redrawn before it is shown so it does not display stale data.
	    switch(AbsIndex) {
	    case 0: 
	    	if(roundedScaleFactor==1) {
	    		lv.invalidateViews();
	    	} else {
	    		gv.invalidateViews();
	    	}
	    	break;
	    case 2:
	    	go.invalidateViews();
	    	break;
	    case 3:
	    	expSensorList.invalidateViews();
	    	break;
	    case 1:
	    	invalidateChart();
	    	break;
	    // The SNMP walk page starts with its controls disabled for a new walk; a replay keeps them
	    // as they are. WalkFinishedRunnable enables them again, but only after a walk without error.
	    case 5:
	    	if (ViewIndex<0) break;
	    	ImageButton b=(ImageButton) findViewById(R.id.imageButton11);
	    	b.setEnabled(false);
	    	TextView t=(TextView) findViewById(R.id.textView4);
	    	t.setEnabled(false);
	    	break;
	    }
		// Negative indexes have already been mapped to their page, so this never receives a
		// negative child.
		vfp.setDisplayedChild(AbsIndex);
	    // Only pages 0 to 3 have a tab indicator; pages 4 and 5 hide all four.
	    iv = (ImageView) findViewById(R.id.ImageView1);
	    iv.setVisibility((AbsIndex == 0) ? View.VISIBLE : View.INVISIBLE);
	    iv = (ImageView) findViewById(R.id.ImageView2);
	    iv.setVisibility((AbsIndex == 1) ? View.VISIBLE : View.INVISIBLE);
	    iv = (ImageView) findViewById(R.id.ImageView3);
	    iv.setVisibility((AbsIndex == 2) ? View.VISIBLE : View.INVISIBLE);
	    iv = (ImageView) findViewById(R.id.ImageView4);
	    iv.setVisibility((AbsIndex == 3) ? View.VISIBLE : View.INVISIBLE);
	}
		
	private static GraphicalView dataChart;
	/**
	 * Static like the dataset, so the chart model outlives a recreated activity.
	 */
	private static XYMultipleSeriesRenderer mRenderer;
	private static XYMultipleSeriesDataset mDataset;
	private Toast toast;

	private static ExpandableListView expSensorList;

	private ExViewFlipper vfp;

	/**
	 * Per instance, but handed across rotation in RetentionData.
	 */
	private SNMPWalker SNMPWalker;

	private ScaleGestureDetector scaleDetector;
	/**
	 * Stack of undo steps for Back, handed across rotation as well.
	 */
	private ArrayList<HistoryRecord> History;
	private PowerManager.WakeLock wakeLock;
    
	/**
	 * Works from the renderer's current window; every mode except ZoomFree builds a new x window
	 * from center and half-width and pads y by 5% of the data span on each side, e.g. data y
	 * 10..30 gives 9..31.
	 */
	public void ApplyZoom(DataZoom dz) {
		defaultZoom = dz;
		double[] range = new double[4];
		range[0]=mRenderer.getXAxisMin();
		range[1]=mRenderer.getXAxisMax();
		range[2]=mRenderer.getYAxisMin();
		range[3]=mRenderer.getYAxisMax();
		
		// ZoomFree keeps the renderer's window as it is, such as after a pan, and only stores it.
		if (dz!=DataZoom.ZoomFree) {
			// Zoom to selected option
			double center=(range[0]+range[1])/2;
			double half=(range[1]-range[0])/2;
			double[] dataRange=logger.getDataRange();
			double ysize=dataRange[3]-dataRange[2];
			
			switch(dz) {
			case ZoomIn:
				// Keeps the center and halves the width, e.g. a window from 0 h to 8 h becomes 2 h
				// to 6 h.
				half/=2;
				defaultZoom=DataZoom.ZoomFree;
				break;
			case ZoomOut:
				half*=2;
				defaultZoom=DataZoom.ZoomFree;
				break;
			case ZoomAll:
				// The whole data span plus one hour in total, e.g. data from 0 h to 10 h gives
				// half 5.5 h around 5 h, a window from -0.5 h to 10.5 h.
				half=(dataRange[1]-dataRange[0]+1000*60*60)/2;
				center=(dataRange[1]+dataRange[0])/2;
				break;
			case ZoomLastHour:
				// Half of one hour; with the center moved back by it the window ends at the newest
				// sample.
				half=1000*60*30;
				center=dataRange[1]-half;
				break;
			case ZoomLastDay:
				// 43,200,000 ms, half a day, so the window covers the 24 hours before the newest
				// sample.
				half=1000*60*60*12;
				center=dataRange[1]-half;
				break;
			case ZoomFree:
				break;
			}
			range[0]=center-half;
			range[1]=center+half;
			range[2]=dataRange[2]-ysize/20;
			range[3]=dataRange[3]+ysize/20;
		}
		// Stored so the next invalidateChart has the same window to re-apply.
		defaultRange = range;
		mRenderer.setRange(range);
		dataChart.repaint();
	}
	
	/**
	 * Click handler for the chart's zoom buttons.
	 */
	public void ApplyZoom(View v) {
		switch(v.getId()){
		case R.id.imageButton5:
			ApplyZoom(DataZoom.ZoomIn);
			break;
		case R.id.imageButton6:
			ApplyZoom(DataZoom.ZoomAll);
			break;
		case R.id.imageButton7:
			ApplyZoom(DataZoom.ZoomOut);
			break;
		case R.id.imageButton8:
			ApplyZoom(DataZoom.ZoomLastHour);
			break;
		case R.id.imageButton9:
			ApplyZoom(DataZoom.ZoomLastDay);
			break;
		}
	}

	//--> sensor creation and maintenance functions
	public void AddXMLSensor(String url) {
		URI URI;
		
		try {
			URI =  new URI("http",url,"/values.xml",null,null);
			URI.normalize();

			int sensXML=0;
			for(IPSensor item : sensMgr.getSensors()) {
				// Duplicates are found by case-insensitive comparison with the stored address
				// strings.
				if(URI.toString().equalsIgnoreCase(item.URI)) {
					Toast.makeText(this, "Sensor is already in the list", Toast.LENGTH_SHORT).show();
					return;
				}
				if(item.getSignatureType().equals("XML")) {
					sensXML++;
				}
			}
			// At most two XML sensors; a third is refused.
			if(sensXML>=2) {
				Toast.makeText(this, "Only two XML sensors are allowed. Upgrade to Pro version for unlimited access.", Toast.LENGTH_SHORT).show();
				return;
			}
			IPSensorXML sensor=new IPSensorXML(URI.toString(),false);
			sensMgr.AddSensor(sensor);
			// Redraws the setup list and polls, so the new sensor shows readings.
			Refresh();
		} catch (URISyntaxException e) {
			Toast.makeText(this, "Error in address!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the service address from a user number or group name, refuses duplicates and adds the
	 * sensor.
	 */
	public void AddSensdeskSensor(String url) {
		URI URI;
		try {
			try {
				// Numeric users are addressed by path, group names by subdomain
				Integer.parseInt(url);
				// A numeric user goes into the path of the www host, e.g. "1234" gives a path of
				// "/en/user/1234/values.xml".
				URI =  new URI("http","www.sensdesk.com",String.format("/en/user/%s/values.xml",url),null,null);
			} catch (NumberFormatException e) {
				URI =  new URI("http",String.format("%s.sensdesk.com",url),"/values.xml",null,null);
			}
			URI.normalize();

			for(IPSensor item : sensMgr.getSensors()) {
				if(URI.toString().equalsIgnoreCase(item.URI)) {
					Toast.makeText(this, "Sensor is already in the list", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			IPSensorSensdesk sensor=new IPSensorSensdesk(URI.toString(),false);
			sensMgr.AddSensor(sensor);
			Refresh();
		} catch (URISyntaxException e) {
			Toast.makeText(this, "Error in address!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Does not add the sensor; it opens the walk page and starts a walk of the snmp host, and
	 * UpdateSNMPSensor adds it later.
	 */
	public void AddSNMPSensor(String url) {
		URI URI; 
		
		try {
			URI =  new URI("snmp",url,null,null,null);
			URI.normalize();
			for(IPSensor item : sensMgr.getSensors()) {
				if(URI.toString().equalsIgnoreCase(item.URI)) {
					Toast.makeText(this, "Sensor is already in the list", Toast.LENGTH_SHORT).show();
					return;
				}
				// Any SNMP sensor already listed stops the add, so at most one exists.
				if(item.getSignatureType().equals("SNMP")) {
					Toast.makeText(this, "Only one SNMP sensor is allowed. Upgrade to Pro version for unlimited access.", Toast.LENGTH_SHORT).show();
					return;
				}

			}
			ChangeLayout(5);
			SNMPWalker.Walk(URI.toString());
		} catch (URISyntaxException e) {
			Toast.makeText(this, "Error in address!", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Adds the walked sensor only when it is not listed yet and fewer than three sensors exist; a
	 * listed one, as after doSetupSNMPSensor, is not added again. Then it goes to the setup page
	 * and polls.
	 */
	public void UpdateSNMPSensor(View v) {
		IPSensorSNMP sensor=SNMPWalker.getSensor();
		ArrayList<IPSensor> Sensors=sensMgr.getSensors();
		if(!Sensors.contains(sensor)) {
			if(Sensors.size()<3) {
				sensMgr.AddSensor(sensor);
			}
		}
		ChangeLayout(3);
		expSensorList.invalidateViews();
		sensMgr.RefreshSensors();
	}
	
	public void AddSNMPItem(View v) {
		// Opens the OID picker built in onCreateDialog.
		showDialog(5);
	}
	
	public void RefreshSNMPSensor(View v) {
		SNMPWalker.Refresh();
	}
	
	//<-- sensor creation and maintenance functions
	
	//--> context menu functions
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
	    switch(v.getId()) {
	    case R.id.ExpandableListView1: 
			ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
			// A long press on a sensor row gives group options; on a physical sensor under it, the
			// rename option.
			int type = ExpandableListView.getPackedPositionType(info.packedPosition);

			switch(type){
	    	case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
	    		menu.setHeaderTitle("Physical sensor options");
	    		menu.add(0,menuItemRename,0,"Rename");
	    		break;
	    	case ExpandableListView.PACKED_POSITION_TYPE_GROUP:
	    		int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
	    		IPSensor sensor = sensMgr.getSensors().get(groupPos);
	    		menu.setHeaderTitle("IP Sensor options");
	    		menu.add(0,menuSensorRefresh,0,"Refresh");
				// An exact class match, so only IPSensorSNMP itself gets the SNMP setup item
				// instead of credentials.
				if (sensor.getClass().equals(IPSensorSNMP.class)) {
					menu.add(0,menuSensorSNMPSetup,0,"Change SNMP setup");
				} else {
					menu.add(0,menuSensorCredentials,0,"Set credentials");
				}
				menu.add(0,menuSensorRemove,0,"Remove");
	    		break;
	    	}
	    	break;
	    case R.id.listView1:
	    	menu.setHeaderTitle("Sensor options");
	    	// With no items shown, only the add and refresh entries are offered.
	    	if (sensMgr.getSensorItems().size()==0) {
	    		menu.add(0,menuAddSensors,0,"Add sensors");
	    		menu.add(0,menuRefresh,0,"Refresh");
	    	} else {
	    		menu.add(0,menuViewChart,0,"View chart");
	    		menu.add(0,menuZoomOut,0,"Zoom out");
	    		menu.add(0,menuAddSensors,0,"Add sensors");
	    		menu.add(0,menuRefresh,0,"Refresh");
	    	}
	    	break;
	    case R.id.OutputView:
	    	menu.setHeaderTitle("Physical output options");
	    	menu.add(0,menuOutputRename,0,"Rename");
	    	break;
	    case R.id.gridView1:
	    	menu.setHeaderTitle("Sensor options");
	    	if (sensMgr.getSensorItems().size()==0) {
	    		menu.add(0,menuAddSensors,0,"Add sensors");
	    		menu.add(0,menuRefresh,0,"Refresh");
	    	} else {
	    		menu.add(0,menuShowDetails,0,"Show details");
	    		menu.add(0,menuViewChart,0,"View chart");
	    		// The zoom items appear only while a step is possible inside 1..5.
	    		if(roundedScaleFactor>1) menu.add(0,menuZoomIn,0,"Zoom in");
	    		if(roundedScaleFactor<5) menu.add(0,menuZoomOut,0,"Zoom out");
	    		menu.add(0,menuAddSensors,0,"Add sensors");
	    		menu.add(0,menuRefresh,0,"Refresh");
	    		menu.add(0,menuRemoveItem,0,"Remove");
	    	}
	    	break;
		default:
			super.onCreateContextMenu(menu, v, menuInfo);
	    	break;
	    }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int Id=item.getItemId();
		boolean result=false;
		if(Id>=menuSensorRefresh && Id<=menuSensorSNMPSetup) {
		    ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)item.getMenuInfo();
		    int type = ExpandableListView.getPackedPositionType(info.packedPosition);
	    	int groupPos;
	    	// Only group rows are handled; a child row leaves result false.
	    	if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
	    		groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
	    		result=true;
	    		switch(item.getItemId()) {
		  			case menuSensorRefresh: doRefreshIPSensor(groupPos);
		  				break;
					case menuSensorCredentials:
					    Bundle bundle=new Bundle();
					    bundle.putInt("SensorID", groupPos);
					    showDialog(2,bundle);
						break;
					case menuSensorRemove:
					    bundle=new Bundle();
					    bundle.putInt("SensorID", groupPos);
					    showDialog(8,bundle);
						break;
					case menuSensorSNMPSetup:
						doSetupSNMPSensor(groupPos);
						// falls through, the item is reported as not consumed
					default: 
						result=false;
		  				break;
	    		}
	    	}
		} else if(Id==menuAddSensors) {
			ChangeLayout(3);
			result=true;
		} else if(Id>=menuShowDetails && Id<=menuRemoveItem) {
		    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		    IPSensorItem listItem;
		    result=true;
			switch(item.getItemId()) {
				case menuShowDetails:
					// Scale 1 switches to the list view, then scrolls it to the tapped item.
					mScaleFactor=1;
			    	setScaleFactor(false);
					lv.setSelection(info.position);
					break;
				case menuViewChart:
					ChangeLayout(1);
					break;
				case menuRefresh:
					doRefreshIPSensor(0);
					break;
				case menuRemoveItem:
					try {
						// A position that no longer exists in the items list leaves this case with
						// no change.
						listItem=sensMgr.getSensorItems().get(info.position);
					} catch (Exception e) {
						break;
					}
					// The item is only marked unselected, not deleted, then the item lists are
					// rebuilt and every view redrawn.
					listItem.Selected=false;
					sensMgr.RefreshItems();
					gv.invalidateViews();
					lv.invalidateViews();
					go.invalidateViews();
					expSensorList.invalidateViews();
					break;
				default:
					result=false;
					break;
			}
		} else if(Id==menuZoomIn) {
			// Menu zoom in is used in the panel of grid. We need to narrow in steps.
			if(roundedScaleFactor>1) mScaleFactor=(roundedScaleFactor-1);
	    	setScaleFactor(false);
	    	result=true;
		} else if(Id==menuZoomOut) {
			// Menu zoom out is used in the context menus of grid and listview
			if(roundedScaleFactor<5) mScaleFactor=(roundedScaleFactor+1);
	    	setScaleFactor(false);
	    	result=true;
		} else if(Id==menuItemRename) {
    		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
    		int type = ExpandableListView.getPackedPositionType(info.packedPosition);

    		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
    			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
    			int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
    			Bundle bundle=new Bundle();
    			bundle.putInt("SensorID", groupPos);
    			bundle.putInt("SensorItemID", childPos);
    			showDialog(3,bundle);
                result=true;
    		}
		} else if(Id==menuOutputRename) {
		    // The row position is the index into the outputs list that dialog 4 reads.
		    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			Bundle b=new Bundle();
			b.putInt("OutputID", info.position);
			showDialog(4,b);
			result=true;
		} else result=super.onContextItemSelected(item);
		
		return result;
	}

	private void doDeleteIPSensor(int position) {
		sensMgr.RemoveSensor(position);
		// The adapter keeps no observers, so the list is handed it anew to forget the removed
		// group; Items and Outputs are rebuilt as after a poll's update.
		expSensorList.setAdapter(sensMgr.getExpandableSensorAdapter());
		sensMgr.RefreshItems();
		// Redraws the page now shown after the removal.
		postUpdate();
	}

	private void doRefreshIPSensor(int Pos){
		// Polls every sensor through RefreshSensors.
		sensMgr.RefreshSensors();
	}
	
	private void doSetupSNMPSensor(int groupPos) {
		// The cast holds because the setup item is offered only for IPSensorSNMP rows.
		IPSensorSNMP sensor = (IPSensorSNMP) sensMgr.getSensors().get(groupPos);
		ChangeLayout(5);
		SNMPWalker.Walk(sensor);
	}

	public void Refresh() {
		// Redraws the setup list before polling.
		expSensorList.invalidateViews();
		sensMgr.RefreshSensors();
	}

	//<-- context menu functions
	
	// Callback function for the scale detector
    protected void setScaleFactor(boolean Override) {
    	int previousFactor=roundedScaleFactor;
    	roundedScaleFactor=Math.round(mScaleFactor);
    	if(roundedScaleFactor!=NoOfTextColumns || Override) {
    		NoOfTextColumns=roundedScaleFactor;
    		// This inner flipper holds the list view as child 0 and the grid as child 1.
    		ExViewFlipper vf=(ExViewFlipper)findViewById(R.id.exViewFlipper1);
    		if(roundedScaleFactor==1) { 
    			vf.setDisplayedChild(0);
    			lv.invalidateViews();
    		} else {
    			vf.setDisplayedChild(1);
    
    			int noc;
    			float vpre;
    			
    			// Landscape allows more columns at the same step, e.g. step 4 gives 3 columns in
    			// landscape and 2 in portrait.
    			if(sensMgr.getViewMgr().getScreenOrientation()==Configuration.ORIENTATION_LANDSCAPE) {
    				switch(roundedScaleFactor) {
    				case 2:
    					noc=2;
    					vpre=1;
    					break;
    				case 3:
    					noc=2;
    					vpre=0.5f;
    					break;
    				case 4:
    					noc=3;
    					vpre=0.5f;
    					break;
    				default:
    					noc=4;
    					vpre=0.5f;
    					break;
    				}
    			} else {
    				switch(roundedScaleFactor) {
    				case 2:
    					noc=1;
    					vpre=0.5f;
    					break;
    				case 3:
    					noc=1;
    					vpre=0.33333334f;
    					break;
    				case 4:
    					noc=2;
    					vpre=0.5f;
    					break;
    				default:
    					noc=2;
    					vpre=0.5f;
    					break;
    				}
    			}
    			// The view manager gets the tile viewport value and column count before the grid
    			// is redrawn.
    			sensMgr.getViewMgr().setViewportData(vpre,noc);
    			gv.setNumColumns(noc);
    			gv.invalidateViews();
    		}
    		
	    	// Forced calls come from startup and from Back, so they show no toast and add no
	    	// History record that Back would only undo again.
	    	if (!Override) {
		    	toast.setText("Zoom "+roundedScaleFactor+"x");
		    	toast.show();
		    	// Records the step being left, e.g. going from 3 to 2 pushes ZOOM 3 so Back
		    	// returns to 3.
		    	History.add(new HistoryRecord(HistoryRecord.ZOOM,previousFactor));
	    	}
	    }
    }
    
    /**
     * While KeepOn is set the activity holds a wake lock; a configuration change hands it on.
     */
    private void keepAwake(boolean on) {
    	// Calling with the same value twice does nothing, so at most one lock is held, and it
    	// keeps the screen on and bright.
    	if (on && wakeLock==null) {
    		wakeLock=((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "poseidon:KeepOn");
    		wakeLock.acquire();
    	} else if (!on && wakeLock!=null) {
    		wakeLock.release();
    		wakeLock=null;
    	}
    }

    public void ReportImplementedPro() {
    	// Shows a long toast about the outputs feature.
    	Toast.makeText(this, "We thank you for trying the free version. Change outputs feature is implemented in IP Sensors Eye Pro.", Toast.LENGTH_LONG).show();
    }
    
    /**
     * Back is tracked from its first down press and acted on at release; a tracked, not canceled
     * release that undoes a History step is consumed, otherwise the platform handles it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	boolean eventConsumed=true;
    	if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
    		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
    			// The first down is consumed without reaching the platform; the list view's
    			// dispatcher state only serves to track it.
    			lv.getKeyDispatcherState().startTracking(event, this);
    		} else {
    			if (event.getAction() == KeyEvent.ACTION_UP) {
    				lv.getKeyDispatcherState().handleUpEvent(event);
    				if (event.isTracking() && !event.isCanceled() && rollBackHistory()) {
    					return eventConsumed;
    				}
    			}
    			eventConsumed=super.dispatchKeyEvent(event);
    		}
    	} else {
    		eventConsumed=super.dispatchKeyEvent(event);
    	}
    	return eventConsumed;
    }
    
	// Try to recover the state of the application from history
	private boolean rollBackHistory() {
		boolean eventConsumed;
    	eventConsumed=true;
    	int currentHistory = History.size()-1;
		if(currentHistory<0) {
			eventConsumed=false;
		} else {
			HistoryRecord lastAction=History.get(currentHistory);
			switch(lastAction.command) {
			case HistoryRecord.PAGE:
				ChangeLayout(-1-lastAction.parameter);
				break;
			case HistoryRecord.ZOOM:
				mScaleFactor=lastAction.parameter;
				setScaleFactor(true);
				break;
			}
			// Removed after it is applied; replaying it adds no record, so the stack only shrinks.
			History.remove(currentHistory);
		}
		return eventConsumed;
	}
    
    /*
     * Returns the current time in ms.
     */
    public long getTimeInms() {
    	return Calendar.getInstance().getTimeInMillis();
    }
}
