/*
 * Drives a transaction client (TContext) either once from command-line arguments or line by line
 * from standard input, handing each command to perform, which maps it to one TContext call. main
 * must run TContext.init, create and connect a context, dispatch commands, then disconnect and
 * call TContext.shutdown. The static fields ifc, svc and data hold the service name and inputs
 * that invoke, send and submit reuse; lastTid holds the last transaction id, so the keyword "tid"
 * can stand for it. The auto command runs the scripted doWork on the caller and on three threads
 * at once, all sharing one TContext.
 */
package com.wm.app.b2b.client;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Config;
import com.wm.util.Debug;
import com.wm.util.Values;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * Transaction Context case unit test.
 * 
 */
public class TCTest extends Thread
{
	/**
	 * Context used by run(); threadTest gives the same instance to every worker thread.
	 */
	TContext tc;
	
	/**
	 * Keyword that, in stdin mode, main replaces with lastTid when it is the first argument.
	 */
	final static String TID = "tid";
	/**
	 * Static, so it is shared by every thread and by every command line read in one session.
	 */
	static String lastTid;
	
	/**
	 * Interface and service that invoke, send and submit call; the set command replaces both.
	 */
	static String ifc = "pub.web";
	static String svc = "documentToRecord";
	/**
	 * Inputs sent by invoke, send and submit; "data k v" adds a pair and "data" alone replaces the
	 * map with an empty one.
	 */
	static Values data = new Values();
	static
	{
		data.put("msg", "howdy");
		data.put("talisman", "666");
		data.put("$xmldata", "<invoice><item>tutu</item><user>elliot</user></invoice>");
	}
	
	/**
	 * Prompt printed before each stdin line; main sets it to null unless the first argument is
	 * exactly "-i", which also suppresses the opening usage text.
	 */
	public static String PS1 = "> ";

	/**
	 * Constructor.
	 * 
	 * @param tc TContext
	 */
	public TCTest(TContext tc)
	{
		this.tc = tc;
	}
	
