package com.wm.util.synch;

/**
 *	A ConditionVariable supports condition waiting and notification.
 */
public class ConditionVariable {

    /**
     * Notifies waiting threads of changed condition.
     */
    public synchronized void condNotify() {
        notify();
    }
    
    /**
     * Notifies waiting threads of changed condition.
     */
    public synchronized void condNotifyAll() {
        notifyAll();
    }

    /**
     * Waits for the condition to be notified.  
     */
    public void condWait(Mutex m) {
        try {
            // The mutex is released while holding this monitor, and condNotify needs this monitor
            // too, so a notify sent after the unlock reaches this wait.
            synchronized(this) {
                m.unlock();

                // an interrupt ends the wait early; it is not retried
                this.wait();            
            }
        } catch (InterruptedException e) {
        } finally {
            // The mutex is always reacquired before returning, even after an interrupt.
            m.lock();
        }
    }

    /**
     * Waits for the condition to be notified.  
     */
    public void condWait(Mutex m, long timeout) {
        // A timeout of 0 waits without limit, as Object.wait does.
        try {
            synchronized(this) {
                m.unlock();

                // an interrupt ends the wait early; it is not retried
                this.wait(timeout);         
            }
        } catch (InterruptedException e) {
        } finally {
            m.lock();
        }
    }
}
