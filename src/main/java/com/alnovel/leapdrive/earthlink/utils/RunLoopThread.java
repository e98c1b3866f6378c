/*
 * Runs method calls by name from a queue. Any thread calls performMethod, which adds a message to
 * a FIFO queue under a shared lock and signals a condition. The thread that calls runUntilDate
 * takes messages one at a time and invokes each through Utils.invokeMethod until the given time
 * passes. Messages still queued at the deadline stay for the next runUntilDate call.
 */
package com.alnovel.leapdrive.earthlink.utils;

import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public abstract class RunLoopThread extends Thread {
    
    protected final int PERFORM_METHOD = 1;
    
    private Queue<QueueMessage> mMessagesQueue;
    private ReentrantLock mQueueLock;
    private Condition mHasMessages;
    
    public RunLoopThread() {
        mMessagesQueue = new LinkedList<QueueMessage>();
        mQueueLock = new ReentrantLock();
        mHasMessages = mQueueLock.newCondition();
    }
    
    public void runUntilDate(Date until) {
        while (System.currentTimeMillis() < until.getTime()) {
            mQueueLock.lock();
            try {
                // Waiting ends when a message is present or the deadline passes; in the second
                // case poll yields null and the outer loop ends.
                while (mMessagesQueue.size() == 0 && System.currentTimeMillis() < until.getTime()) {
                    mHasMessages.awaitUntil(until);
                }
                QueueMessage msg = mMessagesQueue.poll();
                // The lock is released before processing so other threads can enqueue while a
                // method runs. The finally block unlocks only if an exception came before this
                // line.
                mQueueLock.unlock();
                if (msg != null) {
                    processMessage(msg);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop continues until the deadline.
                Thread.currentThread().interrupt();
            } finally {
                if (mQueueLock.isHeldByCurrentThread()) {
                    mQueueLock.unlock();
                }
            }
        }
    }
    
    public void performMethod(String methodName) {
        QueueMessage msg = new QueueMessage(PERFORM_METHOD, new Object[]{methodName});
        enqueueMessage(msg);
    }
    
    public void performMethod(String methodName, Object receiver) {
        QueueMessage msg = new QueueMessage(PERFORM_METHOD, new Object[]{methodName, receiver});
        enqueueMessage(msg);
    }
    
    public void performMethod(String methodName, Object receiver, Object[] argv) {
        QueueMessage msg = new QueueMessage(PERFORM_METHOD, new Object[]{methodName, receiver, argv});
        enqueueMessage(msg);
    }
    
    protected void processMessage(QueueMessage msg) {
        try {
            switch (msg.messageType) {
                case PERFORM_METHOD: {
                    String methodName = (String) msg.messageData[0];
                    // One item means the method is invoked on this thread object; a second item
                    // gives the receiver and a third the argument array. For example,
                    // performMethod("m", obj) runs m on obj with a null argv.
                    Object receiver = msg.messageData.length == 1 ? this : msg.messageData[1];
                    Object[] argv = null;
                    if (msg.messageData.length == 3) {
                        argv = (Object[]) msg.messageData[2];
                    }
                    Utils.invokeMethod(receiver, methodName, argv);
                    break;
                }
            }
        } catch (Exception e) {
            // Invocation failures are printed and dropped, so the loop continues.
            e.printStackTrace();
        }
    }
    
    private void enqueueMessage(QueueMessage message) {
        mQueueLock.lock();
        mMessagesQueue.offer(message);
        mHasMessages.signal();
        mQueueLock.unlock();
    }
    
    protected static class QueueMessage {
        public int messageType;
        public Object[] messageData;
        
        public QueueMessage(int type, Object[] data) {
            messageType = type;
            messageData = data;
        }
    }
}
