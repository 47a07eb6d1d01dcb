package com.wm.util.pool;

import com.merant.SlExtensionInterface;
import com.merant.datadirect.jdbc.extensions.ExtEmbeddedConnection;
import com.wm.util.synch.LatchedSemaphore;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Keeps JDBC connections for one driver, URL, user and password. The pool never holds more than
 * _maxConns connections. A daemon thread closes idle connections that have passed _expireTime.
 */
public class JDBCConnectionPool {
    private static final String MERANT_OEM = "webMethods";

    /**
     * States of a ConnectionEntry. _availConns counts the AVAIL entries and is changed only while
     * holding the _connections lock.
     */
    private final int AVAIL = 1;
    private final int INUSE = 2;

    private int _maxConns = 1;
    private int _minConns = 0;
    private int _expireTime = 0;
    private int _availConns = 0;

    private String _jdbcDriver = null;
    private String _dbURL = null;
    private String _userid = null;
    private String _pswd = null;
    private Vector _connections = new Vector();
    /**
     * getConnection waits on this latch between attempts. It is reset when no connection is found
     * and posted on every release.
     */
    private LatchedSemaphore _latch = new LatchedSemaphore(true);
    private ConnectionTimeoutMgr _timeoutMgr = null;
    private int _poolHandle = 0;
    /**
     * Shared by every pool. Handles start at 1 and grow by one for each pool built.
     */
    private static int _handles = 0;



    /**
     * Creates a new instance of JDBCConnectionPool.
     * @param jdbcDriver jdbc driver to use.
     * @param dbURL URL for jdbc connection to find database.
     * @param userid user to use when creating jdbc connection.
     * @param password password to use when creating jdbc connection.
     * @param minconns minimum number of connections that will be maintained in the pool.
     * @param maxconns maximum number of connections that will be maintained in the pool.
     * @param expiretime time in ms to maintain a connection in the pool before removing it.
    */
    public JDBCConnectionPool(String jdbcDriver, String dbURL, String userid,
                              String password, int minconns, int maxconns, int expiretime)
        throws SQLException
    {
        // The setters only ever raise a value. A maxconns below 1 leaves the limit at 1, and a
        // negative minconns leaves the minimum at 0.
        setMaxConnections(maxconns);

        _userid = userid;
        _pswd = password;
        _jdbcDriver = jdbcDriver;
        _dbURL = dbURL;
        setMinConnections(minconns);
        _expireTime = expiretime;
        _poolHandle = getNextHandle();

	    try
	    {
	        // Loading the driver class lets it register with DriverManager before the first
	        // connection is opened. Any failure here is rethrown as SQLException.
	        Class.forName( _jdbcDriver );
        }
        catch(Exception e)
        {
            throw new SQLException( e.getMessage() );
        }
	    
	    // Opens _minConns connections up front, all of them available. A connection failure
	    // propagates out of the constructor.
	    if (_minConns > 0) {
	    	for (int i = 0; i < _minConns; i++) {
				_connections.addElement(new ConnectionEntry());
	    	}
	    	_availConns = _minConns;
	    }

        // Started last, so the check interval is computed from the final _expireTime.
        initTimeoutMgr();
    }

    /**
     * Starts a new expiry thread if there is none or if the old one has ended.
     */
    private void checkTimeoutMgr()
    {
        if ((_timeoutMgr != null) && (_timeoutMgr.isAlive()))
            return;
        else
            initTimeoutMgr();
    }

    /**
     * Only allow this code to disconnect when in an idle state. If a thread
     * has an open connection, then they should either abort the process or
     * wait until they release the connection to close the pool.
    */
    public void close()
        throws SQLException
    {
        // Only available entries are closed and removed. Entries still in use stay in the pool
        // until they are released.
        synchronized (_connections)
        {

            for (int i=0; i < _connections.size(); i++)
            {
                ConnectionEntry entry = (ConnectionEntry) _connections.elementAt(i);

                if (entry.isAvail())
                {
                    if (entry.getConnection() != null)
                    {
                        try
                        {
                            entry.getConnection().close();
                        }
                        catch (SQLException SQLexce)
                        {
                            // attempt to close them all, we don't care
							// if it's not possible
                        }
                    }
                    _connections.removeElement(entry);
                    if (_availConns > 0) _availConns--;
                    // Step back, because removing an element shifts the later entries down.
                    i--;
                }
            }

            // shutdown the timer
            if(_connections.size() == 0 )
                _timeoutMgr.shutdown();
            else
                // connections are still in use, so don't keep any in reserve
                _minConns = 0;
        }
    }



