/*
 * Keeps the app's settings in the default SharedPreferences through typed getters and setters;
 * each setter commits only when the value differs and then calls BackupManager.dataChanged so the
 * backup agent saves the new state. Sensors are stored as a count plus numbered Sensor/SensorType
 * keys starting at 1. User renames are loaded once at construction into an in-memory list, from
 * numbered MAC/ID/NewName keys starting at 0, and the whole list is rewritten after each change.
 * Inputs, outputs and units all share one lookup and one rename routine keyed by MAC and ID; unit
 * entries use a prefixed ID.
 */
package app.poseidon.datamodel;

import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.poseidon.MainActivity;
import app.poseidon.sensors.IPOutputItem;
import app.poseidon.sensors.IPSensor;
import app.poseidon.sensors.IPSensorItem;
import app.poseidon.sensors.IPSensorSNMP;
import app.poseidon.sensors.IPSensorSensdesk;
import app.poseidon.sensors.IPSensorXML;

import java.util.ArrayList;

public class CfgManager {
	private BackupManager backupManager;
	public MainActivity Activity;
	
	// SharedPreferences
	private SharedPreferences app_prefs;
	
	// Renamed items
	private class RenamedSensor {
		public String MAC;
		public String ID;
		public String Name;
		public RenamedSensor(String pMAC, String pID, String pName) {
			MAC = pMAC;
			ID = pID;
			Name = pName;
		}
		@Override
		public String toString() { return MAC+": "+ID; }
	};
	private ArrayList<RenamedSensor> RenamedCollection;		// seznam prejmenovanych
	/**
	 * Number of numbered rename slots that may exist in preferences; within one object it only
	 * grows, so genericRename knows which slots are left over after an entry is removed.
	 */
	private int maxRenamed = 0;		// maximalni pocet ulozenych zaznamu
	private final static String EmptyUnit = "(1)";
	private final static String UnitPrefix = "UnitValueOf";	

	// Konstruktor
	public CfgManager(MainActivity mainWnd) {
		Activity = mainWnd;
		// Backup manager
		backupManager = new BackupManager(Activity);
		
		// Open Preferences
		app_prefs = PreferenceManager.getDefaultSharedPreferences(mainWnd);			
		
		// Nacist existujici prejmenovane
		RenamedCollection = new ArrayList<RenamedSensor>();
		// Reads slots 0 to RenamedItems-1; a missing key gives an empty string, so the entry is
		// still added but with empty fields.
		maxRenamed = getInt("RenamedItems",0);
		for (int i=0; i<maxRenamed; ++i) {
			String RenamedMAC = getString("MAC"+String.valueOf(i),"");
			String ID = getString("ID"+String.valueOf(i),"");
			String Name = getString("NewName"+String.valueOf(i),"");
			RenamedCollection.add(new RenamedSensor(RenamedMAC,ID,Name));
		}
	}
	
	// Generic Int: Precist
	public int getInt(String title, int defValue) {
		return app_prefs.getInt(title, defValue);
	}

	// Generic String: Precist
	public String getString(String title, String defValue) {
		String ret;
		try
		{
			ret = app_prefs.getString(title, defValue);
		}
		catch(Exception ex)
		{			
			// Reached when the key holds a non-String value; if it holds an int, its decimal text
			// is returned instead.
			ret = String.valueOf(app_prefs.getInt(title, -1));
		}
		return ret;
	}
	
	// Generic Float: Precist
	public float getFloat(String title, float defValue) {
		return app_prefs.getFloat(title, defValue);
	}
	
	// Generic Int: Zapsat
	public void putInt(String title, int value) {
		// With -1 as the default, writing -1 to an absent key is skipped because it looks
		// unchanged.
		int prev = getInt(title, -1);
		
		if (prev != value)
		{
			SharedPreferences.Editor editor = app_prefs.edit();
			editor.putInt(title, value);
			editor.commit();
			
			// Call backup
			backupManager.dataChanged();			
		}
	}
	
