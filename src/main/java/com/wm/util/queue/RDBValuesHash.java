/*
 * Keeps string-keyed Values in one relational table, one row per key holding the key, the Values
 * encoded to bytes by RPCBinCoder2, that byte count and a lock stamp. An instance must be set up
 * by init before use (createStore does this from the watt.server.cluster settings and then creates
 * the table); until then its operations are refused as disabled. Most operations borrow a
 * connection from one static pool, prepare their SQL on it and loop: an SQLException that
 * handleError finds retryable sleeps, discards the connection and tries again on a fresh one,
 * while any other ends the call. add inserts only a missing key and put inserts or updates, each
 * checking and writing inside a manual transaction under a static monitor. Every write stamps the
 * row with a new lock value, which get hands back so that a later put or remove can be made
 * conditional on the row being unchanged.
 */
package com.wm.util.queue;

import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Password;
import com.wm.util.Values;
import com.wm.util.coder.RPCBinCoder2;
import com.wm.util.queue.resources.ValuesHashExceptionBundle;
import com.wm.util.queue.resources.ValuesHashNoLockExceptionBundle;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * RDBValuesHash : A relational database implementation of the ValuesHash
 * interface. The elements are stored as rows in a table.
 */
public final class RDBValuesHash implements ValuesHash
{
    /**
     * Default column names used by createStore and the three-argument init; createTable declares
     * the columns in the order key, value, size, lock, and the INSERT statements rely on that
     * order because they give no column list.
     */
    private static final String DEFAULT_KEY_COLUMN_NAME = "VALUEKEY";
    private static final String DEFAULT_VAL_COLUMN_NAME = "VALUEDATA";
    private static final String DEFAULT_SIZE_COLUMN_NAME = "VALUESIZE";
    /**
     * Public name of the lock column; get also stores each row's lock in the returned Values under
     * a key with this same text.
     */
    public static final String DEFAULT_LOCK_COLUMN_NAME = "VALUELOCK";
    private static final String DEFAULT_TABLE_NAME = "RDBTABLE";
    /**
     * Driver class name that the three-argument init passes on; init stores it in gDriver, and
     * connections come from the pool.
     */
    private static final String DEFAULT_DRIVER_NAME = "sun.jdbc.odbc.JdbcOdbcDriver";
    private static final String TEST_KEY = "RDBVHTestKey";

    /**
     * url appears in the disabled errors and in toString; table is the name every prepared
     * statement quotes, while the column names stay null until init or setTableProps assigns them.
     */
    private String url,
      table,
      gDriver,
      gUser,
      gPassword,
      keyColumnName = null,
      valColumnName = null,
      sizeColumnName = null,
      lockColumnName = null;
    /**
     * Metadata of the connection that init borrowed; init uses it to check for read-committed
     * isolation.
     */
    private DatabaseMetaData mData = null;

    /**
     * Type name for the key column, chosen by getDBSpecificSQLTypes and used in the CREATE TABLE
     * text.
     */
    private String gLongVarChar;
    /**
     * Precision of that key type, kept as text so it can be written straight into the column
     * declaration.
     */
    private String gLongVarCharPrecision; 
    /**
     * Type name for the value column; watt.repo.longvarbin, when set, replaces what the driver
     * reported.
     */
    private String gLongVarBin;

    // Used to generate a unique key as one of the part of the lock string
    private String gPrefix;         // IP address of the local host

    /**
     * Shared by all instances and changed only under the class lock in getLockValue, so concurrent
     * calls in one JVM get different counts.
     */
    private static long gCount = 0;   // counter to get a unique number
    /**
     * Name given to the last createTable call; deleteTable drops this name, whereas the other
     * statements use table from setTableProps, and the two can differ.
     */
    private String gTableName;
    /**
     * Milliseconds that delayRetry sleeps, read by init from watt.repo.retryWait with 10000 as the
     * default.
     */
    private long gDelayRetry;
    /**
     * Number of retries allowed per operation, read by init from watt.repo.retryCount with 1000 as
     * the default.
     */
    private int gMaxRetries;
    /**
     * False from construction until init succeeds, and set back to false when init fails; while it
     * is false, add, get, put and remove throw, delete returns false, and elements and keys return
     * null.
     */
    private boolean gEnabled;

    // To provide a pool of connections to be re-usable
    private static RDBConnPool gPool;

    // Hash table to keep track of prepared statements using a Connection as a key
    private static Hashtable gStmtsTable = new Hashtable();

    // Vectors storing retryable SQL error messages and SQLstates
    static private Vector gRetryableErrors;
    /**
     * Both lists are filled by initRetryableErrorMsgs; SQLState entries are matched whole and
     * case-insensitively, message entries as substrings of the upper-cased message.
     */
    static private Vector gRetryableSQLStates;

    /**
     * Static, so it orders the check-then-write of add and put across every instance in this JVM;
     * it cannot order writers in other processes that use the same table.
     */
    private static Object gAddMonitor = new Object();

    static {
        // Runs once when the class loads, so later changes to the retryable properties are not
        // seen unless initRetryableErrorMsgs is called again.
        initRetryableErrorMsgs();
    }
    
    /**
     * Default constructor to create an instance of RDBValuesHash
     */
    RDBValuesHash() throws SQLException, IOException {
        // The pool is static and made by the first instance constructed; later instances share it.
        if (gPool == null)
            gPool = RDBConnPool.create(false);
    }

