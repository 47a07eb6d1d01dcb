package com.wm.driver.comm.b2b.socket;

import com.wm.io.comm.CommException;
import com.wm.io.comm.ILink;
import com.wm.io.comm.ILinkFactory;
import com.wm.io.comm.ILinkParameters;
import com.wm.io.comm.ILinkServer;
import com.wm.util.comm.LinkParameters;

/**
 * This is a factory that creates socket Links and Link
 * Servers
 *
 *
 */
public class SocketLinkFactory implements ILinkFactory {

    // singleton instance of this factory
    private static SocketLinkFactory instance = new SocketLinkFactory();

    // cannot instantiate directly must use create
    private SocketLinkFactory() { }

    /**
     * Create a SocketLinkFactory
     */
    public static SocketLinkFactory create() {
        return instance;
    }

    // ---- ILinkFactory implementation ----

    public String getDescription() {
        return "Basic raw TCP socket connection supporting few features.";
    }

    public String[][] getSupportedParameters() {
        return new String[][] {
            { "socket.backlog", "(server) sets the TCP socket accept backlog" }
        };
    }

    public ILink openLink(ILinkParameters p)
        throws CommException {

        return new SocketLink((LinkParameters)p);
    }

    public ILinkServer startLinkServer(ILinkParameters p)
        throws CommException {

        return new SocketLinkServer((LinkParameters)p);
    }

}
