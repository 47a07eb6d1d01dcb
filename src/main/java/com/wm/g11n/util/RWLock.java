/*
 * Coordinates many concurrent readers with one writer at a time and favours writers: a read
 * request blocks while a writer holds or awaits the lock, and queued writers are served first-in
 * first-out. Callers pair readRequest with readDone and writeRequest with writeDone. Each queued
 * writer waits on its own one-slot flag and is handed ownership by setting m_bWriting before it
 * wakes; waiting readers are released together when writeDone finds no writer queued.
 */
package com.wm.g11n.util;

import java.util.LinkedList;

/**
 * Read Write Lock class.
 */
public class RWLock {
  private int m_Readers = 0;
  private int m_ReadersWaiting = 0;
  private boolean m_bWriting = false;
  private final LinkedList m_WritersWaiting = new LinkedList();
  private int m_ReadGrants = 0;

  private void notifyWriters() {
    if (m_WritersWaiting.size() > 0) {
      boolean[] toBeNotified = (boolean[]) m_WritersWaiting.removeFirst();
      m_bWriting = true;
      synchronized (toBeNotified) {
        toBeNotified[0] = true;
        toBeNotified.notify();
      }
    }
  }

  public synchronized void readDone() {
    m_Readers--;
    if (m_Readers == 0) {
      notifyWriters();
    }
  }

  public synchronized void readRequest() {
    if (m_bWriting || (m_WritersWaiting.size() > 0)) {
      m_ReadersWaiting++;
      int grant = m_ReadGrants;
      while (grant == m_ReadGrants) {
        try {
          wait();
        } catch (InterruptedException ingored) {
        }
      }
    } else {
      m_Readers++;
    }
  }

  public synchronized void writeDone() {
    m_bWriting = false;
    if (m_WritersWaiting.size() > 0) {
      notifyWriters();
    } else if (m_ReadersWaiting > 0) {
      m_Readers += m_ReadersWaiting;
      m_ReadersWaiting = 0;
      m_ReadGrants++;
      notifyAll();
    }
  }

  public void writeRequest() {
    boolean[] toWrite = new boolean[1];
    // Holding the flag's monitor while queueing means notifyWriters cannot set and notify the flag
    // until this thread is waiting, so the wakeup is not lost.
    synchronized (toWrite) {
      synchronized (this) {
        boolean allowedToWrite =
            (m_WritersWaiting.size() == 0) && (m_Readers == 0) && !m_bWriting;
        if (allowedToWrite) {
          m_bWriting = true;
          return;
        }
        m_WritersWaiting.addLast(toWrite);
      }
      // if we get here, then we have to wait (blocking)
      while (!toWrite[0]) {
        try {
          toWrite.wait();
        } catch (InterruptedException ignored) {
        }
      }
    }
  }
}
