package com.wm.util.pool;

import com.wm.util.BasisRuntimeException;

/**
 * The ObjectPool class is a producer/consumer resource allocator, where
 * resources are pooled.
 *
 */
public abstract class ObjectPool {
	/* statistics */
	public long miss=0;
	/**
	 * draw counts allocate calls, create counts objects made, and drop counts release() calls made
	 * without an object.
	 */
	public long draw=0;
	public long create=0;
	public long drop=0;

	public String toString() {
		return "{pool "
			+"min="+minPool
			+" max="+maxPool
			+" size="+count()
			+" inUse="+used()
			+" miss="+miss
			+" draw="+draw
			+" drop="+drop
			+" create="+create
			+"}";
	}

	/* core pool enforcers */
	private int minPool = 10;
	/**
	 * maxPool 0 means there is no upper limit.
	 */
	private int maxPool = 100;

	/* object use counter */
	private int inUse=0;

	/* pool name */
	private String pname;

	/* the pooled objects themselves */
	private PooledObject[] pool;

	/* the current size of the object pool */
	private int poolIdx;

	/* synchronization lock for pool actions */
	protected Object poolSync;

	/* synchronization lock for idle state */
	private Object idleSync;


	/**
	 * Creates a new object pool with a minimum and maximum pool size.
	 *
	 * @param minPool the minimum number of pooled objects.
	 * @param maxPool the maximum number of pooled objects.
	 */
	public ObjectPool(int minPool, int maxPool) {
		this(minPool,maxPool,"Object Pool",false);
	}

	/**
	 * Creates a new object pool with a minimum and maximum pool size.
	 *
	 * @param minPool the minimum number of pooled objects.
	 * @param maxPool the maximum number of pooled objects.
	 * @param pname the name of the pool
	 */
	public ObjectPool(int minPool, int maxPool, String pname) {
		this(minPool,maxPool,pname,false);
	}

	/**
	 * Creates a new object pool with a minimum and maximum pool size.
	 *
	 * @param minPool the minimum number of pooled objects.
	 * @param maxPool the maximum number of pooled objects.
	 * @param pname the name of the pool
	 * @param delayFill delay filling the pool? If true then 
	 *        the caller MUST call initPool, otherwise the pool 
	 *        will be initialized automatically.
	 */
	public ObjectPool(int minPool, int maxPool, String pname, boolean delayFill) {
		// Throws if either bound is negative, or if min exceeds a nonzero max. (5,0) is allowed
		// and (5,3) throws.
		setBounds(minPool, maxPool);
		this.pname = pname;
		// The array starts at minPool slots and grows in push.
		this.pool = new PooledObject[minPool];
		poolSync = new Object();
		this.idleSync = new Object();
		// With delayFill, createObject is not called from this constructor, before subclass fields
		// are set.
		if(!delayFill)
			initPool();
	}

	/**
	 *
	 * This can only be called when the pool if either empty or full. Otherwise
	 * you run the risk of reducing the pool size too fast.
	 *
	 * @param minPool the minimum number of pooled objects.
	 * @param maxPool the maximum number of pooled objects, 0 for no limit.
	 */
	public void setBounds(int minPool, int maxPool) {
		if((minPool < 0)||(maxPool < 0)||
		  ((minPool > maxPool)&&(maxPool > 0))) 
			throw new BasisRuntimeException("BAC.0009.0031",new String[] { "min-max:"+minPool+":"+maxPool });
		this.minPool = minPool;
		this.maxPool = maxPool;
	}

	/**
	 * Return the maximum size to which this pool will grow.
	 */
	public int getMaxSize() {
		return maxPool;
	}

	/**
	 * Initialize the pool, creating the minimum number of pooled objects
	 */
	public void initPool() {
		for (int i=0;i<minPool;i++) {
			addObject();
		}
	}

	/**
	 * Release all resources. The underlying assumption is that no one will be
	 * calling gets or releases
	 */
	public void releaseAll() {
		// Waits until every object has been returned or the thread is interrupted, then frees each idle one.
		waitIdle();
		synchronized(poolSync) {
			while(!empty()) {
				pop().poolFree();
			}
		}
	}

	/**
	 * Returns the number of times that objects have been obtained from this pool
	 *
	 * @return the total number of allocate() requests.
	 */
	public long getDraws() {
		return draw;
	}

	/**
	 * Returns the number of times that a the caller has had to wait in order to
	 * obtain an object or allocate one
	 *
	 * @return the total number of misses.
	 */
	public long getMisses() {
		return miss;
	}

	/**
	 * Returns the number of pooled objects that are in use.
	 *
	 * @return the number of pooled objects that are in use.
	 */
	public final int used() {
		return inUse;
	}

	/**
	 * Returns the total number of pooled objects.
	 *
	 * @return the total number of pooled objects.
	 */
	public final int count() {
		// This is the idle objects plus those in use.
		return poolIdx+used();
	}

	/**
	 * Returns the number of pooled objects that are not in use.
	 *
	 * @return the number of pooled objects that are not in use.
	 */
	public final int available() {
		return count()-used();
	}

