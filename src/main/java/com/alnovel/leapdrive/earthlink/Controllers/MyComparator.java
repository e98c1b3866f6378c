/*
 * Orders maps by their "name" value: first letters ignoring case, then first letters with case,
 * then whole names ignoring case, so "Apple" sorts before "apple".
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import java.util.Comparator;
import java.util.HashMap;

class MyComparator implements Comparator{
	public int compare(Object object1, Object object2){
	String name1 = (String)((HashMap<String, Object>)object1).get("name");
	String name2 = (String)((HashMap<String, Object>)object2).get("name");
	int result = name1.substring(0,1).compareToIgnoreCase(name2.substring(0,1));
	if (result == 0){
		result = name1.substring(0,1).compareTo(name2.substring(0,1));
		if (result == 0)
			result = name1.compareToIgnoreCase(name2);
		}
	return result;
	}
}
