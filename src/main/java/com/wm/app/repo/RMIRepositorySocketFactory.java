package com.wm.app.repo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

/**
 * RMI socket factory of the repository server: the registry and the exported repository objects
 * listen only on the address of the configured host name.
 */
public class RMIRepositorySocketFactory extends RMISocketFactory
{
	private InetAddress _bindTo = null;

	/**
	 * The port is the registry's; RMI hands it (or 0 for an exported object) to
	 * createServerSocket itself.
	 */
	public RMIRepositorySocketFactory(InetAddress bindTo, int port)
	{
		_bindTo = bindTo;
	}

	public Socket createSocket(String host, int port) throws IOException
	{
		return new Socket(host, port);
	}

	public ServerSocket createServerSocket(int port) throws IOException
	{
		return new ServerSocket(port, 0, _bindTo);
	}
}
