/*
 * A localized exception whose constructors forward to LocalizedException. The Exception and String
 * constructors also keep their argument in a field, and getMessage prefers that stored text.
 */
package com.wm.lang.widl;

import com.wm.util.LocalizedException;
import com.wm.util.LocalizedExceptionInfo;

public class WattException extends LocalizedException {
	  String message;
	  Exception ex;
	public WattException() {
		  super();
	}
	
	public WattException(LocalizedExceptionInfo info) {
		super(info);
	}
	
	public WattException(Class bundleClass, String bundleKey,
			String sourceId)
	{
		super(bundleClass, bundleKey, sourceId);
	}
	
	public WattException(Class bundleClass, String bundleKey,
			String sourceId, String sub)
	{
		super(bundleClass, bundleKey, sourceId, sub);
	}
	
	public WattException(Class bundleClass, String bundleKey,
			String sourceId, Object [] subs)
	{
		super(bundleClass, bundleKey, sourceId, subs);
	}
	public  WattException(Exception ex) 
	  {
		 // The wrapped exception's toString is passed up as the text and the exception itself is
		 // kept in ex. message stays null.
		 super(ex.toString());
	      this.ex = ex;
	  }
	public  WattException(String msg) 
	  {
		  super(msg);
		  message= msg;
	  }
	/**
	 * Only the String constructor sets message. With any other constructor this returns the
	 * text held by the superclass.
	 */
	public String getMessage(){
		return message != null ? message : super.getMessage();
	}
}
