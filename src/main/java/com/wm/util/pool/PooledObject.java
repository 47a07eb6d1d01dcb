package com.wm.util.pool;

/**
 * An object handed out by an ObjectPool. The pool calls poolInit when it hands the object
 * out and poolFree when it drops it; the user gives it back with poolReturn.
 */
public abstract class PooledObject {
	/* set by the pool while the object is handed out */
	boolean oUsed = false;

	/* the pool this object belongs to */
	protected ObjectPool parent;

	public PooledObject(ObjectPool parent) {
		this.parent = parent;
	}

	/**
	 * Called by the pool each time the object is allocated.
	 */
	public abstract void poolInit();

	/**
	 * Called by the pool when the object leaves the pool for good.
	 */
	public abstract void poolFree();

	/**
	 * Returns this object to its pool.
	 */
	public void poolReturn() {
		parent.release(this);
	}
}
