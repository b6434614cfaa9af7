package cz.elvenor;

import java.util.Date;

/**
 * One row from the SMS content provider, built in SMSActivity.updateMessages.
 */
public class SMS {
	public boolean out; // false - prijata, true - odeslana
	public Date sent;
	public String body;
	public boolean delivered;

}
