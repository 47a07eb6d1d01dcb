/*
 * A latching signal: semPost sets a flag that stays set until semReset clears it, so threads that
 * arrive after a post pass straight through. Waiters block on this object's monitor, and each
 * released waiter hands the wake-up on to the next, so one notify frees every current waiter while
 * the flag is still set.
 */
package com.wm.util.synch;

public class LatchedSemaphore {

    int _waiters;
    boolean _signaled;
    
    public LatchedSemaphore() {
        _waiters = 0;
        _signaled = false;
    }

    public LatchedSemaphore(boolean state) {
        _waiters = 0;
        _signaled = state;
    }
    
    public synchronized boolean isSignaled() {
        return _signaled;
    }

    public synchronized void semPost() {
        _signaled = true;
        if (_waiters > 0) {
            notify();
        }
    }

    public synchronized void semReset() {
        _signaled = false;
    }

    public synchronized void semWait() throws InterruptedException {
        this.semWait(0);
    }

    // when millis is 0, then no timeout takes place
    public synchronized void semWait(int millis) throws InterruptedException {

        _waiters++;

        // With a timeout, only one timed wait is made; if the flag is still clear afterwards the
        // method returns without an exception, so callers must check isSignaled.
        while (!_signaled) {
            if (millis == 0) {
                this.wait();
            } else {
                this.wait(millis);
                if (!_signaled) {
                    break;
                }
            }
        }
        _waiters--;

        // semPost notifies only one thread, so each released waiter wakes the next while waiters
        // remain.
        if (_signaled && _waiters > 0) {
            this.notify();
        }
    }
            
    public synchronized void semWaitReset() throws InterruptedException {
        this.semWait(0);
        this.semReset();
    }
        
    public synchronized void semWaitReset(int millis) throws InterruptedException {
        this.semWait(millis);
        this.semReset();
    }
}
