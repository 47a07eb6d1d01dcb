/*
 * Coordinates readers and writers: many readers may hold the lock together, while a writer holds
 * it alone. Waiting writers are served in arrival order, ahead of readers who arrive later.
 * Readers wait on the manager's own monitor and are released as a batch when m_ReadGeneration
 * changes. Each writer waits on its own one-element boolean array, which notifyWriters sets and
 * notifies so that only that writer wakes. Callers must pair readRequest with readDone and
 * writeRequest with writeDone. An interrupt does not end a wait, and the thread's interrupt flag
 * is restored once access is granted.
 */
package com.wm.g11n.util;

import java.util.LinkedList;

public class ResourceManager
{
    private int m_Readers;
    private int m_ReadersWaiting;
    /**
     * A waiting reader leaves only when this changes, so spurious wakeups are ignored.
     */
    private int m_ReadGeneration;
    private boolean m_bWriting;
    private final LinkedList m_WritersWaiting = new LinkedList();
    
    public ResourceManager()
    {
        m_ReadersWaiting = 0;
        m_Readers = 0;
        m_bWriting = false;
    }
    
    /**
     * Runs with the manager's monitor held. It sets m_bWriting for the head writer before waking
     * it, so no other thread can take the lock in between.
     */
    private void notifyWriters()
    {
        if(m_WritersWaiting.size() > 0)
        {
            Object o = m_WritersWaiting.removeFirst();
            m_bWriting = true;
            synchronized(o)
            {
                ((boolean[])o)[0] = true;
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
        // New readers queue behind any waiting writer, so a steady stream of readers cannot starve
        // writers.
        if(!m_bWriting && m_WritersWaiting.size() == 0)
            m_Readers++;
        else
        {
            m_ReadersWaiting++;
            int gen = m_ReadGeneration;
            boolean interrupted = false;
            while(gen == m_ReadGeneration)
            {
                try
                {
                    wait();
                }
                catch(InterruptedException interruptedexception) { interrupted = true; }
            }
            if(interrupted)
                Thread.currentThread().interrupt();
        }
    }

    public synchronized void writeDone()
    {
        m_bWriting = false;
        // Queued writers go before waiting readers. A reader batch is added to m_Readers before
        // waking, so each reader's later readDone balances the count.
        if(m_WritersWaiting.size() > 0)
            notifyWriters();
        else
        if(m_ReadersWaiting > 0)
        {
            m_Readers += m_ReadersWaiting;
            m_ReadersWaiting = 0;
            m_ReadGeneration++;
            notifyAll();
        }
    }

    public void writeRequest()
    {
        boolean[] o = new boolean[1];
        synchronized(o)
        {
            // The array's lock is held from before enqueueing until o.wait releases it, so
            // notifyWriters, which needs that lock, cannot notify early.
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
            boolean interrupted = false;
            // No state update is needed after waking, because notifyWriters already set m_bWriting
            // for this thread.
            while(!o[0])
            {
                try
                {
                    o.wait();
                }
                catch(InterruptedException interruptedexception) { interrupted = true; }
            }
            if(interrupted)
                Thread.currentThread().interrupt();
        }
    }    
}
