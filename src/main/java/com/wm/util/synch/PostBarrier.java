package com.wm.util.synch;

/**
 * A PostBarrier synchronizes t threads which post to the barrier t1 
 * times and t2 threads which wait for the barrier t1 times with each
 * time arriving from a unique set of t1 posters.
 *
 */
public class PostBarrier {

    /**
     * With totalPosters 0, as the no-arg constructor leaves it, waiters pass at once and
     * barrierPost blocks until init sets a count.
     */
    int  totalPosters;
    int  currentPosters;
    int  totalWaiters;
    int  passedWaiters;
    
    // initialize the barrier to have one waiter
    // before releasing
    public PostBarrier() {
        // defaults to 1 waiter
        this.totalWaiters = 1;
    }

    // initialize the barrier to have the specified number of posts
    // before the waiters are released
    public PostBarrier(int posters) {
        // defaults to 1 waiter
        this.totalPosters = posters;
        this.totalWaiters = 1;
    }

    // initialize the barrier to have the specified number of posts
    // plus number of waiters
    public PostBarrier(int posters, int waiters) {
        this.totalPosters = posters;
        this.totalWaiters = waiters;
    }

    // wait for all the posts to occur
    public synchronized void barrierPost() { 

        // spin waiting for the last group of waiters to come and
        // go and reset the currentPosters back to zero
        while (this.currentPosters == this.totalPosters) {
            // A poster blocks while a full set of posts stands, so it cannot count toward the next
            // round before every waiter has passed.
            try {
                this.wait(); 
            } catch (InterruptedException e) {
            }
        }

        // record who just arrived
        this.currentPosters++;
        
        // if all the posters have arrived, notify all the waiters
        if (this.currentPosters == this.totalPosters) {
            this.notifyAll();
        }
    }

    // wait for the gate to open 
    public synchronized void barrierWait() { 

        // wait for the posters to arrive
        while (this.currentPosters != this.totalPosters) {
            // Waiters pass only while the full set of posts stands.
            try {
                this.wait(); 
            } catch (InterruptedException e) {
            }
        }

        this.passedWaiters++;

        // The last of totalWaiters clears both counters, closing the gate to further waiters and
        // letting blocked posters start the next round.
        if (this.passedWaiters == this.totalWaiters) {

            // reset the posters and waiters to the initial state
            this.currentPosters = 0;
            this.passedWaiters = 0;

            // notify all the people waiting for the posters
            this.notifyAll();
        }
    }

    // reset the barrier
    public synchronized void init(int count) {
        // init leaves totalWaiters and passedWaiters as they are.
        this.totalPosters = count;
        this.currentPosters = 0;
    }
    
}
