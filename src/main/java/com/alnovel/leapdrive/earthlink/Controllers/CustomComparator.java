/*
 * Orders item maps alphabetically by their "CIName" string, ignoring case; both maps need a
 * non-null name.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import java.util.Comparator;
import java.util.HashMap;

class CustomComparator implements Comparator {	
	public int compare(Object o1,Object o2) {
		 
		String name1 = (String)((HashMap<String, Object>)o1).get("CIName");
		String name2 = (String)((HashMap<String, Object>)o2).get("CIName");
		
		return name1.compareToIgnoreCase(name2);
    }
}
