/*
 * Polls a device over HTTP and parses its XML reply into the inherited sensor list Items and
 * output list Outputs, and for one device model also downloads a binary log whose samples are
 * appended to the matching sensor items. UpdateFromURL reads device identity from the Agent
 * element, then fills Items either from Meter/Val pairs (model 45) or from SenSet entries, and
 * fills Outputs from BinaryOutSet entries. Items and outputs are matched by ID, so repeated polls
 * update them instead of adding duplicates. UpdateFromLog reads the log until one read succeeds,
 * tracked by needSPILog. Both methods share one HTTP client whose timeouts are set in the
 * constructor, and both report failures through Title.
 */
package app.poseidon.sensors;

import app.poseidon.helpers.TemporaryDataRecord;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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
import org.w3c.dom.NodeList;

public class IPSensorXML extends IPSensor
{

    public IPSensorXML(String URI, boolean FromSignature)
    {
        super(URI, FromSignature);
        // The field initializers for httpParams and httpClient run after the super call and before
        // these lines, so both objects already exist here even though they are declared at the end
        // of the class; connect and read timeouts are 5000 ms each.
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, 5000);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
        httpClient.setParams(httpParams);
    }

    @Override
    public String getSignatureType()
    {
        return "XML";
    }

    /**
     * Returns the text of the first child of the first descendant element with this tag, searching
     * all depths and not just direct children. It falls back to defVal for a null element or a
     * missing tag, and an empty tag such as <Name/> also gives defVal because item(0) is null and
     * the exception is swallowed.
     */
    protected String ParseElement(Element element, String name, String defVal)
    {
        String result = defVal;
        if (element != null)
        {
            NodeList nodes = element.getElementsByTagName(name);
            if ((nodes != null) && (nodes.getLength() > 0))
                try
                {
                    result = nodes.item(0).getChildNodes().item(0).getNodeValue();
                } catch (Exception ex)
                {
                    ;
                }
        }
        return result;
    }

    /**
     * The default is passed down as text, so a missing tag parses back to defVal. Text that is not
     * a plain integer also gives defVal: "12" gives 12, while " 12" or "1.5" throw and give
     * defVal.
     */
    protected int ParseElement(Element element, String name, int defVal)
    {
        int result = defVal;
        try
        {
            result = Integer.parseInt(ParseElement(element, name, String.valueOf(defVal)));
        } catch (Exception e)
        {
        }
        return result;
    }

    /**
     * Float.parseFloat trims surrounding whitespace and accepts forms such as "1e3", so this
     * overload keeps more inputs than the int one.
     */
    protected float ParseElement(Element element, String name, float defVal)
    {
        float result = defVal;
        try
        {
            result = Float.parseFloat(ParseElement(element, name, String.valueOf(defVal)));
        } catch (Exception e)
        {
        }
        return result;
    }

    /**
     * Finds the item whose ID matches the entry's ID tag, ignoring case, or creates and registers
     * a new one. An entry without an ID gets "", so every such entry shares one item.
     */
    protected IPSensorItem UpdateOrCreate(Element node)
    {
        IPSensorItem result = null;

        String ID = ParseElement(node, "ID", "");
        for (IPSensorItem item : Items)
            if (item.ID.equalsIgnoreCase(ID))
            {
                result = item;
                break;
            }
        if (result == null)
        {
            result = new IPSensorItem();
            result.ID = ID;
            FindAndRemoveSelected(result);
            Items.add(result);
            
            //Устанавливаем демо режим
            synchronized(lockCounter)
            {
                // itemCounter is static, so across all instances only the first two newly created
                // items get Demo false and every later one gets Demo true. The lock makes the
                // check and the decrement one step.
                if (itemCounter > 0)
                {
                    result.Demo = false;
                    itemCounter--;
                }
                else
                    result.Demo = true;
            }
        }

        // Each current value is passed as the default, so a tag absent from this poll leaves that
        // field unchanged; the overload is chosen by each field's declared type.
        result.Name = ParseElement(node, "Name", result.Name);
        result.UnitType = ParseElement(node, "Units", result.UnitType);
        result.AlarmState = ParseElement(node, "State", result.AlarmState);
        result.Value = ParseElement(node, "Value", result.Value);
        result.Min = ParseElement(node, "Min", result.Min);
        result.Max = ParseElement(node, "Max", result.Max);
        result.Hyst = ParseElement(node, "Hyst", result.Hyst);
        result.IPSensor = this;

        return result;
    }

    protected IPOutputItem UpdateOrCreateOutput(Element node)
    {
        IPOutputItem result = null;

        // A missing or non-numeric ID becomes -1, so all such entries collapse into one output
        // with ID -1.
        int ID = ParseElement(node, "ID", -1);
        for (IPOutputItem item : Outputs)
            if (item.ID == ID)
            {
                result = item;
                break;
            }
        if (result == null)
        {
            result = new IPOutputItem();
            result.ID = ID;
            Outputs.add(result);
        }
        result.Name = ParseElement(node, "Name", result.Name);
        result.Type = ParseElement(node, "Type", result.Type);
        result.Mode = ParseElement(node, "Mode", result.Mode);
        result.Value = ParseElement(node, "Value", result.Value);
        result.CondInputID = ParseElement(node, "CondInputID", result.CondInputID);
        result.Trigger = ParseElement(node, "Trigger", result.Trigger);
        result.IPSensor = this;

        return result;
    }

    /**
     * Returns false on every call without any network access.
     */
    @Override
    public boolean PostOutputs()
    {
        return false;
    }

    /**
     * Returns true only if at least one SenSet entry or meter value was processed; outputs do not
     * count. LastDate is stamped before the request, so it also moves on failed polls.
     */
    @Override
    public boolean UpdateFromURL()
    {
        boolean result = false;
        LastDate = new Date();
        HttpEntity entity = null;

         try
        {
            // A malformed URI throws here and ends in the catch block below.
            URL url = new URL(URI);
            // Credentials come from the user info in the URI, unescaped, and apply to any host and
            // port used by this client.
            if (url.getUserInfo() != null)
                httpClient.getCredentialsProvider().setCredentials(new AuthScope(null, AuthScope.ANY_PORT), new UsernamePasswordCredentials(url.toURI().getUserInfo()));
            String urls = url.toString();
            HttpGet httpcmd = new HttpGet(urls);

            HttpResponse response = httpClient.execute(httpcmd);

            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
            {
                // For example, a 404 reply sets Title to "404: Not Found".
                Title = String.format("%d: %s", response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                SensorError = true;
                EntityUtils.consumeQuietly(response.getEntity()); // frees the connection for the next poll
            }
            else
            {
                entity = response.getEntity();

                if (entity == null)
                {
                    Title = "Empty response from server";
                    SensorError = true;
                }
                else
                {
                    // Entity-reference expansion and external entities are turned off so the
                    // parser does not load resources named inside the reply. If the parser rejects
                    // either feature, parsing goes on without it.
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    dbf.setExpandEntityReferences(false);
                    try
                    {
                        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (ParserConfigurationException ex)
                    {
                        // Parser does not support these features
                    }
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    Document doc = db.parse(entity.getContent());

                    // Only the first Agent element is read; without one, Version, Name, Model, MAC
                    // and Title keep their previous values.
                    Element element = (Element) doc.getElementsByTagName("Agent").item(0);
                    if (element != null)
                    {
                        Version = ParseElement(element, "Version", Version);
                        // A missing DeviceName returns the very default literal, which triggers
                        // the sys_name lookup. That lookup falls back to Title before Title is
                        // refreshed at the lines below, so it uses the previous poll's Title.
                        Name = ParseElement(element, "DeviceName", "Sensor not updated");
                        if (Name == "Sensor not updated")
                        {
                        	Name = ParseElement(element, "sys_name", Title);
                        }
                        Model = ParseElement(element, "Model", Model);
                        MAC = ParseElement(element, "MAC", MAC);
                        Title = ParseElement(element, "Title", "Sensor not updated");
                        if (Title == "Sensor not updated")
                        {
                        	Title = ParseElement(element, "sys_name", Title);
                        }
                    }
                    
                    // Model comes from the Agent element just parsed (or an earlier poll). For
                    // model 45, each Val inside each Meter becomes one item and SenSet is ignored.
                    if (Model == 45)
                    {
                    	NodeList meters = doc.getElementsByTagName("Meter");
                    	if (meters != null)
                    	{
                    		for (int meterIndex = 0; meterIndex < meters.getLength(); meterIndex++)
                    		{
                    			Element meter = (Element)meters.item(meterIndex);
                    			NodeList vals = meter.getElementsByTagName("Val");
                                if (vals != null)
                                {
                                    for (int j = 0; j < vals.getLength(); j++)
                                    {
                                        // A Meter or Val without a numeric id attribute throws
                                        // NumberFormatException, which aborts the whole poll as a
                                        // parsing error.
                                        UpdateOrCreateMeter(meter,(Element) vals.item(j));
                                        result = true;
                                    }
                                }                                
                    		}
                    	}                    	
                    }
                    else
                    {
	                    element = (Element) doc.getElementsByTagName("SenSet").item(0);
	                    if (element != null)
	                    {
	                        NodeList nodes = element.getElementsByTagName("Entry");
	                        if (nodes != null)
	                            for (int i = 0; i < nodes.getLength(); i++)
	                            {
	                                UpdateOrCreate((Element) nodes.item(i));
	                                result = true;
	                            }
	                    }
                    }
                    // Outputs are read on both model paths.
                    element = (Element) doc.getElementsByTagName("BinaryOutSet").item(0);
                    if (element != null)
                    {
                        NodeList nodes = element.getElementsByTagName("Entry");
                        if (nodes != null)
                            for (int i = 0; i < nodes.getLength(); i++)
                            {
                                UpdateOrCreateOutput((Element) nodes.item(i));
                            }
                    }

                    // SensorError is cleared only after the whole document has been parsed without
                    // an exception.
                    entity.consumeContent();
                    SensorError = false;
                }
            }
         }
        catch (Exception e)
        {
            // Reached for any failure: a bad URL, a network error, malformed XML or an unparsable
            // meter id.
            Title = "Data parsing error";
            SensorError = true;
            EntityUtils.consumeQuietly(entity); // frees the connection for the next poll
        }

        return result;
    }

    /**
     * Number of non-demo items still left to hand out, shared by every instance; only
     * UpdateOrCreate decrements it.
     */
    private static int itemCounter = 2;
    private static Object lockCounter = new Object();
    
    /**
     * Item IDs are built as Val id * 3 + (Meter id - 1): Meter id 2 with Val id 4 gives 4*3 + 1 =
     * 13, and Meter id 1 with Val id 4 gives 12. IDs stay distinct while Meter ids range from 1 to
     * 3.
     */
    protected IPSensorItem UpdateOrCreateMeter(Element meter, Element node)
    {
        IPSensorItem result = null;
        
        int mID = Integer.parseInt(meter.getAttribute("id")) - 1;
        int ID = Integer.parseInt(node.getAttribute("id"))*3 + mID;
        for (IPSensorItem item: Items) if (item.ID.equalsIgnoreCase(String.valueOf(ID)))
        {
            result = item;
            break;
        }
        if (result == null)
        {
            result = new IPSensorItem();
            result.ID = String.valueOf(ID);
            FindAndRemoveSelected(result);
            Items.add(result);            
        }

        // The name is joined as "meter name: value name", and the unit tag here is Unit rather
        // than Units.
        result.Name = ParseElement(meter, "Name", result.Name)+": "+ParseElement(node, "Name", result.Name);
        result.UnitType = ParseElement(node, "Unit", result.UnitType);
        result.AlarmState = ParseElement(node, "State", result.AlarmState);
        result.Value = ParseElement(node, "Value", result.Value);
        result.IPSensor = this;

        return result;
    }
    
    /**
     * Stays true until the log has been read once, or until the model is known not to need one.
     */
    private boolean needSPILog = true;
    
	/**
	 * Returns true only for model 34 on the call that reads the whole log. Model -1 leaves
	 * needSPILog true, so the log is tried again on a later call. Any other model switches the log
	 * off for good.
	 */
	@Override
	public boolean UpdateFromLog()
	{
		boolean result = false;
		
		if (!needSPILog)
			return result;
		
		LastDate = new Date();
		
		switch (Model)
		{
			case -1:
				break;
		
			case 34:
			{				
				String file = "/spilog.bin";
				HttpEntity entity = null;
				try
		        {
					long lastTime = 0;
					
		            URL baseUrl = new URL(URI);
		            // Keeps the protocol, host and port of URI but replaces its path and query
		            // with /spilog.bin. Credentials set earlier by UpdateFromURL stay on the
		            // shared client and apply here too.
		            URL url = new URL(baseUrl.getProtocol(), baseUrl.getHost(), baseUrl.getPort(), file);
		            if (url.getUserInfo() != null)
		                httpClient.getCredentialsProvider().setCredentials(new AuthScope(null, AuthScope.ANY_PORT), new UsernamePasswordCredentials(url.getUserInfo()));
		            String urls = url.toString();
		            HttpGet httpcmd = new HttpGet(urls);
		
		            HttpResponse response = httpClient.execute(httpcmd);
		
		            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
		            {
		                Title = String.format("%d: %s", response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
		                SensorError = true;
		                EntityUtils.consumeQuietly(response.getEntity()); // frees the connection for the next poll
		            }
		            else
		            {
		                entity = response.getEntity();
		
		                if (entity == null)
		                {
		                    Title = "Empty response from server";
		                    SensorError = true;
		                }
		                else
		                {
		                	// Each record starts with a length byte counting the whole record,
		                	// then a type byte, then a 4-byte little-endian time in seconds.
		                	// Groups follow, each made of an item-type byte, a count byte and
		                	// count entries of four bytes: a 16-bit little-endian id and a 16-bit
		                	// little-endian value.
		                	InputStream stream = entity.getContent();
		                	while (true)
		                	{
		                		int b = stream.read();
		                		if (b == -1)
		                			break;
		                		
		                		int type = stream.read();
		                		//Время
		                		int t1 = stream.read();
		                		int t2 = stream.read();
		                		int t3 = stream.read();
		                		int t4 = stream.read();
		                		// t4 is widened to long so that a top byte of 128 or more does not
		                		// turn the time negative. For example, bytes 10 00 00 00 give 16
		                		// seconds, which is 16000 ms.
		                		long time = ((((long)t4 << 24) + (t3 << 16) + (t2 << 8) + t1)*1000L);
		                		if (time > lastTime)
		                			lastTime = time;
		                		Date datetime = new Date(time);
		                		
		                		//Длина
		                		b -= 6;
		                		
		                		// b holds the bytes left in the record after the 6-byte header:
		                		// each group header uses 2 and each entry uses 4.
		                		while (b > 0)
		                		{
		                			int iType = stream.read();
		                			if (iType == -1)
		                				break;
		                			int count = stream.read();
		                			if (count == -1)
		                				break;
		                			b -= 2;
		                			int last = count;
		                			for (int i = 0; i < count; i++)
		                			{
		                				int id = stream.read() + (stream.read() << 8);
		                				int value = stream.read();
		                				last = stream.read();
		                				// For example, value bytes 34 12 give 0x1234, which is
		                				// 4660.
		                				value += last << 8;
		                				b -= 4;
		                				// A -1 here means the stream has ended. It stops this
		                				// group, then the break after the loop stops the record,
		                				// and the next length read returns -1 and ends the outer
		                				// loop.
		                				if (last == -1)
		                					break;
		                				
		                				// Only type 0 records with an item type below 3 are
		                				// stored, matched to items by exact ID text; all other
		                				// entries are read and skipped.
		                				if (type == 0)
		                				{
		                					//Логирование/Онлайн
		                					if (iType < 3)
		                					{
			                					for (IPSensorItem item: Items)
			                						if (item.ID.equals(String.valueOf(id)))
			                							item.TemporaryLog.add(new TemporaryDataRecord(time, value));
		                					}
		                				}
		                			}
		                			if (last == -1)
		                				break;
		                		}
		                	}		
		                	//Эмуляция END на 1 мс позже последнего
		                	for (IPSensorItem item: Items)
		                	{
		                		// The end marker, with value -9999, is added only to items that
		                		// hold at least one log record.
		                		if (item.TemporaryLog.size() > 0)
		                			item.TemporaryLog.add(new TemporaryDataRecord(lastTime + 1, -9999));
		                	}
		                	stream.close();
		                	// Cleared only after the whole stream was read, so later calls skip
		                	// the download.
		                	needSPILog = false;
		                }
		            }
		        }
		        catch (Exception e)
		        {
		            Title = "Data parsing error @ log";
		            // needSPILog stays true so the next call retries; SensorError is not changed
		            // here.
		            needSPILog = true;
		            EntityUtils.consumeQuietly(entity); // frees the connection for the next poll
		        }
		        result = !needSPILog;
			}
			break;
		
			case 45:
			{
				needSPILog = false;
			}
			break;
			
			default:
				needSPILog = false;
				break;
		}
        
        return result;
	}
	
	/**
	 * httpParams is used only by the constructor, and the single client is reused by every request
	 * in both update methods.
	 */
	private HttpParams httpParams = new BasicHttpParams();
    private DefaultHttpClient httpClient = new DefaultHttpClient();
}
