package cz.elvenor;

public class NumbersAdminResponse {
	
	/**
	 * Stays 2 if never set, which callers treat as failure.
	 */
	public int status = 2;					// 0 ok | 4 bad format | 21 foreign number | 22 max limit reached
	public String authNumber;

}
