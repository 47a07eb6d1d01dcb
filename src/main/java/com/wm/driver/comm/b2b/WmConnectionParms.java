/*
 * Holds the settings a connection is built from: the endpoint string, optional extra Properties,
 * QoS, transport, session and secure flags, and a security context carrying credentials. Setters
 * that take a constant check it against the constants declared here. The two setUserCredentials
 * overloads share one lazily created WmSecurityContext. Subclasses supply the link parameters and
 * the endpoint setters.
 */
package com.wm.driver.comm.b2b;

import com.wm.io.comm.CommException;
import com.wm.security.TrustManager;
import com.wm.util.comm.LinkParameters;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.cert.CertificateException;
import java.util.Properties;

/**
 * Class used to specify transport parameters, QoS and other connectivity options.
 * Properties can be overridden using the specialized setters prior to calling setLinkReady.
 * @see WmConnection#setLinkReady() setLinkReady
 */
public abstract class WmConnectionParms {

	public static final boolean log=false;

	/**
	 * Set the QoS to guaranteed delivery.
	 */
	public static final int QOS_GD=1;

	/**
	 * Set the QoS to volatile.
	 */
	public static final int QOS_VOLATILE=2;

	/**
	 * Set the transport to HTTP.
	 */
	public static final int TRANSPORT_HTTP=1;

	/**
	 * Set the transport to HTTPS.
	 */
	public static final int TRANSPORT_HTTPS=2;


	/**
	 * Set the transport to the socket protocol.
	 */
	public static final int TRANSPORT_SOCK=3;


	/**
	 * Set the RPC type to simple XML
	 */
	public static final int RPC_XML=2;

	/**
	 * Set the RPC type to IData encoding
	 */
	public static final int RPC_IDAT=3;


	protected String url;
	protected Properties mainArgs;
	protected LinkParameters linkParms;

	protected String proxyServer;
	protected String userName;
	protected String password;
	protected String proxyUser;
	protected String proxyPass;
	protected String privKey;
	protected String[] certChain;

	/**
	 * Defaults are volatile delivery over HTTP until setQOS or setTransport change them.
	 */
	protected int qosType=QOS_VOLATILE;
	protected int transportType=TRANSPORT_HTTP;

	protected int rpcType;
	protected int rpcVer;

	protected String encoding;

	protected boolean useSession =false;
	protected boolean isSecure =false;

	/**
	 * Created by the first setUserCredentials call of either kind; later calls update this same
	 * context instead of replacing it.
	 */
	protected WmSecurityContext secCtx;



	public WmConnectionParms (String url){
		this(url,null);
	}

	public WmConnectionParms (String url,Properties connectionProperties){
		this.url=url;
		mainArgs=connectionProperties;
	}

	/**
	 * Returns def when no Properties were given or the key is absent. Properties.get ignores the
	 * defaults list, and a non-String value is converted through toString.
	 */
	public String getArg(String arg,String def) {
		if (mainArgs==null) return def;
		Object ret=mainArgs.get(arg);
		if (ret!=null) return ret.toString();
		else return def;
	}

	public Properties getArgs(){
		return mainArgs;
	}
	public abstract LinkParameters getLinkParameters();

	public String getEndPoint() {
		return url;
	}

	public int getQOS() {
		return qosType;
	}

	public int getTransportType() {
		return transportType;
	}

	public boolean getUseSession() {
		return useSession;
	}

	public boolean isSecure() {
		return isSecure;
	}

	public abstract void setEndPoint(String endPoint);

	/**
	 * Accepts only QOS_GD or QOS_VOLATILE; any other value throws and leaves the current QoS
	 * unchanged.
	 */
	public void setQOS(int qosType) throws CommException {
		switch (qosType) {
		case QOS_GD:
			this.qosType=qosType;
			break;
		case QOS_VOLATILE:
			this.qosType=qosType;
			break;
		default:
			throw new CommException("Unsupported QOS type:"+qosType);
		}
	}

	public void setRPCType(int rpcType) {
		this.rpcType=rpcType;
	}

	public void setRPCVer(int rpcVer) {
		this.rpcVer=rpcVer;
	}

	public abstract void setSecondaryEndPoint(String secondaryEndPoint);

	public void setSecure(boolean isSecure) {
		this.isSecure =isSecure;
	}

	/**
	 * Only the three TRANSPORT constants are accepted; any other value throws and leaves
	 * transportType as it was.
	 */
	public void setTransport(int transport) throws CommException{
		switch (transport) {
		case TRANSPORT_HTTP:
			transportType=transport;
			break;
		case TRANSPORT_HTTPS:
			transportType=transport;
			break;
		case TRANSPORT_SOCK:
			transportType=transport;
			break;
		default:
			throw new CommException("Unsupported TRANSPORT type:"+transport);
		}
	}

	public void setUseSession(boolean useSession) {
		this.useSession =useSession;
	}

	public void setUserCredentials(String userName, String password) {
		if (secCtx==null) secCtx=new WmSecurityContext(userName,password);
		else secCtx.setBasicCredentials(userName, password);
	}

	public void setUserCredentials(String privKey, String[] certChain)
	throws CertificateException, IOException, InvalidKeyException {
		// A null result from the load is treated as an invalid chain, and the security context is
		// then left untouched.
		Object kac=TrustManager.loadKeyAndChain(privKey,certChain);
		if (kac!=null) {
			TrustManager.setKeyAndChain(kac);
		} else {
			throw new InvalidKeyException("Invalid key chain specified");
		}
		if (secCtx==null) secCtx=new WmSecurityContext(kac);
		else secCtx.setSSLCredentials(kac);
	}

	/**
	 * With the defaults, an endpoint "host:5555" prints as
	 * "host:5555:qos=2:transport=1:session=false".
	 */
	public String toString(){
		return url+":qos="+qosType+":transport="+transportType+":session="+useSession;
	}

}
