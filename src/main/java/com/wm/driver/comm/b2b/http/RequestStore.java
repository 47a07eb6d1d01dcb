package com.wm.driver.comm.b2b.http;

import java.util.Vector;

/*
 * A class representing a simple Request store, used by threaded
 * servers to make messages in() operations of the Request/Reply
 * cycles to run at their own pace.
 */
public class RequestStore
{

   /**
    * FIFO queue whose own monitor guards every access and carries the wait/notify signalling.
    */
   private Vector gRequestStore = null;
   
   private boolean newMessagesReady = false;
   
   private int totalStoredCount = 0;
   
   private final static boolean log = false;


   public RequestStore()
   {
      this(11);
   }


   public RequestStore(int storeSize)
   {
      gRequestStore = new Vector(storeSize);
   }

   /*
    * Gets a Message from the store, waiting once for a maximum of maxWait time 
    * for threads making this call, when there are no messages available.
    *
    * @param maxWait The maximum time to wait on the store for a message
    * @return the message, or null if none is available after waiting
    */
   public Object getMessage(long maxWait)
   {
      Object o = null;
      
      synchronized ( gRequestStore  ){
         do {
            if (gRequestStore.size() != 0) {
               o = gRequestStore.firstElement();
               gRequestStore.removeElementAt(0);
               return (o);
            }
            try{
               gRequestStore.wait(maxWait);
            }
            catch (InterruptedException ie){
               Thread.currentThread().interrupt();
            }
         }
         while (gRequestStore.size() != 0);
      }
      
      return (o);

   }

   /*
    * checks whether a Message is Available in the store
    * @return whether a Message is available
    */
   public boolean isMessageAvailable()
   {
      synchronized ( gRequestStore  ){
         return gRequestStore.size() > 0;
      }
   }
   

   public void putMessage(Object requestMessage)
   {
      synchronized ( gRequestStore  ){
         gRequestStore.addElement(requestMessage);
         totalStoredCount++;
         // One waiter is woken per message added, matching one message taken per wakeup.
         gRequestStore.notify();
      }
   }

   /*
    * A simple toString method of the RequestStore
    */
   public String toString(){
      return (gRequestStore.toString());
   }
}
