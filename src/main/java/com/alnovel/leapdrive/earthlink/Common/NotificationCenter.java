package com.alnovel.leapdrive.earthlink.Common;

import android.util.Log;

import java.util.HashMap;

public class NotificationCenter {
	private static HashMap<String, myObservable> NotificationsList = new HashMap<String, myObservable>();
	public static void addObserver(java.util.Observer n,String s){
		if(!NotificationsList.containsKey(s))//if it is not there then 
		{
			NotificationsList.put(s,new myObservable());//create the notification
		}
		NotificationsList.get(s).addObserver(n);//then either way add the observer
	}
	public static void removeObserver(java.util.Observer n,String s)
	{
		//If the notification list contains this name then
		if(NotificationsList.containsKey(s))
		{
			//remove the observer from the notification with the name s
			NotificationsList.get(s).deleteObserver(n);
		}
	}
	public static void postNotification(String s,Object data)
	{		
		Log.d("NotificationCenter","posted notification with name "+s);
		//if the notification list contains the notification that we're trying to post 
		if(NotificationsList.containsKey(s))
		{
			if(data==null)
			{
				data=new HashMap<String,Object>();
			}
			((HashMap<String,Object>)data).put("name", s);
			//send the notice out to the respective observers 
			NotificationsList.get(s).notifyObservers(data);
		}
	}
}
