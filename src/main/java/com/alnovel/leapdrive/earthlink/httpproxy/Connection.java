/*
 * Relays one local client to the remote HTTPS service. It opens a TLS socket to
 * HTTPServer.RemoteHost and RemotePort, parses the client's request as an HTTPMessage and sends
 * it, then copies response bytes back to the client in chunks until the remote side ends its
 * stream. Each instance is built on the accepting thread and then run on a pool thread. The
 * constructor stores its client socket's hash in the shared HTTPServer.socketInProcess, and the
 * copy loop checks that value, so an older relay stops forwarding once a newer client is accepted.
 */
package com.alnovel.leapdrive.earthlink.httpproxy;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import com.alnovel.leapdrive.earthlink.HTTPMessage;
import com.alnovel.leapdrive.earthlink.utils.Utils;

class Connection implements Runnable {
    
    public static String TAG = "HTTP_Proxy_Server";
    
    private Socket mSocket;
    
    public Connection(Socket inSocket) {
        Log.e(TAG, "Connection created");
        this.mSocket = inSocket;
        // This runs on the accepting thread before the task is queued, so socketInProcess follows
        // accept order even when pool threads start later.
        HTTPServer.socketInProcess = inSocket.hashCode();
    }
    
    @Override
    public void run() {
        try {
            Log.e(TAG, "Connection START executing");
            // A read from the client that blocks for more than 60 seconds throws
            // SocketTimeoutException, which respondTo catches, ending the relay.
            mSocket.setSoTimeout(60000);
            mSocket.setSoLinger(true, 60000);
            this.respondTo(mSocket);
            // respondTo catches its own exceptions, so the client socket is closed here after both
            // finished and failed relays.
            mSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e(TAG, "Connection END executing");
    }
    
    public void respondTo(Socket clientSide) {
        Socket serverSide = null;
        try {
            // The check against this value runs only between reads, so a remote read that is
            // already blocked completes before the loop can stop.
            int currentSocket = clientSide.hashCode();
            
            SocketFactory sf = SSLSocketFactory.getDefault();
            serverSide = sf.createSocket(HTTPServer.RemoteHost, HTTPServer.RemotePort);
            Utils.verifyHostName(serverSide, HTTPServer.RemoteHost);
            
            OutputStream out_movistar = serverSide.getOutputStream();
            
            InputStream in_local = clientSide.getInputStream();
            
            Log.d(TAG, "start writing local -> remote");
            // The request is read whole, its header and a body of Content-Length bytes, however
            // it arrives, and sent on.
            HTTPMessage request = HTTPMessage.createFromInputStreamWithBaseURL(in_local,
                    new URL("https", HTTPServer.RemoteHost, HTTPServer.RemotePort, "/"));
            request.serializedMessage().writeTo(out_movistar);
            out_movistar.flush();
            Log.d(TAG, "end writing local -> remote");
            
            InputStream  in_movistar = serverSide.getInputStream();
            OutputStream out_local   = clientSide.getOutputStream();
            
            Log.d(TAG, "start writing remote -> local");
            int buffersize = 1500;
            byte[] readBytes = new byte[buffersize];
            // Stops as soon as a newer connection has been accepted
            while ((HTTPServer.socketInProcess == currentSocket)) {
                int readCount = in_movistar.read(readBytes, 0, buffersize);
                if (readCount == -1) {
                    break;
                } else {
                    out_local.write(readBytes, 0, readCount) ;
                }
            }
            Log.d(TAG, "end writing remote -> local");
            
            in_movistar.close();
            // Closed only now: closing a TLS socket's stream closes the socket.
            out_movistar.close();
            serverSide.close();
            
            in_local.close();
            out_local.flush();
            out_local.close();
            
        } catch (Exception e) {
            // Any failure, including a read timeout, ends the relay here; the remote socket is
            // closed with its streams.
            Log.w(TAG, "Responder exiting with exception : " + e.getMessage());
            Utils.silentClose(serverSide);
        }
        return;
    }
}
