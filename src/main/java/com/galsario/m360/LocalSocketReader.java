/*
 * Runs on its own thread, connecting a LocalSocket to socketPath and copying what it reads into
 * java.pcm at the root of external storage. run connects and opens the file, then reads chunks
 * until end of stream or a read error. It then closes the file and goes round the outer loop to
 * connect again. close, called from another thread, shuts down and closes the socket.
 */
package com.galsario.m360;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Environment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalSocketReader extends Thread {
    private final Logger log = LoggerFactory.getLogger("ST-M360");
    /**
     * Reads use only the first 2048 bytes of this 4096-byte buffer.
     */
    final int bufferSize = 4096;
    byte buffer[] = new byte[bufferSize];
    /**
     * Public and static so it can be changed before the thread starts; the one-argument
     * LocalSocketAddress constructor resolves it in the abstract namespace.
     */
    public static String socketPath = "/test/socket/localNativeServer";
    int bytesRead = 0;
    int totalBytes = 0;
    int writeCount = 0;
    private volatile boolean stopRequested ;
    private final LocalSocket socket;

    /**
     * Closing the socket makes a blocked read in run fail, which ends its inner loop. The
     * interrupt hits the calling thread, not this reader, and stopRequested stays false. run's
     * outer loop ends only by break, on a connect exception or a null socket.
     */
    public void close(){
        try {
            socket.shutdownInput();
            socket.shutdownOutput();
            socket.close();
        } catch (IOException e) {
            log.warn("Failed to close client - {}", e.getMessage());
        }
        Thread.currentThread().interrupt();
    }

    public LocalSocketReader() {
        socket = new LocalSocket();
        stopRequested = false;
    }
    public void run() {
        InputStream input = null;
        FileOutputStream fos = null;

        // FileOutputStream truncates this same path on each connection, so every reconnect
        // overwrites the previous capture.
        String fileName =Environment.getExternalStorageDirectory().getAbsolutePath() + "/java" + ".pcm";
        while(false == stopRequested) {
            if(null != socket) {
                try {
                    log.debug("begins to connect()");
                    socket.connect(new LocalSocketAddress(socketPath));
                } catch (Exception e) {
                    log.error("connect() failed!!!");
                    e.printStackTrace();
                    break;
                }
                log.debug("connected to server:{}",socketPath);

                try{
                    input = socket.getInputStream();
                } catch(IOException e) {
                    log.error("getInputStream() failed!!!");
                    e.printStackTrace();
                    // A failed getInputStream goes back to the top of the outer loop and connects
                    // again.
                    continue;
                }

                try {
                    fos = new FileOutputStream(fileName) ;
                }catch (FileNotFoundException e) {
                    log.warn("Failed - {}", e.getMessage());
                    fos = null;
                }

                while(null != socket) {
                    try{
                        bytesRead = input.read(buffer, 0, 2048);
                    } catch(IOException e) {
                        log.error("there is an exception when reading socket");
                        e.printStackTrace();
                        break;
                    }
                    // read returns -1 only at end of stream; a return of 0 is logged and writes
                    // nothing.
                    if(bytesRead>= 0){
                        log.debug("Receive data from socket, bytesRead:{}",bytesRead);
                        try {
                            // Without an output file the data is read and dropped.
                            if (fos != null) {
                                fos.write(buffer,0,bytesRead);
                            }
                        } catch (IOException e) {
                            log.warn("Failed - {}", e.getMessage());
                        }
                    } else {
                        // end of stream
                        break;
                    }
                }
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    log.warn("Failed to close output stream - {}", e.getMessage());
                }
            } else {
                log.error("The localSocket client is NULL !!!");
                stopRequested = true;
                break;
            }
        }
        log.debug("The LocalSocketJavaClient thread is going to stop !!!");
        if(null != socket) {
            try {
                socket.close();
            } catch (IOException e) {
                log.warn("Failed to close client - {}", e.getMessage());
            }
        }
    }


}
