/*
 * An item taken from a queue, finished by commit or release.
 */
package com.wm.util.queue;

import com.wm.util.Values;

public interface QueueItem
{
    void commit() throws QueueException;
    String getQueueID();
    Values getValues() throws QueueException;
    void release() throws QueueException;
}
