/*
 * One reading channel of an IPSensor: its latest value, limits and selection state, with a display
 * label and a packed binary record for logging.
 */
package app.poseidon.sensors;

import app.poseidon.helpers.TemporaryDataRecord;

import java.util.ArrayList;

public class IPSensorItem
	{
	public String ID;
	public String Name;
	public String Interface;
	public String LocalTitle;
	public String UnitType;
	public int AlarmState;
	public float Value;
	public float Min;
	public float Max;
	public float Hyst;
	public boolean Selected = false;  // Da li je item aktivan u ekranu
	public ArrayList<TemporaryDataRecord> TemporaryLog=new ArrayList<TemporaryDataRecord>();
	public IPSensor IPSensor;
	public boolean Demo = false;
	
	@Override
	public String toString()
		{
		// Demo items show only this label instead of name, value and unit.
		if(Demo) return "Demo";
		return String.format("%s (%.1f %s)", Name, Value, UnitType);
		}
	
	public String getFileName()
		{
		// e.g. sensor file name "AABBCC" and ID "215" give "HWG_AABBCC_215.bin".
		return String.format("HWG_%s_%s.bin",IPSensor.getFileName(), ID);
		}
	
	public byte[] getByteRecord(long sensorLastTime)
		{
		int index,i;
		long date;
		int value;
		byte[] output;
		date = IPSensor.LastDate.getTime();
		long delta = date-sensorLastTime;
		// The 8-byte form stores the time as a 4-byte big-endian offset from sensorLastTime with
		// bit 31 set as a marker, e.g. a 1000 ms gap gives 80 00 03 E8; -1 or a larger gap writes
		// 12 bytes with the full 8-byte big-endian time.
		if((sensorLastTime!=-1) && (delta<=0x40000000L))
			{
			output = new byte[8];
			delta |= 0xFFFFFFFF80000000L;
			for(i=0;i<4;i++)
				output[i] = (byte)(delta>>((3-i)*8));
			index = 4;
			}
		else
			{
			output = new byte[12];
			for(i=0;i<8;i++)
				output[i] = (byte)(date>>((7-i)*8));
			index = 8;
			}
		if(Value == Double.MAX_VALUE)
		    value = -9999;
		else
		    value = (int)Math.round(Value*10.0);
		// The value is stored in tenths, little-endian, e.g. 21.37 rounds to 214 and is written D6
		// 00 00 00.
		for(i=index;i<(index+4);i++)
			{
			output[i] = (byte)(value & 0xFF);
			value=value >> 8;
			}
		return output;
		}
	}