    /**
     * adds a key-value pair to the table - if key exists, it does not update record
     * @param key The key to store the pair
     * @param data The object to be stored as value
     * @return true if a new record was added, false otherwise
     */
    public synchronized boolean add(String key, final Values data)
    throws ValuesHashException
    {
        // A null key or null data returns false without touching the database, the same answer as
        // for a key that already exists.
        if (key == null || data == null) return false;

        boolean ret                = false;
        RPCBinCoder2 rpc           = null;
        byte[] b       = null;
        ByteArrayInputStream baos  = null;
        ResultSet rs               = null;
        Connection conn            = null;
        PreparedStatement getStmt  = null; 
        PreparedStatement insertStmt  = null; 

        // Repeats until the work commits, handleError reports a non-retryable error or the retries
        // run out (watt.repo.retryCount); each pass
        // borrows a new connection.
        int retries = 0;
        do {
            try {
                // The disabled check is repeated on every pass of the retry loop, not just once
                // before it.
                if (!isEnabled()) { 
                    throw new ValuesHashException(ValuesHashExceptionBundle.class, ValuesHashExceptionBundle.VH_DB_DISABLED, "", url);
                }

                // Each pass borrows a connection and prepares its own statements on it; finally
                // closes them and hands the connection back at the end of the pass.
                conn = gPool.getConnection();
                getStmt = getGetStatement(conn);
                insertStmt = getInsertStatement(conn);

                // Set the transaction mode to be manual.
                conn.setAutoCommit(false);

                // verify the key doesn't exist
                getStmt.setString(1, key);

                // Holding the monitor from the existence query to the commit means no other add or
                // put in this JVM can insert the same key between the check and the insert.
                synchronized (gAddMonitor) {
                    rs = getStmt.executeQuery();
                    // Key already present: nothing is written and add reports false; the commit
                    // below still runs to end the read-only transaction.
                    if (rs.next()) {
                        rs.close();
                        ret = false;
                    } else {
                        // The Values is encoded only when it will be inserted;
                        // setEncodeUnkAsString(false) is set on the coder before encoding, as put
                        // does, so both writers encode alike.
                        rpc = new RPCBinCoder2();
                        rpc.setEncodeUnkAsString(false);
                        b = rpc.encodeToBytes(data);
                        baos = new ByteArrayInputStream( b );
                        // Parameter positions follow the table's column order of key, value, size
                        // and lock; for a Values that encodes to 120 bytes, the stream supplies
                        // 120 bytes and the size column receives 120.
                        insertStmt.setBinaryStream(2, baos, b.length);
                        insertStmt.setString(1, key);
                        insertStmt.setInt(3, b.length);
                        // A new stamp from getLockValue marks this row version; get returns it so
                        // a later conditional put or remove can test that the row has not changed
                        // since.
                        insertStmt.setString(4, getLockValue());

                        insertStmt.executeUpdate();
                        ret = true;
                    }
                    // Commit the transaction.
                    conn.commit();
                }
                // Auto-commit is restored before the connection goes back to the pool; the finally
                // block only rolls back when this line was not reached.
                conn.setAutoCommit(true);

                if (baos != null)
                    baos.close();

                // Leaving the loop still runs finally, which closes the statements and releases
                // the connection.
                break; // operation succeeded - return

            } catch (SQLException sqle) {
                // A null answer means the error was retryable within watt.repo.retryCount and
                // handleError has already slept; a message means give up and throw.
                if (handleError(sqle, ++retries) != null) {
                    throw new ValuesHashException(sqle);
                }
                // The statements and result set belong to the discarded connection, so they are
                // set to null; finally then closes none of them and passes null to
                // releaseConnection on this pass.
                gPool.removeConnection(conn); // close the bad connection
                getStmt = null;
                insertStmt = null;
                rs = null;
                conn = null;
            } catch (Exception e) {
                ret = false;
                // Any other failure, such as an encoding error, ends the call wrapped in a
                // ValuesHashException; finally still rolls back and releases.
                throw new ValuesHashException(e);
            } finally {
                // Close failures are ignored so they cannot replace the result or the exception
                // already in flight.
                try {
                    if (getStmt != null) {
                        getStmt.close();
                    }
                    if (insertStmt != null) {
                        insertStmt.close();
                    }
                    if (rs != null)
                        rs.close();
                } catch (Throwable e) {}

                try {
                    // Still being in manual mode means the transaction did not reach the
                    // auto-commit reset, so its work is rolled back before the connection returns
                    // to the pool.
                    if (conn != null && !conn.getAutoCommit()) {
                        conn.rollback();
                        conn.setAutoCommit(true);
                    }
                } catch (SQLException e) {}
    
                rpc = null;
                b = null;
                baos = null;

                try {
                    // Release runs on every pass, including retry passes where conn is null; a
                    // failure here is thrown from finally and replaces any result or exception of
                    // the pass.
                    gPool.releaseConnection(conn);
                } catch (SQLException se) {
                    throw new ValuesHashException(se);
                }

            }
        } while (true);

        return ret;
    }

    /**
     * Closes every cached statement set and empties the static cache under the same lock that
     * getStatements uses, so no set is handed out while it is being closed.
     */
    void clearStatements() throws SQLException {
        synchronized(gStmtsTable) {
            for(Enumeration en = gStmtsTable.elements(); en.hasMoreElements();) {
                RDBPreparedStatements rps = (RDBPreparedStatements) en.nextElement();
                rps.clearStmts();
            }
            gStmtsTable.clear();
        }
    }

    /**
     * close()
     * This method of the ValuesHash interface has no function
     * for RDBValuesHash
     */    
    public void close() throws IOException { }

    /**
     * create : Create the connection, and create the table name specified as
     *          a parameter value. If the table doesn't exist, this method creates it.
     * @param tableName the table name that should be the instance of RDBValuesHash
     * @return ValuesHash that has a table tableName
     */
    public static ValuesHash create(String tableName)
    throws ValuesHashException
    {
        // Same as createStore, typed as the interface.
        return createStore(tableName);
    }

