/*
 * Holds one output channel's state as filled in by a sensor's parser, and renders ID, Name, Type,
 * Mode and Value as an Entry XML fragment; CondInputID and Trigger are not written.
 */
package app.poseidon.sensors;

public class IPOutputItem
	{
	public int ID;
	public String Name;
	public int Type;
	public int Mode;
	public int Value;				// Actual state of out
	public IPSensor IPSensor;
	public int CondInputID;
	public float Trigger;
	
	public String GenerateXMLDesc()
		{
		String result = "<Entry>";
		result += "<ID>" + ID + "</ID>";
		result += "<Name>" + Name + "</Name>";
		result += "<Type>" + Type + "</Type>";
		result += "<Mode>" + Mode + "</Mode>";
		result += "<Value>" + Value + "</Value>";
		result += "</Entry>";
		return result;
		}
	}
