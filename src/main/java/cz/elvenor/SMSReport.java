/*
 * Delivery report that pairs an API provider id with a delivered flag.
 */
package cz.elvenor;

public class SMSReport {
	
	public String provider_id;
	public boolean delivered;

}
