package com.wm.util.synch;

/**
 * A Barrier synchronizes n threads, blocking them until all the threads have arrived.
 *
 */
public class Barrier {

    int  curCnt;
    int  targetCnt;
    int  waitCnt;        // number of threads waiting
    
    // initialize the barrier
    public Barrier() {
    }


    // initialize the barrier
    public Barrier(int count) {
        curCnt = count;
        targetCnt = count;
    }

    // wait for all the threads to gather
    public synchronized void barrierWait() { 

        // spin waiting for the last set of waiter to leave
        while (waitCnt > 0) {
            try {
                wait(); 
            } catch (InterruptedException e) {
            }
        }

        // decrement the number in the current count
        curCnt--;

        // spin waiting for the current count to become 0
        while (curCnt > 0) {
            try {
                wait(); 
            } catch (InterruptedException e) {
            }
        }
        
        // The thread that drops the count to zero finds nobody counted yet and wakes the threads
        // blocked in the loop above.
        if (waitCnt == 0) {
            notifyAll();
        }
        
        waitCnt++;
        // The last thread to leave restores the count and clears waitCnt, releasing threads held
        // at the first loop.
        if (waitCnt == targetCnt) {
            curCnt = targetCnt;
            waitCnt = 0;
            notifyAll();
        }
    }



    // reset the barrier
    public synchronized void init(int count) {
        // only one thread can init the barrier
        curCnt = count;
        targetCnt = count;
    }
}