    /**
     * Returns null when the pool is at _maxConns with nothing available, or when no available
     * entry is found, and the caller then waits. Below the limit with nothing available, it opens
     * a new connection that is already marked in use, and _availConns stays unchanged.
     */
    private Connection getAvailConnection()
        throws SQLException
    {
        Connection conn = null;
        ConnectionEntry entry = null;

        this.checkTimeoutMgr();

        synchronized(_connections)
        {

            // reached max # allowed, return null for this case
            if (_availConns == 0 && _connections.size() >= _maxConns)
            {
                _latch.semReset();
                return(null);
            }

            // no conns in pool, create one and return it
            if (_availConns == 0)
            {
                // The new connection is opened while the _connections lock is held.
                entry = new ConnectionEntry();
                entry.setInUse();
                _connections.addElement(entry);
                return(entry.getConnection());
            }

            // loop through seeing if there is a conn available
            for (int i=0; i < _connections.size(); i++)
            {
                entry = (ConnectionEntry) _connections.elementAt(i);

                // if we find an avail one, return it
                if (entry.isAvail())
                {
                    entry.setInUse();
                    if (_availConns > 0) _availConns--;
                    return(entry.getConnection());
                }
            }
        }

        // couldn't find an avail connection
        _latch.semReset();
        return(conn);
    }



    /**
     * get an available connection from the pool.
     *@exception SQLException
    */
    public synchronized Connection getConnection()
        throws SQLException
    {
        // The method is synchronized, so other callers queue on the pool monitor while one caller
        // waits on the latch. An interrupt is rethrown as SQLException.
        Connection conn = null;

        while(true)
        {
            conn = this.getAvailConnection();

            // first see if a conn is avail
            if (conn != null)
                break;
            else
            {
                // if one was not avail, wait for a notification that one is
                try
                {
                    _latch.semWait();
                }
                catch (InterruptedException e)
                {
                    throw new SQLException("Interrupted while waiting for next available connection");
                }
            }
        }

        return(conn);
    }

    public String getDBUrl()
    {
        return(_dbURL);
    }

    public int getExpireTime()
    {
        return(_expireTime);
    }
    
    public int getHandle()
    {
        return(_poolHandle);
    }

    public String getJDBCDriver()
    {
        return(_jdbcDriver);
    }

    public int getMaxConnections()
    {
        return(_maxConns);
    }

    public int getMinConnections()
    {
        return(_minConns);
    }

    private synchronized int getNextHandle()
    {
       _handles++;
       return(_handles);
    }
    
    public String getPassword()
    {
        return(_pswd);
    }

    public String getUsername()
    {
        return(_userid);
    }

    /**
     * A daemon thread, so it does not keep the JVM alive.
     */
    private void initTimeoutMgr()
    {
        _timeoutMgr = new ConnectionTimeoutMgr(this);
        _timeoutMgr.setDaemon(true);
        _timeoutMgr.start();
    }

    /**
     * release a connection back to the pool possibly to be
     * released if past it's expire time.
     * @param conn
     * @param close 
     * @see Connection
    */
    public void releaseConnection(Connection conn, boolean close)
    {
        ConnectionEntry entry;

        synchronized(_connections)
        {
            for (int i=0; i < _connections.size(); i++)
            {
                entry = (ConnectionEntry) _connections.elementAt(i);

                if (entry.getConnection() == conn)
                {
                    // Records the release time, which the expiry check counts from.
                    entry.setAvail();
                    if (close) {
                        try {
                            conn.close();
                        } catch (SQLException SQLexce) {
                            // attempt to close them all, we don't care
                            // if it's not possible
                        }
                        // The entry was in use, so _availConns is not changed when it is dropped.
                        _connections.removeElement(entry);
                    } else {
                        _availConns++;
                    }
                    // Posted in both cases so that a waiting getConnection can try again.
                    _latch.semPost();
                    break;
                }
            }
        }
    }

