/*
 * Keeps one process-wide JDBC connection pool, built lazily by create from the database settings
 * in the repository config file. The stored password is turned into its clear form through
 * Password before the pool is registered with JDBCConnectionPoolMgr. Callers take connections with
 * getConnection and either return them with releaseConnection or discard them with
 * removeConnection. gSyncObj serialises instance creation and connection checkout.
 */
package com.wm.util.queue;

import com.wm.app.repo.RepositoryConfig;
import com.wm.util.Password;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;
import com.wm.util.pool.JDBCConnectionPoolMgr;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

public class RDBConnPool {

	private static RDBConnPool gPool;

	private static Object gSyncObj = new Object();

	private JDBCConnectionPoolMgr gPoolMgr;

	/**
	 * Handle of this pool inside the manager; every get, release and remove passes it.
	 */
	private int gHandle;

	int gMaxConns;

	int gMinConns;

	int gExpireConn;

	String gUrl;

	String gPassword;

	String gDriver;

	String gUser;

	private RDBConnPool() throws SQLException, IOException {
		loadParameters();
		gPoolMgr = JDBCConnectionPoolMgr.create();
		gHandle = gPoolMgr.createConnectionPool(gDriver, gUrl, gUser, gPassword, gMinConns, gMaxConns,
				gExpireConn);
	}

	public static RDBConnPool create(boolean recreate) throws SQLException, IOException {
		synchronized (gSyncObj) {
			if (recreate) {
				// A SQLException from releasing the old pool propagates before gPool is cleared,
				// so the old instance stays in place.
				if (gPool != null)
					gPool.releaseAllConnections();
				gPool = null;
			}
			if (gPool == null) {
				gPool = new RDBConnPool();
			}
			return gPool;
		}
	}

	public Connection getConnection() throws SQLException {
		synchronized (gSyncObj) {
			if (gPoolMgr == null) {
				// Callers must be ready for a null connection when there is no manager.
				return null;
			}
			return gPoolMgr.getConnection(gHandle);
		}
	}

	private void loadParameters() throws IOException {
		try {
			// The same file as the repository's: config/repository2.cnf under watt.server.homeDir.
			File f = RepositoryConfig.getRepositoryCnf2();
			XMLCoder coder = new XMLCoder();
			Values v = coder.readFromFile(f);
			gPassword = v.getString("password");
			Password pw = new Password("Cluster");
			pw.setPasswd(gPassword);
			gPassword = pw.getClearPasswd();
			gUrl = v.getString("dburl");
			gDriver = v.getString("driver");
			gUser = v.getString("user");
			String temp = v.getString("maxconns");
			// Blank or missing values default to maxconns 10, minconns 5 and expireconn 3600000. A
			// non-numeric value throws NumberFormatException, which this method does not catch.
			if (temp == null || temp.length() == 0)
				gMaxConns = 10;
			else
				gMaxConns = Integer.parseInt(temp);

			temp = v.getString("minconns");
			if (temp == null || temp.length() == 0)
				gMinConns = 5;
			else
				gMinConns = Integer.parseInt(temp);

			temp = v.getString("expireconn");
			if (temp == null || temp.length() == 0)
				gExpireConn = 3600000;
			else
				gExpireConn = Integer.parseInt(temp);

		} catch (IOException e) {
			throw e;
		}
	}

	public void releaseAllConnections() throws SQLException {
		if (gPoolMgr != null)
			gPoolMgr.removeAllConnPool();
	}

	public void releaseConnection(Connection conn) throws SQLException {
		if (gPoolMgr != null && conn != null)
			gPoolMgr.releaseConnection(gHandle, conn);
	}

	public void removeConnection(Connection conn) {
		try {
			// SQLException is ignored, so a caller can drop a broken connection without handling
			// errors.
			if (gPoolMgr != null && conn != null)
				gPoolMgr.removeConnection(gHandle, conn);
		} catch (SQLException e) {

		}
	}

}