	// Generic Float: Zapsat
	public void putFloat(String title, float value) {
		// As in putInt, writing -1.0f to an absent key counts as no change and is not stored.
		float prev = app_prefs.getFloat(title, -1.0f);
		
		if (prev != value)
		{
			SharedPreferences.Editor editor = app_prefs.edit();
			editor.putFloat(title, value);
			editor.commit();
			
			// Call backup
			backupManager.dataChanged();		
		}
	}
	
	// Generic String: Zapsat
	public void putString(String title, String value) {
		// "NODATA" is the default, so storing that exact text in an absent key is skipped; value
		// must not be null, as equals is called on it.
		String prev = getString(title, "NODATA");
		
		if (!value.equals(prev))
		{
			SharedPreferences.Editor editor = app_prefs.edit();
			editor.putString(title, value);
			editor.commit();
			
			// Call backup
			backupManager.dataChanged();			
		}
	}

	// Nacist seznam senzoru ze SharedPreferences souboru
	public void loadSensors(ArrayList<IPSensor> sensorList) {
		int noSensors = getInt("NumSensors", 0);
		// Keys are 1-based to match saveSensors; a missing type defaults to XML.
		for (int i=1; i<=noSensors; ++i)
		{
			// Nacist URI senzoru
			final String URI = getString("Sensor"+i, "");
			final String Type = getString("SensorType"+i, "XML");
			
			if (URI.length() > 0)
			{
				// Jestilze senzor jiz v seznamu je, nepridavat
				boolean exists = false;
				for (IPSensor item : sensorList) {
					// Signatures are compared ignoring case, so loading into a list that already
					// holds a sensor does not add it twice.
					if (URI.equalsIgnoreCase(item.getSignature())) {
						exists = true;
						break;
					}
				}
				
				IPSensor sensor = null;
				if (!exists)
				{
					// Podle typu
					if (Type.equals("XML")) {
						sensor = new IPSensorXML(URI,true);
					}
					else if (Type.equals("SNMP")) {
						sensor = new IPSensorSNMP(URI,true);
					}			
					else if (Type.equals("SENS")) {
						sensor = new IPSensorSensdesk(URI,true);
					}
					// Types other than XML, SNMP and SENS leave sensor null and the entry is
					// dropped.
					if (sensor != null) {
						// Pridat do seznamu
						sensorList.add(sensor);
					}
				}
			}
		}
	}
	
	// Zapsat seznam senzoru do SharedPreferences souboru
	public void saveSensors(ArrayList<IPSensor> sensorList) {
		// Zapsat je zpet do preferences
		SharedPreferences.Editor editor = app_prefs.edit();
		// Sensor keys beyond the new count are not removed, but loadSensors reads only up to
		// NumSensors.
		editor.putInt("NumSensors", sensorList.size());
		for (int i=0; i<sensorList.size(); ++i) {
			editor.putString("Sensor"+(i+1), sensorList.get(i).getSignature());
			editor.putString("SensorType"+(i+1), sensorList.get(i).getSignatureType());
		}
		editor.commit();
		
		// Call backup
		backupManager.dataChanged();		
	}
	
	
	//
	// Prejmenovani senzoru a vstupu
	//
	
	// Zjistit, zda ma zmerene hodnoty pro sledovany senzor nove uzivatelske jmeno
	protected String genericName(final String MAC, final String ID) {
		// Null means no rename exists; callers then fall back to the item's own name or unit.
		String result = null;
		for (RenamedSensor item : RenamedCollection) {
			if (item.MAC.equalsIgnoreCase(MAC) && item.ID.equalsIgnoreCase(ID)) {
				result = item.Name;
				break;
			}
		}
		return result;
	}
	
