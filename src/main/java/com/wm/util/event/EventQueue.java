package com.wm.util.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

import java.util.Enumeration;
import java.util.Vector;

/**
 * An EventQueue is responsible for maintaining a set of subscribers.
 */
public abstract class EventQueue implements IDataCodable
{

	///////////////////////////////////////////////////////////////////
	//   Vector subscribers - Vector of EventSubscriber objects
	//   Persistence note:
	//     when writing this object, any non-persistent
	//     subscribers should not be persisted
	///////////////////////////////////////////////////////////////////
	Vector subscribers;
	
	/**
	 * Count kept beside the Vector; subscribe and unsubscribe move it only when the Vector
	 * actually changes, and unsubscribe holds it at zero or above.
	 */
	int    numSubscribers;

	
	/**
	 * Construct a default EventQueue.
	 */
	public EventQueue()
	{
		subscribers    = new Vector();
		numSubscribers = 0;
	}
	
	
	/**
	 * 	Enable or disable the subscriber having the specified subscriber ID.
	 *
	 * 	@param subID	the subscriber ID number to enable
	 * 	@param enable	the new enable value
	 */
	public void enableSubscriber(int subID, boolean enable)
	{
		EventSubscriber es = getByID(subID);
		if (es != null) es.enable(enable);
	}
	
	
	/**
	 * 	Finds the subscriber having the specified subscriber ID.
	 *
	 * 	@param subID	The subscriber ID number to find.
	 *  @return     The EventSubscriber object, or null if none matches.
	 */
	public EventSubscriber getByID(int subID)
	{
		EventSubscriber es;
		
		// Returns the first match only; subscribers never given an ID all carry -1, so getByID(-1)
		// yields the earliest of them.
		for (Enumeration e = getSubscribers(); e.hasMoreElements(); )
		{
			es = (EventSubscriber) e.nextElement();
			if (es.getID() == subID) return es;
		}
		return null;
	}
	
	
	/**
	 * Construct and populate an IData object containing
	 * all the IData values that make up this object.  
	 *
	 * @return A populated IData object that describes this object.
	 */
	public IData getIData()
	{
		IData     idata = IDataFactory.create();
		IDataCursor idc = idata.getCursor();
		
		// add only the persistent subscribers to the document
		Vector temp = new Vector(subscribers.size());
		EventSubscriber es;
		
		// Locking the Vector keeps its own synchronized methods from running while the elements
		// are enumerated.
		synchronized(subscribers)
		{
			for (Enumeration e = subscribers.elements(); e.hasMoreElements(); )
			{
				es = (EventSubscriber) e.nextElement();
				// Non-persistent subscribers are left out of the document and out of its
				// stored count; the live numSubscribers is not changed.
				if (es.getPersist()) temp.addElement(es);
			}
		}
		
		idc.insertAfter("subscribers", temp);
		idc.insertAfter("numSubscribers", new Integer(temp.size()) );
		
		// always destroy cursors when we are done with them
		idc.destroy();
		
		return idata;
	}
	

	/**
	 *  Gets the number of agents subscribed to the queue.
	 *
	 *  @return  the number of subscribers
	 */
	public int getSubscriberCount() { return numSubscribers; }
	

	/**
	 * 	Gets the subscribers of the event queue.
	 *
	 * 	@return     An enumeration object of subscribers.
	 */
	public Enumeration getSubscribers()
	{
		return subscribers.elements();
	}
	

	/**
	 * Sends an event to all its valid subscribers.  
	 *
	 * @param ev    The event to send.
	 */
	public abstract void sendEvent(Event ev);
	

	/**
	 * Restores an object's state from an IData object.
	 * 
	 * @param idata The IData node to retrieve object state from.
	 */
	public void setIData(IData idata)
	{
		IDataCursor idhc = idata.getCursor();
		
		// get the subscribers from the document
		if (idhc.first("subscribers") )
			subscribers = (Vector) idhc.getValue();
		else
			subscribers = null;
			
		if (idhc.first("numSubscribers") )
			numSubscribers = ((Integer) idhc.getValue()).intValue();
		else
			numSubscribers = 0;
		
		// ALWAYS destroy cursors when you are done!
		idhc.destroy();
	}
	

	/**
	 * 	Subscribes to the topic defined by this queue.
	 *
	 *  @param subscriberObj         the subscriber object
	 */
	public void subscribe(EventSubscriber subscriberObj)
	{
		// Membership uses equals, so subscribing the same object twice adds it once and counts it
		// once.
		if (!subscribers.contains(subscriberObj) )
		{
			subscribers.addElement(subscriberObj);
			numSubscribers++;
		}
	}
	
	
	/**
	 * 	Unsubscribes an agent from the queue.
	 *
	 * 	@param subID the subscription ID for the agent being deleted.
	 */
	public void unsubscribe(int subID)
	{
		EventSubscriber es = getByID(subID);
		if (es != null) unsubscribe(es);
	}


	/**
	 * 	Unsubscribing from the topic.
	 *
	 *  @param subscriberObj To be deleted.
	 */
	public void unsubscribe(EventSubscriber subscriberObj)
	{
		if (subscribers.contains(subscriberObj) )
		{
			subscribers.removeElement(subscriberObj);
			numSubscribers--;
			if (numSubscribers < 0 ) numSubscribers = 0;
		}
	}
	

}
