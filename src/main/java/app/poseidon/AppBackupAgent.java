package app.poseidon;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.widget.Toast;

public class AppBackupAgent extends BackupAgentHelper {

	final static String datasetName = "Poseidon_dataset";
	
	public void onCreate() {

		try {
			// The helper takes preference files, not keys: CfgManager keeps every setting
			// (RenamedItems, NumSensors, ScaleFactor, ThreadDelay, UseWiFi, KeepOn and the MAC, ID,
			// NewName, Sensor and SensorType slots) in the default preferences file.
			SharedPreferencesBackupHelper helper1 = new SharedPreferencesBackupHelper(
			    this,
			    getPackageName() + "_preferences"
			  );
			addHelper(datasetName, helper1);
		}
		catch (Exception e) {
			// Any failure is only shown as a toast; onCreate still returns normally.
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
}
