/*
 * Listens on the loopback interface at port mPort and runs a new Connection on a thread pool for
 * each accepted client, until an exception ends the loop. Each Connection reads the static remote
 * host and port from here.
 */
package com.alnovel.leapdrive.earthlink.httpproxy;

import android.util.Log;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HTTPServer implements Runnable {
    
    public static String TAG = "HTTP_Proxy_Server";
    
    static int              mPort   = 8080;
    
    public static int       RemotePort = 443;
    public static String    RemoteHost = "services.storage.example";
    /**
     * Declared volatile so that pool threads see the value written by the accept thread.
     */
    public static volatile int socketInProcess;
    
    @Override
    public void run() {
        main();
    }
    
    public static void main() {
        try {
            ServerSocket server = new ServerSocket(mPort, 0, InetAddress.getLoopbackAddress());
            // Because the queue is unbounded, the pool never grows past its five core threads, and
            // any further relays wait in the queue.
            ThreadPoolExecutor tpe = new ThreadPoolExecutor(5, 20, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            while (true) {
                Socket client = server.accept();
                Log.e(TAG, "ACCEPTED CLIENT : " + client.toString() + " " + client.hashCode());
                
                Connection c = new Connection(client);
                tpe.execute(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
