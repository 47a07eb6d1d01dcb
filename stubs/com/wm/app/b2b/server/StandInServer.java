/*
 * Stand-in for the remote integration server, which is not part of this tree. It listens on
 * 127.0.0.1 only and answers the client (com.wm.app.b2b.client) and the message driver
 * (com.wm.driver.comm.b2b):
 *   - HTTP POST /invoke/<interface>/<service>: the request body is decoded with the coder its
 *     Content-Type names (binary RPC, IData binary or XML) and the answer goes back in the same
 *     coding; a service error comes back as "$errorInfo".
 *   - HTTP POST /wm-message and the socket port: driver messages in IData binary coding, each
 *     answered with a reply of the same id.
 * Every request needs basic credentials (settings watt.server.standin.users, "user:password"
 * pairs separated by commas) or a session cookie given out by wm.server:connect. Services:
 * wm.server:connect, disconnect, ping (returns its input), getServerNodes; wm.server.ns:getNode,
 * getNodes, getNodeList, getEnabledPackages, nodeExists; wm.server.schema:getRegistry;
 * wm.server.flow:startFlow, startFlowInto, stepFlow, setPipeline, getMapErrors, endFlow; and every
 * service of its namespace (an InMemoryNamespace; main loads the samples of sampleNamespace()).
 * It makes no licence or partner decision.
 */
