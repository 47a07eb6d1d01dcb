/*
 * Supplies the texts of numbered log and trace messages as a Java resource bundle, keyed by
 * strings such as "66.8" or "67.110". The 66.x keys cover ValuesHash and ObjectStore entries. The
 * 67.x keys cover cluster, repository-context and RMI repository server entries. Each message is a
 * fixed text with numbered placeholders such as {0} and {1}, in java.text.MessageFormat syntax,
 * for a caller to fill in. The class holds no state beyond one static table. ResourceBundle reads
 * the table once, through getContents, when it first builds its key lookup.
 */
package com.wm.resources;

import java.util.ListResourceBundle;

/**
 * Found by ResourceBundle.getBundle through the base name com.wm.resources.B2BDeprMsgBundle.
 * Because only this class is shown, a lookup for any locale falls back to these English texts. A
 * key that is absent here, such as "66.26", makes getString throw MissingResourceException rather
 * than return null.
 */
public class B2BDeprMsgBundle
    extends ListResourceBundle
{

    /**
     * Every row is a two-element pair with the String key first and the message text second.
     * ListResourceBundle rejects a null key or value with a NullPointerException when it builds
     * its lookup. All keys in the table are distinct, even where the texts repeat; "67.51" and
     * "67.53" share the same text, and so do "67.47" and "67.91". A caller must therefore use the
     * exact key it wants, not the text. The field is package-private and static, so other classes
     * in com.wm.resources can read the same array directly.
     */
    static final Object[][] contents = {
        {"66.1",
        "Begin ObjectStore transaction, iteration {0}."},
        {"66.2",
        "Obtained from ValuesHash entry for key {0}."},
        { "66.3",
        "Put in ValuesHash entry with key {0}."},
        { "66.4",
        "Removed entry from ValuesHash whose key is {0}."},
        { "66.5",
        "Cleared all entries from ValuesHash."},
        {"66.6",
        "Obtained Enumeration of ValuesHash, containing {0} entries."},
        {"66.7",
        "Failed to join ObjectStore session. {0}."},
        {"66.8",
        "Created table {0} in database {1}."},
        {"66.9",
        "Could not open/create database {0}. {1}."},
        {"66.10",
        "Added entry to ValuesHash whose key is {0}."},
        {"66.11",
        "FSMTValuesHash.get():entered id={0}, key={1},, mode={2}"},
        {"66.12",
        "FSMTValuesHash.get():exit id={0}, key={1}, Values={2}"},
        {"66.13",
        "FSMTValuesHash.add():entered id={0}, key={1}, Values={2}"},
        {"66.14",
        "FSMTValuesHash.add():exit id={0}, key={1}"},
        {"66.15",
        "FSMTValuesHash.put():entered id={0}, key={1}, byte[].length={2}" },
        {"66.16",
        "FSMTValuesHash.put():exit id={0}, key={1}, Values={2}"},
        { "66.17",
        "FSMTValuesHash.remove():entered id={0}, key={1}"},
        {"66.18",
        "FSMTValuesHash.remove():exit id={0}, key={1}, rc={2}"},
        {"66.19",
        "FSMTValuesHash.containsKey():entered id={0}, key={1}"},
        {"66.20",
        "FSMTValuesHash.containsKey():exit id={0},key={1}, Values={2}"},
        { "66.21",
        "FSMTValuesHash.getEntryLock(): id={0} requesting READ, entry is locked with EXCLUSIVE" },
        { "66.22", "FSMTValuesHash.getEntryLock(): id={0} requesting SHARE, entry is locked with SHARE or EXCLUSIVE"},
        {"66.23",
        "FSMTValuesHash.getEntryLock(): id={0} requesting EXCLUSIVE, entry is locked with SHARE or EXCLUSIVE" },
        {"66.24",
        "FSMTValuesHash.getEntryLock(): id={0} lock request granted" },
        {"66.25", "FSMTValuesHash.releaseExpiredLock(): owner={0} lock mode={1} lock[timeout={2}, duration={3}]"},
        {"66.9998",
        "Exception --> {0}"},

        { "67.1",
        "findPrimaryServer() exit: primary server found host={0}, port={1}" },
        {"67.2",
        "findPrimaryServer() exit: noprimary server found" },
        {"67.3",
        "findPrimaryServer() exception: {0}" },
        {"67.4",
        "findPrimaryServer() entered: servers={0}" },

        {"67.5",
        "refreshClusterInfo() entered: client side conns={0}" },
        {"67.6",
        "refreshClusterInfo() exception: {0}" },
        {"67.7",
        "refreshClusterInfo() exit: client side conns={0}" },

        // isPrimaryServer
        {"67.8",
        "isPrimaryServer() entered: primary server={0}, server={1}" },
        {"67.9",
        "isPrimaryServer(); negoiatePrimaryServer() exception: {0}" },
        {"67.10",
        "isPrimaryServer() exception: {0}" },
        {"67.11",
        "isPrimaryServer() exit: primary server={0}, server={1}" },

        // initRemoteRepositoryServer
        {"67.12",
        "initRemoteRepositoryServer() entered:  remote Repository={0}" },
        {"67.13",
        "initRemoteRepositoryServer() exception: Could not create registry" },
        {"67.14",
        "initRemoteRepositoryServer() exception: {0}" },
        {"67.15",
        "initRemoteRepositoryServer() exit:  servers={0}" },

        // registerWithCluster
        {"67.16",
        "registerWithCluster() entered:" },
        {"67.17",
        "registerWithCluster() negoiation exception: {0}" },
        {"67.18",
        "registerWithCluster() exception: {0}" },
        {"67.19",
        "registerWithCluster() exit:  primary server={0}, server order={1}" },

        // getClusterInfo
        {"67.20",
        "getClusterInfo() entered: lockmode={0}" },
        {"67.21",
        "getClusterInfo() getContext(): {0}" },
        {"67.22",
        "getClusterInfo() createContext(): {0}" },
        {"67.23",
        "getClusterInfo() exception: {0}" },
        {"67.24",
        "getClusterInfo() exit: servers={0}" },


        // updateClusterInfo
        {"67.25",
        "updateClusterInfo() entered: servers={0}" },
        {"67.26",
        "updateClusterInfo() updating: {0}" },
        {"67.27",
        "updateClusterInfo() exception: {0}" },
        {"67.28",
        "unlockEntry() exception: {0}" },
        {"67.29",
        "updateClusterInfo() exit:" },

        // registerSecondaryServer
        {"67.30",
        "registerSecondaryServer() entered: primary={0}, server={1}" },
        {"67.31",
        "registerSecondaryServer() servers={0}" },
        {"67.32",
        "registerSecondaryServer() exception: {0}" },
        {"67.33",
        "registerSecondaryServer() exit: server={0},servers={1}" },

        // registerPrimaryServer
        {"67.34",
        "registerPrimaryServer() entered: primary={0}, server={1}" },
        {"67.35",
        "registerPrimaryServer() exception: {0}" },
        {"67.36",
        "registerPrimaryServer() exit: server={0}, servers={1}" },

        // negoiatePrimaryServer
        {"67.37",
        "negoiatePrimaryServer() entered: server={0}" },
        {"67.38",
        "negoiatePrimaryServer() exception: {0}" },
        {"67.39",
        "negoiatePrimaryServer() exit: primary server found host={0}, port={1}" },
        {"67.40",
        "negoiatePrimaryServer() exit: no primary server found" },

        // notifySecondaryServers
        {"67.41",
        "notifySecondaryServers() entered:" },
        {"67.42",
        "notifySecondaryServers() exception: {0}" },
        {"67.43",
        "notifySecondaryServers() exit:" },

        // lookupServer
        {"67.44",
        "lookupServer() entered: connection={0}" },
        {"67.45",
        "lookupServer() exception: {0}" },
        {"67.46",
        "lookupServer() exit:" },


        {"67.47",
        "getContext() entered context={0}" },
        {"67.48",
        "getContext() exit context={0}" },
        {"67.49",
        "createContext() entered context={0}" },
        {"67.50",
        "createContext() exit context={0}" },
        {"67.51",
        "deleteContext() entered context={0}" },
        {"67.52",
        "deleteContext() exit context={0}" },
        {"67.53",
        "deleteContext() entered context={0}" },
        {"67.54",
        "deleteContext() exit context={0}" },
        {"67.55",
        "contextExists() entered context={0}" },
        {"67.56",
        "contextExists() exit context={0}, rc={1}" },

        { "67.57",
        "RepositoryContext.get():entered key={0}, mode={1}"},
        {"67.58",
        "RepositoryContext.get(): key={0}, values={1}"},
        {"67.59",
        "RepositoryContext.get():exit key={0}, Values={1}"},
        {"67.60",
        "RepositoryContext.add():entered key={0}, Values={1}"},
        {"67.61",
        "RepositoryContext.add():exit key={0}"},

        {"67.62",
        "RepositoryContext.put():entered key={0}, Values={1}"},
        {"67.63",
        "RepositoryContext.out():exit key={0}"},
        {"67.64",
        "RepositoryContext.remove():entered key={0}"},
        {"67.65",
        "RepositoryContext.remove():exit key={0}, rc={1}"},
        {"67.66",
        "RepositoryContext.containsKey():entered key={0}"},
        {"67.67",
        "RepositoryContext.containsKey():exit key={0}"},
        { "67.68",
        "RC.get() Exception: {0}"},
        {"67.69",
        "RC.add() Exception: {0}"},

        {"67.70",
        "RC.put() Exception: {0}"},
        {"67.71",
        "RC.remove() Exception: {0}"},
        {"67.72",
        "RC.containsKey() Exception: {0}"},
        {"67.73",
        "RC.keys() Exception: {0}"},
        {"67.74",
        "RC.lockEntry() Exception: {0}"},
        {"67.75",
        "RC.unlockEntry() Exception: {0}"},
        {"67.76",
        "RC.getKey() Exception: {0}"},


        {"67.77",
        "RMIRepositoryContextImpl.get():entered id={0}, key={1},, mode={2}"},
        {"67.78",
        "RMIRepositoryContextImpl.get():exit id={0}, key={1}, Values={2}"},
        {"67.79",
        "RMIRepositoryContextImpl.add():entered id={0}, key={1}, Values={2}"},
        {"67.80",
        "RMIRepositoryContextImpl.add():exit id={0}, key={1}"},
        {"67.81",
        "RMIRepositoryContextImpl.put():entered id={0}, key={1}, byte[].length={2}" },
        {"67.82",
        "RMIRepositoryContextImpl.put():exit id={0}, key={1}, Values={2}"},
        { "67.83",
        "RMIRepositoryContextImpl.remove():entered id={0}, key={1}"},
        {"67.84",
        "RMIRepositoryContextImpl.remove():exit id={0}, key={1}, rc={2}"},
        {"67.85",
        "RMIRepositoryContextImpl.containsKey():entered id={0}, key={1}"},
        {"67.86",
        "RMIRepositoryContextImpl.containsKey():exit id={0},key={1}"},
        { "67.87",
        "RMIRepositoryContextImpl.getEntryLock(): id={0} requesting READ, entry is locked with EXCLUSIVE" },
        { "67.88", "RMIRepositoryContextImpl.getEntryLock(): id={0} requesting SHARE, entry is locked with SHARE or EXCLUSIVE"},
        {"67.89",
        "RMIRepositoryContextImpl.getEntryLock(): id={0} requesting EXCLUSIVE, entry is locked with SHARE or EXCLUSIVE" },
        {"67.90",
        "RMIRepositoryContextImpl.getEntryLock(): id={0} lock request granted" },


        {"67.91", "getContext() entered context={0}"},
        {"67.92", "getContext() exit context={0}"},
        {"67.93", "createContext() entered context={0}"},
        {"67.94", "createContext() exit context={0}"},
        {"67.95", "deleteContext() entered context={0}"},
        {"67.96", "deleteContext() exit context={0}"},
        {"67.97", "contextExists() entered context={0}"},
        {"67.98", "contextExists() exit context={0}, rc={1}"},

        {"67.99",
        "Repository Server initialization failed: {0}" },
        {"67.100",
        "Repository Server registered, waiting for work...." },
        {"67.101",
        "Repository Server shutdown failed: {0}" },
        {"67.102",
        "RC.isEntryLocked() Exception: {0}"},
        {"67.103",
        "shutdowmRepositoryServer() entered:  remote Repository={0}" },
        {"67.104",
        "RMI Exception: Could not find registry" },
        {"67.105",
        "shutdowmRepositoryServer() exception: {0}" },
        {"67.106",
        "shutdowmRepositoryServer() exit:" },

        {"67.107",
        "initRemoteRepositoryClient() entered:" },
        {"67.108",
        "initRemoteRepositoryClient() exception: {0}" },
        {"67.109",
        "initRemoteRepositoryClient() exit:" },

        { "67.110",
        "Connecting to new repository server ==> {0}. Backup repository server => {1}"},
        {"67.111",
        "Connected to repository server {0} as user {1}"},
        {"67.112",
        "Created the repository context : <Servers/{0}>"},
        {"67.113",
        "Obtained the repository context : <Servers/{0}>"},
        {"67.114",
        "Failed to create/obtain the repository context <Servers/{0}> : {1}"},

        {"67.9998",
        "Exception --> {0}"
        },
        {"67.9999",
        "{0}"}
    };

    /**
     * The one hook that ListResourceBundle requires. It hands over the shared static table, and
     * the superclass turns it into a key-to-text map the first time any key is looked up. Adding a
     * message only needs a new row in contents with a key that is not used yet; this method needs
     * no change.
     */
    protected Object[][] getContents() {
	// Returns the same array on each call rather than building a new one. Any change made to its
	// rows would show up in a lookup map that has not been built yet. For example,
	// getString("66.8") returns "Created table {0} in database {1}.". Formatting that text with
	// the arguments "T" and "D" then gives "Created table T in database D.". The key "67.9999"
	// maps to the text "{0}", so formatting it with one argument yields exactly that argument's
	// text.
	return contents;
    }

}
