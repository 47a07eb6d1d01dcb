package com.wm.g11n.util;

import java.util.LinkedList;

/**
 * Readers-writer lock. Waiting writers take priority over new readers, and each writer waits on
 * its own object, so a single one can be woken.
 */
public class ResourceManager
{
    private int m_Readers;
    private int m_ReadersWaiting;
    private boolean m_bWriting;
    private final LinkedList m_WritersWaiting = new LinkedList();
    
    public ResourceManager()
    {
        m_ReadersWaiting = 0;
        m_Readers = 0;
        m_bWriting = false;
    }
    
    private void notifyWriters()
    {
        if(m_WritersWaiting.size() > 0)
        {
            Object o = m_WritersWaiting.removeFirst();
            // Ownership is marked before the wake-up, so no request arriving in between sees the
            // lock as free.
            m_bWriting = true;
            synchronized(o)
            {
                o.notify();
            }
        }
    }

    public synchronized void readDone()
    {
        if(--m_Readers == 0)
            notifyWriters();
    }

    public synchronized void readRequest()
    {
        // A new reader queues whenever any writer is waiting.
        if(m_Readers == 0 && m_WritersWaiting.size() == 0)
            m_Readers++;
        else
        {
            m_ReadersWaiting++;
            try
            {
                wait();
            }
            catch(InterruptedException interruptedexception) { }
        }
    }

    public synchronized void writeDone()
    {
        m_bWriting = false;
        if(m_WritersWaiting.size() > 0)
            notifyWriters();
        else
        if(m_ReadersWaiting > 0)
        {
            // Queued readers are counted as active before being woken, because the woken threads
            // do not count themselves.
            m_Readers += m_ReadersWaiting;
            m_ReadersWaiting = 0;
            notifyAll();
        }
    }

    public void writeRequest()
    {
        Object o = new Object();
        // Holding o until o.wait() releases it makes notifyWriters block on o, so the notify
        // cannot arrive before the wait starts.
        synchronized(o)
        {
            synchronized(this)
            {
                boolean waitForOther = m_WritersWaiting.size() != 0 || m_Readers != 0 || m_bWriting;
                if(!waitForOther)
                {
                    m_bWriting = true;
                    return;
                }
                m_WritersWaiting.addLast(o);
            }
            try
            {
                o.wait();
            }
            catch(InterruptedException interruptedexception) { }
        }
    }    
}
