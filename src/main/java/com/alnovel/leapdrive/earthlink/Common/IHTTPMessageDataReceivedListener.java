/*
 * Callbacks made while a stream is read: header parsed, each later body chunk, and whether to
 * stop.
 */
package com.alnovel.leapdrive.earthlink.Common;

import java.util.Map;

public interface IHTTPMessageDataReceivedListener {

	public abstract void headerComplete(byte[] data, Map<String, String> headers);

	public abstract void dataReceived(byte[] data, Map<String, String> headers);

	public abstract boolean shouldTerminate();

}
