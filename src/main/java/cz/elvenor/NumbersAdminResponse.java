package cz.elvenor;

public class NumbersAdminResponse {
	
	/**
	 * Stays STATUS_UNKNOWN if never set, which callers treat as failure.
	 */
	public int status = API.STATUS_UNKNOWN;					// STATUS_OK | STATUS_NUMBER bad format | STATUS_NUMBER_FOREIGN | STATUS_NUMBER_MAX limit reached
	public String authNumber;

}
