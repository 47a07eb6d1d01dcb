/*
 * Keeps a synchronized key/value map in which each value records when it was last stored or read.
 * run() drops entries idle for longer than timeout milliseconds. The constructor passes this
 * object to the given Cron in a job, and stopHash cancels that same job.
 */
package com.wm.util;

import java.util.Enumeration;
import java.util.Hashtable;

public class TimedHash implements Runnable
{
  private Hashtable hash;
  private long      timeout;
  private CronJob   job;
  private Cron cron;

  class wrapper implements Runnable
  {
    Object key;
    Object value;
    long   touched;

    wrapper(Object k, Object v)
    {
      key   = k;
      value = v;
      touch();
    }

    public boolean expire(long now, long timeout)
    {
      // Strictly greater: with timeout 1000, an entry touched at 5000 survives a sweep at 6000 and
      // is dropped at 6001.
      return now - touched > timeout;
    }

    public void run()
    {
      remove(key);
    }

    Object set(Object newval)
    {
      Object old = value;
      value = newval;
      touch();
      return old;
    }

    Object touch()
    {
      touched = System.currentTimeMillis();
      return value;
    }
  }

  public TimedHash (Cron cron, long timeout)
  {
    this(cron,timeout,11);
  }

  public TimedHash(Cron cron, long timeout, int size)
  {
    this.cron = cron;
    hash = new Hashtable(size);
    this.timeout = timeout;
    job = new CronJob ("Timed Hash",this,0,60000);
    cron.scheduleTask(job);
  }

  public synchronized Object get (Object key)
  {
    wrapper w = (wrapper) hash.get (key);
    // Reading counts as use, so get restarts the entry's idle time.
    return w != null ? w.touch() : null;
  }

  public synchronized Object put (Object k, Object v)
  {
    wrapper w = (wrapper) hash.get (k);

    // A new key returns hash.put's previous value, which is null. An existing key keeps its
    // wrapper, refreshes its time and returns the old value.
    return (w == null) ? hash.put (k, new wrapper(k,v)) : w.set (v);
  }

  public synchronized void remove (Object key)
  {
    hash.remove (key);
  }

  public void run()
  {
    long        now = System.currentTimeMillis ();
    wrapper     w;
    Enumeration e;
    Object      k;

    // One now is taken for the whole sweep, and get/put wait on this lock until it ends.
    synchronized (this)
    {
      for (e = hash.keys (); e.hasMoreElements (); )
      {
        k = e.nextElement ();
        w = (wrapper) hash.get (k);

        if (w.expire (now, timeout))
        {
          remove (k);
        }
      }
    }
  }

  public int size()
  {
    return hash.size ();
  }

  public void stopHash()
  {
    cron.cancelTask(job);
  }
}
