/*
 * Runs RDBMTValuesHash from several threads at once. main loads a properties file, opens the store
 * named by a config property and starts numThreads threads. Thread 0 seeds SHARED_KEY with the
 * count 0, and the others wait a second first. In each iteration a thread takes an exclusive read,
 * increments the count, writes it back, then stores its own name under the new count as key.
 */
package com.wm.util.queue;

import com.wm.util.Config;
import com.wm.util.Values;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MTValuesHashTest extends Thread
{
	int gNumIters;
	/**
	 * Shared by all threads and set once in main, before any thread starts.
	 */
	static MTValuesHash gVH = null;
	boolean gInit = false;
	static String SHARED_KEY = "SHARED_KEY";
	
	MTValuesHashTest(int id, int numIters) throws Exception
	{
		gNumIters = numIters;
		setName(Integer.toString(id));
		
		// Only thread 0 seeds the shared counter in run.
		if (id == 0)
		{
			gInit = true;
		}
		log("Thread "+ getName()+" is created.");
	}
	void doWork()
	{
		try
		{
			for (int i=0; i<gNumIters; i++)
			{
				long start = System.currentTimeMillis();
				// A put refused for stale data goes round again with a new context and a fresh
				// read; any other put failure ends this iteration without retrying.
				while(true)
				{
					MTStringTxContext mltc = new MTStringTxContext();
					Values val = gVH.get(mltc, SHARED_KEY, MTValuesHash.EXCLUSIVE);
					log("Thread "+ getName()+" got entry "+val+" after waiting "+(System.currentTimeMillis() - start)+" ms.");
					
					if (val != null)
					{
						int sharedVal = val.getInt(SHARED_KEY);
						val.put(SHARED_KEY, new Integer(++sharedVal));
						log("Thread "+getName()+" incremented shared data to "+sharedVal);
						try
						{
							gVH.put(mltc, SHARED_KEY, val);
						}
						catch (ValuesHashException vhe)
						{
							if (vhe.isStaleData())
							{
								log("Thread "+getName()+" failed put because of stale data .");
								continue;
							}
							break;
						}
						Values temp = new Values();
						temp.put(getName(), getName());
						// Records which thread produced each count, using the count as the key and
						// a separate MTLocalTxContext.
						gVH.put(new MTLocalTxContext(), Integer.toString(sharedVal), temp);
				
					}
					else
					{
						log("Got null for key "+SHARED_KEY + " from thread " + getName());
					}
					break;
				}
			}
		}
		catch (Exception e)
		{
			log("Thread "+ getName() + " failed in doWork: "+e.getMessage());
			e.printStackTrace();
		}
	}
	static void log(String msg)
	{
		System.err.println(msg);
	}
	public static void main(String args[])
		throws Exception
	{
		if (args.length != 1)
		{
			System.err.println("Usage: MTValuesHashTest config-file");
			System.exit(-1);
		}
		readConfig(args[0]);
		try
		{
			gVH = new com.wm.util.queue.RDBMTValuesHash(Config.getProperty("watt.server.cluster.db"));
		}
		catch (Exception e)
		{
			log(e.getMessage());
			System.exit(-1);
		}
		int numThreads = Integer.parseInt(Config.getProperty("watt.ValuesStoreTest.numThreads"));
		int numIters = Integer.parseInt(Config.getProperty("watt.ValuesStoreTest.numIters"));
		for (int i=0; i<numThreads; i++)
		{
			MTValuesHashTest vst = new MTValuesHashTest(i, numIters);
			vst.start();
		}
	}
	static void readConfig(String propertyFile)
		throws FileNotFoundException, IOException
	{
		FileInputStream fis = new FileInputStream(propertyFile);
		try
		{
			Config.loadProperties(fis);
		}
		finally
		{
			fis.close();
		}
	}
	public void run()
	{
		try
		{
			if (gInit)
			{
				try
				{
					Values val = new Values();
					val.put(SHARED_KEY, new Integer(0));
					if (!gVH.add( new MTLocalTxContext(), SHARED_KEY, val))
						log("Failed to add SHARED_KEY");
				}
				catch (Exception e)
				{
					log(e.getMessage());
				}
			}
			else
				sleep(1000L);
			doWork();
		}
		catch (Exception e)
		{
			log(e.getMessage());
		}
	}
}
