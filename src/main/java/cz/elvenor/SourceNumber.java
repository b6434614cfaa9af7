/*
 * Sender number and name, with flags for allowing calls and SMS.
 */
package cz.elvenor;

public class SourceNumber{
	
	public String msisdn;
	public String name;
	public boolean canCall = false;
	public boolean canSMS = false;
	
}