package com.wm.app.b2b.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.driver.comm.b2b.DocumentMessage;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.driver.comm.b2b.socket.SocketLink;
import com.wm.io.comm.CommException;
import com.wm.io.comm.IMessage;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.flow.FlowService;
import com.wm.lang.flow.FlowState;
import com.wm.lang.ns.InMemoryNamespace;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSType;
import com.wm.util.Base64;
import com.wm.util.Config;
import com.wm.util.UUID;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.RPCBinCoder2;
import com.wm.util.coder.XMLCoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class StandInServer
{
	static final String SERVER_VERSION = "4.6";
	static final long SESSION_TIMEOUT = 1800000L;

	InMemoryNamespace ns;
	Hashtable users = new Hashtable();
	/** ssnid -> user */
	Hashtable sessions = new Hashtable();
	/** oid -> FlowState of a flow being stepped */
	Hashtable flows = new Hashtable();

	HttpServer http;
	ExecutorService pool;
	ServerSocket socketServer;
	Vector links = new Vector();

	public StandInServer(InMemoryNamespace ns)
	{
		this.ns = ns;
		StringTokenizer st = new StringTokenizer(Config.getProperty("Administrator:manage", "watt.server.standin.users"), ",");
		while (st.hasMoreTokens()) {
			String pair = st.nextToken().trim();
			int colon = pair.indexOf(':');
			if (colon > 0)
				users.put(pair.substring(0, colon), pair.substring(colon + 1));
		}
	}

	public InMemoryNamespace getNamespace()
	{
		return ns;
	}

	/**
	 * Starts the HTTP listener and, if socketPort is not negative, the socket listener, both on
	 * 127.0.0.1; a port of 0 takes a free one.
	 */
	public void start(int httpPort, int socketPort) throws IOException
	{
		InetAddress local = InetAddress.getByName("127.0.0.1");
		pool = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r)
			{
				Thread t = new Thread(r, "StandInServer");
				t.setDaemon(true);
				return t;
			}
		});
		http = HttpServer.create(new InetSocketAddress(local, httpPort), 50);
		http.setExecutor(pool);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException
			{
				try {
					handleHttp(ex);
				}
				finally {
					ex.close();
				}
			}
		});
		http.start();
		if (socketPort >= 0) {
			socketServer = new ServerSocket(socketPort, 50, local);
			pool.execute(new Runnable() {
				public void run()
				{
					acceptLinks();
				}
			});
		}
	}

	public int getPort()
	{
		return http.getAddress().getPort();
	}

	public int getSocketPort()
	{
		return socketServer != null ? socketServer.getLocalPort() : -1;
	}

	public void stop()
	{
		if (http != null)
			http.stop(0);
		try {
			if (socketServer != null)
				socketServer.close();
		}
		catch (IOException e) {
		}
		for (int i = 0; i < links.size(); i++)
			((SocketLink)links.elementAt(i)).disconnect();
		if (pool != null)
			pool.shutdownNow();
	}

	// ---- HTTP ----

	void handleHttp(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		String directive = "/" + Config.getProperty("invoke", "watt.server.invokeDirective") + "/";
		String user = authorize(ex.getRequestHeaders().getFirst("Authorization"), cookieSession(ex.getRequestHeaders().getFirst("Cookie")));
		if (user == null) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Integration Server\"");
			reply(ex, 401, null, new byte[0]);
			return;
		}
		byte[] body = readAll(ex.getRequestBody());
		if (path.equals("/wm-message")) {
			IDataBinCoder coder = new IDataBinCoder();
			WmMessage msg = WmMessage.createMessage(coder.decode(new java.io.ByteArrayInputStream(body)));
			String[] session = { cookieSession(ex.getRequestHeaders().getFirst("Cookie")) };
			WmMessage answer = answer(msg, user, session);
			if (session[0] != null)
				ex.getResponseHeaders().set("Set-Cookie", "ssnid=" + session[0] + "; Path=/");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			coder.encode(out, answer.getIData());
			reply(ex, 200, coder.getContentType(), out.toByteArray());
			return;
		}
		if (!path.startsWith(directive)) {
			reply(ex, 404, null, new byte[0]);
			return;
		}
		StringTokenizer st = new StringTokenizer(path.substring(directive.length()), "/");
		String ifc = st.hasMoreTokens() ? st.nextToken() : "";
		String svc = st.hasMoreTokens() ? st.nextToken() : "";
		String ctype = ex.getRequestHeaders().getFirst("Content-Type");
		Object coder = coderFor(ctype);
		IData in;
		if (coder instanceof Coder)
			in = ((Coder)coder).decode(new java.io.ByteArrayInputStream(body));
		else
			in = ((IDataBinCoder)coder).decode(new java.io.ByteArrayInputStream(body));
		String[] session = { cookieSession(ex.getRequestHeaders().getFirst("Cookie")) };
		IData out = call(ifc + ":" + svc, in, user, session);
		if (session[0] != null)
			ex.getResponseHeaders().set("Set-Cookie", "ssnid=" + session[0] + "; Path=/");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		String outType;
		if (coder instanceof Coder) {
			((Coder)coder).encode(bytes, Values.use(out));
			outType = ((Coder)coder).getContentType();
		}
		else {
			((IDataBinCoder)coder).encode(bytes, out);
			outType = ((IDataBinCoder)coder).getContentType();
		}
		reply(ex, 200, outType, bytes.toByteArray());
	}

	/**
	 * The coder of the request's content type; replies go out in the same coding and version.
	 */
	static Object coderFor(String ctype)
	{
		if (ctype != null && ctype.startsWith("application/x-wmidatabin"))
			return new IDataBinCoder();
		if (ctype != null && ctype.startsWith("text/xml"))
			return new XMLCoder(true);
		return new RPCBinCoder2();
	}

	static void reply(HttpExchange ex, int code, String ctype, byte[] body) throws IOException
	{
		if (ctype != null)
			ex.getResponseHeaders().set("Content-Type", ctype);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			ex.getResponseBody().write(body);
	}

	static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	/**
	 * The ssnid of a Cookie value ("ssnid=<id>", or the bare id a session socket link sends), if
	 * the session is open.
	 */
	String cookieSession(String cookie)
	{
		if (cookie == null)
			return null;
		int at = cookie.indexOf("ssnid=");
		String id = cookie;
		if (at >= 0) {
			int end = cookie.indexOf(';', at);
			id = cookie.substring(at + 6, end < 0 ? cookie.length() : end);
		}
		return sessions.containsKey(id.trim()) ? id.trim() : null;
	}

	/**
	 * The user of valid basic credentials ("Basic <base64>" or the bare base64 the socket link
	 * sends), else the user of the open session, else null.
	 */
	String authorize(String auth, String session)
	{
		if (auth != null) {
			String b64 = auth.startsWith("Basic ") ? auth.substring(6).trim() : auth.trim();
			String pair = Base64.decode(b64);
			int colon = pair != null ? pair.indexOf(':') : -1;
			if (colon > 0) {
				String user = pair.substring(0, colon);
				if (pair.substring(colon + 1).equals(users.get(user)))
					return user;
			}
			return null;
		}
		return session != null ? (String)sessions.get(session) : null;
	}

	// ---- driver messages (HTTP /wm-message and socket links) ----

	/**
	 * The reply to a driver message: the service's output, or its error, under the request's id.
	 */
	WmMessage answer(WmMessage msg, String user, String[] session)
	{
		IData out = call(msg.getCommand(), msg.getData(), user, session);
		return WmMessage.createCorelatedMessage(msg, out);
	}

	void acceptLinks()
	{
		while (!socketServer.isClosed()) {
			final Socket s;
			try {
				s = socketServer.accept();
			}
			catch (IOException e) {
				return;
			}
			pool.execute(new Runnable() {
				public void run()
				{
					serveLink(s);
				}
			});
		}
	}

	/**
	 * Answers the messages of one socket link until it closes. The first message with valid
	 * credentials opens a session; every reply names it in Set-Cookie.
	 */
	void serveLink(Socket s)
	{
		SocketLink link;
		try {
			link = new SocketLink(s, new com.wm.util.comm.LinkParameters(s.getInetAddress().getHostAddress() + ":" + s.getPort()));
		}
		catch (CommException e) {
			return;
		}
		links.addElement(link);
		String[] session = { null };
		try {
			while (true) {
				IMessage in = link.receive(false);
				if (!(in instanceof WmMessage))
					continue;
				WmMessage msg = (WmMessage)in;
				IData hdr = msg.getHeader();
				String auth = null, cookie = null;
				if (hdr != null) {
					IDataCursor c = hdr.getCursor();
					auth = IDataUtil.getString(c, "Authorization");
					cookie = IDataUtil.getString(c, "Cookie");
					c.destroy();
				}
				if (session[0] == null)
					session[0] = cookieSession(cookie);
				String user = authorize(auth, session[0]);
				WmMessage reply;
				if (user == null) {
					reply = WmMessage.createCorelatedMessage(msg, errorData(new ServiceException("Authorization Required"), msg.getCommand(), null));
				}
				else {
					if (session[0] == null && !"wm.server:disconnect".equals(msg.getCommand()))
						session[0] = openSession(user);
					reply = answer(msg, user, session);
				}
				IData replyHdr = IDataFactory.create();
				IDataCursor c = replyHdr.getCursor();
				c.insertAfter("Content-Type", "application/x-wmidatabin");
				if (session[0] != null)
					c.insertAfter("Set-Cookie", "ssnid=" + session[0]);
				c.destroy();
				reply.setHeader(replyHdr);
				try {
					link.send(reply);
				}
				catch (CommException e) {
					// the client closed the link without waiting for the reply
				}
			}
		}
		catch (CommException e) {
			// link closed
		}
		finally {
			links.removeElement(link);
			link.disconnect();
		}
	}

	// ---- services ----

	String openSession(String user)
	{
		String id = UUID.generate();
		sessions.put(id, user);
		return id;
	}

	/**
	 * Runs a service and returns its output; a failure comes back as an error document.
	 * session[0] is the caller's session id, which connect and disconnect change.
	 */
	IData call(String name, IData in, String user, String[] session)
	{
		if (in == null)
			in = IDataFactory.create();
		try {
			IData out = builtIn(name, in, user, session);
			if (out != null)
				return out;
			NSNode node = name != null ? ns.getNode(NSName.create(name)) : null;
			if (!(node instanceof NSService))
				throw new ServiceException("Service not found: " + name);
			out = ((NSService)node).invoke(in);
			return out != null ? out : IDataFactory.create();
		}
		catch (Throwable t) {
			return errorData(t, name, user);
		}
	}

	/**
	 * The "$errorInfo" document the client and the driver turn back into an exception.
	 */
	static IData errorData(Throwable t, String service, String user)
	{
		String msg = t.getMessage() != null ? t.getMessage() : t.toString();
		StringWriter dump = new StringWriter();
		t.printStackTrace(new PrintWriter(dump));
		Values info = new Values();
		info.put("$error", msg);
		info.put("$localizedError", msg);
		info.put("$errorType", t.getClass().getName());
		info.put("$errorDump", dump.toString());
		if (service != null)
			info.put("$service", service);
		if (user != null)
			info.put("$user", user);
		Values out = new Values();
		out.put("$errorInfo", info);
		return out;
	}

	/**
	 * The services the server itself provides, or null for a namespace service.
	 */
	IData builtIn(String name, IData in, String user, String[] session) throws Exception
	{
		if (name == null)
			return null;
		Values v = Values.use(in);
		Values out = new Values();
		if (name.equals("wm.server:connect")) {
			if (session[0] == null)
				session[0] = openSession(user);
			out.put("$result", "ok");
			out.put("$version", SERVER_VERSION);
			out.put("$rpc2ver", String.valueOf(RPCBinCoder2.getHighestVersionSupported()));
			out.put("$timeout", String.valueOf(SESSION_TIMEOUT));
			return out;
		}
		if (name.equals("wm.server:disconnect")) {
			if (session[0] != null)
				sessions.remove(session[0]);
			session[0] = null;
			return out;
		}
		if (name.equals("wm.server:ping"))
			return in;
		if (name.equals("wm.server:getServerNodes")) {
			out.put("$version", SERVER_VERSION);
			out.put("$rpc2ver", String.valueOf(RPCBinCoder2.getHighestVersionSupported()));
			return out;
		}
		if (name.equals("wm.server.schema:getRegistry")) {
			out.put("registry", registry());
			return out;
		}
		if (name.startsWith("wm.server.ns:"))
			return nsService(name.substring(13), v, out);
		if (name.startsWith("wm.server.flow:"))
			return flowService(name.substring(15), v, out);
		return null;
	}

	// ---- namespace queries ----

	IData nsService(String svc, Values in, Values out) throws Exception
	{
		if (svc.equals("getNode")) {
			NSNode node = ns.getNode(NSName.create(in.getString("name")));
			if (node != null) {
				out.put("node", nodeValues(node));
				out.put(NSNode.KEY_LOCK_STATUS, new Integer(NSNode.UNLOCKED));
			}
			return out;
		}
		if (svc.equals("getNodes") || svc.equals("getNodeList")) {
			NSNode[] children = children(in.getString("interface"), in.getString("package"), in.get("filter"));
			Values[] list = new Values[children.length];
			for (int i = 0; i < children.length; i++)
				list[i] = nodeValues(children[i]);
			out.put(svc.equals("getNodes") ? "nodes" : "nodeList", list);
			return out;
		}
		if (svc.equals("getEnabledPackages")) {
			NSPackage[] pkgs = ns.getAllPackages();
			Values[] list = new Values[pkgs.length];
			for (int i = 0; i < pkgs.length; i++)
				list[i] = pkgs[i].getValues();
			out.put("packages", list);
			return out;
		}
		if (svc.equals("nodeExists")) {
			Object name = in.get("service");
			out.put("status", String.valueOf(name != null && ns.nodeExists(NSName.create(name.toString()))));
			return out;
		}
		throw new ServiceException("Service not found: wm.server.ns:" + svc);
	}

	/**
	 * The nodes directly in the named folder (the root for null), of the package and node types
	 * asked for; a folder of no package is listed for the packages whose nodes it holds.
	 */
	NSNode[] children(String ifc, String pkg, Object filter)
	{
		NSNode folder = ifc == null ? ns.getRootNode() : ns.getNode(NSName.create(ifc));
		if (!(folder instanceof NSInterface))
			return new NSNode[0];
		NSNode[] all = ((NSInterface)folder).getNodes();
		Object[] types = filter instanceof Object[] ? (Object[])filter : (filter != null ? new Object[] { filter } : null);
		Vector list = new Vector();
		for (int i = 0; i < all.length; i++) {
			NSPackage p = all[i].getPackage();
			if (pkg != null && (p == null ? !holds(all[i], pkg) : !pkg.equals(p.getName())))
				continue;
			if (types != null && !typeIn(all[i].getNodeTypeObj(), types))
				continue;
			list.addElement(all[i]);
		}
		NSNode[] result = new NSNode[list.size()];
		list.copyInto(result);
		return result;
	}

	/**
	 * Whether the node is a folder holding, at any depth, a node of the named package.
	 */
	static boolean holds(NSNode node, String pkg)
	{
		NSNode[] all = node instanceof NSInterface ? ((NSInterface)node).getNodes() : new NSNode[0];
		for (int i = 0; i < all.length; i++) {
			NSPackage p = all[i].getPackage();
			if (p == null ? holds(all[i], pkg) : pkg.equals(p.getName()))
				return true;
		}
		return false;
	}

	static boolean typeIn(NSType type, Object[] types)
	{
		for (int i = 0; i < types.length; i++) {
			Object t = types[i];
			String value = t instanceof NSType ? ((NSType)t).getValue() : String.valueOf(t);
			if (type.getValue().equals(value))
				return true;
		}
		return false;
	}

	/**
	 * A node's values as the client builds its nodes from them; a flow's steps go as values too.
	 */
	static Values nodeValues(NSNode node)
	{
		Values v = node.getValues();
		if (node instanceof FlowService && ((FlowService)node).getFlowRoot() != null)
			v.put(FlowService.KEY_FLOW_ROOT, ((FlowService)node).getFlowRoot().getValues());
		return v;
	}

	/**
	 * The schema registry of the namespace: each target namespace with its schema names.
	 */
	IData registry()
	{
		Hashtable table = new Hashtable();
		Vector folders = new Vector();
		folders.addElement(ns.getRootNode());
		while (!folders.isEmpty()) {
			NSNode[] nodes = ((NSInterface)folders.remove(0)).getNodes();
			for (int i = 0; i < nodes.length; i++) {
				if (nodes[i] instanceof NSInterface)
					folders.addElement(nodes[i]);
				else if (nodes[i] instanceof NSSchema && ((NSSchema)nodes[i]).getTargetNamespace() != null) {
					String tns = ((NSSchema)nodes[i]).getTargetNamespace();
					Vector names = (Vector)table.get(tns);
					if (names == null)
						table.put(tns, names = new Vector());
					names.addElement(nodes[i].getNSName().getFullName());
				}
			}
		}
		Values registry = new Values();
		for (Enumeration e = table.keys(); e.hasMoreElements();) {
			String tns = (String)e.nextElement();
			Vector names = (Vector)table.get(tns);
			String[] list = new String[names.size()];
			names.copyInto(list);
			registry.put(tns, list);
		}
		return registry;
	}

	// ---- flows stepped by the client ----

	IData flowService(String svc, Values in, Values out) throws Exception
	{
		if (svc.equals("startFlow") || svc.equals("startFlowInto")) {
			Object name = in.get("$service");
			NSNode node = name != null ? ns.getNode(NSName.create(name.toString())) : null;
			if (!(node instanceof FlowService))
				throw new ServiceException("Flow service not found: " + name);
			IData pipe = in.getValues("$pipeline");
			if (pipe == null)
				pipe = IDataFactory.create();
			FlowState state;
			if (svc.equals("startFlowInto"))
				state = ((FlowService)node).invokeMonitorInto(pipe, flow(in));
			else
				state = ((FlowService)node).invokeMonitor(pipe);
			String oid = UUID.generate();
			flows.put(oid, state);
			out.put("$oid", oid);
			return out;
		}
		FlowState state = flow(in);
		if (svc.equals("stepFlow")) {
			state.invoke();
			out.put("$current", state.currentPath());
			out.put("$pipeline", Values.use(state.getPipeline()));
			out.put("$isDone", String.valueOf(state.isDone()));
			if (state.getError() != null) {
				Values err = new Values();
				err.put("$errorType", state.getError().getClass().getName());
				err.put("$error", String.valueOf(state.getError().getMessage()));
				out.put("$flowerror", err);
			}
			return out;
		}
		if (svc.equals("setPipeline")) {
			state.setPipeline(in.getValues("$pipeline"));
			return out;
		}
		if (svc.equals("getMapErrors")) {
			out.put("$maperrors", state.getFlowMapErrors());
			return out;
		}
		if (svc.equals("endFlow")) {
			flows.remove(in.getString("$oid"));
			return out;
		}
		throw new ServiceException("Service not found: wm.server.flow:" + svc);
	}

	FlowState flow(Values in) throws ServiceException
	{
		String oid = in.getString("$oid");
		FlowState state = oid != null ? (FlowState)flows.get(oid) : null;
		if (state == null)
			throw new ServiceException("Unknown flow: " + oid);
		return state;
	}

	// ---- the sample namespace ----

	/**
	 * Package "Sample" with: sample.math:addInts (num1 + num2 -> value), sample.text:reverse
	 * (text -> reversed), sample.doc:reverseBytes (reverses a document message's body),
	 * sample.util:fail (throws with the message it gets), the flow sample.flow:addAndLabel
	 * (addInts, then label = "sum done") and the document type sample.docs:order (id, qty).
	 */
	public static InMemoryNamespace sampleNamespace()
	{
		InMemoryNamespace ns = new InMemoryNamespace();
		NSPackage pkg = ns.createPackage("Sample");
		ns.putService("sample.math:addInts", new InMemoryNamespace.Code() {
			public IData invoke(IData p) throws Exception
			{
				IDataCursor c = p.getCursor();
				String a = IDataUtil.getString(c, "num1"), b = IDataUtil.getString(c, "num2");
				if (a == null || b == null) {
					c.destroy();
					throw new ServiceException("num1 and num2 are required");
				}
				IDataUtil.put(c, "value", String.valueOf(Long.parseLong(a.trim()) + Long.parseLong(b.trim())));
				c.destroy();
				return p;
			}
		}).setPackage(pkg);
		ns.putService("sample.text:reverse", new InMemoryNamespace.Code() {
			public IData invoke(IData p)
			{
				IDataCursor c = p.getCursor();
				String text = IDataUtil.getString(c, "text");
				IDataUtil.put(c, "reversed", text != null ? new StringBuffer(text).reverse().toString() : null);
				c.destroy();
				return p;
			}
		}).setPackage(pkg);
		ns.putService("sample.doc:reverseBytes", new InMemoryNamespace.Code() {
			public IData invoke(IData p)
			{
				byte[] doc = DocumentMessage.createBytesFromIData(p);
				byte[] rev = new byte[doc != null ? doc.length : 0];
				for (int i = 0; i < rev.length; i++)
					rev[i] = doc[doc.length - 1 - i];
				return DocumentMessage.createIDataFromBytes(rev);
			}
		}).setPackage(pkg);
		ns.putService("sample.util:fail", new InMemoryNamespace.Code() {
			public IData invoke(IData p) throws Exception
			{
				IDataCursor c = p.getCursor();
				String msg = IDataUtil.getString(c, "message");
				c.destroy();
				throw new ServiceException(msg != null ? msg : "failed");
			}
		}).setPackage(pkg);
		FlowRoot root = new FlowRoot(new Values(new Object[][] { { "type", "ROOT" } }));
		root.addNode(new FlowInvoke(new Values(new Object[][] { { "type", "INVOKE" }, { "service", "sample.math:addInts" } })));
		FlowMap map = new FlowMap(new Values(new Object[][] { { "type", "MAP" }, { "mode", "STANDALONE" } }));
		FlowMapSet set = new FlowMapSet(new Values(new Object[][] { { "type", "MAPSET" }, { "field", "/label;1;0" } }));
		set.setInput("sum done");
		map.addNode(set);
		root.addNode(map);
		ns.putFlowService("sample.flow:addAndLabel", root).setPackage(pkg);
		NSRecord order = new NSRecord(ns);
		order.setNSName(NSName.create("sample.docs:order"));
		order.addField(new NSField(ns, "id", NSField.FIELD_STRING, 0));
		order.addField(new NSField(ns, "qty", NSField.FIELD_STRING, 0));
		order.setPackage(pkg);
		ns.putNode(order);
		return ns;
	}

	/**
	 * java com.wm.app.b2b.server.StandInServer [httpPort [socketPort]]: serves the sample
	 * namespace on 127.0.0.1 (defaults 5555 and 5556; 0 takes a free port) until stopped.
	 */
	public static void main(String[] args) throws Exception
	{
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 5555;
		int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : 5556;
		StandInServer server = new StandInServer(sampleNamespace());
		server.start(httpPort, socketPort);
		System.out.println("StandInServer listening on 127.0.0.1:" + server.getPort() + " (http), 127.0.0.1:" + server.getSocketPort() + " (socket)");
	}
}
