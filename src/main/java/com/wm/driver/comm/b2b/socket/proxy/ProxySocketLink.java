package com.wm.driver.comm.b2b.socket.proxy;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.driver.comm.b2b.socket.SocketLink;
import com.wm.io.comm.CommException;
import com.wm.io.comm.ILinkListener;
import com.wm.util.UUID;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.comm.LinkParameters;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Socket;
import java.util.Properties;

public class ProxySocketLink extends SocketLink {
  /** Socket pool status constants */
  public final int AVAIL              = 1;
  public final int INUSE              = 2;
  public static final boolean log     = true;
  private String                id;

  /** The lock held while <code>nextUUID()</code> generates an ID. */
  private static Object 				 idLock = new Object();

  /**
   * Construct as a client.
   * 
   * @param <code>lp</code> on the requested connection.
   * @throws <code>CommException</code> if something goes wrong.
   */
  public ProxySocketLink(LinkParameters lp) throws CommException {
    super(lp);
    
    id = new StringBuffer("ProxySocketLink:").append(UUID.generate()).toString();
  }
  

  /**
   * Construct as a server.
   * 
   * @param <code>socket</code> for the connection.
   * @param <code>lp</code> on the accepted connection.
   * @throws <code>CommException</code> if something goes wrong.
   */
  public ProxySocketLink(Socket socket, LinkParameters lp) throws CommException {
    super(socket, lp);
  }
  
  

  /**
   * Create an IData to be used as the request headers.
   * 
   * @param <code>props</code> supplying:
   * 
   *        <PRE>
   *   &lt;Cookie&gt;.
   *   &lt;Content-Type&gt;.
   *        </PRE>
   *        <p>
   *        The following are added by this method:
   *        <PRE>
   * &lt;Session&gt;.
   * &lt;Authorization&gt;.
   *        </PRE>
   *        
   * @return An IData populated with the headers.
   * 
   */
  protected IData createHeader(Properties props) {
    // NOTE: Must be ordered!!!!
    IData hdr = IDataFactory.create();
    IDataCursor cr = hdr.getCursor();
    cr.insertAfter("Session", "false");
    cr.insertAfter("Authorization", basicAuth);
    cr.insertAfter("Cookie",     props.get("Cookie"));
    cr.insertAfter("Content-Type",     props.get("Content-Type"));
    cr.destroy();
    return hdr;
  }

  
  
  /** 
   * Create the next socket instance ID.
   * @return String
   */
  private String nextUUID() {
  	
    String uuid = null;
    synchronized (idLock) {
      uuid = UUID.generate();
    }
    return uuid;
  }
}
