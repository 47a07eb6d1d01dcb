package com.wm.util.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * An EventSubscriber is the base class of all objects that subscribe to 
 * a subject queue via the <B>subscribe</B> method of the <A HREF="EventQueue.html">EventQueue</A> object, 
 * which the EventSubscriber responds to
 * through the <B>processEvent</B> method.
 */
public abstract class EventSubscriber implements IDataCodable
{
	// assign EventSubscribers with a unique identifier:
	// this is needed for enabling/disabling event subscribers
	private int gID;
	private boolean gEnabled;
	/**
	 * Persistent unless setPersist(false) is called; EventQueue.getIData leaves non-persistent
	 * subscribers out.
	 */
	private boolean gPersist = true;
	/**
	 * Marks an ID not yet assigned by setID.
	 */
	private static final int NOID = -1;
	
	/**
	 * 	Constructs an enabled EventSubscriber with unassigned ID.
	 */
	public EventSubscriber()
	{
		gID = NOID;
		gEnabled = true;
	}
	
	/**
	 * 	Constructs an EventSubscriber with unassigned ID and the specified enable flag.
	 *
	 *  @param enabled The enable flag to set this EventSubscriber to.
	 */
	public EventSubscriber(boolean enabled)
	{
		gID = NOID;
      	gEnabled = enabled;
	}
	
	/**
	 * 	Sets the enable value for this subscriber.
	 *
	 *  @param e The new enable value.
	 */
	public void enable(boolean e) 
	{ 	
		gEnabled = e; 	
	}
	
	/**
	 * Gets the subscription ID for this subscriber.
	 *
	 * @return The SubscriptionID associated with the subscriber.
	 */
	public int getID() 
	{ 
		return gID; 
	}
	
	/**
	 * Construct and populate an IData object containing
	 * all the IData values that make up this object. 
	 *
	 * @see #setIData
	 * @return A populated IData object that describes this object.
	 */
	public IData getIData()
	{
		IData idata = IDataFactory.create();
		IDataCursor  idc = idata.getCursor();
		
		idc.insertAfter("gID", new Integer(gID) );
		
		// Stored as the strings "true" or "false" rather than a Boolean, the form setIData reads
		// back; the persist flag is not written.
		if(isEnabled())
			idc.insertAfter("Enabled","true");
		else
			idc.insertAfter("Enabled", "false");
		
		idc.destroy();
		return idata;	
	}
	
	/**
	 * Returns the persistence flag for this subscriber.
	 *
	 * @return True if persistent, false otherwise.
	 */
	public boolean getPersist()
	{
		return gPersist;
	}
	
	/**
	 * 	Gets the enability value for this subscriber.
	 *
	 *  @return true if the subscriber is enabled, false otherwise
	 */
	public boolean isEnabled() 	{	return gEnabled; }
	
	/**
	 * processEvent is called when an EventQueue has an event 
	 * for the subscriber. This method is implemented by the subclass 
	 * of EventSubscriber.
	 *
	 * @param event An Event object.
	 * @return     A boolean value, the meaning of which is defined by the implementation of this method in the subclass of event subscriber.
	 */
	public abstract boolean processEvent(Event event);
	
	/**
	 * 	Sets an ID number for this subscriber
	 *
	 *  @param id the allocated ID number value
	 */
	public void setID(int id)
	{
		gID = id;
	}
	
	/**
	 * Restores an object's state from an IData object.
	 * 
	 * @see #getIData
	 * @param idata The IData node to retrieve object state from.
	 */
	public void setIData(IData idata)
	{
		IDataCursor idhc = idata.getCursor();
		// A missing gID restores as 0, not NOID, so a restored subscriber differs from a newly
		// built one.
		if( idhc.first("gID") )
			gID = ((Integer) idhc.getValue()).intValue();
       	else
           	gID = 0;
           
		if( idhc.first("Enabled") )
		{
			String theboolean = (String) idhc.getValue();
			// Only the exact lowercase "true" enables; any other string, or a missing entry,
			// leaves the subscriber disabled.
			gEnabled = theboolean.equals("true");
		}
        else
          	gEnabled = false;
           
		// gPersist is not touched here; it keeps whatever the instance already held, true by
		// default.
		idhc.destroy();
	}

	/**
	 * Sets the persistence flag for this subscriber.  By default, 
	 * it is true.
	 *
	 * @param persist True if persistent, false otherwise.
	 */
	public void setPersist(boolean persist)
	{
		gPersist = persist;
	}
	
}