    public void setExpireTime(int t)
    {
        // The expire time can only be lengthened. The wait already running keeps its old interval
        // until it ends.
        if (t > _expireTime)
        {
            _expireTime = t;

            // change the interval timer for this
            _timeoutMgr.setIntervalTime();
        }
    }

    public void setMaxConnections(int m)
    {
        if (m > _maxConns)
            _maxConns = m;
    }

    public void setMinConnections(int m)
    {
        if (m > _minConns)
            _minConns = m;
    }

    public int size()
    {
        return(_connections.size());
    }


    class ConnectionEntry
    {
        private int _state = AVAIL;
        private long _lastUsed = 0;
        private Connection _connection = null;


        /**
         * create a new connection.
         * @exception SQLException may not be able to create connection.
        */
        public ConnectionEntry()
            throws SQLException
        {
            _state = AVAIL;
            // The OEM calls are made only for drivers that implement these extension interfaces.
            // NoClassDefFoundError is ignored when those classes are missing.
            _connection = DriverManager.getConnection(_dbURL,_userid,_pswd);
            try {
                if (_connection instanceof SlExtensionInterface) {
                    ((SlExtensionInterface)_connection).setOemId(MERANT_OEM);
                }
            } catch (NoClassDefFoundError e) {//extensions package may not have been shipped with this product
            }
            try {
                if (_connection instanceof ExtEmbeddedConnection) {
                    ((ExtEmbeddedConnection)_connection).unlock(MERANT_OEM);
                }
            } catch (NoClassDefFoundError e) {//extensions package may not have been shipped with this product
            }
        }

        public Connection getConnection()
        {
            return(_connection);
        }

        public boolean isAvail()
        {
            return(_state == AVAIL);
        }

        public boolean isExpired()
        {
            // An entry that has never been released keeps _lastUsed at 0, so it counts as expired
            // once available.
            long _dur = System.currentTimeMillis() - _lastUsed;
            if (isAvail() && _dur >= _expireTime)
                return(true);
            else
                return(false);
        }

        public void setAvail()
        {
            _state = AVAIL;
            _lastUsed = System.currentTimeMillis();
        }

        public void setInUse()
        {
            _state = INUSE;
        }
    }

    /**
     * A static nested class, so the pool it checks is passed in explicitly.
     */
    static class ConnectionTimeoutMgr extends Thread
    {
        private final JDBCConnectionPool outer;
        private int _interval = 0;
        private boolean _state = true;

        /**
         * @param t_outer the pool whose connections are checked for expiry.
        */
        public ConnectionTimeoutMgr(JDBCConnectionPool t_outer )
        {
        	outer = t_outer;
            _interval = 0;
            _state = true;
            this.setIntervalTime();
        }

        public void run()
        {
            while (_state)
            {
                // wait for the next interval to check for
				// unused connections in the pool
                synchronized(this)
                {
                    try
                    {
                        // An interval of 0 waits until the thread is notified.
                        this.wait(_interval);
                    }
                    catch (InterruptedException ex)
                    {}
                }

                // only check the pool size if greater than the min threshold
                synchronized(outer._connections)
                {
                    if (outer._connections.size() > outer._minConns)
                    {
                        // close every available connection that has expired
                        for (int i=0; i < outer._connections.size(); i++)
                        {
                            JDBCConnectionPool.ConnectionEntry entry =
								(JDBCConnectionPool.ConnectionEntry)
								outer._connections.elementAt(i);
                            if (entry.isExpired())
                            {
                                outer._connections.removeElementAt(i);
                                i--;  // back up since removing element shifts the index
                                if (outer._availConns > 0) outer._availConns--;
                                try {
                                    entry.getConnection().close();
                                }
                                catch (SQLException SQLexce)
                                {
                                    // attempt to close them all, we don't care
									// if it's not possible
                                }
                            }
                         }
                    }
                }
            }
        }


        public void setIntervalTime()
        {
            // add 20% to the expire time so the interval
			// will not get checked more often than needed
            _interval = outer._expireTime + (outer._expireTime / 5);
        }

        // shutdown this thread when pool no longer needed
        public void shutdown()
        {
            // The thread still finishes its current wait and one more sweep before it exits.
            _state = false;
        }
    }

}
