package com.solrator.toolkit.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;

/**
 * Talks to a peer either over a socket it opens to host:port (useSocket true) or over streams the
 * caller supplies; only socket mode opens connections in beginNewSession.
 */
public class ManagerTransport
{
  private String host;
  private int port;
  protected String recipientAddress;    // dotted decimal form
  private boolean useSocket = false;
  private Socket socket;
  /**
   * Shared by all instances; passed to setSoTimeout in milliseconds and to setSoLinger in seconds
   * in attachSocket.
   */
  private static int socketTimeout = 180000; // 3 minute timeout.
  protected InputStream in;
  protected OutputStream out;
  /**
   * Reads the response of a PKIX4 request and returns the SPD or EPD as a byte array.
   *
   * @param throwExceptionOnFailure if false, nothing is read and null is returned.
   * @return the response for a PKIX4 request, or null if reading failed with an I/O error
   * @exception GeneralSecurityException If the input stream ended before the whole message could be read
   */
  public byte[] readPKIX4Response(boolean throwExceptionOnFailure) throws GeneralSecurityException
  {
    byte[] response = null;
    try
    {
      // Flushing first makes any buffered request reach the peer before this side waits for the
      // reply.
      out.flush();
      if (throwExceptionOnFailure == true)
        response = readManagerTransportMessage(in);
    }
    catch (IOException ioe)
    {
      // I/O errors give null; only GeneralSecurityException reaches the caller.
      return null;
    }
    return response;
  }

  /**
   * Reads the response of a PKIXCMP request and returns the PKIXCMP message as a byte array.
   *
   * @param throwExceptionOnFailure if false, nothing is read and null is returned.
   * @return the response for a PKIXCMP request
   * @exception GeneralSecurityException
   * @exception IOException If reading fails or the TCP stream header is incorrect
   */
  public byte[] readPKIXCMPResponse(boolean throwExceptionOnFailure) throws GeneralSecurityException, IOException
  {
    // The flush happens even when throwExceptionOnFailure is false and nothing is read.
    out.flush();

    // first read the 4 byte message body length header
    // and the 1 byte body flag
    if (throwExceptionOnFailure == false)
      return null;
    DataInputStream dIn = new DataInputStream(in);
    // Header is a 4-byte big-endian length that counts the flag byte, then that flag byte. For
    // example, length 101 means the flag plus 100 body bytes.
    int messageLength = dIn.readInt();
    // End of stream reads as -1 here, which the flag check below rejects.
    byte bodyFlag = (byte) in.read();
    if (bodyFlag != 5)
      throw new IOException("The TCP stream header "
        + "is incorrect.  flag:" + bodyFlag + " IP: "
        + host + " port: " + port);
    // The length must cover at least the flag byte; a length of 1 gives an empty body.
    if (messageLength < 1)
      throw new IOException("The TCP stream header "
        + "is incorrect.  length:" + messageLength + " IP: "
        + host + " port: " + port);
    messageLength--; // Remove the bodyFlag, we already read it
    // Then read the complete message as it arrives.
    return readMessageBody(in, messageLength);
  }

  /**
   * Reads exactly length bytes in reads of at most 8192, so a large declared length is not
   * allocated up front. For example, 20000 bytes take at least three reads (8192, 8192, 3616).
   * Length 0 returns an empty array, and early end of stream throws EOFException.
   */
  private static byte[] readMessageBody(InputStream in, int length) throws IOException
  {
    int chunkSize = Math.min(length, 8192);
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
    byte[] chunk = new byte[chunkSize];
    int remaining = length;
    while (remaining > 0)
    {
      int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
      if (n == -1)
        throw new EOFException("The input stream ended before all of the message could be read.");
      buffer.write(chunk, 0, n);
      remaining -= n;
    }
    return buffer.toByteArray();
  }

  /**
   * Peeks at the first header bytes to get the ASN.1 length, pushes them back, then reads
   * contentLength bytes starting from the pushed-back header.
   */
  public final static byte[] readManagerTransportMessage(InputStream in) throws GeneralSecurityException, IOException
  {
    int totalOctetsRead = 0;
    int octetsRead = 0;

    // now read the content
    PushbackInputStream pIn = new PushbackInputStream(in, 10);
    // Must stay no larger than the pushback buffer size of 10, or unread throws IOException.
    byte[] tempByteArray = new byte[9];
    int headerRead = 0;
    while (headerRead < tempByteArray.length)
    {
      int n = pIn.read(tempByteArray, headerRead, tempByteArray.length - headerRead);
      if (n == -1)
        break;
      headerRead += n;
    }
    ByteArray byteArray = new ByteArray(tempByteArray);
    int contentLength = byteArray.calculateASNLength();

    pIn.unread(tempByteArray, 0, headerRead);

    if (contentLength < 0)
      throw new GeneralSecurityException("The content length is invalid: " + contentLength);

    // Then read the complete message as it arrives.
    ByteArrayOutputStream content = new ByteArrayOutputStream(Math.min(contentLength, 8192));
    int aByte = -1;
    // Ending early throws GeneralSecurityException here, not EOFException as in readMessageBody.
    for (int i = 0; i < contentLength; ++i)
    {
      aByte = pIn.read(); // read all of the message
      if (aByte == -1)
        throw new GeneralSecurityException("The input stream ended before all of the content could be read!");
      content.write(ByteArray.toByte(aByte));
    }
    return content.toByteArray();
  }

