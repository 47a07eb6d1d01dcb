/*
 * Load test that starts a number of threads, each making a fixed count of synchronous service
 * calls over a WmConnection and then reporting its throughput. main reads flags into a
 * WmConnectionParms. It then either gives each thread its own connection or lets all threads share
 * one, and waits on the static lock until every thread has added its rate. The static rate, runs
 * and lock fields are that shared state, and main resets them before any thread starts. Other
 * methods show one-way sends, deferred receives, event handlers and link listeners on the same
 * connection.
 */
package com.wm.driver.comm.b2b;

import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.driver.comm.b2b.http.HTTPConnectionParms;
import com.wm.driver.comm.b2b.socket.SocketConnectionParms;
import com.wm.io.comm.CommException;

import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

/**
 * This class demonstrates various different way of invoking services both in synchronous and asynchronous mode.
 */

public class TestClient extends Thread{
	String url;
	/**
	 * Either private to this thread or shared by all threads, depending on the test mode chosen in
	 * main.
	 */
	WmConnection wmConn;
	/**
	 * Number of requests sendReceive makes, and the numerator of the throughput figure in run.
	 */
	int count;
	Stack req;
	IData sendData;
	String cmd;
	String name;
	long time=0;
	/**
	 * Sum of every finished thread's req/s figure; read and written only while holding lock.
	 */
	static int rate;
	/**
	 * Number of threads that have finished run; main waits until it reaches the thread count.
	 */
	static int runs;
	static Object lock;
	
	
	
	/**
	 * Takes a connection the caller has already made ready, so several threads can share it.
	 */
	TestClient(WmConnection wmConn,int count,String name,String svcName)
	  throws Exception {
		super(name);
		this.count = count;
		this.cmd = svcName;
		this.name = name;
		this.wmConn = wmConn;
		
	}
	TestClient(String url,WmConnectionParms connParam,int count,String name,String svcName)
	  throws Exception {
		super(name);
		this.url = url;
		this.count = count;
		this.cmd = svcName;
		this.name = name;

		// A thread built this way opens and readies its own connection before start is called.
		wmConn=WmConnectionFactory.create(connParam);
		wmConn.setLinkReady();
	}

	//shows how to register an handler to process event posted back to caller.
	void asynchCallBack() throws Exception {
		
		// The handler is registered before sending, so it is in place for messages on cmd by the
		// time the request goes out.
		wmConn.registerMessageHandler(cmd,new BasicEventHandler());
		sendData = IDataFactory.create();
		IDataCursor cr =sendData.getCursor();
		cr.insertAfter("ThreadName",name);
		wmConn.sendOnly(cmd,null,sendData);
	}


	// demonstrates how to register a link listener to listen for link up/down.
	void listenForLinkDown() throws Exception {
		// The listener is set before the blocking call, so a link drop or reconnect during
		// sendReceive is reported by BasicLinkListener.
		wmConn.setLinkListener(new BasicLinkListener());
		try {
				sendData = IDataFactory.create();
				IDataCursor cr = sendData.getCursor ();
				cr.insertAfter("ThreadName",name);
				IData receive=wmConn.sendReceive(cmd,null,sendData);
				System.out.println("O--->Test:listenForLinkDown :"+Thread.currentThread().getName()+"return data"+receive);
		} catch(Exception e){
			System.out.println("---caught an exception in TestClient while doing listenForLinkDown "+e);
		}
	}


