package com.wm.util.synch;

import com.wm.util.LocalizedIllegalMonitorStateException;
import com.wm.util.synch.resources.SynchExceptionBundle;

/**
 *	A WmMutex is a reentrant Mutex; the same thread may obtain it
 *  again without deadlocking.
 */
public class WmMutex {

    // owner is the thread that has obtained the lock successfully.  if
    // there isn't a thread that has successfully acquired the lock, owner
    // will be NULL.

    private Thread _owner;

    // count is a state counter which remembers the number of times the
    // thread has obtained the mutex and whether or not it is acquired.
    // if count is zero, then the mutex gets released.

    private int _count;

    // number of threads waiting on this mutex

    private int _waiters;
    
        
    public WmMutex() {
        _owner = null;
        _waiters = 0;
        _count = 0;
    }
    
    /**
     * Returns if mutex is owned by thread.  
     * @return true if mutex is owned, false if not
     */
    public synchronized boolean isAcquired() {

		// The holder counts itself in _waiters, so the value is at least 1 while the lock is held.
		if ((this._owner != null) &&
            this._owner.equals(Thread.currentThread()) &&
            (this._waiters != 0)) {
			return true;
        }

		return false;
    }


    /**
     * Gain permit (aka mutex) immediately, waiting if necessary until 
     * it is free. If the lock is already locked by this thread, return.
     */
    public synchronized void lock() {

        // first check if the resource is already owned by this thread

        if ((this._owner != null) && 
            this._owner.equals(Thread.currentThread())) {
            
            // A reentrant acquire only bumps the hold count; _waiters counts each thread once, not
            // each hold.
            this._count++;

        } else {

            // resource isn't owned by anybody, let's try to acquire it.

            this._waiters++;
            // _waiters counts the holder plus every queued thread; above 1 means another thread
            // holds or is queued. One notify ends the wait, while an interrupt goes back to
            // waiting.
            while (this._waiters > 1) {
                try {
                    this.wait(); 
                    break;
                } catch (InterruptedException e) {
                }
            }

            // A new owner starts with one hold.
            this._count = 1;
            this._owner = Thread.currentThread();
        }
    }


    /**
     * Releases one hold of this mutex; the lock is freed and one waiting
     * thread is woken once every hold has been released.
     * Throws if the calling thread is not the owner.
     */
    public synchronized void unlock() {

        // Both a free mutex and one held by another thread throw here.
        if ((this._owner == null) || !this._owner.equals(Thread.currentThread())) {

            // the calling thread does not own this lock
            
            throw new LocalizedIllegalMonitorStateException (
                SynchExceptionBundle.class
                        ,SynchExceptionBundle.MUTEX
                        , "");
        }

        this._count -= 1;
        if (this._count > 0) {

            // when this happens, it means that the current thread has unlocked a lock
            // that it has locked recursively.  It has not, however, released the entire
            // lock.

        } else {

            // count is zero, so we've gotta release the lock now

            if (this._waiters > 0) {
                // The woken thread cannot run until this method returns, by which time owner is
                // cleared.
                this.notify();
            }
            this._owner = null;
            this._count = 0;
            // The releasing thread was counted since its first lock and is now removed.
            this._waiters--;
        }
    }
}
