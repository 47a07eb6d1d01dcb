package com.wm.app.repo;

import com.wm.util.JournalLogger;

import java.io.File;
import java.io.FileInputStream;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.util.Properties;

/** 
 * The RepositoryServer holds the Repositories and is the central controller
 * for them.
 */
public class RepositoryServer
{
	// our container repository
	RMIRepositoryImpl _repository = null;

	/**
	 * our single instance of ourselves
	 */
	static RepositoryServer _instance;

	/**
	 * our lock we hold until we shutdown
	 */
	static Object _waitToExit;

	/**
	 * Initializes the logging system and creates the RMI Repository.
	 */
	public void init(String[] args) throws RepositoryException
	{
		/** Set the default log file location 
		 *  (overriding for stand-alone server testing) 
		 */
		if (System.getProperty("watt.debug.logfile") == null)
		{
			// The default applies only when the property is unset, and any failure creating the
			// directory or setting the property is ignored.
			try {
					File logsdir = new File("."+File.separatorChar+"logs");
					if (!logsdir.exists())
					{
						logsdir.mkdirs();
					}
					// The relative path resolves against the working directory, matching the logs
					// directory created above.
					System.setProperty("watt.debug.logfile","logs/repo.log");
			} catch (Throwable t) { /* ignore */ }
		}

		try
		{
			// Once the repository exists, later calls skip logging setup and do not create a
			// second RMI repository.
			if (_repository == null)
			{
				/** make sure the logging system is available */
				JournalLog.init(args);

				/** give the journalLogger its producer */
				JournalLogger.init(JournalLog.newProducer(),JournalLog.getHandler());

				/** actually create the repository */
				_repository = RMIRepositoryImpl.createRMIRepository();
			}
		}
		catch (RemoteException e)
		{
			// RemoteException is converted to RepositoryException carrying only its message.
			JournalLogger.logCritical(99,67,e.getMessage());
			throw new RepositoryException(e.getMessage());
		}
		catch (RepositoryException e)
		{
			JournalLogger.logCritical(99,67,e.getMessage());
			throw e;
		}

		/* we are ready to go */
		JournalLogger.logCritical(100,67);
	}

	/**
	 * Main method for running the Server.
	 */
	public static void main(String[] args)
	{
		try
		{
			System.setSecurityManager(new RMISecurityManager());
			String cfg = "./config/server.cnf";
			cfg = cfg.replace('/', File.separatorChar);
			File cfgFile = new File(cfg);
			if (!cfgFile.exists())
				System.out.println("config file "+cfg+" missing.");
			else
			{
				FileInputStream input = new FileInputStream(cfgFile);
				Properties p = System.getProperties();
				// Loading into the system properties object overwrites same-named keys, so
				// server.cnf can set values such as watt.debug.logfile before init reads them.
				p.load(input);
				System.setProperties(p);
				input.close();
				p = null;
			}

			_instance = new RepositoryServer();
			_instance.init(args);

			_waitToExit = new Object();
			synchronized (_waitToExit)
			{
				try
				{
					// The main thread parks here to keep the process alive until shutdown(String)
					// notifies this monitor.
					_waitToExit.wait();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			JournalLogger.logCritical(99,67,e.getMessage());
			System.exit(1);
		}
	}

	public void shutdown() throws RepositoryException
	{
		try
		{
			_repository.shutdown();
			_repository = null;
		}
		catch (RepositoryException e)
		{
			JournalLogger.logCritical(101,67,e.getMessage());
			throw e;
		}
	}

	public static void shutdown(String cmd) throws RepositoryException
	{
		// If this throws, _instance is not cleared and no notify happens, so main keeps waiting.
		_instance.shutdown();
		_instance = null;
		// notify requires holding the monitor of the waiting object
		synchronized (_waitToExit)
		{
			// Wakes the main thread blocked in wait(), letting main return.
			_waitToExit.notify();
		}
	}

} // class RepositoryServer