	/**
	 * grow the pool if possible
	 *
	 * @return true if the pool was grown, otherwise false
	 */
	// MUST be called holding the pool lock
	private boolean fillPool() {
		// Grows when nothing is idle and there is room, or when the total is below minPool. It
		// adds minPool at a time, or 1 when minPool is 0, capped by the room left. For example,
		// min 10, max 25, 20 in use and 0 idle adds 5.
		int avail = poolIdx;
		int size = avail + used();
		if (((avail == 0) && ((size<maxPool) || (maxPool==0))) || (size<minPool)) {
			int inc = (minPool==0 ? 1 : minPool);
			int add = (maxPool == 0? inc : Math.min(maxPool - size, inc));
			if (add == 0) return false;
			for (int i=0; i<add; i++) {
				addObject();
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the name of this pool.
	 *
	 * @return the name of this pool.
	 */
	public String getPoolName() {
		return pname;
	}

	/**
	 * Allows the pool to create some sort of thang to be handed off.
	 */
	public abstract PooledObject createObject();


	/**
	 * Allocate a object from the pool, waiting until one is available.
	 *
	 * @return an object from the pool.
	 */
	public PooledObject allocate() {
		return allocate(true, 0);
	}


	/**
	 * Allocate a object from the pool.
	 *
	 * @param time the number of milliseconds that this thread will block
	 *        until a pool object is obtained; 0 waits forever, a negative
	 *        value does not wait.
	 * @return an object from the pool, or null if none was obtained in time.
	 */
	public PooledObject allocate(long time) {
		return allocate(true, time);
	}

	/**
	 * Allocate a object from the pool.
	 *
	 * @param blocking Wait for un block? Default is true. If true then this method
	 * will block until an object is released back into the pool. If a thread
	 * uses the allocated object and either forgets to call release or throws
	 * away the object, then this pool degrades to having one less object
	 * allocated.
	 * @return an object from the pool, or null if none was obtained.
	 */
	public PooledObject allocate(boolean blocking) {
		return allocate(blocking, 0);
	}

	/**
	 * Allocate a object from the pool.
	 *
	 * @param blocking Wait for un block? Default is true. If true then this method
	 * will block until an object is released back into the pool. If a thread
	 * uses the allocated object and either forgets to call release or throws
	 * away the object, then this pool degrades to having one less object
	 * allocated.
	 * @param time the number of milliseconds that this thread will block
	 *        until a pool object is obtained; 0 waits forever, a negative
	 *        value does not wait.
	 * @return an object from the pool, or null if none was obtained in time.
	 */
	public PooledObject allocate(boolean blocking, long time) {
		long waitTime = time;
		long start = System.currentTimeMillis();
		PooledObject o;
		boolean interrupted = false;

		synchronized(poolSync) {
			draw++;

			// Rechecks after every wake, because another allocator may take the object first. The
			// non-blocking path counts a draw but no miss.
			while(empty()) {
				if (!fillPool()) {
					if (!blocking) {

						return(null);
					}


					miss++;
					// time =0 means wait forever
					// time <0 don't wait at all
					// time >0 - time in ms to wait
					if (time<0) return(null);
					if (time>0) {
						try {
							poolSync.wait(waitTime);
						} catch (InterruptedException e) {}
						// The remaining time is measured from the start, so waking early does not
						// extend the total. A limit of 1000 ms that wakes at 400 ms waits 600 ms
						// more.
						waitTime = time - (System.currentTimeMillis() - start);
						if (waitTime<=0) return(null);
					} else  {
						try {
							poolSync.wait();
						} catch (InterruptedException e) {
							interrupted = true;
						}     
					}       
				}       
			}       
			inUse++;
			o=pop();
		}       
		// An interrupt does not end a wait without limit (Cron's daemon expects an object here),
		// but it is kept for the caller.
		if (interrupted) Thread.currentThread().interrupt();
		// poolInit runs outside the lock.
		o.poolInit();
		o.oUsed=true;
		return o;
	}

	/**
	 * Wait for all pool ojects to go idle
	 */
	public void waitIdle() {
		synchronized(idleSync) {
			while (used()>0) {
				try {
					idleSync.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}    
			}       
		}       
	}       

	/**
	 * Release a pooled object based on hints from its parent.
	 */
	protected void release() {
		// Used when an object is not returned. It lowers the in-use count and refills the idle
		// stack toward minPool.
		synchronized(poolSync) {
			drop++;
			if (poolIdx<minPool) fillPool();
			inUse--;
			synchronized(idleSync) {
				// idleSync is always taken inside poolSync, and waitIdle holds only idleSync.
				if (used()==0) idleSync.notify();
			}       
			poolSync.notify();
		}       
	}       

	/**
	 * Release a pooled object.
	 *
	 * @param o The pool object to be released back into the pool.
	 */
	protected void release(PooledObject o) {
		// Releasing an object that is not marked used throws, which catches a double release.
		if (!o.oUsed)
			throw new BasisRuntimeException("BAC.0001.0048"); 
		o.oUsed=false;
		synchronized(poolSync) {
			push(o);
			inUse--;
			synchronized(idleSync) {
				if (used()==0) idleSync.notify();
			}       
			poolSync.notify();
		}       
	}       


	/** 
	 * Destroys the pool. 
	 */

	protected void finalize() {
		releaseAll();
	}	

	// array and pool management. these all need synchronized pool
	private final void push(PooledObject o) {
		// Grows the array by minPool, or by 1 when minPool is 0, capped at maxPool when a max is
		// set.
		if (poolIdx >= pool.length) {
			// pool is too small, grow it
			int inc = (minPool==0 ? 1 : minPool);
			int newlen = (maxPool==0 ? pool.length + inc : 
				Math.min(pool.length + inc,maxPool));
			PooledObject[] newpool = new PooledObject[newlen]; 
			System.arraycopy(pool,0,newpool,0,pool.length);
			pool = newpool; 
		}       
		pool[poolIdx++]=o;
	}       
	/**
	 * Removes a pooled object from the pool
	 * <br>
	 * <b>WARNING</b>: it is up to the calling thread to insure that the 
	 * pool is synchronized.
	 */
	protected PooledObject pop() {
		// Call only while holding poolSync and when empty() is false.
		return pool[--poolIdx];
	}       

	private final void addObject() {
		push(createObject());
		create++;
	}

	protected boolean empty() {
		return poolIdx==0;
	}
}
