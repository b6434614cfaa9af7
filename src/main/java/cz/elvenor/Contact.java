/*
 * Holds one contact with three parallel number lists, where the same index gives number, id and
 * type. default_number picks the number to call. Contacts sort case-insensitively by name.
 */
package cz.elvenor;

import java.io.Serializable;
import java.util.ArrayList;

public class Contact implements Comparable<Contact>, Serializable {
	private static final long serialVersionUID = -1534762057629784914L;
	int id;
    String name;
    int default_number=0;
    ArrayList<String> numbers=new ArrayList<String>();
    ArrayList<Integer> number_ids=new ArrayList<Integer>();
    ArrayList<Integer> number_types=new ArrayList<Integer>();
    String email;
    boolean checked=true;
    
    /**
     * name must be non-null on both sides.
     */
    public int compareTo(Contact item){
      return name.compareToIgnoreCase(item.name);
    }
}