	/**
	 * Runs a fixed script in order: synchronous invokes, a one-way send, four submitted jobs
	 * retrieved out of order, then a three-job chain. The first exception ends the script and
	 * propagates to the caller.
	 */
	public static void doWork(TContext tc) throws Exception
	{
		String		tid = null;
		Values		in = null;
		Values		out = null;
		
		// dump jobs
		tc.dumpJobs();
		
		// start tx 1
		tid = tc.startTx(3);
		
		// invoke ping synchronously
		out = tc.invokeTx(tid, "wm.server", "ping", new Values());
		System.out.println("out="+out.toString());
		
		// end tx
		tc.endTx(tid);
		
		// start tx 1
		tid = tc.startTx(3);
		
		// invoke ping synchronously
		in = new Values();
		in.put("nsName", "pub.remote:invokeTX");
		
		out = tc.invokeTx(tid, "wm.server.ns", "isNameValid", in);
		System.out.println("OUT======"+out.toString());

		// end tx
		tc.endTx(tid);		
		
		// The cursor inserts each pair after the previous one, so the second "key" is added as its
		// own entry and does not replace v1.
		IData id = IDataFactory.create();
		IDataCursor idc = id.getCursor();
		idc.insertAfter("key","v1");
		idc.insertAfter("other","vo");
		idc.insertAfter("key","v2");

		idc.insertAfter("$xmldata","<invoice><item>tutu</item><user>elliot</user></invoice>");
		// The cursor is released before id is passed to invokeTx.
		idc.destroy();

		// start tx 1
		tid = tc.startTx(3);

		// This overload takes and returns IData rather than Values.
		IData od = tc.invokeTx(tid, "pub.web", "documentToRecord", id);
		System.out.println("Result IData=> " + od);

		// end tx
		tc.endTx(tid);

		// start another (for send)
		tid = tc.startTx(3);
		System.out.println("Fire-and-forget tid="+tid);
		
		// invoke send service
		tc.sendTx(tid, "wm.server", "ping", new Values());
		
		// start more
		String tid1 = tc.startTx(3);
		String tid2 = tc.startTx(4);
		String tid3 = tc.startTx(5);
		String tid4 = tc.startTx(6);
		
		System.out.println("Started 4 jobs");
		tc.dumpJobs();

		// submit jobs
		tc.submitTx(tid1, "wm.server", "ping", new Values());
		tc.submitTx(tid2, "wm.server", "ping", new Values());
		tc.submitTx(tid3, "wm.server", "ping", new Values());
		tc.submitTx(tid4, "wm.server", "ping", new Values());		
		
		System.out.println("Submitted 4 jobs");
		tc.dumpJobs();
		
		// retrieve jobs
		out = tc.retrieveTx(tid2, true);
		System.out.println("out="+out.toString());

		out = tc.retrieveTx(tid4, true);
		System.out.println("out="+out.toString());

		out = tc.retrieveTx(tid1, true);
		System.out.println("out="+out.toString());
		
		tc.endTx(tid2);
		tc.endTx(tid4);
		tc.endTx(tid1);
		
		System.out.println("Retrieved/Ended 3 jobs");
		tc.dumpJobs();
		
		do
		{
			// With false the call does not block and returns null while no result exists, so this
			// loop polls until tid3's result arrives.
			out = tc.retrieveTx(tid3, false);
		}
		while (out == null);
		System.out.println("out="+out.toString());
		
		tc.endTx(tid3);
		System.out.println("Retrieved/Ended 1 job");		
		tc.dumpJobs();
		
		// try chained jobs
		String[] tids = new String[3];
		
		// start chained jobs
		tids[0] = tc.startTx(3);
		// Each job names the previous tid, so the three form a chain; getChainedTxId shows the tid
		// each one waits on.
		tids[1] = tc.startTx(tids[0], 4);
		tids[2] = tc.startTx(tids[1], 5);
		
		System.out.println("Started 3 chained jobs:");
		System.out.println(tids[0]+": chained wait (" + tc.getChainedTxId(tids[0]) +")");
		System.out.println(tids[1]+": chained wait (" + tc.getChainedTxId(tids[1]) +")");
		System.out.println(tids[2]+": chained wait (" + tc.getChainedTxId(tids[2]) +")");
		System.out.println("Submit third job");
		
		// submit third job first
		tc.submitTx(tids[2], "wm.server", "ping", new Values());
		System.out.println(tids[0]+": chained wait (" + tc.getChainedTxId(tids[0]) +")");
		System.out.println(tids[1]+": chained wait (" + tc.getChainedTxId(tids[1]) +")");
		System.out.println(tids[2]+": chained wait (" + tc.getChainedTxId(tids[2]) +")");
		
		System.out.println("Invoke first job: " + tc.invokeTx(tids[0], "wm.server", "ping", new Values()));
		System.out.println(tids[0]+": chained wait (" + tc.getChainedTxId(tids[0]) +")");
		System.out.println(tids[1]+": chained wait (" + tc.getChainedTxId(tids[1]) +")");
		System.out.println(tids[2]+": chained wait (" + tc.getChainedTxId(tids[2]) +")");		

		// Non-blocking check made while the second job has not yet run.
		System.out.println("Try to retrieve third job:" + tc.retrieveTx(tids[2], false));
		
		System.out.println("Invoke second job:" + tc.invokeTx(tids[1], "wm.server", "ping", new Values()));
		System.out.println(tids[0]+": chained wait (" + tc.getChainedTxId(tids[0]) +")");
		System.out.println(tids[1]+": chained wait (" + tc.getChainedTxId(tids[1]) +")");
		System.out.println(tids[2]+": chained wait (" + tc.getChainedTxId(tids[2]) +")");
		// Single-argument overload of retrieveTx.
		System.out.println("Retrieve third job:" + tc.retrieveTx(tids[2]));
		
		tc.endTx(tids[0]);
		tc.endTx(tids[1]);
		tc.endTx(tids[2]);
	}

