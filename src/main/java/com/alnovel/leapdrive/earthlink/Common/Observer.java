/*
 * Callbacks a producer uses to feed, wake and finish LocalReadCache.
 */
package com.alnovel.leapdrive.earthlink.Common;

public interface Observer {
	void signal();
	void downloadComplete(Integer cancelled);
	void pushDataOntoStream(byte[] buffer);
}
