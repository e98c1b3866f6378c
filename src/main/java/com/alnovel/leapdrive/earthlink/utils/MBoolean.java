/*
 * Holds one mutable boolean, which is false until setvalue is called.
 */
package com.alnovel.leapdrive.earthlink.utils;

public class MBoolean{
	
	private boolean value = false;
	
	public void setvalue(boolean newvalue)
	{
		value = newvalue;
	}
	
	public boolean getvalue(){
		return value;
	}
}
