/*
 * Serializable account details: name, email, credit, an API status starting at STATUS_UNKNOWN, and
 * active and bonus flags.
 */
package cz.elvenor;

import java.io.Serializable;

public class UserInfo implements Serializable{

	private static final long serialVersionUID = -9204734288016750011L;
	
	String firstName;
	String lastName;
	String email;
	float credit;
	int status = API.STATUS_UNKNOWN;
	
	boolean active = false;
	boolean bonus_can = false;
}