    /**
     * createStore : Create the connection, and create the table name specified as
     *          a parameter value. If the table doesn't exist, this method creates it.
     * @param tableName the table name that should be the instance of RDBValuesHash
     * @return RDBValuesHash that has a table tableName
     */
    public static RDBValuesHash createStore(String tableName)
    throws ValuesHashException
    {
        // A null or empty name is rejected before any configuration is read or any connection
        // made.
        if (tableName == null || tableName.length() == 0) {
            throw new ValuesHashException(ValuesHashExceptionBundle.class, ValuesHashExceptionBundle.VH_INVALID_TABLE_NAME, "");
        }
        
        // Config.getProperty takes the default first and the property name second, so the password
        // comes from watt.server.cluster.password and falls back to the Password object's current
        // value; getClearPasswd then supplies the text passed to init.
        Password password = new Password("Cluster");
        String psswd = Config.getProperty(password.getPasswd(), "watt.server.cluster.password");
        password.setPasswd(psswd);


        RDBValuesHash rdbVals = null;
        // Any failure from the constructor, init or createTable is rethrown as a
        // ValuesHashException that carries only the message.
        try{
            rdbVals = new RDBValuesHash();
            // Driver, URL and user come from the watt.server.cluster settings, with the user
            // defaulting to Cluster; the table gets the default column names, and createTable then
            // makes it if it is missing.
            rdbVals.init(Config.getProperty("watt.server.cluster.dbdriver"),
                Config.getProperty("watt.server.cluster.dburl"),
                Config.getProperty("Cluster", "watt.server.cluster.user"),
                    password.getClearPasswd(), tableName, DEFAULT_KEY_COLUMN_NAME, DEFAULT_VAL_COLUMN_NAME, DEFAULT_SIZE_COLUMN_NAME, DEFAULT_LOCK_COLUMN_NAME);
            rdbVals.createTable(tableName);
        }
        catch(Exception e) {throw new ValuesHashException(e.getMessage()); }
        return rdbVals;
    }
    /**
     * createTable : Create the table specified in the parameter if it doesn't
     *              exist.
     * @param tableName the table name that should be the instance of RDBValuesHash
     */
     synchronized void createTable(String tableName) throws ValuesHashException
    {
        if (tableName == null || tableName.length() == 0) {
            throw new ValuesHashException(ValuesHashExceptionBundle.class, ValuesHashExceptionBundle.VH_NULL_TABLE_NAME, "");
        }

        // Recorded before the existence check, so deleteTable later drops this name even if
        // creation then fails.
        gTableName = tableName;

        // Check if this table exists. If not, create it.
        ResultSet rs = null;
        Connection conn = null;
        int retries = 0;
        // Each pass first looks the table up and then tries to create it; retryable errors in
        // either phase restart the pass and share one retry count, a non-retryable lookup error
        // falls through to creation, and a create error that means the table exists counts as
        // success.
        do {
            try {
                conn = gPool.getConnection();
                // try to see if the table exists
                rs = conn.getMetaData().getTables(null,null,tableName,null);
                if (rs != null && rs.next()) break; // table exists - return

            } catch (SQLException sqle) {
                if (handleError(sqle, ++retries) == null) {
                    gPool.removeConnection(conn); // close the bad connection
                    rs = null;
                    conn = null;
                    continue;
                }
                // not retryable - go on and try to create the table
            } catch (Exception e) {
                throw new ValuesHashException(e);
            } finally {
                try {
                    if (rs != null) rs.close();
                } catch (Exception e) {}
                try {
                    gPool.releaseConnection(conn);
                } catch (SQLException se) {
                    throw new ValuesHashException(se);
                }
            }

            // try to create the table anew
            Statement stmt = null;
            try {
                // Column types are read from the driver on each create attempt, and the
                // watt.repo.longvarbin override is applied after that, so it wins over the
                // detected binary type.
                getDBSpecificSQLTypes();
                String temp = Config.getProperty("watt.repo.longvarbin");
                if (temp != null) gLongVarBin = temp;

                conn = gPool.getConnection();
                stmt = conn.createStatement();
                // Only the table name is quoted, so its case is kept as given, while column names
                // are not quoted; for example, a detected VARCHAR type of precision 255 gives a
                // key column declared VARCHAR(255), followed by the binary value column, an
                // INTEGER size column and a VARCHAR(200) lock column.
                String createStmt = (new StringBuffer("CREATE TABLE \"").append(tableName).append("\" (").append(keyColumnName).append(" ").append(gLongVarChar).append("(").append(gLongVarCharPrecision).append("), ").append(valColumnName).append(" ").append(gLongVarBin).append(", ").append(sizeColumnName).append(" INTEGER, ").append(lockColumnName).append(" VARCHAR(200) )")).toString();
                stmt.executeUpdate(createStmt);
                // JDBC refuses commit() in auto-commit mode, where the statement is already committed
                if (!conn.getAutoCommit()) conn.commit();
                break; // succeeded - return
            } catch (SQLException e) {
                // Retryable: discard the connection and start the pass again from the existence
                // check.
                if (handleError(e, ++retries) == null) {
                    gPool.removeConnection(conn); // close the bad connection
                    stmt = null;
                    conn = null;
                    continue;
                }
                // Not retryable, but the message code or either SQLState is taken as the table
                // already existing, for example when another process created it between the lookup
                // and the create.
                String sqlState = e.getSQLState();
                if (e.getMessage().indexOf("ORA-00955") != -1
                        || "42S01".equalsIgnoreCase(sqlState)
                        || "42710".equalsIgnoreCase(sqlState))  { // table already exists
                    break; // definitely exists - return
                } else {
                    // Any other create failure ends the call, keeping only the message.
                    throw new ValuesHashException(e.getMessage());
                }
            } catch (Exception e) {
                throw new ValuesHashException(e.getMessage());
            } finally {
                try {
                    if (stmt != null) stmt.close();
                } catch (Throwable e) {}

                try {
                    gPool.releaseConnection(conn);
                } catch (SQLException se) {
                    throw new ValuesHashException(se);
                }
            }

        } while (true);
    }

    /**
     * Sleeps gDelayRetry milliseconds before a retry; an interrupt ends the sleep early and the
     * retry goes ahead.
     */
    private void delayRetry() {
        try {
            Thread.sleep(gDelayRetry);
        } catch (InterruptedException e) {}
    }

    /**
     * delete : drop the table that corresponds to the key-value pairs, return true 
     *          if operation succeeded
     * @return boolean status of the delete 
     */
    public boolean delete() throws ValuesHashException {
        // Drops the table named by table, not gTableName; unlike deleteTable it reports failure by
        // returning false, and only a failed release throws.
        boolean ret                = false;
        Connection conn            = null;
        PreparedStatement dropStmt  = null; 
        int retries = 0;
        do {
            try {
                if (!isEnabled()) { 
                    return false;
                } 
                conn = gPool.getConnection();
                dropStmt = getDropStatement(conn); 

                dropStmt.execute();
                ret = true;

                // Commit the transaction (JDBC refuses commit() in auto-commit mode).
                if (!conn.getAutoCommit()) conn.commit();
                break; // operation succeeded
            } catch (SQLException sqle) {
                // Non-retryable or out of retries: give up with false rather than throwing.
                if (handleError(sqle, ++retries) != null) {
                    ret = false;
                    break; // failed for some reason except the one to retry
                }

                gPool.removeConnection(conn); // close the bad connection
                dropStmt = null; 
                conn = null;
            } catch (Exception e) {
                ret = false;
                break; // failed for some reason
            } finally {
                try {
                    if (dropStmt != null) dropStmt.close();
                } catch (Throwable e) {}

                try {
                    gPool.releaseConnection(conn);
                } catch (SQLException se) {
                    throw new ValuesHashException(se);
                }
            }
        } while (true);

        return ret;
    }

    /**
     * Drops the table last passed to createTable and, unlike delete, throws when that fails.
     */
    void deleteTable()
    throws ValuesHashException
    {
        Connection conn = null;
        Statement stmt = null;
        int retries = 0;
        do {
            try {
                conn = gPool.getConnection();
                stmt = conn.createStatement();
                // gTableName is null until createTable has run on this instance.
                String dropStmt = (new StringBuffer("DROP TABLE \"").append(gTableName).append("\"")).toString();
                stmt.executeUpdate(dropStmt);
                if (!conn.getAutoCommit()) conn.commit();
                break;
            } catch (SQLException se) {
                if (handleError(se, ++retries) != null) {
                    throw new ValuesHashException(se);
                }
                gPool.removeConnection(conn); // close the bad connection
                stmt = null;
                conn = null;
            } catch (Exception e) {
                throw new ValuesHashException(e);
            } finally {
                try {
                    if (stmt != null) stmt.close();
                } catch (Throwable e) {}
    
                try {
                    gPool.releaseConnection(conn);
                } catch (SQLException se) {
                    throw new ValuesHashException(se);
                }
            }
        } while (true);
    }

