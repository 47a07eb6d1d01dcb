package com.wm.app.b2b.util.tx;

import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.net.UnknownHostException;

/**
 * Generate a "guaranteed" unique transaction id
 */
public class TXJobId
{
    public static final int TRXJOB0001 = 1; // Messages
    public static final int TRXJOB0006 = 6;

    private static String self = "TXJobId";
    /**
     * Shared counter; the shown code changes it only inside the synchronized get and in main.
     */
    private static int nextId = 0;
    private static String host;
    private static String port;

    static
    {
	try
	{
	    // Host
	    host = pad(4, Integer.toHexString(Config.getLocalHost().hashCode())).toString();
	}
	catch (UnknownHostException e)
	{
	    JournalLogger.logError(TRXJOB0006, 63, e); // Couldn't get local host
	    host = "ABABABAB";
	}

	try
	{
	    // Port (optional)
	    String pStr = Config.getProperty("63245", "watt.tx.vm.id");
	    // A missing property gives null, which also throws NumberFormatException, so the port is
	    // then empty. It is padded to 4 hex digits, and a longer value is kept whole.
	    Integer pInt = new Integer(pStr);
	    port = pad(2, Integer.toHexString(pInt)).toString();
	}
	catch (NumberFormatException e)
	{
	    JournalLogger.log(9998, 63, e); // bad value
	    port = new String();
	}
    }

    /**
     * @return 	Transaction id built from:
     *		<ul>
     *		<li>hashCode of host</li>
     *		<li>VM identifier (if configured)</li>
     *		<li>System time</li>
     *		<li>Sequence id</li>
     *		</ul>
     */
    public static synchronized String get ()
    {
	StringBuffer time = null;

	if (port.length() == 0)
	{ // No VM identifier: use 4 bytes of time
	    // The mask keeps 31 bits, so the time is at most 8 hex digits and is padded to exactly 8.
	    time = pad(4, Long.toHexString(System.currentTimeMillis() & 0x7FFF_FFFF));
	}
	else
	{ // VM identifier present: use 2 bytes of time
	    // Shifting by 12 counts in 4096 ms steps, and the mask keeps 4 hex digits. With a 4-digit
	    // port the id stays 8+4+4+8 = 24 characters, the same as 8+8+8 without one.
	    time = pad(2, Long.toHexString((System.currentTimeMillis() >> 12) & 0xFFFF));
	}
	StringBuffer tid = new StringBuffer(host).append(port);
	tid.append(time).append(pad(4, Integer.toHexString(nextId++)));
	// Wraps before Integer.MAX_VALUE, so sequence values run from 0 to 2147483646 and never go
	// negative.
	if (nextId == 2147483647)
	    nextId = 0;
	return tid.toString();
    }

    public static void main (String args[])
    {
	String host = TXJobId.host;
	System.out.println("Host=" + host);
	System.out.println("Port=" + TXJobId.port);

	// Starts the counter just below the wrap point so the printed ids show the reset to 0.
	TXJobId.nextId = Integer.MAX_VALUE - 4;

	for (int i = 0; i < 20; i++)
	{
	    System.out.println(TXJobId.get());
	}
    }

    /**
     * Left-pads with zeros to bytes*2 characters; pad(2, "1f") gives "001f". A longer string is
     * returned whole, not cut.
     */
    private static StringBuffer pad(int bytes, String s)
    {
	int len = bytes * 2;
	int strlen = s.length();
	if (strlen >= len)
	{
	    return new StringBuffer(s);
	}
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < len - strlen; i++)
	{
	    sb.append("0");
	}
	sb.append(s);

	return sb;
    }
}
