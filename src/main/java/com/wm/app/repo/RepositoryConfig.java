/*
 * Builds a repository configuration from a Values object using reflection, and defines what a
 * concrete configuration must provide. create reads the "class" entry and loads that class. It
 * then calls that class's own static create method with the same Values and casts the result to
 * RepositoryConfig. Two static helpers find and delete config/repository2.cnf under the server
 * home directory. The abstract methods are left to subclasses, including init, which produces the
 * RepositoryBase.
 */
package com.wm.app.repo;

import com.wm.util.Config;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;
import com.wm.util.queue.MTDirValuesHash;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class RepositoryConfig implements ValuesCodable {

  public static final String CFGCLASSNAME_KYWD = "class";

  protected RepositoryConfig() { }

  /**
   * Instantiates the configuration class named under "class" by calling
   * its static create(Values) method.
   */
  public static RepositoryConfig create (Values value)
                              throws RepositoryException
  {
    RepositoryConfig cfgObject = null;
    Class cfgClass = null;

    try {
      String clsname = value.getString(CFGCLASSNAME_KYWD);
      // A null or empty class name is rejected here, before any class is loaded.
      if (clsname != null && clsname.length() != 0) {
        cfgClass = Class.forName(clsname);
      } else {
        throw new RepositoryException("Class name missing from RepositoryConfig Values object.");
      }
    } catch (ClassNotFoundException cnfe) {
      throw new RepositoryException(new StringBuffer("Error in create(): ").append(cnfe.toString()).append(":").append(cnfe.getMessage()).toString());
    }

    // The parameter type is the runtime class of value, so getMethod finds only a public create
    // whose parameter is declared as exactly that class.
    Class[] parms = { value.getClass() };
    Object[] args = { value };

    try {
      Method create = cfgClass.getMethod("create", parms);
      // The target is null, so the located create must be static.
      cfgObject = (RepositoryConfig) create.invoke(null, args);
    } catch (IllegalAccessException iae) {
      throw new RepositoryException(new StringBuffer("Error in create(): ").append(iae.toString()).append(":").append(iae.getMessage()).toString());
    } catch (IllegalArgumentException iea) {
      throw new RepositoryException(new StringBuffer("Error in create(): ").append(iea.toString()).append(":").append(iea.getMessage()).toString());
    } catch (InvocationTargetException ite) {
      // An exception thrown inside the invoked create arrives wrapped here; only the wrapper's
      // toString and message go into the new exception's text.
      throw new RepositoryException(new StringBuffer("Error in create(): ").append(ite.toString()).append(":").append(ite.getMessage()).toString());
    } catch (NoSuchMethodException nsme) {
      throw new RepositoryException(new StringBuffer("Error in create(): ").append(nsme.toString()).append(":").append(nsme.getMessage()).toString());
    }
    return cfgObject;
  }

  public abstract MTDirValuesHash getPersistStore();

  public static File getRepositoryCnf2()
  {
    String cfg = new StringBuffer(String.valueOf(Config.getProperty(".", "watt.server.homeDir"))).append("/config/repository2.cnf").toString();
    // The path is the home directory plus /config/repository2.cnf, with slashes converted to the
    // platform separator; for example, on Windows "/x/config/repository2.cnf" becomes
    // "\x\config\repository2.cnf".
    cfg = cfg.replace('/', File.separatorChar);
    return new File(cfg);
  }

  public abstract int getServerState();

  public abstract Values getValues();

  public abstract RepositoryBase init()
                          throws RepositoryException;

  public abstract MTDirValuesHash initLocalRepository()
                                  throws RepositoryException;

  public abstract RemoteRepository initRemoteRepositoryClient()
                                   throws RepositoryException;

  public abstract void initRemoteRepositoryServer(RMIRepositoryImpl repo)
                                  throws RepositoryException;

  public abstract boolean isPrimaryServer();

  public static void removeRepositoryCnf2()
  {
    File cfgFile = getRepositoryCnf2();
    // Nothing is done when the file is absent.
    if (cfgFile.exists()) {
      cfgFile.delete();
    }
  }

  public abstract void setNewPrimaryRef(RemoteRepository repo);

  public abstract void setValues(Values values);

  public abstract void shutdownRepositoryServer()
                                     throws RepositoryException;
}
