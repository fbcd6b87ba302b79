/*
 * Plain holder of seven package-private strings, visible only within this package.
 */
package app.poseidon.helpers;

public class SNMPDescription
	{
	String Descr;
	String Name;
	String ObjectLink;
	String Location;
	String Contact;
	String Services;
	String Uptime;
	}
