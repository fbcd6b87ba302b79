/*
 * Polls a device over HTTP GET and turns its XML reply into sensor items and output items.
 * UpdateFromURL reads header fields from the first Agent, then passes each Device's Sensor
 * elements to UpdateOrCreate. That method keeps senstype 4, 5 and 6 as IPSensorItems and hands
 * senstype 3 to UpdateOrCreateOutput, which also receives the BinaryOutSet entries. The
 * ParseElement overloads read the first text of a tag, fall back to a default and, for floats,
 * apply a power-of-ten exponent. Items and outputs persist across polls and are updated in place
 * by ID.
 */
package app.poseidon.sensors;

import java.net.URL;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IPSensorSensdesk extends IPSensor
	{
	private HttpParams httpParams = new BasicHttpParams();
	private DefaultHttpClient httpClient= new DefaultHttpClient();
	/**
	 * Shared by every instance, so only the first item created across all of them is not Demo.
	 */
	private static int itemCounter = 1;   // To show "demo" version title
	private static Object lockCounter = new Object();
	
	public IPSensorSensdesk(String URI, boolean FromSignature)
		{
		super(URI, FromSignature);
		// Connection and read timeouts of 5000 ms each bound how long one poll can block.
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		HttpConnectionParams.setSoTimeout(httpParams, 5000);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
		httpClient.setParams(httpParams);
		}
	
	public String getSignatureType()
		{
		return "SENS";
		}
	
	protected String ParseElement(Element el, String tag, String defVal)
		{
		String result=defVal;
		if(el!=null)
			{
			NodeList temp = el.getElementsByTagName(tag);
			if(temp != null && temp.getLength() > 0)
				{
				try
					{
					// Takes the text of the first matching descendant at any depth; an empty
					// element has no child, throws, and keeps defVal.
					result = temp.item(0).getChildNodes().item(0).getNodeValue();
					}
				catch(Exception e)
					{
					}
				}
			}
		return result;
		}

	protected int ParseElement(Element el, String tag, int defVal)
		{
		int result=defVal;
		try
			{
			// The default goes in as text, so a missing tag parses back to defVal; non-numeric
			// text also yields defVal.
			result=Integer.parseInt(ParseElement(el, tag, String.valueOf(defVal)));
			}
		catch(Exception e)
			{
			}
		return result;
		}

	protected float ParseElement(Element el, String tag, float defVal, int exp)
		{
		float result=defVal;
		try
			{
			String temp = el.getElementsByTagName(tag).item(0).getChildNodes().item(0).getNodeValue();
			result=Float.parseFloat(temp);
			}
		catch(Exception e)
			{
			// On failure defVal returns unscaled, since callers pass the previous, already scaled
			// value.
			return result;
			}
		// Scales by ten to the power exp, e.g. text "215" with exp -1 gives 21.5 and with exp 2
		// gives 21500.
		int exp1 = exp;
		if(exp1 < 0)
			{
			while (exp1++ < 0)
				result/=10;
			}
		else
			while (exp1-- > 0)
				result *= 10;

		return result;
		}
	
	protected IPSensorItem UpdateOrCreate(Element senstype)
		{
		IPSensorItem result = null;
		Node senstypeid = ((Element)senstype.getElementsByTagName("Senstype").item(0)).getAttributeNode("senstype_id");
		// Only senstype 4, 5 and 6 become input items; 3 is routed to the outputs and, like any
		// other type, returns null.
		if((senstypeid.getNodeValue().equalsIgnoreCase("4")) || (senstypeid.getNodeValue().equalsIgnoreCase("5")) || (senstypeid.getNodeValue().equalsIgnoreCase("6")))
			{
			String ID = ParseElement(senstype, "ID", "");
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
				// A new item takes its Selected flag from any pending signature ids before it is
				// added.
				FindAndRemoveSelected(result);
				Items.add(result);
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
			result.Name = ParseElement(senstype, "Name", result.Name);
			// Alias, when present, overrides Name; a missing tag keeps the current value, as for
			// every field below.
			result.Name = ParseElement(senstype, "Alias", result.Name);
			result.UnitType = ParseElement(senstype, "Units", result.UnitType);
			// A missing or unparsable Alarm defaults to 2, so only an explicit 0 clears the alarm.
			if (ParseElement(senstype, "Alarm", 2)==0)
				result.AlarmState = 0;
			else
				result.AlarmState = 2;
			// Exp is read first because it scales Value, Min, Max and Hyst alike.
			int exp = ParseElement(senstype, "Exp", 0);
			result.Value = ParseElement(senstype, "Value", result.Value, exp);
			result.Min = ParseElement(senstype, "Min", result.Min, exp);
			result.Max = ParseElement(senstype, "Max", result.Max, exp);
			result.Hyst = ParseElement(senstype, "Hyst", result.Hyst, exp);
			result.IPSensor = this;
			return result;
			}
		else if(senstypeid.getNodeValue().equalsIgnoreCase("3"))
			UpdateOrCreateOutput(senstype);
		return result;
		}

	protected IPOutputItem UpdateOrCreateOutput(Element outitem)
		{
		IPOutputItem result = null;
		// Outputs are matched by numeric ID; a missing or non-numeric ID becomes -1.
		int ID = ParseElement(outitem, "ID", -1);
		for(IPOutputItem output:Outputs)
			if(output.ID==ID)
				{
				result = output;
				break;
				}
		if(result == null)
			{
			result = new IPOutputItem();
			result.ID = ID;
			Outputs.add(result);
			}
		result.Name = ParseElement(outitem, "Name", result.Name);
		result.Name = ParseElement(outitem, "Alias", result.Name);
		result.Type = ParseElement(outitem, "Type", result.Type);
		result.Mode = ParseElement(outitem, "Mode", result.Mode);
		result.Value = ParseElement(outitem, "Value", result.Value);
		result.CondInputID = ParseElement(outitem, "CondInputID", result.CondInputID);
		// Exponent 0 leaves Trigger unscaled.
		result.Trigger = ParseElement(outitem, "Trigger", result.Trigger, 0);
		result.IPSensor = this;
		return result;
		}


	@Override
	 public boolean PostOutputs()
		{
		return false;
		}
	
	@Override	
	public boolean UpdateFromURL()
		{
		boolean result = false;
		// Set before the request, so LastDate moves on even when the poll fails.
		LastDate = new Date();
		HttpEntity entity = null;
		try
			{
			URL url = new URL(URI);
			if(url.getUserInfo() != null)
				{
				// Applies to any host and port. The unescaped credentials string is parsed as
				// "user:password".
				httpClient.getCredentialsProvider().setCredentials(
					    new AuthScope(null, -1), 
					    new UsernamePasswordCredentials(url.toURI().getUserInfo()));
				}
			String urls = url.toString();
			HttpGet httpcmd = new HttpGet(urls);
			HttpResponse response = httpClient.execute(httpcmd);
			// Any status but 200 puts the code and reason phrase in Title.
			if(response.getStatusLine().getStatusCode() != 200)
				{
				Title = String.format("%d: %s", response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
				SensorError = true;
				EntityUtils.consumeQuietly(response.getEntity()); // frees the connection for the next poll
				return false;
				}
			entity = response.getEntity();
			if(entity != null) 
				{
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Reject DTDs so the device response cannot pull in external entities
				try
					{
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					}
				catch(Exception e)
					{
					}
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc;
				doc = db.parse(entity.getContent());
				// Header fields come from the first Agent element in the document; without one
				// they keep their previous values.
				Element el = (Element)doc.getElementsByTagName("Agent").item(0);
				if(el != null)
					{
					Version = ParseElement(el, "Ver", Version);
					Name = ParseElement(el, "Name", "Sensor not updated");
					Model = ParseElement(el, "Model", Model);
					// Without a User tag, the hex hash of URI stands in for the MAC and gives a
					// stable file name base.
					MAC = ParseElement(el, "User", Integer.toString(URI.hashCode(), 16));
					if(Name.equalsIgnoreCase("SensDesk"))
						Title="SensDesk";
					else
						Title="SensDesk: "+Name;
					}
				NodeList devices = doc.getElementsByTagName("Device");
				for(int i = 0; i<devices.getLength(); i++)
					{
					String LocalTitle = "";
					el = (Element) devices.item(i);
					if(el != null)
						{
						NodeList agents = el.getElementsByTagName("Agent");
						if(agents != null && agents.getLength() > 0)
							{
							// Each Device's own first Agent supplies LocalTitle, Alias over Name,
							// which is copied to every input item under it.
							LocalTitle = ParseElement((Element)agents.item(0), "Name", "No name");
							LocalTitle = ParseElement((Element)agents.item(0), "Alias", LocalTitle);
							}
						NodeList senstypes = el.getElementsByTagName("Sensor");
						if(senstypes != null)
							for(int j = 0; j<senstypes.getLength(); j++)
								{
								IPSensorItem item = UpdateOrCreate((Element)senstypes.item(j));
								if(item != null) item.LocalTitle = LocalTitle;
								// Any Sensor element counts as new data for the return value, even
								// one that yields no item.
								result=true;
								}
						}
					}
				el = (Element)doc.getElementsByTagName("BinaryOutSet").item(0);
				if(el != null)
					{
					NodeList entries = el.getElementsByTagName("Entry");
					if(entries != null)
						for(int k = 0; k<entries.getLength(); k++)
							{
							// BinaryOutSet entries are merged into the same output list by ID.
							UpdateOrCreateOutput((Element)entries.item(k));
							}
					}
				entity.consumeContent();
				SensorError = false;
				// A reply without Sensor elements still clears SensorError but returns false.
				return result;
				}
			else
				{
				Title = "Empty response from server";
				SensorError = true;
				return false;
				}
			}
		catch(Exception e)
			{
			Title = "Data parsing error";
			SensorError = true;
			EntityUtils.consumeQuietly(entity); // frees the connection for the next poll
			// Returns true if any Sensor was processed before the failure, even though SensorError
			// is now set.
			return result;
			}
		}

	@Override
	public boolean UpdateFromLog()
		{
		return false;
		}
	
	}
