package app.poseidon.sensors;

import java.util.Date;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class IPSensorSNMP extends IPSensor
	{
	protected SnmpUtility connection;
	/**
	 * Static, so the count is shared by every SNMP sensor. Only the first item ever created is
	 * non-demo.
	 */
	private static int itemCounter = 1;   // To show "demo" version title
	private static Object lockCounter = new Object();

	public IPSensorSNMP(String URI, boolean FromSignature)
		{
		super(URI, FromSignature);
		// No MAC is read over SNMP. The hex hash of the sensor's URI (without the selected ids of a
		// signature) stands in, so file names and renames stay stable per URI.
		this.MAC = Integer.toString(this.URI.hashCode(), 16);
		connection = new SnmpUtility(SnmpUtility.VERSION_1, getHost());
		int port = getPort();
		connection.setSnmpPort(port);
		}
	
	 @Override 
	 public int getDefaultPort()
		{
		return 161;
	 }
	 
	 public String getSignatureType()
		{
		return "SNMP";
		}
	 
	 public boolean PostOutputs()
		{
		return false;
		}
	 
	 /**
	  * Items match by id, ignoring case. Name and unit are always reset to the id and "SNMP".
	  */
	 protected IPSensorItem UpdateOrCreate(String ID, float value)
	 	{
	 	IPSensorItem result = null;
		for(IPSensorItem sensor:Items)
			if(sensor.ID.equalsIgnoreCase(ID))
				{
				result = sensor;
				break;
				}
		if(result == null)
			{
			result = new IPSensorItem();
			result.ID = ID;
			FindAndRemoveSelected(result);
			Items.add(result);
			// The counter is shared across threads; the lock keeps two new items from both taking
			// the last non-demo slot.
			synchronized(lockCounter)
				{
				if(itemCounter>0)
					{
					result.Demo=false;
					itemCounter--;
					}
				else result.Demo=true;
				}
			}
		result.Name = ID;
		result.UnitType = "SNMP";
		result.AlarmState = 0;
		result.Value = value;
 		result.Min = Math.min(result.Min, value);
 		result.Max = Math.max(result.Max, value);
 		result.Hyst = 0;
 		result.IPSensor = this;
 		return result;
	 	}
	 
	 public boolean UpdateFromURL()
		{
		String tokenArray[];
		try
			{
			boolean result = false;
			LastDate = new Date();
			// MIB-II sysDescr and sysName, read with the "public" community.
			Name = connection.get(new OID("1.3.6.1.2.1.1.1.0"),"public").toString();
			Title = connection.get(new OID("1.3.6.1.2.1.1.5.0"),"public").toString();
			// Create items for the initially selected sensors; each new item removes its entry from InitialSelection
			int i = 0;
			while(i < InitialSelection.size())
				{
				String ID = InitialSelection.get(i);
				UpdateOrCreate(ID, 0);
				}
			// Update values of all existing sensors
			for(IPSensorItem item: Items)
				{
				Variable v=connection.get(new OID(item.ID),"public");
				try
					{
					// A reply like "23.5 C" gives Value 23.5 and unit "C". Text that does not
					// parse sets AlarmState 2 and keeps the old value.
					String tmp = v.toString().trim();
					tokenArray = tmp.split("[ \t]");
					if(tokenArray.length==0)
						{
						item.AlarmState=2;
						continue;
						}
					item.Value=Float.parseFloat(tokenArray[0]);
					if(tokenArray.length>1)
						item.UnitType=tokenArray[1];
					item.AlarmState=0;
					}
				catch(NumberFormatException e)
					{
					item.AlarmState=2;
					}
				catch(Exception e)
					{
					item.AlarmState=2;
					}
				}
			result = true;
			SensorError = false;
			return result;
			}
		catch(Exception e)
			{
			SensorError = true;
			}
		return false;
		}

	}
