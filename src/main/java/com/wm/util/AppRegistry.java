/*
 * Runs a small TCP server on the loopback address, on a daemon thread the constructor starts, so
 * separate processes can check whether an identifier is already claimed. Each connection carries
 * one line of the form "type: identifier". An "init" request is answered DENIED if the
 * identifier's stored time is under 2000 ms old; otherwise the current time is recorded and OK is
 * sent. An "update" request refreshes the time, and a "quit" request removes the entry. run keeps
 * accepting connections until stop() closes the socket and clears socket_.
 */
package com.wm.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.HashMap;

/**
 * A very simple means for discovering if another running instance of
 * a complicated app is still running or not.
 *
 */
public class AppRegistry
    implements Runnable
{

    public static boolean DEBUG = false;

    /**
     * Age limit in milliseconds; an init for an identifier stamped more recently than this is
     * denied.
     */
    private static final int MAXIMUM_TIME = 2000;

    private HashMap info_ = new HashMap();
    /**
     * Writer for the current connection, set by readConnection and used by ok() and deny() to send
     * the single reply; closing it ends the response.
     */
    private PrintWriter out_ = null;
    private int port_;
    private volatile ServerSocket socket_ = null;

    public AppRegistry(String iden, int port)
    {
        // Long.MAX_VALUE makes now minus the stamp negative, so it is below MAXIMUM_TIME. An init
        // for this instance's own identifier is therefore denied for as long as the entry exists.
        info_.put(iden, new Long(Long.MAX_VALUE));
        port_ = port;
        Thread t = new Thread(this);
        t.setDaemon(true);
        t.start();
    }

    protected void closeConnection(Socket connection, BufferedReader in)
    {
        try {
            if (in != null) in.close();
            if (out_ != null) out_.close();
            if (connection != null) connection.close();
        }
        catch(IOException ioe) {
            if (DEBUG) ioe.printStackTrace(System.out);
        }
    }

    /**
     * Display the specified String
     *
     */
    protected static void debugPrint(String msg)
    {
        if (DEBUG || UniqueApp.DEBUG) {
            UniqueApp.debugPrint(msg);
        }
    }

    protected void deny()
    {
        debugPrint("REG  denying");
        out_.print("DENIED");
        out_.close();
    }

    protected void handleInit(String identifier)
    {
        Object when = info_.get(identifier);
        if (when == null) {
            update(identifier);
        }
        else {
            // For example, with a stored stamp of 1000: at now=2500 the age is 1500, so the
            // request is denied; at now=3500 the age is 2500, so the stamp is refreshed and OK is
            // sent.
            if (withinMaximum((Long)when)) {
                deny();
            }
            else {
                update(identifier);
            }
        }
    }

    protected void ok()
    {
        debugPrint("REG  oking");
        out_.print("OK");
        out_.close();
    }

    protected void openSocket()
    {
        try {
            debugPrint("REG  running socket server on port "+port_);
            // Clients connect to localhost, so the registry listens on the loopback address only.
            socket_ = new ServerSocket(port_, 50, java.net.InetAddress.getLoopbackAddress());
            // With no client for 3 s, accept() throws SocketTimeoutException, which is an
            // IOException. That ends readConnection, and run then re-checks socket_, so a stop()
            // is noticed within this interval.
            socket_.setSoTimeout(3000);
        }
        catch(IOException ioe) {
            if (DEBUG) ioe.printStackTrace(System.out);
            debugPrint("REG  failed to open socket");
            socket_ = null;
        }
    }

    protected void processConnection()
    {
        Socket connection = null;
        BufferedReader in = null;

        // readConnection serves connections in a loop until an IOException, such as the accept
        // timeout or a closed socket, ends it.
        readConnection(connection, in);
        closeConnection(connection, in);
    }

    protected void processLineReceived(String line)
    {
        debugPrint("REG  processLineReceived("+line+")");
        // A null line (the client closed without sending anything) or a line without ": " gets no
        // reply at all.
        int pos = ((line == null) ? -1 : line.indexOf(": "));
        if (pos != -1) {
            String type = line.substring(0, pos);
            // For example, "init: app1" gives the type "init" and the identifier "app1".
            String identifier = line.substring(pos + 2);
            if (type.equals("init")) // returns OK or DENIED
            {
                handleInit(identifier);
            }
            else
            if (type.equals("update")) // returns OK
            {
                update(identifier);
            }
            else
            if (type.equals("quit")) // returns OK
            {
                quit(identifier);
            }
            else
                debugPrint("REG  unknown type: '"+type+
                            "' in line: '"+line+"'");
        }
    }

    protected void quit(String identifier)
    {
        debugPrint("REG  quit("+identifier+")");
        info_.remove(identifier);
        ok();
        debugPrint("REG  quit("+identifier+"): "+info_);
    }

    protected void readConnection(Socket connection, BufferedReader in)
    {
        // stop() may clear socket_ at any time; a closed socket ends accept() with an exception.
        ServerSocket server = socket_;
        if (server == null)
            return;
        try {
            while (true) {
                debugPrint("REG  thread is "+Thread.currentThread()
                           +": waiting on socket");
                connection = server.accept();
                debugPrint("REG  accepted from socket");
                in = new BufferedReader(
                         new InputStreamReader(
                           connection.getInputStream()));
                out_ = new PrintWriter(
                           new OutputStreamWriter(
                             connection.getOutputStream()));
                
                String line = in.readLine();
                debugPrint("REG  read line: "+line);
                processLineReceived(line);
                // One request is handled per connection, so each socket is closed right after its
                // reply.
                closeConnection(connection, in);
            }
        }
        catch(IOException ioe) {
            if (DEBUG) ioe.printStackTrace(System.out);
            closeConnection(connection, in);
        }
    }

    /**
     * The run method handles the incoming requests.
     *
     */
    public void run()
    {
        debugPrint("REG  running");

        openSocket();

        if (socket_ != null) {
            // socket_ is volatile, so the clear done by stop() on another thread ends this loop.
            while (socket_ != null) {
                processConnection();
            }
        }
        else {
            debugPrint("REG  no socket");
        }
        debugPrint("REG  stopped");
    }

    public void stop()
    {
        debugPrint("REG  stopping");
        try {
            ServerSocket server = socket_;
            if (server != null) server.close();
        }
        catch(IOException ioe) {
        }
        // The clear comes after close(), so a blocked accept() fails at once and run's loop then
        // sees null.
        socket_ = null;
    }

    protected void update(String identifier)
    {
        Date now = new Date();
        info_.put(identifier, new Long(now.getTime()));
        ok();
    }

    protected boolean withinMaximum(Long when)
    {
        Date now = new Date();
        long nowTime = now.getTime();
        return (nowTime - when.longValue()) < MAXIMUM_TIME;
    }
}
