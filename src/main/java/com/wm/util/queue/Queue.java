/*
 * Contract for a queue whose dequeued items must later be committed or rolled back; their values
 * are fetched through getItemValues.
 */
package com.wm.util.queue;

import com.wm.util.Values;

public interface Queue
{
    void commitDequeue(QueueItem item) throws QueueException;
    QueueItem dequeue() throws QueueException;
    QueueItem dequeue(long waitTime) throws QueueException;
    QueueItem enqueue(Values values) throws QueueException;
    Values getItemValues(QueueItem item) throws QueueException;
    void rollbackDequeue(QueueItem item) throws QueueException;
}
