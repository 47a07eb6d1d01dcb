/*
 * Contract for handling one received mail message: create builds an instance from the message and
 * its settings, the setters adjust the listener key, authorization and reply, and processMessage
 * runs it.
 */
package com.wm.net.email;

import javax.mail.Message;

/**
 *       Definition: Interface for email transaction object
**/

public interface EmailTransactionIf
{
   public EmailTransactionIf create(final Message msg, final String listenerKey, final String authorize, final boolean replyBack, String attachmentType) throws Exception;
   public void setListenerKey(String pkg);
   public void setAuthorize(boolean enabled, String userId);
   public void setReply(boolean enabled);
   public void processMessage() throws Exception;
}