	/**
	 * Main.
	 */
	public static void main(String[] args) throws Exception 
	{
		// With no arguments there is no command to run.
		if (args.length < 1)
		{
			printUsage();
			
			System.exit(-1);
		}
		
		// Any first argument starting with "-" reads commands from stdin; for example "-" reads
		// them silently with no prompt, while "-i" adds the prompt and usage text.
		boolean useStdin = args[0].startsWith("-");
		
		if (!args[0].equals("-i"))
			PS1 = null;
		
		Debug.setLevel(0);

		// "-debug n" may appear anywhere in the arguments; the level defaults to 0.
		for (int i =0;i < args.length; i++)
		{
			if (args[i].equals("-debug"))
				Debug.setLevel(Integer.parseInt(args[i+1]));
		}
		
		// In one-shot mode the first three arguments become the command and its two operands.
		String arg0 = args[0];
		String arg1 = null;
		
		if (args.length > 1)
			arg1 = args[1];
		
		String arg2 = null;
		
		if (args.length > 2)
			arg2 = args[2];	

		TContext tc = null;
		
		try
		{
			// Must run before a TContext is created; any setup failure exits with -1. The server
			// is localhost:5555 unless the setting watt.tctest.server names another host:port.
			TContext.init("./jobs", "./tx.log");
			tc = new TContext();
			tc.connect(Config.getProperty("localhost:5555", "watt.tctest.server"), "Administrator", "manage");
		}
		catch (Exception e)
		{
			System.out.println("Error: " + e.getMessage());
			System.exit(-1);
		}
		
		if (useStdin)
		{
			String cmd = null;
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			
			if (PS1 != null)
			{
				printUsage();
				
				System.out.print(PS1);
			}
			
			// Reads until end of input or a line equal to "quit" in any case; only the first three
			// tokens of a line are used.
			while ((cmd = in.readLine()) != null && !cmd.equalsIgnoreCase("quit"))
			{
				StringTokenizer st = new StringTokenizer(cmd);
				
				if (st.hasMoreTokens())
					arg0 = st.nextToken();
				else
					arg0 = null;
				
				if (st.hasMoreTokens())
					arg1 = st.nextToken();
				else
					arg1 = null;
				
				if (st.hasMoreTokens())
					arg2 = st.nextToken();
				else
					arg2 = null;	
				
				if (arg0 != null)
				{
					// The arguments to start, set and data are not tids, so they must not change lastTid.
					if (!arg0.equals("start") && !arg0.equals("set") && !arg0.equals("data"))
					{
						if (arg1 != null)
						{
							// Example: after "submit abc", lastTid is abc, so "retrieve tid x"
							// retrieves abc; while lastTid is null, "tid" is passed through and
							// stored as is.
							if (arg1.equals(TID) && lastTid != null)
								arg1 = lastTid;
							else
								lastTid = arg1;
						}
					}
					
					// perform catches its own exceptions, so a failing command prints an error and
					// the loop continues.
					perform(tc, arg0, arg1, arg2);
				}
					
				if (PS1 != null)
					System.out.print(PS1);
			}
		}
		else
			perform(tc, arg0, arg1, arg2);
		
		try
		{
			// Disconnecting comes before the static shutdown, mirroring the init-then-connect
			// order above.
			tc.disconnect();	
			TContext.shutdown();
		}	
		catch (Exception e)
		{
			System.out.println("Error: " + e.getMessage());
			System.exit(-1);
		}		
	}
	
	/**
	 * Actual case call.
	 *
	 * @param arg0 String
	 * @param arg1 String
	 * @param arg2 String
	 */
	public static void perform(TContext tc, String arg0, String arg1, String arg2)
	{
		// Matches the command by exact, case-sensitive name; errors are printed, not thrown, and
		// an unknown command prints the usage text.
		String tid = null;
		Values in = null;
		Values out = null;
		
		try
		{
			if (arg0.equals("invoke"))
			{
				// The first operand is the tid; the service and inputs come from ifc, svc and
				// data.
				out = tc.invokeTx(arg1, ifc, svc, data);
				System.out.println("out="+out.toString());
			}
			else if (arg0.equals("start"))
			{
				// The ttl defaults to "5"; a non-numeric value fails in new Integer and is
				// reported by the catch below.
				if (arg1 == null)
					arg1 = "5";
				
				tid = tc.startTx(new Integer(arg1).intValue(), 2);
				lastTid = tid;
				System.out.println("Started tid="+tid+ " with ttl of " + arg1 + " minutes");
			}
			else if (arg0.equals("chain"))
			{
				if (arg1 == null)
				{
					System.out.println("Must supply a tid");
				}
				else
				{
					if (arg2 == null)
						arg2 = "5";
					
					// Starts a job that follows the tid given in arg1, with the ttl in arg2.
					tid = tc.startTx(arg1, new Integer(arg2).intValue(), 2);
					lastTid = tid;
					System.out.println("Started chained tid="+tid+ " with ttl of " + arg2 + " minutes to follow tid="+arg1);
				}
			}
			else if (arg0.equals("set"))
			{
				// Missing operands leave ifc or svc null.
				ifc = arg1;
				svc = arg2;
			}
			else if (arg0.equals("data"))
			{
				if (arg1 == null)
					data = new Values();
				else
					data.put(arg1, arg2);
			}
			else if (arg0.equals("end"))
			{
				tc.endTx(arg1);
			}
			else if (arg0.equals("restart"))
			{
				tc.restartTx(arg1);
			}	
			else if (arg0.equals("dump"))
			{
				tc.dumpJobs();
			}				
			else if (arg0.equals("send"))
			{
				tc.sendTx(arg1, ifc, svc, data);
			}
			else if (arg0.equals("submit"))
			{
				tc.submitTx(arg1, ifc, svc, data);
			}
			else if (arg0.equals("retrieve"))
			{
				// Any third token, whatever its text, makes the retrieve block.
				boolean block = arg2 != null;
				out = tc.retrieveTx(arg1, block);
				
				if (out == null)
					System.out.println("No data returned");
				else
					System.out.println("out="+out.toString());
			}
			else if (arg0.equals("status"))
			{
				// Prints the status text followed by its numeric value in parentheses.
				System.out.println(tc.getTxStatus(arg1) + " (" + tc.getTxStatusVal(arg1) + ")");
			}
			else if (arg0.equals("data"))
			{
				System.out.println(tc.getTxData(arg1));
			}
			else if (arg0.equals("rmtid"))
			{
				String id = tc.getRemoteTxId(arg1);

				if (id == null)
					System.out.println("No rmt id");
				else
					System.out.println("Rmt tid="+id);
			}
			else if (arg0.equals("followid"))
			{
				String id = tc.getChainedTxId(arg1);
				
				if (id == null)
					System.out.println("No follow id");
				else
					System.out.println("Follow tid="+id);
			}
			else if (arg0.equals("resetLog"))
			{
				TContext.resetLogFile(arg1);
			}
			else if (arg0.equals("resetMgr"))
			{
				// The job manager is shut down before it is reset with the new job directory and
				// log file.
				TContext.shutdown(true);
				TContext.resetJobMgr(arg1, arg2);
			}
			else if (arg0.equals("auto"))
			{
				// Runs on the calling thread, so perform returns only after all workers finish.
				threadTest(tc);
			}				
			else
				printUsage();	
		}
		catch (Exception e)
		{
			System.out.println("Error: " + e.getMessage());
		}		
	}
	
