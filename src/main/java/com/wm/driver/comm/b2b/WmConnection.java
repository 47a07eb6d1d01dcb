package com.wm.driver.comm.b2b;

import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;
import com.wm.io.comm.ILinkListener;
import com.wm.io.comm.IMessageHandler;

import java.util.Properties;

/**
 * Encapsulates a logical connection between remote Server endpoint. This interface acts as
 * a facade to simplify the use of the framework for most developers.
 */
public interface WmConnection {

	/**
	 * The special timeout value (0) which instructs the framework to wait forever.
	 * Used with the receive method.  
	 * @see #receive(java.lang.String, long)
	 */
	public static final int WAIT_FOREVER=0;

	/**
	 * Closes the current connection.
	 */
	public void disconnect();

	/**
	 * Returns a corresponding connection parms instance used to establish
	 * this connection object
	 */
	public WmConnectionParms getConnectionParms();

	/**
	 * Used in conjunction with the send method, receive blocks until a message is received, or the timeout value can be used to force the framework to return.
	 * @see #send(java.lang.String,java.util.Properties,com.wm.data.IData) 
	 * @param correlID
	 * @param timeOut
	 * @return an IData corresponding to the message received
	 * @throws ServiceException
	 */
	public IData receive(String correlID, long timeOut) throws ServiceException;

	/**
	 * This method registers a message handler for a specific command.
	 */
	public void registerMessageHandler(String command, IMessageHandler msgHandler);

	/**
	 * Used to send a message to the remote Server without waiting for the reply.
	 * @param service
	 * @param oob
	 * @param data
	 * @return the id to pass to receive for the reply
	 * @throws ServiceException
	 */
	public String send(String service, Properties oob, IData data) throws ServiceException;

	/**
	 * Sends the given request data to the connected server without returning a
	 * correlation ID.
	 * @param service name of service to invoke
	 * @param oob out-of-band data
	 * @param data service input data
	 * @throws ServiceException
	 */
	public void sendOnly(String service, Properties oob, IData data) throws ServiceException;

	/**
	 * Used to send a message synchronously to the remote Server and receives the reply.
	 * @param service
	 * @param oob
	 * @param data
	 * @return an instance of a corresponding IData object
	 * @throws ServiceException
	 */
	public IData sendReceive(String service, Properties oob, IData data) throws ServiceException;

	/**
	 * This method registers a handler to be called when unmatched messages are received
	 */
	public void setDefaultHandler(IMessageHandler msgHandler);

	/**
	 * Registers a link listener for this connection object. The link listener is passed notifications
	 * for link loss and recovery as well as asynchronous exceptions
	 * @param l
	 */
	public void setLinkListener(ILinkListener l);

	/**
	 * This method should be called to 'connect' to the remote endpoint using the specified parmeters.
	 */
	public void setLinkReady();

	/**
	 * Takes the same command string given to registerMessageHandler. TestClient calls setLinkReady
	 * right after creating a connection and before sending, and in common mode several threads
	 * send on one instance.
	 */
	public void unRegisterMessageHandler(String command);
}
