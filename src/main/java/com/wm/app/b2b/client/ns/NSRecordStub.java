package com.wm.app.b2b.client.ns;

import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSType;

/**
 * This is a class that only serves as a place holder.  If a NSInterface
 * contains information about a NSNode, it may make use of a class of this
 * nature to cache information.
 */
public class NSRecordStub extends NSNodeStub {
    // extra data
    Boolean isNotificationRecord;
    EventDescription eventDescription;

    public NSRecordStub(NSPackage nsPackage, NSName name, NSType type) {
	// Record stubs carry no service type.
	super(nsPackage, name, type, null);
    }

    public EventDescription getEventDescription() {
	return this.eventDescription;
    }

    // this function never fetches data from the server
    public boolean isNotificationRecord() {
	// A flag that was never set, or was set to null, reads as false.
	return this.isNotificationRecord != null && this.isNotificationRecord;
    }

    public boolean isPublishableRecord() {
	// Publishable exactly when an event description has been set.
	return (this.eventDescription != null);
    }

    public void setEventDescription(EventDescription ed) {
	this.eventDescription = ed;
    }

    public void setNotificationRecordFlag(Boolean b) {
	this.isNotificationRecord = b;
    }
}
