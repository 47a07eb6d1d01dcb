/*
 * Holds the relational-database connection settings for a repository, reads them from and writes
 * them back to a Values map, and builds a database-backed directory store from them. setValues
 * fills the fields (create calls it on a new instance), and getValues lays them over the parent's
 * map. initLocalRepository publishes the settings as server properties, then creates the store and
 * keeps it in _root, which getPersistStore returns; until that call _root is null.
 * createDefaultCnf writes a new settings file on its own, with no instance needed.
 */
package com.wm.app.repo;

import com.wm.util.Config;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;
import com.wm.util.queue.MTDirValuesHash;
import com.wm.util.queue.RDBMTDirValuesHash;
import com.wm.util.queue.ValuesHashException;

import java.io.File;
import java.io.IOException;

public class RDBRepositoryConfig extends FSRepositoryConfig {

    String gDriver;
    String gdbUrl;
    String gdbsUrl;
    String gUser;
    String gPassword;
    boolean gOptLocking;
    String gClass;
    String gDirName;
    RDBMTDirValuesHash _root;
    /**
     * Directory name used when the settings have no "dirname" key, and always written by
     * createDefaultCnf.
     */
    public final static String RDBDIRCONTAINER = "WmRDBContainer";

    protected RDBRepositoryConfig() {

    }

    /**
     * The parent's settings are read too, because setValues calls super.setValues first.
     */
    public static RepositoryConfig create(Values parms) {
	RDBRepositoryConfig rdbConfig = new RDBRepositoryConfig();
	rdbConfig.setValues(parms);
	return rdbConfig;
    }

    /**
     * Only the five connection keys come from parms; optimistic, class and dirname are fixed, so
     * the file written to getRepositoryCnf2 always names this class and the default container.
     */
    public static void createDefaultCnf(Values parms) throws IOException {
	File cfgFile = RepositoryConfig.getRepositoryCnf2();
	Values values = new Values();
	values.put("driver", parms.getString("driver"));
	values.put("dburl", parms.getString("dburl"));
	values.put("dbsurl", parms.getString("dbsurl"));
	values.put("user", parms.getString("user"));
	values.put("password", parms.getString("password"));
	values.put("optimistic", "true");
	values.put("class", "com.wm.app.repo.RDBRepositoryConfig");
	values.put("dirname", RDBDIRCONTAINER);
	XMLCoder coder = new XMLCoder();
	coder.writeToFile(cfgFile, values);
    }

    @Override
    public MTDirValuesHash getPersistStore() {
	return _root;
    }

    @Override
    public Values getValues() {
	// Starts from the parent's map, so the keys put below replace any parent entries with the same
	// name.
	Values values = super.getValues();
	values.put("driver", gDriver);
	values.put("dburl", gdbUrl);
	values.put("dbsurl", gdbsUrl);
	values.put("user", gUser);
	values.put("password", gPassword);
	// Stored as the string "true" or "false", which setValues parses back with
	// Boolean.parseBoolean.
	values.put("optimistic", String.valueOf(gOptLocking));
	values.put("class", gClass);
	values.put("dirname", gDirName);
	return values;
    }

    @Override
    public RepositoryBase init() throws RepositoryException {
	return new LocalRepository(this);
    }

    @Override
    public MTDirValuesHash initLocalRepository() throws RepositoryException {
	try {
	    // The connection settings are published as server properties before the store is created
	    // below.
	    Config.setProperty("watt.server.cluster.dburl", gdbUrl);
	    Config.setProperty("watt.server.cluster.dbsurl", gdbsUrl);
	    Config.setProperty("watt.server.cluster.user", gUser);
	    Config.setProperty("watt.server.cluster.password", gPassword);
	    Config.setProperty("watt.server.cluster.dbdriver", gDriver);
	    Config.setProperty("watt.repo.remote", String.valueOf(_remote));
	    
	    // The store is kept in _root for getPersistStore; both checked failures from creating it
	    // are wrapped in RepositoryException.
	    _root = RDBMTDirValuesHash.create(gDirName, _remote, _maxLockDuration,_indefLockWait);
	    return _root;

	} catch (ValuesHashException vhe) {
	    throw new RepositoryException(vhe);
	} catch (IOException ioe) {
	    throw new RepositoryException(ioe);
	}
    }

    @Override
    public void setValues(Values values) {
	super.setValues(values);
	gDriver = values.getString("driver");
	gdbUrl = values.getString("dburl");
	gdbsUrl = values.getString("dbsurl");
	gUser = values.getString("user");
	gPassword = values.getString("password");
	// parseBoolean is case-insensitive and gives false for null or any other text, so "TRUE" gives
	// true and "yes" gives false.
	gOptLocking = Boolean.parseBoolean(values.getString("optimistic"));
	gClass = values.getString("class");
	// A settings map without "dirname" falls back to RDBDIRCONTAINER.
	if(values.containsKey("dirname")){
	    gDirName = values.getString("dirname");
	}
	else{
	    gDirName = RDBDIRCONTAINER;
	}
	    
	}
}