    /**
     * Get all the values in the hashtable
     * @return list of values for all the keys in the table
     */
    public Enumeration elements() {
        // Reads every row's value and decodes them all into memory before returning, so the
        // Enumeration is a snapshot; an empty table gives an empty Enumeration, while a disabled
        // store or any failure gives null.
        ResultSet rs = null;
        Enumeration ret = null;

        InputStream valStream = null;
        Values val = null;

        Connection conn            = null;
        PreparedStatement elementsStmt  = null; 

        int retries = 0;
        do {
            try {
                if (!isEnabled()) { 
                    return null;
                }
                conn = gPool.getConnection();
                elementsStmt = getElementsStatement(conn); 

                Vector v = new Vector();
                rs = elementsStmt.executeQuery();
                while (rs.next()) {
                    valStream = rs.getBinaryStream(valColumnName);

                    // A fresh coder decodes each row; unlike get, these Values get no lock entry.
                    RPCBinCoder2 coder = new RPCBinCoder2();
                    val = coder.decode(valStream);
                    v.addElement(val);
                }
                ret = v.elements();
                break; // operation succeeded
            } catch (SQLException sqle) {
                if (handleError(sqle, ++retries) != null) {
                    ret = null;
                    break; // failed for some reason except the one to retry
                }
                gPool.removeConnection(conn); // close the bad connection
                elementsStmt = null;
                conn = null;
                rs = null;
            } catch (Exception e) {
                ret = null;
                break; // failed for some reason
            } finally {
                try {
                    if (elementsStmt != null) elementsStmt.close();
                    if (rs != null) rs.close();
                } catch (Throwable e) {}

                try {
                    gPool.releaseConnection(conn);
                } catch (Exception se) {
                    // Here a failed release is only logged, so the snapshot is still returned.
                    JournalLogger.logError(JournalLogger.LOG_EXCEPTION, JournalLogger.FAC_REPOSITORY, se);
                }
            }
        } while (true);

        return ret;
    }


    /**
     * get the values for the key
     * @param key String key
     * @return Values or null
     */
    public Values get(String key) throws ValuesHashException {
        // A null key and a missing key both give null.
        if (key == null) return null;
        Values ret = null;
        byte[] val = null;
        InputStream valStream = null;
        DataInputStream dio = null;
        String valLock = null;

        // PreparedStatement construction
        ResultSet rs = null;
        Connection conn            = null;
        PreparedStatement getStmt  = null; 
        int retries = 0;
        do {
            try {
                // The connection is borrowed before the enabled check, so even a disabled store
                // takes one and gives it back in finally.
                conn = gPool.getConnection();    
                getStmt = getGetStatement(conn); 
    
                if (!isEnabled()) { 
                    throw new ValuesHashException(ValuesHashExceptionBundle.class, ValuesHashExceptionBundle.VH_DB_DISABLED,  "", url);
                } else {
                    getStmt.setString(1, key);
                    rs = getStmt.executeQuery();
                    if (rs != null && rs.next()) {
                        valStream = rs.getBinaryStream(valColumnName);
                        RPCBinCoder2 coder = new RPCBinCoder2();    
                        ret = coder.decode(valStream);
                        // The stamp is read together with the value, so a Values from get carries
                        // the row's lock; passing that Values itself back to put encodes this
                        // entry along with the rest.
                        valLock = rs.getString(lockColumnName);
                        // RDBMTValuesHash takes the stamp from here for its conditional put
                        ret.put("VALUELOCK", valLock);
                    }
                    // Reached whether or not a row was found; finally closes the result set and
                    // statement and releases the connection.
                    break; // operation succeeded    
                }    
            } catch (SQLException e) {
                // Retryable: discard the connection and go round again; otherwise the error is
                // thrown.
                if (handleError(e, ++retries) == null) {
                    gPool.removeConnection(conn); // close the invalid connection
                    rs = null;
                    getStmt = null;
                    conn = null;
                    continue;    
                }
                throw new ValuesHashException(e);
            } catch (Exception e) {
                throw new ValuesHashException(e);
            } finally {
                try {
                    if (rs != null) rs.close();
                    if (getStmt != null) getStmt.close();
                } catch (Throwable e) {}

                try {
                    gPool.releaseConnection(conn);
                } catch (SQLException se) {
                    throw new ValuesHashException(se);
                }
            }
        } while (true);

        return ret;
    }

    /**
     * Picks the first LONGVARBINARY type and the first VARCHAR type with a precision listed by the
     * driver's type info (a VARCHAR type of precision 0 cannot be declared with a size). That
     * VARCHAR's precision becomes the key column size, and 200 is used when the driver cannot
     * report PRECISION.
     */
    private void getDBSpecificSQLTypes() 
    throws ValuesHashException
    {

        Connection conn  = null;
        ResultSet rs = null;
        try {
            conn = gPool.getConnection();
            DatabaseMetaData dbmd = conn.getMetaData();
            rs = dbmd.getTypeInfo();
            // Each flag stays true until its first match, so later rows of the same kind cannot
            // replace the choice; a kind with no match leaves its field as it was before this
            // call.
            boolean vcNotFound = true,
                    vbNotFound = true;

            while (rs.next()) {
                String typeName = rs.getString("TYPE_NAME");
                short dataType = rs.getShort("DATA_TYPE");

                // Some drivers do not support this
                int  precision = 0;
                // A driver that cannot read PRECISION gets 200 for that row, which also makes the
                // row eligible as the VARCHAR choice.
                try {
                    precision = rs.getInt("PRECISION");
                } catch (SQLException se) {
                    precision = 200;
                }

                // The binary type is taken from the first LONGVARBINARY row, whatever its
                // precision.
                if (dataType == java.sql.Types.LONGVARBINARY && vbNotFound) {
                    gLongVarBin = typeName;
                    vbNotFound = false;

                } else if (dataType == java.sql.Types.VARCHAR && vcNotFound && precision > 0) {
                    // For example, a VARCHAR type A with precision 0 followed by a VARCHAR type B
                    // with precision 4000 selects B, with the text 4000 as its precision.
                    gLongVarChar = typeName;
                    gLongVarCharPrecision = Integer.toString(precision);
                    vcNotFound = false;
                }
            }
        } catch(SQLException ex) {
            // No retry here; a metadata failure ends createTable's attempt, keeping only the
            // message.
            throw new ValuesHashException(ex.getMessage());
        } finally {
            try {
                if (rs != null) rs.close();
            } catch (Throwable e) {}

            try {
                gPool.releaseConnection(conn);
            } catch (Exception se) {
                throw new ValuesHashException(se.getMessage());
            }
        }
    }
    /**
     * Conditional delete used by remove with a stamp: parameter 1 is the key, and 2 is the stamp
     * the row must still hold.
     */
    PreparedStatement getDeleteNUnlockStatement(Connection conn) throws SQLException {
        return conn.prepareStatement( 
        (new StringBuffer("DELETE from \"").append(table).append("\" where ").append(keyColumnName).append(" =? AND ").append(lockColumnName).append(" =?")).toString());
    }

    /**
     * Unconditional delete by key; parameter 1 is the key.
     */
    PreparedStatement getDeleteStatement(Connection conn) throws SQLException {
        return conn.prepareStatement( 
        (new StringBuffer("DELETE from \"").append(table).append("\" where ").append(keyColumnName).append(" =?")).toString());
    }
    /**
     * Drops the table named by table; used by delete.
     */
    PreparedStatement getDropStatement(Connection conn) throws SQLException {
        return conn.prepareStatement(
        (new StringBuffer("DROP table \"").append(table).append("\"")).toString());
    }
    /**
     * Selects only the value column of every row; used by elements.
     */
    PreparedStatement getElementsStatement(Connection conn) throws SQLException {
        return conn.prepareStatement(
        (new StringBuffer("SELECT ").append(valColumnName).append(" FROM \"").append(table).append("\"")).toString());
    }

