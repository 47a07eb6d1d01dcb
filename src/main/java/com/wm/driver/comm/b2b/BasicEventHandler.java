package com.wm.driver.comm.b2b;

import com.wm.io.comm.ILink;
import com.wm.io.comm.IMessage;
import com.wm.io.comm.IMessageHandler;

/**
 * This class demonstrates how to register a message handler and handle incoming requests 
 * for service invocation.
 */

class BasicEventHandler implements IMessageHandler {
    // interface implementation.
    public void handleMessage(ILink conn, IMessage msg) {
        // Prints the command and the thread name, which shows which thread the connection uses to
        // call this handler for replies.
        System.out.println("I--->Event reply for command=" + 
            msg.getCommand() +
            " being handled in thread:" +
            Thread.currentThread().getName());
        System.out.println("I---> Received event" + msg.getData());
    }
}
