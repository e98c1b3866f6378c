/*
 * Callbacks while a message is read: header done, each later chunk, and a stop check.
 */
package com.alnovel.leapdrive.earthlink;

import java.util.Map;

public interface IHTTPMessageDataReceivedListener {
	public void dataReceived(final byte[] bytes, final Map<String, String> headers);
	public void headerComplete(final byte[] bytes, final Map<String, String> headers);
	public boolean shouldTerminate();
}