    /**
     * Selects the four columns of one key, with parameter 1 the key; add and put use it for the
     * existence check, and get for the value and stamp.
     */
    PreparedStatement getGetStatement(Connection conn) throws SQLException {
        return conn.prepareStatement(
        (new StringBuffer("SELECT ").append(keyColumnName).append(", ").append(valColumnName).append(", ").append(sizeColumnName).append(", ").append(lockColumnName).append(" from \"").append(table).append("\" where ").append(keyColumnName).append(" =?")).toString());
    }

    /**
     * No column list, so the parameters bind by column position: 1 key, 2 value bytes, 3 size, 4
     * lock.
     */
    PreparedStatement getInsertStatement(Connection conn) throws SQLException {
        return conn.prepareStatement(
        (new StringBuffer("INSERT INTO \"").append(table).append("\" VALUES(?,?,?,?)")).toString());
    }

    /**
     * Selects every key; used by keys.
     */
    PreparedStatement getKeysStatement(Connection conn) throws SQLException {
        return conn.prepareStatement(
        (new StringBuffer("SELECT ").append(keyColumnName).append(" FROM \"").append(table).append("\"")).toString());
    }

    /**
     * Builds a stamp from the host prefix and the current time plus the incremented counter; for
     * example, with prefix text H, a clock reading of 5000 and the counter going from 2 to 3, the
     * stamp is H followed by 5003. A null prefix becomes the text null.
     */
    private String getLockValue() {
        long stamp;
        synchronized (RDBValuesHash.class) {
            stamp = System.currentTimeMillis() + ++gCount;
        }
        String lockStamp = (new StringBuffer(String.valueOf(gPrefix))
                            .append(Long.toString(stamp))).toString();
        return lockStamp;
    }

    private int getMaxRetries() {
        return gMaxRetries;
    }
    /**
     * Returns the statement set cached for a connection, creating and preparing a full set on
     * first use, keyed by the connection's string form. The cache is static, so a connection's set
     * holds the SQL of whichever instance first asked for it.
     */
    RDBPreparedStatements getStatements(Connection conn) throws SQLException {
        synchronized(gStmtsTable) {
            if (gStmtsTable.containsKey(conn.toString())) {
                return (RDBPreparedStatements) gStmtsTable.get(conn.toString());
            }
            RDBPreparedStatements rps = new RDBPreparedStatements(conn);
            gStmtsTable.put(conn.toString(), rps);
            return rps;
        }
    }
    /**
     * Conditional update: 1 value bytes, 2 size, 3 new stamp, 4 key, 5 the stamp the row must
     * still hold; zero updated rows means the row's lock differs or the row is gone.
     */
    PreparedStatement getUpdateNUnlockStatement(Connection conn) throws SQLException {
        return conn.prepareStatement(
        (new StringBuffer("UPDATE \"").append(table).append("\" SET ").append(valColumnName).append("=? , ").append(sizeColumnName).append("=? , ").append(lockColumnName).append("=? WHERE ").append(keyColumnName).append(" = ? AND ").append(lockColumnName).append(" = ?")).toString());

    }
    /**
     * Unconditional update with the same first four parameters as the conditional form.
     */
    PreparedStatement getUpdateStatement(Connection conn) throws SQLException {
        return conn.prepareStatement(
        (new StringBuffer("UPDATE \"").append(table).append("\" SET ").append(valColumnName).append("=? , ").append(sizeColumnName).append("=? , ").append(lockColumnName).append("=? WHERE ").append(keyColumnName).append(" = ?")).toString());
    }

    /**
     * handleError for the given retry of an operation: once watt.repo.retryCount retries have
     * been made, the error is no longer retried and its message is returned.
     */
    private String handleError(SQLException e, int retries) {
        // With the default limit of 1000, the 1001st failure returns its message at once, without
        // logging or sleeping; a limit of 0 makes the first failure final.
        if (retries > getMaxRetries())
            return e.getMessage();
        return handleError(e, true);
    }

    /**
     * Walks the exception and its chained exceptions; the first one whose message or SQLState is
     * retryable causes a sleep and a null result, and if none is, the top exception's message is
     * returned.
     */
    private String handleError(SQLException e, boolean reconnect) {
        SQLException sqle = e;
        do {

            if (sqle == null) break; // No more exceptions

            String msg = sqle.getMessage();
            String sqlState = sqle.getSQLState();
            // Every exception in the chain is logged at debug level before it is tested.
            String logStr = (new StringBuffer("Cluster Database Exception => ").append(msg).append(" ").append(sqlState)).toString();
            JournalLogger.logDebug(JournalLogger.LOG_MSG, JournalLogger.FAC_REPOSITORY, logStr );

            try {

            // Message tests are case-insensitive substring searches: the built-in phrases are
            // checked against the upper-cased message, and the configured entries through
            // isExceptionRetryable.
            if (isExceptionRetryable(msg) 
                    || (msg.toUpperCase()).indexOf("CONNECTION RESET") != -1
                    || (msg.toUpperCase()).indexOf("CONNECTION REFUSED") != -1
                    || (msg.toUpperCase()).indexOf("INVALID CONNECTION") != -1
                    || (msg.toUpperCase()).indexOf("SHUTDOWN IN PROGRESS") != -1
                    || (msg.toUpperCase()).indexOf("INITIALIZATION IN PROGRESS")
                                      != -1
                    || (msg.toUpperCase()).indexOf("SKGMBUSY") != -1
                    || (msg.toUpperCase()).indexOf("COULD NOT ESTABLISH CONNECTION") != -1 
                    || (msg.toUpperCase()).indexOf("CLOSED CONNECTION") != -1
                    || (msg.toUpperCase()).indexOf("NOT AVAILABLE") != -1
                    || (msg.toUpperCase()).indexOf("IO EXCEPTION") != -1
            ) {
                JournalLogger.logDebug(JournalLogger.LOG_MSG, JournalLogger.FAC_REPOSITORY, "=> Retrying Database Operation ");
                delayRetry();
                return null;
            }

            // SQLState tests compare the whole state, ignoring case, against the configured list
            // and the fixed codes below.
            if (sqlState != null 
                && (isSQLStateRetryable(sqlState)
                    || sqlState.equalsIgnoreCase("01S00")  // invalid connection string attribute
                    || sqlState.equalsIgnoreCase("08001") // unable to connect to the db
                    || sqlState.equalsIgnoreCase("08002") // Connection in use
                    || sqlState.equalsIgnoreCase("08003") // Connection not open
                    || sqlState.equalsIgnoreCase("08004") // Connection rejected
                    || sqlState.equalsIgnoreCase("08007") // Connection failure during tx
                    || sqlState.equalsIgnoreCase("08S01") // Communication link failure
                    || sqlState.equalsIgnoreCase("S1000")) // General error
            ) {
                JournalLogger.logDebug(JournalLogger.LOG_MSG, JournalLogger.FAC_REPOSITORY, "=> Retrying Database Operation ");
                delayRetry();
                return null;
            } 
            // Move to the next chained exception; a null here ends the walk at the top of the
            // loop.
            sqle = sqle.getNextException();

            } catch (Throwable t) {
                // A failure while examining the chain ends the walk, and its message is returned
                // in place of a retry decision.
                String str = (new StringBuffer("Exception while handling error ").append(t.getMessage())).toString();
                JournalLogger.logDebug(JournalLogger.LOG_MSG, JournalLogger.FAC_REPOSITORY, str);
                return t.getMessage();
            }
        } while (true);
        // No exception in the chain was retryable.
        return e.getMessage();

    }