	// Prejmenovat existujici senzor (nebo vytvorit zaznam)
	protected void genericRename(final String MAC, final String ID, final String newName) {
		// Look if it exists
		boolean writeNeeded = false;
		RenamedSensor item;
		for (int i=0; i<RenamedCollection.size(); ++i) {
			item = RenamedCollection.get(i);
			
			// MAC and ID match ignoring case; the first match wins.
			if (item.MAC.equalsIgnoreCase(MAC) && item.ID.equalsIgnoreCase(ID)) {
				
				// jestliz se jmena rovnaji, neni zapis potreba
				if (newName.equals(item.Name))
					return;
				
				// Detekovano
				// Odstranit, jestlize se jedna o prazdne nastaveni
				if ("".equals(newName))
					RenamedCollection.remove(i);
				else
					// Zmenit jmeno
					item.Name = newName;
				// Marks both that a match was found and that the list must be rewritten.
				writeNeeded = true;
				break;
			}
		}
		
		// Jestlize zaznam neexistuje, pridat jej
		if (!writeNeeded) {
			// Reached only when no entry matched; an empty name (a reset) then has nothing to remove.
			if ("".equals(newName))
				return;
			RenamedCollection.add(new RenamedSensor(MAC,ID,newName));
			maxRenamed++;
		}
		
		// Prepsat do SharedPReferences
		SharedPreferences.Editor editor = app_prefs.edit();
		editor.putInt("RenamedItems", RenamedCollection.size());
		int index = 0;
		// Entries are rewritten from slot 0 in list order, so removing one shifts the later ones
		// down.
		for (int i=0; i<RenamedCollection.size(); ++i, ++index) {
			final RenamedSensor sensor = RenamedCollection.get(i);
			editor.putString("MAC"+String.valueOf(index), sensor.MAC);
			editor.putString("ID"+String.valueOf(index), sensor.ID);
			editor.putString("NewName"+String.valueOf(index), sensor.Name);
		}
		// Odstranit zbytecne zaznamy
		for (; index<maxRenamed; ++index) {
			editor.remove("MAC"+String.valueOf(index));
			editor.remove("ID"+String.valueOf(index));
			editor.remove("NewName"+String.valueOf(index));			
		}

		editor.commit();
		
		// Call backup
		backupManager.dataChanged();
	}

	//
	// Generic sensor
	public String sensorName(IPSensorItem sensItem) {
		// Sensor items are keyed by their MAC and string ID.
		final String MAC = sensItem.IPSensor.MAC;
		final String ID = sensItem.ID;
		String result = genericName(MAC,ID);
		if (result == null)
			result = sensItem.Name;
		return result;
	}
	public void sensorRename(IPSensorItem sensItem, final String newName) {
		final String MAC = sensItem.IPSensor.MAC;
		final String ID = sensItem.ID;
		genericRename(MAC,ID,newName);
	}
	
	//
	// Generic output
	public String outputName(IPOutputItem output) {
		final String MAC = output.IPSensor.MAC;
		// Output IDs are converted to text so they share the same lookup as sensor items.
		final String ID = String.valueOf(output.ID);
		String result = genericName(MAC,ID);
		if (result == null)
			result = output.Name;
		return result;
	}
	public void outputRename(IPOutputItem output, final String newName) {
		final String MAC = output.IPSensor.MAC;
		final String ID = String.valueOf(output.ID);
		genericRename(MAC,ID,newName);
	}
	
	//
	// Prejmenovani jednotek
	public String unitName(IPSensorItem sensItem) {
		final String MAC = sensItem.IPSensor.MAC;
		// The prefix keeps a unit rename from matching the item's name rename with the same ID.
		final String ID = UnitPrefix+sensItem.ID;
		String unit = genericName(MAC,ID);
		if (unit == null)
			unit = sensItem.UnitType;
		// No rename and no unit type gives "(1)"; a unit of "C" or "c" is shown with a degree
		// sign.
		if (unit == null)
			unit = EmptyUnit;
		else
			if (unit.equalsIgnoreCase("C"))
				unit = "\u00B0"+"C";
		return unit;
	}
	public void unitRename(IPSensorItem sensItem, final String newName) {
		final String MAC = sensItem.IPSensor.MAC;
		final String ID = UnitPrefix+sensItem.ID;
		genericRename(MAC,ID,newName);
	}
}
