package com.wm.driver.comm.b2b;

import com.wm.driver.comm.b2b.http.HTTPConnection;
import com.wm.driver.comm.b2b.http.HTTPLinkFactory;
import com.wm.driver.comm.b2b.http.SessionHTTPLink;
import com.wm.driver.comm.b2b.socket.SessionSocketLink;
import com.wm.driver.comm.b2b.socket.SocketConnection;
import com.wm.driver.comm.b2b.socket.SocketLinkFactory;
import com.wm.io.comm.CommException;
import com.wm.io.comm.ILink;
import com.wm.util.comm.Connection;
import com.wm.util.comm.LinkParameters;

/**
 * Opens the link the connection parameters ask for (HTTP, HTTPS or socket; with or without a
 * server session) and wraps it in a connection. The QoS travels to the link in its arguments.
 */
public class WmConnectionFactory {

	private WmConnectionFactory() {
	}

	public static WmConnection create(WmConnectionParms parms) throws CommException {
		// HTTPS is HTTP over a secure socket
		if (parms.getTransportType() == WmConnectionParms.TRANSPORT_HTTPS)
			parms.setSecure(true);
		LinkParameters lp = parms.getLinkParameters();
		ILink link;
		if (parms.getTransportType() == WmConnectionParms.TRANSPORT_SOCK) {
			if (parms.getUseSession())
				link = new SessionSocketLink(lp);
			else
				link = SocketLinkFactory.create().openLink(lp);
			return new SocketConnection(new Connection(link), parms);
		}
		if (parms.getUseSession())
			link = new SessionHTTPLink(lp);
		else
			link = HTTPLinkFactory.create().openLink(lp);
		return new HTTPConnection(new Connection(link), parms);
	}
}
