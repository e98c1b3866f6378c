package com.alnovel.leapdrive.earthlink.Common;

import android.util.Log;

import java.util.HashMap;
import java.util.Observable;

/**
 * Implementation of a generic observable object - with notify call
 */
class myObservable extends Observable {

    /**
     * Observable skips notification unless the changed flag is set, and clears the flag
     * afterwards.
     */
    @Override
    public void notifyObservers(Object data) {
        setChanged();
        Log.d("NotificationCenter", "Observers notified with " + ((HashMap) data).get("name"));
        super.notifyObservers(data);
    }
}
