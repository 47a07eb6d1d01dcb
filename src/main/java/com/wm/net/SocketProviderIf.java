package com.wm.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * NetURLConnection calls setup and setRandomGenerator before newSocket. Through a proxy it reads
 * the socket streams for CONNECT before turning auto handshake back on.
 */
public interface SocketProviderIf {

    /**
    * Returns true if the connection attempt should be retried after the
    * given error.
    */
    public boolean handleIOException(IOException e);

    /**
    * Prepares the provider before use.
    */
    public void setup() throws Exception;

    public Object newRandomGenerator();

    public void setRandomGenerator(Object g);

    public void setAutoHandshake(boolean b);

    public Socket newSocket(String host, int port) throws IOException;

    public boolean startHandshake() throws IOException;

    public InputStream getSocketInputStream() throws IOException;

    public OutputStream getSocketOutputStream() throws IOException;
}
