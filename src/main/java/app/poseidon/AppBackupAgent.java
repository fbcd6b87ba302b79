package app.poseidon;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.widget.Toast;

public class AppBackupAgent extends BackupAgentHelper {

	final static String datasetName = "Poseidon_dataset";
	
	public void onCreate() {

		try {
			SharedPreferencesBackupHelper helper1 = new SharedPreferencesBackupHelper(
			    this,
			    "RenamedItems", "NumSensors",
			    "ScaleFactor","ThreadDelay",
			    "UseWiFi","KeepOn"
			  );
			addHelper(datasetName, helper1);
			
			// Renamed items and sensors, slots 0..99
			for (int i=0; i<100; ++i)
			{
				// Names follow the slot prefixes CfgManager uses, e.g. slot 0 gives MAC0, ID0,
				// NewName0, Sensor0 and SensorType0.
				SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(
						this,
						"MAC"+i, "ID"+i,
						"NewName"+i,
						"Sensor"+i, "SensorType"+i
						  );
			    addHelper(datasetName, helper);
			}
		}
		catch (Exception e) {
			// Any failure is only shown as a toast; onCreate still returns normally.
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
}
