package com.wm.util.synch;

import com.wm.util.LocalizedIllegalMonitorStateException;
import com.wm.util.synch.resources.SynchExceptionBundle;

/**
 *	A Mutex is a semaphore with one permit.
 */
public class Mutex {

    // owner is the thread that has obtained the lock successfully.  if
    // there isn't a thread that has successfully acquired the lock, owner
    // will be NULL.
    private Thread owner;

    
    /**
     * Attempt to gain permit (aka lock) at end of <b>timeout</b> milliseconds
     * if not free.
     * @param timeout  milliseconds to wait before giving up.
     * @return false if timed out, true if acquired the permit.
     */
    public synchronized boolean attempt(long timeout) {

        // Fast path: a free permit is taken without waiting.
        if (owner == null) {
            owner = Thread.currentThread();
            return true;
        }
        
        // With the permit held, a zero or negative timeout fails at once.
        if (timeout <= 0) {
            return false;
        }
            
        long rest = timeout;
        long start = System.currentTimeMillis();
        do {
            try {
                wait(rest);
            } catch (InterruptedException e) {
            }

            // This is correct code as long as no other threads
            // reset owner.
            //
            if (owner == null) {
                owner = Thread.currentThread();
                return true;
            }
                
            // rest is measured from start, so repeated wakeups never stretch the total wait; e.g.
            // timeout 100 with 30 ms elapsed leaves 70.
            rest = timeout - (System.currentTimeMillis() - start);

        } while (rest > 0);
        
        return false;
    }

    /**
     * Gain permit (aka lock) immediately, waiting if necessary until it is free.
     * Equivalent to <b>attempt</b> with a infinite timeout value.
     */
    public synchronized void lock() {
        // Interrupts are swallowed; lock returns only once it holds the permit.
        while (owner != null) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        owner = Thread.currentThread();
    }

    /**
     * Releases this Mutex's permit and wakes one waiting thread.
     * Throws if the calling thread is not the owner.
     */
    public synchronized void unlock() {
        // Only the owning thread may release the permit.
        if (!owner.equals(Thread.currentThread())) {
            throw new LocalizedIllegalMonitorStateException (
                SynchExceptionBundle.class
                        ,SynchExceptionBundle.MUTEX
                        , "");
        }
        owner = null;
        // One permit can admit only one thread, so a single notify is enough.
        notify();
    }
}
