/*
 * Keeps one process-wide registry of JDBCConnectionPool instances keyed by their integer handle,
 * so callers hold a handle rather than a pool. create returns the shared manager, and
 * createConnectionPool either reuses a pool whose driver, URL, user and password all match or
 * builds a new one. The handle it returns is then passed to getConnection, releaseConnection,
 * removeConnection and the remove methods. The Hashtable _connPools is the only shared state, and
 * each lookup by an unknown handle raises SQLException.
 */
package com.wm.util.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

public class JDBCConnectionPoolMgr {
    public static JDBCConnectionPoolMgr _connPoolMgr = null;
    public static Object _syncObj = new Object();

    private Hashtable _connPools = new Hashtable();

    private JDBCConnectionPoolMgr() {
    }



    private JDBCConnectionPool addConnPool
        (String jdbcDriver, String dbURL, String userid, 
        String password, int minconns, int maxconns, int expiretime)
        throws SQLException
    {
        JDBCConnectionPool pool = null;
        pool =  new JDBCConnectionPool(jdbcDriver, dbURL, userid,
                               password, minconns, maxconns, expiretime);
        synchronized(_connPools)
        {
            _connPools.put( new Integer(pool.getHandle()), pool);
        }

        return(pool);
    }

    /**
     * Lazily builds the single manager while holding _syncObj; because the constructor is private,
     * every caller gets this same instance.
     */
    public static JDBCConnectionPoolMgr create() {
        synchronized (_syncObj) {
            if (_connPoolMgr == null) {
                _connPoolMgr = new JDBCConnectionPoolMgr();
            }
        }
        return _connPoolMgr;
    }

    /**
     * On a match, the pool's setters only ever raise max connections, min connections and expire
     * time, so a smaller request leaves the old value; an existing max of 10 stays 10 when 5 is
     * asked.
     */
    public synchronized int createConnectionPool
        (String jdbcDriver, String dbURL, String userid, String pswd,
        int minconns, int maxconns, int expiretime)
        throws SQLException
    {
        JDBCConnectionPool pool = null;

        pool = findConnPool(jdbcDriver, dbURL, userid, pswd);
        if (pool == null)
        {
            pool = addConnPool(jdbcDriver, dbURL, userid,
                                    pswd, minconns, maxconns, expiretime);
        }
        else
        {

            pool.setMaxConnections(maxconns);
            pool.setMinConnections(minconns);
            pool.setExpireTime(expiretime);
        }
        return(pool.getHandle());
    }



    private JDBCConnectionPool findConnPool
        (String jdbcDriver, String dbURL, String userid, String password)
    {
        JDBCConnectionPool pool = null;
        java.util.Enumeration connpools = null;

        synchronized(_connPools)
        {
            connpools = _connPools.elements();

            while(connpools.hasMoreElements())
            {
                pool = (JDBCConnectionPool)connpools.nextElement();

                // A null URL, user or password never matches, so createConnectionPool builds a new
                // pool for such a request; pool is reset on each mismatch so that finishing the
                // loop without a match returns null.
                if (jdbcDriver.equals(pool.getJDBCDriver())
                    && (dbURL != null && dbURL.equals(pool.getDBUrl()))
                    && (userid != null && userid.equals(pool.getUsername()))
                    && (password != null && password.equals(pool.getPassword())))

                    break;      // we found a match!

                else
                    pool = null; // no match yet
            }
        }

        return(pool);
    }



    /**
     * Method getConnection
     *@param handle
     *@exception SQLException
     *@return Connection
    */
    public Connection getConnection(int handle)
        throws SQLException
    {
        JDBCConnectionPool pool = null;
        Connection conn = null;

        // Keys are boxed handles, so the lookup matches by Integer value; pool.getConnection then
        // blocks until a connection is free, or throws SQLException if the wait is interrupted.
        pool = (JDBCConnectionPool)_connPools.get(new Integer(handle));
        if (pool == null)
            throw new SQLException("Invalid Connection pool handle");

        conn = pool.getConnection();
        return(conn);
    }


    /**
     * release a connection back to the pool based on the given handle.
     * @param handle an int for the connection pool.
     * @param conn connection to return back to pool.
     * @see Connection
     * @exception SQLException If the handle does not identify a pool
    */
    public void releaseConnection(int handle, Connection conn)
        throws SQLException
    {
        JDBCConnectionPool pool = null;

        pool = (JDBCConnectionPool)_connPools.get(new Integer(handle));
        if (pool == null)
            throw new SQLException("Invalid connection pool handle");

        // Passing false keeps the connection open, marks it available for reuse and wakes one
        // caller waiting in getConnection.
        pool.releaseConnection(conn,false);
    }


    public boolean removeAllConnPool()
        throws SQLException
    {
        boolean rc = false;
        Enumeration connpools = null;
        JDBCConnectionPool pool = null;

        synchronized(_connPools)
        {
            // An empty registry counts as fully removed.
            if ( _connPools.size() == 0 )
                return(true);

            connpools = _connPools.elements();

            while(connpools.hasMoreElements())
            {
                pool = (JDBCConnectionPool)connpools.nextElement();

                // The pool's close shuts only idle connections; a pool that still has borrowed
                // connections stays registered with its minimum set to 0, and rc reports whether
                // at least one pool was removed.
                pool.close();

                // if all connections from the pool were closed, remove it
                if(pool.size() == 0)
                {
                    _connPools.remove(new Integer(pool.getHandle() ));
                    rc = true;
                }
            }
        }
        return(rc);
    }


    public boolean removeConnPool(int handle)
        throws SQLException
    {
        boolean rc = false;
        JDBCConnectionPool pool = null;

        pool = (JDBCConnectionPool)_connPools.get(new Integer(handle));
        if (pool == null)
            throw new SQLException("Invalid connection pool handle");

        synchronized(_connPools)
        {
            // Returns false while borrowed connections remain; those stay open until they are
            // released or removed.
            pool.close();

            // if all connections from the pool were closed, remove it
            if(pool.size() == 0)
            {
                _connPools.remove(new Integer(pool.getHandle() ));
                rc = true;
            }
        }
        return(rc);
    }

    public void removeConnection(int handle, Connection conn)
        throws SQLException
    {
        JDBCConnectionPool pool = null;

        pool = (JDBCConnectionPool)_connPools.get(new Integer(handle));
        if (pool == null)
            throw new SQLException("Invalid connection pool handle");

        // Passing true closes the connection and drops its entry from the pool instead of
        // returning it for reuse.
        pool.releaseConnection(conn,true);
    }


}