	public static void main(String[] args) throws Exception {
		String clients = "1";
		String svcName = "wm.server:ping";
		String count   = "1";
		String transport="http";
		String session="no";
		String qos="volatile";
		String secure="no";
		String testmode="per_thread";
		
		if (args.length < 1) {
			System.out.println("usage: TestClient <host:port> -clients <no of clients> -count <no of iterations> -service <service_to_invoke>\t"+
					"-transport <type of transport i.e http sock etc> -secure < yes|no> -session <yes|no> -qos <gd|volatile> -testmode <common|per_thread>");
			System.exit(1);
		}
		// Each recognised flag consumes the next argument as its value; anything else, including
		// the host:port in args[0], matches no flag and is skipped.
		for (int i = 0 ; i < args.length ; i++ ) {
			if (args[i].equals( "-clients" )) {
				clients = args[ ++i ];
			} else if (args[i].equals("-service")) {
				svcName = args[++i];
			} else if (args[i].equals( "-count" )) {
				count = args[ ++i ];
			} else if (args[i].equals( "-transport" )){
				transport = args[++i];
			} else if (args[i].equals( "-session" ))  {
				session = args[++i];
			} else if (args[i].equals( "-secure" ))  {
				secure = args[++i];
			} else if (args[i].equals( "-qos" ))  {
				qos = args[++i];
			} else if (args[i].equals( "-testmode" )) {
				testmode = args[++i];
			}
		}
		// A non-numeric clients or count value throws NumberFormatException here, outside the try,
		// and ends main.
		int threads = Integer.parseInt(clients);
		int iterations = Integer.parseInt(count);
		System.out.println("Test : Client="+ clients+ " No of Iterations="+count+" Service="+svcName+" transport="+transport+" session="+session+" secure="+secure+" QOS="+qos+ " testmode="+testmode);
		
		// The shared counters are reset before any thread exists, so no thread starts from stale
		// values.
		rate=0;
		runs=0;
		
		lock = new Object();
		try {
			Properties arg = new Properties();
	    	WmConnectionParms connParam=null;
	    	if ("http".equals(transport)){
	    		connParam=new HTTPConnectionParms(args[0],arg);
	        }else if ("sock".equals(transport)){
	        	connParam=new SocketConnectionParms(args[0],arg);
	        }else {
	        	System.out.println("unsupported transport "+transport+"; use http or sock");
	        	System.exit(1);
	        }
	        	// Only the exact lowercase "yes" turns sessions or security on; any other value
	        	// turns them off.
	        	if ("yes".equals(session)) connParam.setUseSession(true);
	        	else  connParam.setUseSession(false);
	        
	        	if ("yes".equals(secure)) {
	        		connParam.setSecure(true);
	        		//specify the private key and certificates
	        		String[] keyChains= {"d:/niledevel/main/server/product/config/clientcert.der",
	        		                     "d:/niledevel/main/server/product/config/certdir/clientcacert.der"};

	        		// Throws if the key or chain cannot be loaded, which skips all thread
	        		// creation; the catch blocks below report the failure.
	        		connParam.setUserCredentials("d:/niledevel/main/server/product/config/clientprivkey.der",
	        				                     keyChains);
	        		 
	        	}
	        	else  connParam.setSecure(false);
	        	
	        	//specify the username and password
	            connParam.setUserCredentials("Administrator","manage");
	        	
	            if ("gd".equals(qos)) connParam.setQOS(WmConnectionParms.QOS_GD);
	        	else  connParam.setQOS(WmConnectionParms.QOS_VOLATILE);
	        	
	        	// Any testmode other than "common" gives each thread its own connection.
	        	boolean common=testmode.equals("common");

	            if (!common){
	            	for (int i=0;i<threads;i++){
                        	new TestClient(args[0], connParam,iterations,"TestClient:Thread-"+i,svcName).start();
                    }		
	            }else {
            		// One connection, made ready once here, is handed to every thread.
            		WmConnection wmConn=WmConnectionFactory.create(connParam);
	            	wmConn.setLinkReady();
	            	for (int i=0;i<threads;i++){
              			new TestClient(wmConn,iterations,"TestClient:Thread:"+i,svcName).start();
	            	}
	            } 
        		
                // The loop re-checks runs after each wake-up, so main moves on only once all
                // threads have reported.
                synchronized(lock){
                       try{
                               while(runs<threads)
                                       lock.wait();
                       }catch(Exception e){}
                }
                // Prints the sum of the per-thread rates; for example, threads at 400 and 350
                // req/s print 750.
                System.out.println("--- TOTAL "+rate+" req/s ---");
        } catch (WmCommException e){
        	System.out.println("---caught a WmCommException in TestClient.main "+e);
        	System.out.println(e.getEncodedError());
        	e.printStackTrace();
        } catch (CommException e){
        	System.out.println("---caught a CommException in TestClient.main "+e);
        }catch (Exception e) {
        	System.out.println("got an exception in TestClient.main " + e);
        	e.printStackTrace();
        }
	}

	/**
	 * Prints the time since the previous call; the first call only records the time, so calls at
	 * 1000 and 1250 ms print 250 ms on the second.
	 */
	void mark(String msg) {
		long now = System.currentTimeMillis();
		if (time > 0)
			System.out.println("--- " + msg + " " + (now - time) + " ms ---");
		time = now;
	}