    /**
     * init : initialize the key-value and internal table name variables
     *
     * @param url String as JDBC URL to specify the Database 
     * @param user String username
     * @param pwd String password
     */
    public synchronized void init(String url, String user, String pwd) 
    throws ValuesHashException
    {
        // Uses the default driver, the table RDBTABLE and the default column names.
        init(DEFAULT_DRIVER_NAME, url, user, pwd, DEFAULT_TABLE_NAME, DEFAULT_KEY_COLUMN_NAME, DEFAULT_VAL_COLUMN_NAME, DEFAULT_SIZE_COLUMN_NAME, DEFAULT_LOCK_COLUMN_NAME);
    }

    /**
     * Establishes a database connection and initializes variables
     */
    public synchronized void init(String driver, String url, 
            String user, String pwd, String table, 
            String keyColumnName, String valColumnName,
            String sizeColumnName, String lockColumnName)
    throws ValuesHashException
    {
        // The driver, user and password are stored; the connection below comes from the shared
        // pool.
        this.url = url;
        gDriver = driver;
        gUser = user;
        gPassword = pwd;

        // Names are set before connecting, so they stay in place even when init then fails.
        setTableProps(table, keyColumnName, valColumnName, sizeColumnName,lockColumnName);
    
        Connection conn = null;
        try {
            conn = gPool.getConnection();

            mData = conn.getMetaData();            
            // Read-committed isolation is set, when supported, on the connection borrowed here,
            // which is then released to the pool.
            if(mData.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_COMMITTED)) {
                conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            }

        } catch (Exception cnfe) {
            // On failure the store is disabled, and the retry settings and lock prefix are left as
            // they were.
            JournalLogger.logCritical(99, JournalLogger.FAC_REPOSITORY, cnfe.getMessage() );
            setEnabled(false);
            throw new ValuesHashException(cnfe);
        } finally {
            try {
                gPool.releaseConnection(conn);
            } catch (SQLException se) {
                throw new ValuesHashException(se);
            }
        }

        // Config.getProperty takes the default first; a value that is not an integer makes
        // parseInt throw NumberFormatException out of init before the store is enabled.
        gDelayRetry = Integer.parseInt(Config.getProperty("10000", "watt.repo.retryWait"));
        gMaxRetries = Integer.parseInt(Config.getProperty("1000", "watt.repo.retryCount"));


