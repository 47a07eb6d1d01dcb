/*
 * Relays PKI messages between HTTP clients and a manager reached through ManagerTransport, keeping
 * one transport per HTTP session. A POST decodes a one-line Base64 body, writes it to that
 * session's transport and, when asked, reads the manager's reply and stores it. A later GET hands
 * that stored reply back Base64-encoded and wrapped by PEMString, or tears the session down. The
 * three static tables keyed by session id are shared by every instance and are created in init, so
 * init must run before either handler.
 */
package com.solrator.toolkit.util;

import iaik.utils.Util;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * SingleThreadModel together with the synchronized handlers means one instance serves one request
 * at a time, but the static tables are still shared across instances.
 */
public class HttpManagerServlet extends HttpServlet implements
		SingleThreadModel {

	private static final int PKIXCMP_PORT = 709;

	private static final int PKIX4_PORT = 829;

	/**
	 * Maps a session id to the last reply read from the manager; each reply is removed as soon as
	 * a GET fetches it.
	 */
	private static Hashtable sessionReplies = null;

	/**
	 * Maps a session id to its ManagerTransport; entries are added and removed together with
	 * sessionTimes.
	 */
	private static Hashtable sessionTransports = null;

	/**
	 * Maps a session id to the Date of its last POST, which the stale-session sweep in doPost
	 * reads.
	 */
	private static Hashtable sessionTimes = null;

	/**
	 * Set by connectToManager during init and used for every transport created later in doPost.
	 */
	private String managerIP;

	private int managerPort;

	/**
	 * Static so the sweep interval is shared; init sets it to the current time if it is still
	 * zero.
	 */
	private static long lastCleanupTime = 0;

	private long maximumLifetime = 1000 * 60 * 60; // msecs

	private boolean debug = false;

	/**
	 * Constructor: set default values
	 */
	public HttpManagerServlet() {
		super();

	}

	/**
	 * Probes the manager by opening and then ending one session on a throwaway transport, so a
	 * missing address stops the servlet at init.
	 */
	private synchronized void connectToManager(String ip, String port)
			throws UnavailableException {
		if (ip == null || port == null) {
			throw new UnavailableException(this,
					"*** NO IP and PORT specified  ***");
		}

		if (debug)
			System.out.println("Attempting connection to Manager at " + ip
					+ ":" + port);
		managerIP = ip;
		// A non-numeric port string throws NumberFormatException here, before any connection is
		// tried.
		managerPort = (new Integer(port)).intValue();
		ManagerTransport manager = new ManagerTransport(ip, managerPort, ip);
		if (manager != null) {
			manager.beginNewSession();
			if (debug)
				System.out.println("CONNECTED !");
			manager.endSession();
			return;
		} else {
			if (debug)
				System.out.println("NOT CONNECTED !");
			throw new UnavailableException(this,
					"*** MANAGER REFUSED CONNECTION  ***");
		}
	}

	public synchronized void doGet(HttpServletRequest req,
			HttpServletResponse resp) throws java.io.IOException,
			ServletException {
		// When set, no reply lookup is done and the client gets an empty 200 body.
		boolean endSession = false;
		byte reply[] = null;
		if (debug)
			System.out.println("Entering " + req.getMethod());
		if (debug)
			System.out.println("Hashtable contains replies for "
					+ sessionReplies.size() + " clients");

		String id = req.getRequestedSessionId();
		if (debug)
			System.out.println("getRequestedSessionId: " + id);
		if (debug)
			System.out.println("isRequestedSessionIdFromCookie: "
					+ req.isRequestedSessionIdFromCookie());

		// A client that sent no session id cannot own a stored reply, so it is turned away before
		// a session is created.
		if (id == null) {
			System.out.println("Did not find a session ID for client");

			resp.setContentType("text/html");
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No id for client");
			if (debug)
				System.out.println("SENT SC_BAD_REQUEST BACK TO CLIENT");
			return;

		}
		// replies are kept under the session's own id, which the cookie's id may extend (a node suffix)
		id = req.getSession(true).getId();

		String managerRequest = req.getParameter("request");

		// Ends the manager session and drops all three entries, so a later POST for this id finds
		// no transport and gets 400.
		if ("ENDSESSION".equals(managerRequest)) {
			endSession = true;
			if (debug)
				System.out.println("Received ENDSESSION from " + id);

			ManagerTransport manager = (ManagerTransport) sessionTransports
					.get(id);
			if (manager != null)
				manager.endSession();
			sessionTransports.remove(id);
			sessionTimes.remove(id);
			sessionReplies.remove(id);
		}

		resp.setContentType("text/html");
		resp.setStatus(HttpServletResponse.SC_OK);
		// now create the body of the response
		PrintWriter out = resp.getWriter();

		if (!endSession) {
			// Reading and removing together makes each reply deliverable once; a second GET finds
			// nothing and gets SC_NO_CONTENT.
			reply = (byte[]) sessionReplies.get(id);
			sessionReplies.remove(id);
			if (reply == null) {
				if (debug)
					System.out.println("**** FAILED TO FIND A REPLY FOR THIS CLIENT ****");
				resp.sendError(HttpServletResponse.SC_NO_CONTENT, "NULL REPLY");
			} else {

				if (debug)
					System.out.println("Found a reply for client " + id);
				// Body of servlet response contains Base64 encoding of the
				// reply

				String s = null;
				try {
					// Base64 output is ASCII, so each charset fallback gives the same text.
					s = new String(Util.Base64Encode(reply), "iso_8859-1");
				}

				catch (java.io.UnsupportedEncodingException e1) {

					try {
						s = new String(Util.Base64Encode(reply), "iso8859-1");
					}

					catch (java.io.UnsupportedEncodingException e2) {

						s = new String(Util.Base64Encode(reply));
					}
				}
				PEMString p = new PEMString(new String(s));
				if (p != null) {
					out.println(p.getPemString());
				} else if (debug) {
					System.out
							.println("FAILED to send manager reply for request "
									+ managerRequest);
				}
			}
		}

		out.flush();
		out.close();

		if (debug)
			System.out.println("RESPONDED to GET");
	}

	public synchronized void doPost(HttpServletRequest req,
			HttpServletResponse resp) throws java.io.IOException,
			ServletException {

		boolean complete = false;

		boolean expectResponse = false;

		boolean pkixcmp = false;

		String beginSession = null;

		String readResponse = null;

		String proto = null;

		if (debug)
			System.out.println("Entering " + req.getMethod());

		// use this hash if request is coming from proxy (not servlet)

		Hashtable theARGS = new Hashtable();

		// usual directive syntax is like this:
		// ?request=BEGIN&response=NOREAD&protocol=PKIXCMP&size=1353
		String s = req.getQueryString();

		StringTokenizer t = null;

		// Splits the query string by hand so the directives are found even when getParameter
		// returns nothing; for "request=BEGIN&size=1353" it stores request=BEGIN and size=1353, a
		// pair with no '=' maps to "", and a repeated key keeps its last value.
		t = new StringTokenizer(s, "&");

		while (t.hasMoreTokens()) {
			String pair = t.nextToken();
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);

			theARGS.put(key, value);
		}

		long now = (new Date()).getTime();

		/*
		 * drop stale sessions once the cleanup interval has passed
		 */
		if (lastCleanupTime + maximumLifetime < now) {
			// Runs at most once per maximumLifetime and drops sessions whose last POST came before
			// the previous sweep; with the default hour, a session last used 10 minutes after a
			// sweep at 0 survives the sweep at 61 minutes and is dropped at the next, so idle
			// sessions last between one and two lifetimes.
			Enumeration theKeys = sessionTransports.keys();
			while (theKeys.hasMoreElements()) {
				String ID = (String) theKeys.nextElement();
				Date lastCall = (Date) sessionTimes.get(ID);
				if (lastCall.getTime() < lastCleanupTime) { // not used for a
															// while !
					if (debug)
						System.out.println("Removed stale Manager connection: "
								+ ID);
					ManagerTransport manager = (ManagerTransport) sessionTransports
							.get(ID);
					if (manager != null)
						manager.endSession();
					sessionTransports.remove(ID);
					sessionTimes.remove(ID);
					sessionReplies.remove(ID);
				}
			}
			lastCleanupTime = now;
		}

		// A null id means the client has no session yet, which decides below between creating a
		// transport and looking one up.
		String id = req.getRequestedSessionId();

		HttpSession session = req.getSession(true);

		if ((beginSession = req.getParameter("request")) == null) {
			beginSession = (String) theARGS.get("request");
		}

		// BEGIN makes the transport start a new manager session; CONTINUE or anything else reuses
		// the current one.
		if ("BEGIN".equals(beginSession)) {
			if (debug)
				System.out.println("BEGINSESSION REQUEST WAS RECEIVED");
			complete = true;
		} else if ("CONTINUE".equals(beginSession)) {
			complete = false;
		} else if (debug)
			System.out.println("Received bad query string");

		// Only the exact value READ makes this POST wait for a manager reply.
		readResponse = req.getParameter("response");
		if (readResponse == null) {
			readResponse = (String) theARGS.get("response");
		}
		if (readResponse != null) {
			if (readResponse.equals("READ")) {
				if (debug)
					System.out.println("A RESPONSE IS EXPECTED");
				expectResponse = true;
			} else if (!readResponse.equals("NOREAD") && debug)
				System.out.println("Received bad query string");
		}

		// PKIXCMP selects readPKIXCMPResponse; PKIX4, an absent value or an unknown one all leave
		// pkixcmp false and select readPKIX4Response.
		proto = req.getParameter("protocol");
		if (proto == null) {
			proto = (String) theARGS.get("protocol");
		}

		if (proto != null) {
			if (proto.equals("PKIXCMP")) {
				if (debug)
					System.out.println("It's a PKIX-CMP message");
				pkixcmp = true; // make sure switch matches configuration
			} else if (proto.equals("PKIX4")) {
				if (debug)
					System.out.println("It's a proto PKIX4 message");
				pkixcmp = false; // make sure switch matches configuration
			} else if (debug)
				System.out.println("Received bad query string");
		}
		// create the authority proxy (transport) if id is null
		ManagerTransport manager = null;
		// Every new session gets its own transport and timestamp under the container's session id,
		// the key GET later uses.
		if (id == null) {
			id = session.getId();
			manager = new ManagerTransport(managerIP, managerPort);
			sessionTransports.put(id, manager);
			sessionTimes.put(id, new Date());
		} else {
			// A known session's timestamp is refreshed only if its transport still exists; one
			// removed by the sweep or ENDSESSION leaves manager null.
			manager = (ManagerTransport) sessionTransports.get(id = session.getId());
			if (manager != null)
				sessionTimes.put(id, new Date());
		}

		if (complete && manager != null) {
			manager.beginNewSession();
		}

		StringBuffer buff = null;

		if (debug)
			System.out.println(req.getQueryString() + " received from client "
					+ id);

		// A protocol that does not match the configured port is only logged; the message is still
		// forwarded.
		if (pkixcmp && managerPort == PKIX4_PORT) {
			System.out.println("Client " + id + " requested PKIX-CMP to port "
					+ managerPort + " (?)");
		} else if ((!pkixcmp) && managerPort == PKIXCMP_PORT) {
			System.out.println("Client " + id + " requested PKIX4 to port "
					+ managerPort + " (?)");
		}

		resp.setContentType("text/html");
		resp.setStatus(HttpServletResponse.SC_OK);

		/*
		 * no transport is known for this session
		 */
		if (manager == null) {
			if (debug)
				System.out
						.println("NOT CONNECTED TO MANAGER -- CANNOT FORWARD MESSAGE FROM CLIENT");
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No manager");
			return;
		}

		if (debug)
			System.out.println("FOUND A MANAGER for this client");
		BufferedReader in = req.getReader();
		// Only the first line of the body is read, so the client must send its Base64 without line
		// breaks.
		String body = in.readLine(); // blocks
		if (body == null) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Empty body");
			return;
		}
		byte decoded[] = null;
		/*
		 * convert from Base64
		 */
		try {
			decoded = Util.Base64Decode(body.getBytes("iso_8859-1"));
		}

		catch (java.io.UnsupportedEncodingException e1) {
			try {
				decoded = Util.Base64Decode(body.getBytes("iso8859-1"));
			}

			catch (java.io.UnsupportedEncodingException e2) {
				decoded = Util.Base64Decode(body.getBytes());
			}
		}

		if (debug)
			System.out.println("RECEIVED " + (body.getBytes()).length
					+ " bytes from client" + "\r\n" + body);
		if (debug)
			System.out.println("Base64 decoded as " + decoded.length
					+ " bytes");

		if (debug)
			System.out.println("Forwarding message to Authority...");
		manager.writeBytes(decoded);

		// The reply is stored for the next GET rather than returned here; a read failure is
		// swallowed, so the client still gets ACK and its GET then answers SC_NO_CONTENT.
		if (expectResponse) {
			try {
				byte[] messageFromManager = null;
				if (pkixcmp) {
					messageFromManager = manager.readPKIXCMPResponse(true); // blocks
				} else
					messageFromManager = manager.readPKIX4Response(true); // blocks
				if (debug)
					System.out.println("RECEIVED REPLY FROM MANAGER: "
							+ messageFromManager.length + " bytes");
				sessionReplies.put(id, messageFromManager);
				if (debug)
					System.out
							.println("Adding to hashtable with key: " + id);
				if (debug)
					System.out.println("Hashtable contains replies for "
							+ sessionReplies.size() + " clients");
			} catch (Exception e) {
				if (debug) {
					System.err.println(e.toString());
					e.printStackTrace();
				}
			}
		}

		/*
		 * send ack back and always flush
		 */
		PrintWriter out = resp.getWriter();
		// The ACK is sent whether or not a reply was expected or stored.
		buff = new StringBuffer();
		buff.append("ACK");
		out.println(buff.toString());
		out.flush();
		out.close();
		if (debug)
			System.out.println("RESPONDED to POST");
	}

	/**
	 * This is the method that is called from servlet aware containers to get a
	 * simple human-readable informational string.
	 * 
	 * @return a string containing the servlet identifier
	 */

	public String getServletInfo() {
		return ("Entrust Toolkit/Java Edition Manager Proxy Servlet");
	}

	/**
	 * This method is invoked once before any real work is done to get the
	 * servlet prepped for service. <p>
	 * 
	 * This method looks for "debug", "maximumLifetime" options, and servlet
	 * config, the Manager IP and port.
	 * 
	 * @param c
	 *            the servlet configuration object.
	 */

	public void init(ServletConfig c) throws ServletException {
		super.init(c);
		
		System.out.println("Initializing HttpManagerServlet...");
		// Only the exact string "true" turns on debug output.
		String d = getInitParameter("debug");
		if (d != null && d.equals("true")) {
			debug = true;
		}

		/*
		 * kill all data in retained hashtable if idle for this long
		 */
		String m = getInitParameter("maximumLifetime");
		if (m != null) {
			// The parameter is in seconds, so 900 gives 900000 ms, both as the reply lifetime and
			// as the sweep interval.
			int i = (new Integer(m)).intValue();
			maximumLifetime = 1000L * i; // to msecs
		}
		System.out.println("Unclaimed responses will be discarded after: "
				+ maximumLifetime + " milliseconds.");
		// search for Manager IP details //
		connectToManager(getInitParameter("managerIP"),
				getInitParameter("managerPort"));

		/*
		 * if the hashtables have not been created yet then initialize !
		 */
		if (sessionReplies == null) {
			// The tables are static, so only the first instance to initialize creates them and
			// later instances reuse the same ones.
			System.out.println("Initializing Hashtables...");
			sessionReplies = new Hashtable(5, 0.75f);
			sessionTransports = new Hashtable(5, 0.75f);
			sessionTimes = new Hashtable(5, 0.75f);
		} else
			System.out.println("*** Hashtables previously Initialized ***");
		// Starting the clock at init means the first sweep happens one lifetime after startup.
		if (lastCleanupTime == 0) { // make it now
			lastCleanupTime = (new Date()).getTime();
		}
	}

}
