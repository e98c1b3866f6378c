/*
 * Sink that takes pushed byte chunks and a separate signal call.
 */
package com.alnovel.leapdrive.earthlink;

public interface IConsumer {
	public void pushDataOntoStream(final byte[] bytes);
	public void signal();
}