        // Enabling comes last, after the retry settings and the prefix are in place.
        setUniqKeyPrefix();
        setEnabled(true);
        JournalLogger.logDebugPlus(5, 111, JournalLogger.FAC_REPOSITORY, url, user);
    }

   /**
    * Replaces both lists with new ones built from comma-separated properties; tokens are kept
    * untrimmed, so the text "A, B" yields A and a second entry with a leading space.
    */
   static void initRetryableErrorMsgs() {
        gRetryableErrors = new Vector();
        gRetryableSQLStates = new Vector();
        
        String msgs = Config.getProperty("watt.repo.sql.retryable");
        try {
            if (msgs != null && msgs.length() > 0) {
                StringTokenizer st = new StringTokenizer(msgs, ",");
                while (st.hasMoreTokens()) {
                    String msg = st.nextToken();
                    gRetryableErrors.addElement(msg);
                }
            }
        } catch (Throwable e){}

        msgs = Config.getProperty("watt.repo.sqlstate.retryable");
        try {
            if (msgs != null && msgs.length() > 0) {
                StringTokenizer st = new StringTokenizer(msgs, ",");
                while (st.hasMoreTokens()) {
                    String msg = st.nextToken();
                    gRetryableSQLStates.addElement(msg);
                }
            }
        } catch (Throwable e){}
    } 

    /**
     * Read at the start of each operation, and inside the retry loop of most of them.
     */
    private boolean isEnabled() {
        return gEnabled;  
    }

    /**
     * True at the first configured entry found in the upper-cased message, so an entry only
     * matches if written in upper case: DEADLOCK matches a message containing deadlock, but the
     * entry deadlock never matches.
     */
    private boolean isExceptionRetryable(String sqleMsg) {
        try {
            for (Enumeration en = gRetryableErrors.elements(); en.hasMoreElements();) { 
                String msg = (String) en.nextElement();
                String sqleMsgU = sqleMsg.toUpperCase();
                if (sqleMsgU.indexOf(msg) != -1) {
                    return true;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }
    /**
     * True when a configured entry equals the whole SQLState, ignoring case.
     */
    private boolean isSQLStateRetryable(String sqlState) {
        try {
            for (Enumeration en = gRetryableSQLStates.elements(); en.hasMoreElements();) { 
                String msg = (String) en.nextElement();
                if (sqlState.equalsIgnoreCase(msg)) {
                    return true;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } 
        return false;
    }
    /**
     * keys() : gets the keys in the hashtable
     * @return list of keys in the table
     */
    public Enumeration keys() {
        // Snapshot of all keys, read into memory; an empty table gives an empty Enumeration, while
        // a disabled store or any failure gives null.
        ResultSet rs = null;
        Enumeration ret = null;
        Connection conn            = null;
        PreparedStatement enumStmt  = null; 
        int retries = 0;
        do {
            try {
                if (!isEnabled()) { 
                    return null;
                }
                conn = gPool.getConnection();    
                enumStmt = getKeysStatement(conn); 

                Vector v = new Vector();
                rs = enumStmt.executeQuery();
                while (rs.next()) {
                    v.addElement(rs.getString(keyColumnName));
                }
                ret = v.elements();
                break; // operation succeeded
            } catch (SQLException sqle) {
                if (handleError(sqle, ++retries) != null) {
                    ret = null;
                    break; // failed for some reason except the one to retry
                }
                gPool.removeConnection(conn); // close the bad connection
                enumStmt = null;
                conn = null;
                rs = null;
            } catch (Exception e) {
                ret = null;
                break; // failed for some reason
            } finally {
                try {
                    if (enumStmt != null) enumStmt.close();
                    if (rs != null) rs.close();
                } catch (Throwable e) {}

                try {
                    gPool.releaseConnection(conn);
                } catch (Exception se) {
                    JournalLogger.logError(JournalLogger.LOG_EXCEPTION, JournalLogger.FAC_REPOSITORY, se);
                }
            }
        } while (true);                         
        return ret;
    }

    /**
     * Command-line check: args[0] is the key and args[1] the value stored under it. The
     * setTableProps call after init points all statements at RDBTable with the given column names,
     * and createTable makes that table when it is missing.
     */
    public static void main(String[] args)
    {
        try {
            RDBValuesHash rdbVals = new RDBValuesHash();
            rdbVals.init("jdbc:odbc:RDBSQLTest", "sa", "sa");
            rdbVals.setTableProps("RDBTable", "VALUE_KEY", "DATA", "SIZE", "LOCK");
            rdbVals.createTable("RDBTable");

                Values test = new Values(1);
            test.put(args[0], args[1]);
            // The printed value includes the lock entry that get adds to the Values.
            rdbVals.put(args[0], test);
            System.out.println((new StringBuffer("The stored val=")).append(rdbVals.get(args[0])).toString());
            Enumeration e = rdbVals.keys();
            while (e.hasMoreElements()) {
                System.out.println((new StringBuffer("The key=")).append(e.nextElement()).toString());
            }
            rdbVals.close(); 
        } catch (Exception e) {
          System.out.println((new StringBuffer("Exception in main")).append(e.toString()).toString());
        } 
    }

    /**
     * put : puts a key-value pair in a hashtable even if it is not previously created
     * @param key the key to store the pair
     * @param data the corresponding Values for the key
     */     
    public void put(String key, final Values data)
    throws ValuesHashException {
        // A null stamp means an existing row is overwritten whatever its current lock.
        put(key, data, null);
    }

    public void put(String key, final Values data, String lockStamp)
    throws ValuesHashException {
        // A null key or null data returns silently with nothing written.
        if (key == null || data == null) return;

        RPCBinCoder2 rpc                = null;
        byte[] b       = null;
        ByteArrayInputStream baos    = null;
        ResultSet rs               = null;
        Connection conn            = null;
        PreparedStatement getStmt  = null; 
        PreparedStatement updateStmt  = null; 
        PreparedStatement updateNUnlockStmt  = null; 
        PreparedStatement insertStmt  = null; 

        // Repeats until the work commits, handleError reports a non-retryable error or the retries
        // run out (watt.repo.retryCount); each pass
        // borrows a new connection.
        int retries = 0;
        do {
            try {
                if (!isEnabled()) { 
                    throw new ValuesHashException(ValuesHashExceptionBundle.class, ValuesHashExceptionBundle.VH_DB_DISABLED,  "", url);
                }
                // All four statements are prepared on every pass, even though at most two of them
                // run.
                conn = gPool.getConnection();
                getStmt = getGetStatement(conn); 
                updateStmt = getUpdateStatement(conn);
                updateNUnlockStmt = getUpdateNUnlockStatement(conn);
                insertStmt = getInsertStatement(conn);

                // Encoding happens on each pass before the transaction starts, so a retry encodes
                // the data again.
                rpc = new RPCBinCoder2();
                rpc.setEncodeUnkAsString(false);
                b = rpc.encodeToBytes(data);
                baos = new ByteArrayInputStream( b );

                // Set the transaction mode to be manual.
                conn.setAutoCommit(false);
                // check whether the key already exists
                getStmt.setString(1, key);

                // Held by every add and put, on any instance, until the commit, so two of them
                // cannot both find a new key missing and both insert it.
                synchronized (gAddMonitor) {
                    rs = getStmt.executeQuery();
                    if (rs.next()) {
                        rs.close();
                        // An existing row with no stamp given (null or empty) is overwritten and
                        // re-stamped unconditionally.
                        if (lockStamp == null || lockStamp.length() == 0) {
                            updateStmt.setBinaryStream(1, baos, b.length);
                            updateStmt.setString(4, key);
                            updateStmt.setInt(2, b.length);
                            updateStmt.setString(3, getLockValue());
                            updateStmt.executeUpdate();
                        } else {
                            // With a stamp, the update also requires the row's lock to equal it
                            // and sets a new stamp, so a second writer holding the same old stamp
                            // updates nothing.
                            updateNUnlockStmt.setBinaryStream(1, baos, b.length);
                            updateNUnlockStmt.setString(4, key);
                            updateNUnlockStmt.setInt(2, b.length);
                            updateNUnlockStmt.setString(3, getLockValue());
                            updateNUnlockStmt.setString(5, lockStamp);
                            int rows = updateNUnlockStmt.executeUpdate();
                            // Zero rows: the row's lock no longer equals lockStamp, so the write
                            // is refused; the exception leaves the transaction open, and finally
                            // rolls it back.
                            if (rows == 0) { // unlocking failed - throw exception back
                                ValuesHashNoLockException vhenl = new ValuesHashNoLockException(ValuesHashNoLockExceptionBundle.class, ValuesHashNoLockExceptionBundle.VH_DATA_IS_STALE, "");
                                vhenl.setStaleData();
                                throw vhenl;
                            }
                        }
                    } else {
                        // No row: insert with a fresh stamp; a given lockStamp is ignored in this
                        // case.
                        insertStmt.setBinaryStream(2, baos, b.length);
                        insertStmt.setString(1, key);
                        insertStmt.setInt(3, b.length);
                        insertStmt.setString(4, getLockValue());

                        insertStmt.executeUpdate();
                    }
                    // Commit the transaction.
                    conn.commit();
                }
                conn.setAutoCommit(true);

                if (baos != null)
                    baos.close();
                break; // operation succeeded    
            } catch (SQLException e) {
                if (handleError(e, ++retries) != null) {
                    throw new ValuesHashException(e);
                }
                gPool.removeConnection(conn); // close the bad connection
                rs = null;
                getStmt = null;
                updateStmt = null;
                updateNUnlockStmt = null;
                insertStmt = null;
                conn = null;
            } catch (ValuesHashException vhe) {
                // ValuesHashException, including the disabled error above, is passed on as thrown
                // rather than wrapped.
                throw vhe;
            } catch (Exception e) {
                throw new ValuesHashException(e);
            } finally {
                try {
                    if (getStmt != null)
                        getStmt.close();
                    if (updateStmt != null)
                        updateStmt.close();
                    if (updateNUnlockStmt != null)
                        updateNUnlockStmt.close();
                    if (insertStmt != null)
                        insertStmt.close();
                    if (rs != null)
                        rs.close();
                } catch (SQLException e) {}
                  catch (Exception e) {}

                try {
                    // Still in manual mode means the commit path was not completed, so the open
                    // transaction is rolled back before release.
                    if (conn != null && !conn.getAutoCommit()) {
                        conn.rollback();
                        conn.setAutoCommit(true);
                    }
                } catch (SQLException e) {}

                rpc = null;
                b = null;
                baos = null;    

                try {
                    gPool.releaseConnection(conn);
                } catch (SQLException se) {
                    throw new ValuesHashException(se);
                }

            }
        } while (true);                         
    }

    /**
     * remove the key-value pair from the internal relational table
     * @param key String to identify the key to remove from the internal table
     * @return boolean if the key was found, false otherwise
     */
    public boolean remove(String key) 
    throws ValuesHashException {
        // A null stamp deletes the row whatever its lock.
        return remove(key, null);
    }

    public boolean remove(String key, String lockStamp)
    throws ValuesHashException {
        if (key == null) return false;
        
        int noOfRows = -1;

        // Prepared statement to delete a key
        Connection conn            = null;
        PreparedStatement removeStmt  = null; 
        PreparedStatement removeNUnlockStmt  = null; 
        int retries = 0;
        do {
            try {
                if (!isEnabled()) { 
                    throw new ValuesHashException(ValuesHashExceptionBundle.class,  ValuesHashExceptionBundle.VH_DB_DISABLED,  "", url);
                }
                conn = gPool.getConnection();    
                removeStmt = getDeleteStatement(conn); 
                removeNUnlockStmt = getDeleteNUnlockStatement(conn); 

                // Only null selects the unconditional delete; unlike put, an empty stamp takes the
                // conditional branch.
                if (lockStamp == null) {
                    removeStmt.setString(1, key);
                    noOfRows = removeStmt.executeUpdate();
                } else {
                    removeNUnlockStmt.setString(1, key);
                    removeNUnlockStmt.setString(2, lockStamp);
                    // A stale stamp deletes no rows, which is reported as false rather than as an
                    // exception.
                    noOfRows = removeNUnlockStmt.executeUpdate();
                }

                break; // operation succeeded    

            } catch (SQLException sqle) {
                if (handleError(sqle, ++retries) != null) {
                    throw new ValuesHashException(sqle); // failed
                }

                gPool.removeConnection(conn); // close the bad connection
                removeNUnlockStmt = null; 
                removeStmt = null; 
                conn = null;
            } catch (Exception e) {
                throw new ValuesHashException(e); // failed
            } finally {
                try {
                    if (removeStmt != null) removeStmt.close();
                    if (removeNUnlockStmt != null) removeNUnlockStmt.close();
                } catch (Throwable e) {}

                try {
                    gPool.releaseConnection(conn);
                } catch (SQLException se) {
                    throw new ValuesHashException(se);
                }
            }
        } while (true);

        // True when at least one row was deleted.
        return (noOfRows >= 1);
    }

    private void setEnabled(boolean arg) {
        gEnabled = arg;
    }

    /**
     * setTableProps : set properties of the internal table
     * @param keyColumnName the key column in the internal table
     * @param valColumnName the data in the table
     */ 
    public synchronized void setTableProps(String table, String keyColumnName, String valColumnName, String sizeColumnName, String lockColumnName) {
        // Renames the table and columns used by every statement prepared afterwards; gTableName,
        // used by deleteTable, is not changed.
        this.table = table;
        this.keyColumnName = keyColumnName;
        this.valColumnName = valColumnName;
        this.sizeColumnName = sizeColumnName;
        this.lockColumnName = lockColumnName;
    }

    /**
     * setUniqKeyPrefix sets the lock prefix to the local host's IP address
     */
    private void setUniqKeyPrefix() {
        try {
            // The local host's address text; on failure the prefix is null, and getLockValue then
            // writes null as the prefix.
            gPrefix = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            gPrefix = null;
        }
    }
	
     /**
      * toString returns url+$+tablename
      * @return String representing the object of this class.
      */
    public String toString() {
        // For url U and table T the result is U$T; a null url is written as null.
        return new StringBuffer(String.valueOf(url)).append("$").append(table).toString();
    }

    /**
     * Inner class, so the SQL it prepares uses the outer instance's table and column names as they
     * are at the moment it is built.
     */
    class RDBPreparedStatements {
        PreparedStatement insertStmt = null;
        PreparedStatement updateStmt = null;
        PreparedStatement getStmt = null;
        PreparedStatement removeStmt = null;
        PreparedStatement enumStmt = null;
        PreparedStatement elementsStmt = null;
        PreparedStatement createTblStmt = null;
        PreparedStatement updateNUnlockStmt = null; 
        PreparedStatement removeNUnlockStmt = null; 
        PreparedStatement dropStmt  = null; 

        /**
         * All statements are prepared at construction; a SQLException from any of them aborts
         * construction.
         */
        RDBPreparedStatements(Connection conn) throws SQLException {
            setupPreparedStmts(conn);
        }

        /**
         * Closes the statements that setupPreparedStmts prepared; a SQLException from a close is
         * caught here.
         */
        void clearStmts() throws SQLException {
            try {
                insertStmt.close();
                updateStmt.close();
                getStmt.close();
                removeStmt.close();
                enumStmt.close();
                elementsStmt.close();
                updateNUnlockStmt.close();
                removeNUnlockStmt.close();
                dropStmt.close();
            } catch (SQLException e) {
            
            }
        }
            
        /**
         * Each SQL text matches the outer builder of the same purpose, so the parameter positions
         * described there apply here too.
         */
        private void setupPreparedStmts(Connection conn) throws SQLException {
            getStmt =  conn.prepareStatement(
                (new StringBuffer("SELECT ").append(keyColumnName).append(", ").append(valColumnName).append(", ").append(sizeColumnName).append(", ").append(lockColumnName).append(" from \"")
                    .append(table).append("\" where ").append(keyColumnName)
                    .append(" =?")).toString());

            insertStmt = conn.prepareStatement( 
                (new StringBuffer("INSERT INTO \"").append(table)
                    .append("\" VALUES(?,?,?,?)")).toString());

            updateStmt = conn.prepareStatement(
                (new StringBuffer("UPDATE \"").append(table).append("\" SET ").append(valColumnName).append("=? , ").append(sizeColumnName).append("=? , ").append(lockColumnName).append("=? WHERE ").append(keyColumnName).append(" = ?")).toString());

            removeStmt = conn.prepareStatement( 
                (new StringBuffer("DELETE from \"").append(table).append("\" where ").append(keyColumnName).append(" =?")).toString());

            enumStmt = conn.prepareStatement(
                (new StringBuffer("SELECT ").append(keyColumnName).append(" FROM \"").append(table)
                    .append("\"")).toString());

            elementsStmt = conn.prepareStatement(
                (new StringBuffer("SELECT ").append(valColumnName).append(" FROM \"").append(table)
                    .append("\"")).toString());

            updateNUnlockStmt = conn.prepareStatement(
                (new StringBuffer("UPDATE \"").append(table).append("\" SET ").append(valColumnName).append("=? , ").append(sizeColumnName).append("=? , ").append(lockColumnName).append("=? WHERE ").append(keyColumnName).append(" = ? AND ").append(lockColumnName).append(" = ?")).toString());

            removeNUnlockStmt = conn.prepareStatement( 
                (new StringBuffer("DELETE from \"").append(table).append("\" where ").append(keyColumnName).append(" =? AND ").append(lockColumnName).append(" =?")).toString());

            dropStmt = conn.prepareStatement(
                (new StringBuffer("DROP table \"").append(table).append("\"")).toString());

        }
    }
}