  void writeBytes(byte[] bytes) throws IOException
  {
    try
    {
      out.write(bytes);
      out.flush();
    }
    catch (IOException e)
    {
      throw e;
    }
  }

  /**
   * Each field is nulled after a successful close, so a repeated call skips what was already
   * closed. All close errors are swallowed.
   */
  public void endSession()
  {
    try {
      if (in != null) {
        in.close();
        in = null;
      }
      if (out != null) {
        out.close();
        out = null;
      }
    } catch (Exception e) { // some implementations of these dont throw exceptions... some do.
    }
    if (socket != null) {
      try {
        socket.close();
        socket = null;
      } catch (IOException ioex) {
        // ignore !!!
      }
    }
  }

  /**
   * Replaces a host name with its dotted-decimal address; unresolvable names are left unchanged,
   * and null or empty values are not touched.
   */
  protected void DNSLookup()
  {
    if (recipientAddress != null && recipientAddress.length() != 0)
    {
      try
      {
        recipientAddress = InetAddress.getByName(recipientAddress).getHostAddress(); // force it to canonical dotted-decimal form
      }
      catch (UnknownHostException e)
      {
        ;
      }
    }
  }

  /**
   * Takes streams and port from the socket. An unset recipient address falls back to the connected
   * server's address.
   */
  private void attachSocket(Socket socket) throws IOException
  {
    this.socket = socket;
    // set TCP_NODELAY
    this.socket.setTcpNoDelay(true);
    // set a read timeout so that reads do not block forever
    this.socket.setSoTimeout(socketTimeout);
    // set TCP_LINGER with a "not forever" length of time
    this.socket.setSoLinger(true, socketTimeout / 1000);
    this.in = this.socket.getInputStream();
    this.out = this.socket.getOutputStream();
    this.port = this.socket.getPort();
    // If the caller has not set the recipient address, use the address of the server.
    if (recipientAddress == null || recipientAddress.length() == 0)
      recipientAddress = this.socket.getInetAddress().getHostAddress();
  }

  /**
   * In stream mode this only re-resolves the address; in socket mode it closes any old socket and
   * connects anew, ignoring connection errors.
   */
  public void beginNewSession()
  {
    if (!useSocket)
    {
      DNSLookup();
      return;
    }
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException ioex) {} // we dont really care !!!
    }
    if (this.host != null && this.port != 0) {
    }
    try {
      attachSocket(new Socket(this.host, this.port));
    } catch (IOException ioex) {} // we dont really care!!!
  }

  public InputStream getInputStream()
  {
    return in;
  }

  public OutputStream getOutputStream()
  {
    return out;
  }

  /**
   * Only null gets the placeholder; an empty string is returned as is.
   */
  public String getAddress()
  {
    if (recipientAddress == null)
      return "<address not set>";
    return recipientAddress;
  }

  public void setStreams(InputStream in, OutputStream out, String recipientAddress)
  {
    useSocket = false;
    this.in = in;
    this.out = out;
    this.recipientAddress = recipientAddress;
    DNSLookup();
  }

  public ManagerTransport(InputStream in, OutputStream out, String recipientAddress)
  {
    setStreams(in, out, recipientAddress);
  }
  public ManagerTransport(String host, int port, String recipientAddress)
  {
    useSocket = true;
    this.host = host;
    this.port = port;
    this.recipientAddress = recipientAddress;
    DNSLookup();
  }
  /**
   * No DNS lookup here; recipientAddress is filled in from the socket when one is attached.
   */
  public ManagerTransport(String host, int port)
  {
    useSocket = true;
    this.host = host;
    this.port = port;
    // recipientAddress=null
  }
  /**
   * Integer.parseInt throws NumberFormatException for a non-numeric port.
   */
  public ManagerTransport(String host, String port, String recipientAddress)
  {
    this(host, Integer.parseInt(port), recipientAddress);
  }
  public ManagerTransport(String host, String port)
  {
    this(host, Integer.parseInt(port));
  }
  public ManagerTransport()
  {
    // useSocket=false
    // host=null
    // port=0
    // recipientAddress=null
  }

}
