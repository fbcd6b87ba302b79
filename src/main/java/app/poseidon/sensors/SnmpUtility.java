package app.poseidon.sensors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

/**
 * Reads one agent over SNMP with a community string: a GET of one OID, or a walk of a subtree.
 * Each call opens and closes its own UDP session.
 */
public class SnmpUtility
	{
	public static final int VERSION_1 = SnmpConstants.version1;

	private final int version;
	private final String host;
	private int port = 161;

	public SnmpUtility(int version, String host)
		{
		this.version = version;
		this.host = host;
		}

	public void setSnmpPort(int port)
		{
		this.port = port;
		}

	private CommunityTarget<UdpAddress> target(String community)
		{
		CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(new UdpAddress(host + "/" + port), new OctetString(community));
		target.setVersion(version);
		target.setTimeout(1500);
		target.setRetries(1);
		return target;
		}

	/**
	 * Throws when the agent does not answer or reports an error, e.g. noSuchName for an unknown OID.
	 */
	public Variable get(OID oid, String community) throws IOException
		{
		Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
		try
			{
			snmp.listen();
			PDU pdu = new PDU();
			pdu.setType(PDU.GET);
			pdu.add(new VariableBinding(oid));
			ResponseEvent<UdpAddress> event = snmp.send(pdu, target(community));
			PDU response = event.getResponse();
			if(response == null)
				throw new IOException("No answer from " + host + ":" + port);
			if(response.getErrorStatus() != PDU.noError)
				throw new IOException(response.getErrorStatusText());
			Variable value = response.get(0).getVariable();
			if(value.isException())
				throw new IOException(value.toString());
			return value;
			}
		finally
			{
			snmp.close();
			}
		}

	/**
	 * Every binding under the OID, in the agent's order.
	 */
	public List<VariableBinding> walk(OID oid, String community) throws IOException
		{
		Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
		try
			{
			snmp.listen();
			TreeUtils tree = new TreeUtils(snmp, new DefaultPDUFactory(PDU.GETNEXT));
			List<VariableBinding> result = new ArrayList<VariableBinding>();
			for(TreeEvent event : tree.getSubtree(target(community), oid))
				{
				if(event.isError())
					throw new IOException(event.getErrorMessage());
				if(event.getVariableBindings() != null)
					for(VariableBinding binding : event.getVariableBindings())
						result.add(binding);
				}
			return result;
			}
		finally
			{
			snmp.close();
			}
		}
	}