	public static void printUsage()
	{
		String cmdPrefix = "TCTest ";
		
		System.out.println("usage: " + cmdPrefix + "[-[i]] | [ start | chain <tid> | end <tid> | ");
		System.out.println("\tinvoke <tid> | submit <tid> | send <tid> |");
		System.out.println("\tretrieve <tid> [block] | restart <tid> | dump | data | ");
		System.out.println("\tstatus <tid> | rmtid <tid> | followid <tid> | ");
		System.out.println("\tresetLog <logfile> | resetMgr <joblog> <logfile> | ");
		System.out.println("\tset <ifc> <svc> | data <key> <val> | auto ]");
		System.out.println("\t[ -debug <level> ]");
		System.out.println();
		System.out.println("In interactive mode, '" + TID + "' uses last entered tid value");
		System.out.println();
		System.out.println("       -\t\t\tTake input from stdin");
		System.out.println("       -i\t\t\tInteractive mode");
		System.out.println();
		System.out.println("       set\t<ifc> <svc>\tset service to invoke");
		System.out.println("       data\t<key> <val>\tadd data to inputs; no args reset inputs");
		System.out.println("       start\t<ttl>\t\tcreate a transaction with optional time-to-live");
		System.out.println("\t\t\t\tand return a new tid");
		System.out.println("       chain\t<tid> <ttl>\tcreate a chained transaction with a");
		System.out.println("\t\t\t\ttime-to-live and return a new tid");
		System.out.println("       end\t<tid>\t\tcleanup/delete transaction");
		System.out.println("       invoke\t<tid>\t\tperform synchronous service invocation");
		System.out.println("       submit\t<tid>\t\tperform asynchronous service invocation");
		System.out.println("       retrieve\t<tid> <block>\tperform asynchronous data retrieval,");
		System.out.println("\t\t\t\toptionally block");
		System.out.println("       send\t<tid>\t\tperform asynchronous one-way service invocation");
		System.out.println("       restart\t<tid>\t\trestart an expired/failed transaction");
		System.out.println("       rmtid\t<tid>\t\tget remote transaction id");
		System.out.println("       followid\t<tid>\t\tget follow transaction id");
		System.out.println("       dump\t\t\tlist all existing transactions");
		System.out.println("       status\t<tid>\t\tdisplay transaction status");
		System.out.println("       resetLog\t< file>\t\treset log file");
		System.out.println("       resetMgr\t<jobdir><logfile>\treset job mgr");
		System.out.println();
		System.out.println("       auto\t\t\tautomatic threaded test");
		System.out.println();
		System.out.println("       -debug\t<level>\t\tSpecify debug level");
	}

	/**
	 * Run thread.
	 */
	public void run()
	{
		try
		{
			doWork(tc);
		}
		catch (Exception e)
		{
			// Sends the stack trace to standard output; System.exit then ends the whole process,
			// including the other workers.
			System.setErr(System.out);
			e.printStackTrace();
			
			System.exit(-1);
		}
	}
	
	/**
	 * Thread test.
	 *
	 * @throws Exception
	 */
	public static void threadTest(TContext tc) throws Exception
	{
		// Four copies of doWork run at once on one TContext: three threads plus the caller. If the
		// caller's doWork throws, the joins are skipped and the exception reaches perform.
		TCTest w = new TCTest(tc);
		TCTest w1 = new TCTest(tc);
		TCTest w2 = new TCTest(tc);
		
		w.start();
		w1.start();
		w2.start();
		
		doWork(tc);
	
		w.join();
		w1.join();
		w2.join();		
	}
}
