/*
 * Sends RSA operations to an nCipher hardware server over one static connection that all callers
 * share, and returns each result as a BigInteger. Each crypt method builds a command from the
 * key's components and the message, then hands it to transact. transact reopens a dropped
 * connection no more than once per DELAY_CHECK period, sends the command, and rejects any reply
 * whose command code or status does not match. init makes the first connection attempt and records
 * whether it failed in FailedInit.
 */
package com.wm.security.hw.ncipher;

import com.ncipher.nfast.connect.ClientException;
import com.ncipher.nfast.connect.CommandTooBig;
import com.ncipher.nfast.connect.NFConnection;
import com.ncipher.nfast.marshall.M_Bignum;
import com.ncipher.nfast.marshall.M_Cmd;
import com.ncipher.nfast.marshall.M_Cmd_Args_RSAImmedSignDecrypt;
import com.ncipher.nfast.marshall.M_Cmd_Args_RSAImmedVerifyEncrypt;
import com.ncipher.nfast.marshall.M_Cmd_Reply_RSAImmedSignDecrypt;
import com.ncipher.nfast.marshall.M_Command;
import com.ncipher.nfast.marshall.M_Reply;
import com.ncipher.nfast.marshall.M_Status;
import com.ncipher.nfast.marshall.MarshallTypeError;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.interfaces.RSAPrivateCrtKey;

public
class Util
{

	/**
	 * Flags passed to both NFConnection constructors in openConnection.
	 */
	final static int CONN_FLAGS	= 4;

	final static String	COMMANDS_DONT_MATCH		= "Reply received does not match submitted command";
	final static String	NOT_CONNECTED			= "No connection to accelerator";
	final static String	HARDSERVER_PORT_PROPERTY	= "watt.security.hw.ncipher.standardPort";

	/**
	 * Five minutes in milliseconds (5 * 60 * 1000 = 300000): how long transact waits after a
	 * failure before it tries to reconnect.
	 */
	final static long	DELAY_CHECK	= 5 * 60 * 1000;

	/**
	 * Set by init when the first connection attempt fails; the provider constructor reads it and
	 * refuses to construct.
	 */
	static boolean		FailedInit;
	static boolean		IsConnected;
	/**
	 * Earliest time, in epoch milliseconds, at which transact may call openConnection again; it
	 * stays zero until a failure, so the first disconnected call retries at once.
	 */
	static long			NextCheck;

	static NFConnection	Connection;

	/**
	 * Public-key operation: sends the public exponent, the modulus and the message, then returns
	 * the result value from the reply.
	 */
	static public final BigInteger crypt(RSAPublicKey key, BigInteger message) throws ClientException, CommandTooBig, IOException, MarshallTypeError
	{
		M_Command command = new M_Command();
			command.cmd = 79L;
			M_Cmd_Args_RSAImmedVerifyEncrypt args;
			command.args = args = new M_Cmd_Args_RSAImmedVerifyEncrypt();
				args.k_e = new M_Bignum(key.getPublicExponent());
				args.k_n = new M_Bignum(key.getModulus());
				args.m = new M_Bignum(message);
		M_Reply rep = transact(command);
		M_Cmd_Reply_RSAImmedSignDecrypt reply = (M_Cmd_Reply_RSAImmedSignDecrypt)rep.reply;
		return  reply.r.value;
	}

	/**
	 * Private-key operation in CRT form: sends both primes, both prime exponents and the CRT
	 * coefficient with the message; the private exponent itself is never sent.
	 */
	static public final BigInteger crypt(RSAPrivateCrtKey key, BigInteger message) throws ClientException, CommandTooBig, IOException, MarshallTypeError
	{
		M_Command command = new M_Command();
			command.cmd = 78L;
			M_Cmd_Args_RSAImmedSignDecrypt args;
			command.args = args = new M_Cmd_Args_RSAImmedSignDecrypt();
				args.k_dmp1 = new M_Bignum(key.getPrimeExponentP());
				args.k_dmq1 = new M_Bignum(key.getPrimeExponentQ());
				args.k_iqmp = new M_Bignum(key.getCrtCoefficient());
				args.k_p = new M_Bignum(key.getPrimeP());
				args.k_q = new M_Bignum(key.getPrimeQ());
				args.m = new M_Bignum(message);
		M_Reply rep = transact(command);
		M_Cmd_Reply_RSAImmedSignDecrypt reply = (M_Cmd_Reply_RSAImmedSignDecrypt)rep.reply;
		return  reply.r.value;
	}

	/**
	 * Clears both flags before the attempt so a repeated init reflects only this attempt's
	 * outcome.
	 */
	static void init()
	{
		IsConnected = false;
		FailedInit = false;
		openConnection();
		if (!IsConnected) FailedInit = true;
	}

	static void openConnection()
	{
		String s = Config.getProperty(HARDSERVER_PORT_PROPERTY);
		int port = -1;
		// An unset, empty or unparsable port leaves port at -1, which selects the constructor that
		// takes no address below.
		if (s != null && s.length() > 0) try
		{
			port = Integer.parseInt(s);
		}
		catch(NumberFormatException nfe)
		{
			JournalLogger.logDebugPlus(2, 3, 27);
		}
		IsConnected = false;
		try
		{
			if (port == -1) Connection = new NFConnection(CONN_FLAGS);
			else Connection = new NFConnection(CONN_FLAGS,InetAddress.getByName("localhost"),port);
            IsConnected = true;
            JournalLogger.logDebugPlus(4, 5, 27);
		}
		catch(Exception e)
		{
            JournalLogger.logWarning(1, 27);

            JournalLogger.logDebugPlus(2, 2, 27, e.getMessage());
            IsConnected = false;
            // Any connection failure schedules the next retry DELAY_CHECK milliseconds from now.
            NextCheck = System.currentTimeMillis() + DELAY_CHECK;
		}
	}

	static M_Reply transact(M_Command command) throws ClientException, CommandTooBig, IOException, MarshallTypeError
	{
		if (!IsConnected)
		{
			// Reconnects only once the retry time has passed; before that, calls fail fast with
			// NOT_CONNECTED.
			if (System.currentTimeMillis() >= NextCheck) openConnection();
			if (!IsConnected) throw new IOException(NOT_CONNECTED);
		}
		M_Reply reply = null;
		try
		{
			reply = Connection.transact(command);
		}
		catch(IOException ioe)
		{
			// An IO failure marks the connection dead, closes it while ignoring errors, and
			// schedules a retry before rethrowing the original exception.
			IsConnected = false;
			try
			{
				Connection.close(true);
			}
			catch(Throwable t)
			{
				// do nothing...
			}
			NextCheck = System.currentTimeMillis() + DELAY_CHECK;
            JournalLogger.logDebugPlus(2, 4, 27, ioe.getMessage());
            throw ioe;
		}
		// Rejects a reply whose command code differs from the command that was sent.
		if (reply.cmd != command.cmd) throw new ClientException(COMMANDS_DONT_MATCH);
		// A nonzero status becomes a ClientException that names both the command and the status.
		if (reply.status != 0L)
		{
			StringBuffer sb = new StringBuffer();
			sb.append(M_Cmd.toString(reply.cmd));
			sb.append(" returned status ");
			sb.append(M_Status.toString(reply.status));
			throw new ClientException(sb.toString());
		}
		return reply;
	}
}
