package com.wm.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 *
 * Enforces that only one instance of an application runs for a given
 * identity.
 * <p>
 * On <code>start()</code>, an instance sends an "init" message to the
 * registry on its port. If no registry can be reached, it starts an
 * {@link AppRegistry} itself. If the registry answers "OK", the instance
 * keeps sending "update" messages as a heartbeat; if it answers "DENIED",
 * a {@link DeniedException} is thrown.
 * <p>
 * This class is not thread-safe!
 */
public
class UniqueApp {
  /**
   * Response to successful connection.
   */
  public static final String OK       = "OK";
  /** 
   * Response to denied connection.
   */
  public static final String DENIED   = "DENIED";
  /**
   * Sent by a service initializing itself.
   */
  public static final String INIT     = "init";
  /**
   * Update to a <code>UniqueApp</code> sent by the heartbeat.
   */
  public static final String UPDATE   = "update";
  /**
   * Sent by a service when it quits.
   */
  public static final String QUIT     = "quit";
  /**
   * Range is inclusive: the default identity tries 4321 through 4421, which is 101 ports.
   */
  public static final int PORT = 4321;        // base / first port to try.
  public static final int MAX_PORTS = 100;    // default port range size
  public static final int UPDATE_INTERVAL       = 1000;  // ms
  //
  // Configuration
  //
  /**
   * Controls verbosity of debugging messages
   */
  public static boolean DEBUG = false;

  //
  // State data
  //
  private AppHeartbeat heartbeat_ = null;
  AppRegistry      registry_  = null; // package-visible
  private String           iden_;             // what identifies this process as unique.
  private int              port_;             // port used by this app.
  private int              lastPort_;         // largest port number to try.

  //
  // Construction
  //
  public UniqueApp() {
    this(null);
  }
  public UniqueApp(int port) {
    this(null, port, port);
  }
  public UniqueApp(String iden) {
    this(iden, PORT, PORT + MAX_PORTS);
  }
  public UniqueApp(String iden, int port) {
    this(iden, port, port);
  }
  public UniqueApp(String iden, int firstPort, int lastPort) {
    // Without an explicit identity, the working directory serves as one. Instances started from
    // the same directory count as the same app.
    iden_     = (iden == null) ? System.getProperty("user.dir") : iden;
    port_     = firstPort;
    lastPort_ = lastPort;
  }

  protected static
  void debugPrint(String msg) {
    if (DEBUG) System.out.println(msg);
  }

  public static 
  void main(String[] args) {
    UniqueApp proc = new UniqueApp(3333);
    try {
      proc.start();
    } catch (DeniedException de) {
      System.out.println(DENIED);
      return;
    }
    while (true) {
      try {
        Thread.sleep(3000);
      } catch (InterruptedException ie) {
       ie.printStackTrace(System.out); 
      }
    }
  }

  //
  // Methods
  //
  public int port() { return port_; }

  //
  // Application / core methods
  //
  // Sends a quit message to the registry, or stops the registry
  // if this instance runs it.
  //
  public void
  quit() {
    debugPrint("UNQ  " + iden_ + " quitting");
    // registry_ is set only when this instance became the registry. Otherwise it is a client and
    // tells the registry it is leaving.
    if (registry_ == null) {
      // The heartbeat would register this instance again.
      if (heartbeat_ != null) heartbeat_.stop();
      debugPrint("UNQ  " + iden_ + " sending quit message");
      try {
        send(QUIT);
      } catch (IOException se) {
        debugPrint("UNQ  I/O exception");
        if (DEBUG) se.printStackTrace(System.out);
      }
    } else {
      debugPrint("UNQ  " + iden_ + " stopping registry");
      registry_.stop();
    }
  }

  public void
  runHeartbeat() {
    debugPrint("UNQ  " + iden_ + " running heartbeat");
    heartbeat_ = new AppHeartbeat();
  }

  public void
  runRegistry() {
    debugPrint("UNQ  " + iden_ + " starting registry on port " + port_);
    registry_ = new AppRegistry(iden_, port_);
  }

  /**
   * Sends a message to the registry.
   * The only possible exceptions are various {@link java.io.IOException}s.
   */
  public 
  String send(String type)
  throws
    java.io.IOException
  {
    Socket socket = new Socket("localhost", port_);
    try {
    BufferedReader in = new BufferedReader(
      new InputStreamReader(socket.getInputStream()));
    PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
    // Wire format is one line, "type: iden". The reply is one line, or null if the peer closes
    // first.
    String msg = type + ": " + iden_;
    out.println(msg);
    out.flush();
    String response = in.readLine();
    return response;
    } finally {
      socket.close();
    }
  }

  //
  // Inner classes
  //
  class AppHeartbeat implements Runnable {

    public AppHeartbeat() {
      // Field initializers run before the constructor body, so thread_ already exists here.
      thread_.start();
    }

    private volatile Thread thread_ = new Thread(this);

    public void
    run() {
      while (thread_ != null) {
        try {
          debugPrint("HBT  " + iden_ + " running");
          // Sleeps before each update, so the first heartbeat goes out one interval after start.
          Thread.currentThread().sleep(UPDATE_INTERVAL);
          send(UPDATE);
          debugPrint("HBT  sent update");
        } catch (java.io.IOException se) {
                    debugPrint("HBT  I/O exception");
          if (DEBUG) se.printStackTrace(System.out);
          // A failed update means the registry is gone, so this instance takes over as registry on
          // the same port and the heartbeat ends.
          runRegistry();
          break;
        } catch (InterruptedException e) {
          debugPrint("HBT  thread interrupted");
          break;
        }
      }
    }

    /**
     * Ends the loop; a heartbeat waiting for its next update sends none.
     */
    public void stop() {
      Thread t = thread_;
      thread_ = null;
      if (t != null) t.interrupt();
    }
  }

  public static class DeniedException extends Exception {
      final private UniqueApp owner; 
      public DeniedException(UniqueApp owner) {
        this.owner = owner;
      }
  }

  public void
  start()
  throws DeniedException {
    if (port_ > lastPort_) {
      debugPrint("UNQ  ERROR: port_ (" + port_ + ") > lastPort_ (" + lastPort_ + ")");
    }
    // Each port is tried in turn. A null or unknown reply means some other listener, so the next
    // port is tried. An I/O failure means nobody listens, so this instance becomes the registry
    // there.
    while (port_ <= lastPort_) {
      debugPrint("UNQ  attempting connection on port " + port_);
      try {
        debugPrint("UNQ  " + iden_ + " sending initial message");
        String
          response = send("init");
        debugPrint("UNQ  " + iden_ + " got response " + response);
        if (response == null) {
          debugPrint("UNQ  connected on port " + port_ + ", but no response");
        } else if (response.equals("DENIED")) {
          // Another instance with the same identity holds the registry; nothing is started.
          throw new DeniedException(this);
        } else if (response.equals("OK")) {
          runHeartbeat();
          break;
        } else {
          debugPrint("UNQ  connected on port " + port_ + ", but incomprehensible response");
        }
      } catch (java.io.IOException ioe) {
        if (DEBUG) ioe.printStackTrace(System.out);
        runRegistry();
        break;
      }
      // If the range runs out, neither heartbeat nor registry runs, and port_ ends at lastPort_ +
      // 1.
      ++port_;
    }
  }

}
