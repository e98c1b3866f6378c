package com.alnovel.leapdrive.earthlink.Common;

import android.util.Log;

import java.util.HashMap;

public class NotificationCenter {
	private static HashMap<String, myObservable> NotificationsList = new HashMap<String, myObservable>();
	public static void addObserver(java.util.Observer observer,String name){
		if(!NotificationsList.containsKey(name))//if it is not there then 
		{
			NotificationsList.put(name,new myObservable());//create the notification
		}
		NotificationsList.get(name).addObserver(observer);//then either way add the observer
	}
	public static void removeObserver(java.util.Observer observer,String name)
	{
		//If the notification list contains this name then
		if(NotificationsList.containsKey(name))
		{
			//remove the observer from the notification with this name
			NotificationsList.get(name).deleteObserver(observer);
		}
	}
	public static void postNotification(String name,Object data)
	{		
		Log.d("NotificationCenter","posted notification with name "+name);
		//if the notification list contains the notification that we're trying to post 
		if(NotificationsList.containsKey(name))
		{
			if(data==null)
			{
				data=new HashMap<String,Object>();
			}
			((HashMap<String,Object>)data).put("name", name);
			//send the notice out to the respective observers 
			NotificationsList.get(name).notifyObservers(data);
		}
	}
}
