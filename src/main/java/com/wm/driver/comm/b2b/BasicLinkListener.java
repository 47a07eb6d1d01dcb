package com.wm.driver.comm.b2b;

import com.wm.io.comm.CommException;
import com.wm.io.comm.ILinkListener;

/**
 * This class demonstrates how to register a link listener. It only prints out the callbacks
 * from the link to standard out for demonstration purposes.
 */

class BasicLinkListener implements ILinkListener {
	
	/**
	 * The callbacks print the calling thread name, so you can see which thread delivers link loss
	 * and recovery notices.
	 */
	public void linkDown(){
		System.out.println("D--->BasicLinkListener.linkDown called by thread="+Thread.currentThread().getName());
	}

	public void linkError(CommException e){
	}
	
	public void linkReconnect(){
		System.out.println("D--->BasicLinkListener.linkReconnect called by thread="+Thread.currentThread().getName());
	}
}
