/*
 * Sets up JavaBeans Activation content handling for the MIME code. init installs this factory as
 * the JVM-wide DataHandler factory, which only creates DataContentHandler_WM for multipart/mixed.
 * It then adds mailcap entries to the default MailcapCommandMap so the other listed types also
 * resolve to DataContentHandler_WM, and the S/MIME types resolve to iaik handler classes. main
 * runs init and prints the commands found for multipart/signed.
 */
package com.wm.net.mime;

import javax.activation.CommandInfo;
import javax.activation.CommandMap;
import javax.activation.DataContentHandler;
import javax.activation.DataContentHandlerFactory;
import javax.activation.DataHandler;
import javax.activation.MailcapCommandMap;

public class DataContentHandlerFactory_WM implements DataContentHandlerFactory {
	/**
	 * The match ignores case, and a null mimeType throws NullPointerException; returning null
	 * makes DataHandler fall back to the command map lookup set up in init.
	 */
	public DataContentHandler createDataContentHandler(String mimeType) {
		if (mimeType.equalsIgnoreCase("multipart/mixed"))
			return new DataContentHandler_WM();
		else
			return null;
	}

	public static void init() {
		// The activation framework allows this factory to be set only once per JVM, so a second
		// call to init throws an Error here.
		DataHandler.setDataContentHandlerFactory(new DataContentHandlerFactory_WM());
		//set up our mime types

		MailcapCommandMap mccm = (MailcapCommandMap)CommandMap.getDefaultCommandMap();

		// Each entry has the mailcap form type;; x-java-content-handler=class, and the class is
		// named by string and loaded only when a handler is looked up.
		mccm.addMailcap("text/*;;   x-java-content-handler=com.wm.net.mime.DataContentHandler_WM");
		mccm.addMailcap("text/plain;;   x-java-content-handler=com.wm.net.mime.DataContentHandler_WM");
		mccm.addMailcap("application/*;;   x-java-content-handler=com.wm.net.mime.DataContentHandler_WM");
		mccm.addMailcap("audio/*;;   x-java-content-handler=com.wm.net.mime.DataContentHandler_WM");
		mccm.addMailcap("chemical/*;;   x-java-content-handler=com.wm.net.mime.DataContentHandler_WM");
		mccm.addMailcap("image/*;;   x-java-content-handler=com.wm.net.mime.DataContentHandler_WM");
		mccm.addMailcap("video/*;;   x-java-content-handler=com.wm.net.mime.DataContentHandler_WM");
		mccm.addMailcap("x-conference/*;;   x-java-content-handler=com.wm.net.mime.DataContentHandler_WM");
		mccm.addMailcap("x-world/*;;   x-java-content-handler=com.wm.net.mime.DataContentHandler_WM");
		mccm.addMailcap("message/*;;   x-java-content-handler=com.wm.net.mime.DataContentHandler_WM");
		mccm.addMailcap("multipart/*;; x-java-content-handler=com.wm.net.mime.DataContentHandler_WM");
		mccm.addMailcap("Multipart/*;; x-java-content-handler=com.wm.net.mime.DataContentHandler_WM");

		//add iaik's smime handler
		mccm.addMailcap ("multipart/signed;;               x-java-content-handler=iaik.security.smime.signed_content");
		// Along with the line above, these exact types take precedence over the wildcard entries,
		// so multipart/signed and the pkcs7 application types go to the iaik classes rather than
		// DataContentHandler_WM.
		mccm.addMailcap ("application/x-pkcs7-signature;;  x-java-content-handler=iaik.security.smime.signed_content");
		mccm.addMailcap ("application/x-pkcs7-mime;;       x-java-content-handler=iaik.security.smime.encrypted_content");
		mccm.addMailcap ("application/x-pkcs10;;           x-java-content-handler=iaik.security.smime.pkcs10_content");
		mccm.addMailcap ("application/pkcs7-signature;;    x-java-content-handler=iaik.security.smime.signed_content");
		mccm.addMailcap ("application/pkcs7-mime;;         x-java-content-handler=iaik.security.smime.encrypted_content");
		mccm.addMailcap ("application/pkcs10;;             x-java-content-handler=iaik.security.smime.pkcs10_content");

		// Stores the map as the JVM-wide default so that later lookups use it.
		CommandMap.setDefaultCommandMap(mccm);
	}
	/**
	 * Prints the class and command name of every command for multipart/signed, then only the
	 * preferred ones, to check what init registered.
	 */
	public static void main(String[] args) {
		init();
		MailcapCommandMap mccm = (MailcapCommandMap)CommandMap.getDefaultCommandMap();
		CommandInfo[] ci = mccm.getAllCommands("multipart/signed");
		for (int i = 0; i < ci.length; i++) {
			System.err.println("class for text is " + ci[i].getCommandClass());
			System.err.println("name  for text is " + ci[i].getCommandName());
		}
		System.err.println("Preferred is ");
		ci = mccm.getPreferredCommands("multipart/signed");
		for (int i = 0; i < ci.length; i++) {
			System.err.println("class for text is " + ci[i].getCommandClass());
			System.err.println("name  for text is " + ci[i].getCommandName());
		}
	}
}
