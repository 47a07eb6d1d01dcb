package com.wm.security;

/**
 * Records once whether IAIK secure socket support can be loaded; any failure reads as absent.
 */
public class Config {
	private static boolean SSL;
	private static boolean Initialized;
	
	static {
		init();
	}

	static final synchronized void init() {
		if(Initialized) return;
		
		try{
			// SSL counts as present only if the IAIK socket class can be instantiated
			Class c = Class.forName("com.wm.ext.iaik.IaikSecureSocket");
			Object o = c.newInstance();
			SSL = true;
		}catch(Throwable t){
			SSL = false;
		}
		
		Initialized = true;
	}

	public static final synchronized boolean isSSLPresent() {
		if(!Initialized) init();
		
		return SSL;
	}
}
