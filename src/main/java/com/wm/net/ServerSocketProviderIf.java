/*
 * Contract for a pluggable provider of listening sockets: newServerSocket takes a port and
 * backlog, and accept yields a Socket.
 */
package com.wm.net;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public interface ServerSocketProviderIf {

    /**
    * Prepares the provider before use.
    */
    void setup() throws Exception;

    ServerSocket newServerSocket(int port, int backlog) throws IOException;

    Socket accept() throws IOException;
}