	//shows how to register, send registration request and print out received events.
	void registerForEvent() throws Exception {
		
		// The handler is registered under the event registration service name, while the request
		// itself goes to cmd.
		wmConn.registerMessageHandler("wm.server.event:registerForEvent",new BasicEventHandler());
        try {
                sendData = IDataFactory.create();
                IDataCursor cr = sendData.getCursor ();
                cr.insertAfter("ThreadName",name);
                String sendID=wmConn.send(cmd,null,sendData);
                System.out.println("O--->event registration request being sent by:"+Thread.currentThread().getName()+"--sendID="+sendID);
        } catch(Exception e){
                System.out.println("---caught an exception in TestClient.test1 while doing registerForEvent "+e);
        }
	}

	/**
	 * Times one sendReceive batch and passes the thread's rate to main. sendReceive catches
	 * failures per request, so failed requests still count toward the rate.
	 */
	public void run() {
		try {
			long runtime;

			runtime=System.currentTimeMillis();
			sendReceive();
			// At least 1 ms, so a request answered within the same millisecond does not divide by
			// zero (the thread would then never be counted and main would wait for ever).
			runtime=Math.max(1,System.currentTimeMillis()-runtime);
			// Integer division: count=100 in 250 ms gives 400; count=3 over 2000 ms gives 1.
			System.out.println("--- "+((count*1000/runtime))+" req/s ---");
			// The rate is added and runs incremented under lock, then notify wakes main to
			// re-check whether all threads are done.
			synchronized(lock){
				rate+=(count*1000/runtime);
				++runs;
				lock.notify();
			}
		}
		catch (Exception e) {
			System.out.println("!!!caught an exception in TestClient.run " + e);
			e.printStackTrace();
		}
	}

	// Sends packets without waiting on reply of a previous packet.
	void sendAndDefReceive() throws Exception {
		Vector sentID = new Vector(count);
		int i;

		// Every request is sent before any reply is read, so many can be in flight at once.
		for (i=0; i<count; i++) {
			try {
				sendData = IDataFactory.create();
				IDataCursor cr = sendData.getCursor ();
				cr.insertAfter("ThreadName",name);
				cr.insertAfter("sequenceNo",String.valueOf(i));
				cr.insertAfter("num1","1");
				cr.insertAfter("num2","2");
				String messageSendID=wmConn.send(cmd,null,sendData);
				System.out.println("---count="+i+": sendID="+messageSendID+":data="+sendData);
				sentID.addElement(messageSendID);
        	} catch(Exception e){
        		System.out.println("---caught an exception in TestClient.test1 while doing sendRequest "+e);
			}
		}

		int totalRecv= 0;
		for (i=0; i<count; i++) {
        	try {
				// Timeout 0 is WAIT_FOREVER, so this blocks until the reply for that ID arrives.
				// If some sends failed, fewer IDs exist than count, and the later elementAt calls
				// throw into the catch below.
				IData data =  wmConn.receive((String)sentID.elementAt(i),0);
				System.out.println(Thread.currentThread().getName()+"--received this reply="+data + " Total received="+ (++totalRecv));
			}
			catch (Exception e) {System.out.println("$$$error in TestClient.test1() thread:"+Thread.currentThread().getName()+" err="+e);}
		}
	}

	// shows how to invoke service synchronously.
	void sendReceive() throws Exception {

   		int totalRecv=0;

		for (int i=0; i<count; i++) {
			try {
				sendData = IDataFactory.create();
				IDataCursor cr = sendData.getCursor ();
				cr.insertAfter("ThreadName",name);
				// Printed before the other fields are inserted, so the logged request shows only
				// ThreadName.
				System.out.println("---count="+i+": send Request :data="+sendData);
				cr.insertAfter("sequenceNo",String.valueOf(i));
				cr.insertAfter("num1","1");
		        cr.insertAfter("num2","2");
		       	IData replyData=wmConn.sendReceive(cmd,null,sendData);
				System.out.println(Thread.currentThread().getName()+"--reply="+replyData+" Total Received="+ (++totalRecv));
		    }  catch (ServiceException e) {
		        System.out.println("---caught an ServiceException in TestClient while doing sendReceive "+e);
			} catch(Exception e){
		        System.out.println("---caught an exception in TestClient while doing sendReceive "+e);
	        }
		}
	}

}
