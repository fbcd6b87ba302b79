/*
 * Base for a polled device addressed by a URI, holding its input items and outputs. The
 * constructor splits a signature "URI,id,id,..." into the URI and pending selected ids. As
 * subclasses create items they call FindAndRemoveSelected, which turns matching ids into the
 * items' Selected flag, and getSignature rebuilds the same string. Host, port and credentials are
 * parsed from URI on each call, and SensorError starts true.
 */
package app.poseidon.sensors;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;

public class IPSensor
	{
	public String Title="Sensor not updated";
	public Date LastDate;
	public String Name;
	public String URI;
	public String MAC;
	public String Version;
	public int Model=-1;
	protected boolean SensorError = true;
	public ArrayList<IPSensorItem> Items= new ArrayList<IPSensorItem>();
	/**
	 * Selected ids from a signature whose items do not exist yet; entries are removed as matching
	 * items are created.
	 */
	protected ArrayList<String> InitialSelection=new ArrayList<String>();
	public ArrayList<IPOutputItem> Outputs = new ArrayList<IPOutputItem>();
	public IPSensor(String URI, boolean FromSignature)
		{
		try
			{
			if(FromSignature)
				{
				String[] temp = URI.split(",");
				this.URI = temp[0];
				for(int i=1;i<temp.length;i++)
					try {
						InitialSelection.add(temp[i]);
						} catch(Exception e)
						{ }
				}
			else
				{
				this.URI = URI;
				}
			}
		catch(Exception e)
			{
			Title = e.getMessage();
			this.URI = URI;
			}
		}
	
	public boolean isInError()
		{
		return SensorError;
		}
	
	public String getSignatureType()
		{
		return "IPS";
		}
	
	public String getSignature()
		{
		String signature = URI;
		for(IPSensorItem sensor:Items)
			{
			if(sensor.Selected)
				signature = signature + "," + sensor.ID;
			}
		for(int i = 0; i<InitialSelection.size(); i++)
			signature = signature + "," + InitialSelection.get(i);
		return signature;
		}
	
	protected void FindAndRemoveSelected(IPSensorItem result)
		{
		int i=0;
		// All matches are removed, duplicates included; the index advances only when nothing was
		// removed, because removal shifts the later entries down.
		while(i<InitialSelection.size())
			if(InitialSelection.get(i).equalsIgnoreCase(result.ID))
				{
				result.Selected = true;
				InitialSelection.remove(i);
				}
			else
				i++;
		}

	public boolean PostOutputs()
		{
		return false;
		}
	
	public boolean UpdateFromURL()
		{
		return false;
		}

	public boolean UpdateFromLog()
		{
		return false;
		}

	
	public int countSelectedSensors()
		{
		int result = 0;
		for (IPSensorItem item: Items)
			if(item.Selected) result++;
		return result;
		}
	
	public void AddActiveSensors(ArrayList<IPSensorItem> itemList)
		{
		for (IPSensorItem item: Items)
			if(item.Selected) 
				itemList.add(item);
		}
	
	public String getHost()
		{
		String host;
		try
			{
			URI u = new URI(URI);
			host = u.getHost();
			}
		catch(URISyntaxException e)
			{
			host = URI;
			}
		return host;
		}
	
	public int getPort()
		{
		int result;
		try
			{
			URI u = new URI(URI);
			result = u.getPort();
			if(result == -1)
				result = getDefaultPort();
			}
		catch(URISyntaxException e)
			{
			result = getDefaultPort();
			}
		return result;
		}
	
	public int getDefaultPort()
		{
		return 80;
		}
	
	public String getUsername()
		{
		String empty_result = "";
		try 
			{			
			URI u = new URI(URI);
			String password = u.getUserInfo();
			if(password == null || password.length()==0) 
				return empty_result;
			// Splits at the first colon, so "user:pa:ss" gives "user" here and "pa:ss" from
			// getPassword; without a colon the whole user info is the name.
			int q_pos = password.indexOf(':');
			if(q_pos == -1) 
				return password;
			return password.substring(0, q_pos);
			}
		catch(Exception e)
			{}
		return empty_result;
		}
	public String getPassword()
		{
		String empty_result = "";
		try
			{
			URI u = new URI(URI);
			String password = u.getUserInfo();
			if(password == null || password.length()==0) 
				return empty_result;
			int q_pos = password.indexOf(':');
			// User info without a colon holds only a name, so the password is empty.
			if(q_pos == -1) 
				return empty_result;
			return password.substring(q_pos+1);
			}
		catch(Exception e)
			{}
		return empty_result;
		}
	
	/**
	 * An empty username drops the user info. Only scheme, host, port and path are kept, and
	 * characters that the user info can't hold, such as @, / and %, are escaped. On a parse
	 * error URI is left unchanged.
	 */
	public void setUsernamePassword(String username, String passwd)
		{
		try 
			{
			URI temp=new URI(URI);
			// A non-empty name always gets a colon, so an empty password yields "name:".
			String newURI=new URI(temp.getScheme(), (username.length()>0?username+":"+passwd:null),
				temp.getHost(), temp.getPort(), temp.getPath(), null, null).toString();
			URI = newURI;
			}
		catch(Exception e)
			{}
		}
	
	public String getFileName()
		{
		// Colons are stripped, so "AA:BB:CC" becomes "AABBCC"; each item's file name is built on
		// it.
		return MAC.replaceAll(":","");
		}

	}
