/*
 * A handle for one item in a Queue, keyed by a queue id string. It fetches its Values once through
 * the owning queue and caches them. It hands commit and release back to that queue as
 * commitDequeue and rollbackDequeue, and items can be chained through next.
 */
package com.wm.util.queue;

import com.wm.util.Values;

class FSQueueItem implements QueueItem
{
    Queue           queue;
    String          queueId;
    FSQueueItem     next;
    Values          values;

    public FSQueueItem(Queue queue, String queueId)
    {
        this.queue = queue;
        this.queueId = queueId;
    }
    public void commit() throws QueueException
    {
        queue.commitDequeue(this);
    }
    /**
     * Two items are equal when their queue ids match, whatever queue or cached values they hold;
     * hashCode agrees by hashing the same id.
     */
    public boolean equals(Object obj)
    {
        if((obj instanceof FSQueueItem) && ((FSQueueItem)obj).queueId.equals(queueId))
            return true;
        return false;
    }
    public int hashCode()
    {
        return queueId == null ? 0 : queueId.hashCode();
    }
    public FSQueueItem getNext() { return next; }
    public String getQueueID() { return queueId; }
    public Values getValues() throws QueueException
    {
        if(values != null)
            return values;
            
        values = queue.getItemValues(this);
        return values;
    }
    public void release() throws QueueException
    {
        queue.rollbackDequeue(this);
        // Dropping the cache makes the next getValues fetch the values from the queue again.
        values = null;
    }
    public void setNext(FSQueueItem fsqi) { this.next = fsqi; }
    public String toString()
    {
        return "Q(" + queueId + ")";
    }
}
