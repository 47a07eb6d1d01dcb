/*
 * A durable FIFO queue of Values items that keeps each item's data in a file-backed hash and its
 * order in memory as a linked list, rebuilt at startup by replaying an append-only text log. Every
 * change is logged before it touches the list: enqueue adds, dequeue leases the head,
 * commitDequeue moves the data into the current archive hash, and rollbackDequeue puts the item
 * back at the head. Checkpoints rotate the log into an archive directory named by its start time
 * and rewrite it with only the waiting items. All list and counter changes happen while holding
 * the queue's monitor, which the blocking dequeue waits on.
 */
package com.wm.util.queue;

import com.wm.util.EncUtil;
import com.wm.util.Strings;
import com.wm.util.UUID;
import com.wm.util.Values;
import com.wm.util.queue.resources.QueueExceptionBundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Stack;
import java.util.StringTokenizer;

public class FSQueue implements Queue 
  {
  /**
   * Action codes written as the first token of each log line and dispatched on during replay.
   */
  static final int Q_ADD_ITEM = 0;
  static final int Q_LEASE_ITEM = 1;
  static final int Q_DELETE_ITEM = 2;
  static final int Q_RETURN_ITEM = 3;
  static final int Q_START_TIME = 4;

  File queueDir;
  File doneDir;
  /**
   * curQueue holds the data of every queued or leased item and lives for the queue's lifetime,
   * while doneQueue holds committed items and is reopened in each new archive directory.
   */
  FSValuesHash curQueue,
               doneQueue;
  /**
   * Singly linked list of waiting items only; a leased item leaves the list until it is committed
   * or returned.
   */
  FSQueueItem firstItem, lastItem;
  File queueLogFile;
  Writer queueLog;
  /**
   * Counts waiting plus leased items, since leasing does not decrement it; only commit does.
   */
  int inQueue;
  int leasedItems;
  int dirLimit;
  /**
   * Commits since the last checkpoint; reset when the log is rotated.
   */
  int txCompleted;  
  long checkPointInterval;
  /**
   * Start time of the current log, also the name of the current archive directory.
   */
  long queueStart;

public FSQueue(File queueDir) throws IOException 
  {
  this(queueDir, 30 * 60 * 1000, 1000);

  // default: 30 minutes
  }

/**
 * After validating or creating the directory, the log replay rebuilds the in-memory queue before
 * the object is usable.
 */
public FSQueue(File queueDir, long checkPointInterval, int dirLimit) throws IOException 
  {
  this.queueDir = queueDir;
  this.checkPointInterval = checkPointInterval;
  this.dirLimit = dirLimit;

  if (queueDir == null) 
   {
    throw new IOException("null Queue Directory");
    }
  
  if (!queueDir.exists() && !queueDir.mkdirs()) 
    {
    throw new IOException(new StringBuffer().append(
            "Unable to create Queue Directory '").append(queueDir).append("'").toString());
    }  
  
  if (!queueDir.isDirectory()) 
    {
    throw new IOException(new StringBuffer().append(
      "Queue Directory is not a directory '").append(
      queueDir).append("'").toString());
    }  
  
  processLog();
  }

protected void checkpoint() throws QueueException 
  {
  synchronized (this) 
    {
    long now = System.currentTimeMillis();
    // Rotation needs zero outstanding leases because the rewritten log records only adds for the
    // waiting list, so a leased item would vanish from it. With dirLimit 1000, the 1001st commit
    // triggers it.
    if (leasedItems == 0 && (now - queueStart > checkPointInterval || txCompleted > dirLimit)) 
      {      
      try 
        {
        queueLog.flush();
        queueLog.close();
        queueLog = null;
        // The old log is moved into the archive directory that is about to be replaced, beside the
        // items committed during that period.
        queueLogFile.renameTo(new File(doneDir, "queue.log"));
        startLog(now);
        
        // write a record for every queue item
        txCompleted = 0;
        
        for (FSQueueItem item = firstItem; item != null;
                                           item = item.getNext()) 
          {
          writeLog(Q_ADD_ITEM, item.getQueueID());        
          }
        } 
      catch (Exception e) 
        {
        Object [] args = { e };
        throw new QueueException(QueueExceptionBundle.class,
                                 QueueExceptionBundle.QUEUE_CHECK_POINT , "", args);
        }
      }
    }
  }

public void close() throws IOException 
  {
  curQueue.close();
  doneQueue.close();
  queueLog.close();
  }

public void commitDequeue(QueueItem item) throws QueueException 
  {   
  String id = item.getQueueID();
  synchronized (this) 
    {     
    try 
      {
      // The delete is logged first so a failed log write leaves the item leased and both hashes
      // untouched.
      writeLog(Q_DELETE_ITEM, id);
      q_delete_item((FSQueueItem)item);
      
      doneQueue.put(id, item.getValues());
      curQueue.remove(id);
      txCompleted++;
      } 
    catch (Exception e) 
      {
      Object [] args = { e };
      throw new QueueException(QueueExceptionBundle.class,
                               QueueExceptionBundle.QUEUE_FAILED_TRANS, "", args);
      }
    }
    
   // Runs after leaving the block; checkpoint takes the monitor itself.
   checkpoint();
  }

public QueueItem dequeue() throws QueueException 
  {
  return dequeue(0);
  }

/**
 * A timeout of 0 is passed to Object.wait, so dequeue() blocks until an item arrives.
 */
public QueueItem dequeue(long timeout) throws QueueException 
  {
  synchronized (this) 
    {     
    FSQueueItem item = q_lease_item(timeout);      
    if (item != null) 
      {
      try 
        {
        writeLog(Q_LEASE_ITEM, item.getQueueID());
        return item;
        } 
      catch (Exception e) 
        {
        // The lease is undone in memory if it could not be logged, so the item stays at the head.
        q_return_item(item);
        Object [] args = { e };
        throw new QueueException(QueueExceptionBundle.class,
                                 QueueExceptionBundle.QUEUE_FAILED_TRANS, "", args);
        }
      }

  // empty...
      
    return null;
    }
  }

public QueueItem enqueue(Values data) throws QueueException 
  {
  synchronized (this) 
    {     
    String qid = UUID.generate();
    FSQueueItem qv;

    // write the item first
    try 
      {
      // The data is stored before the add is logged, so any id a replay finds in the log already
      // has its Values in curQueue.
      writeItem(data, qid);
      writeLog(Q_ADD_ITEM, qid);
      } 
    catch (Exception e) 
      {
      Object [] args = { e };
      throw new QueueException(QueueExceptionBundle.class,
                               QueueExceptionBundle.QUEUE_FAILED_TRANS, "", args);
      }

    // The item joins the list only after both writes succeed; on failure nothing is queued in
    // memory.
    qv = new FSQueueItem(this, qid);
    q_add_item(qv);
    return qv;
    }
  }

public FSValuesHash getFSValuesHash() 
  {
  return curQueue;
  }

public Values getItemValues(QueueItem item) throws QueueException 
  {
  try 
    {
    return readItem(item.getQueueID());
    } 
  catch (Exception e) 
    {
    Object [] args = { e };
    throw new QueueException(QueueExceptionBundle.class,
                             QueueExceptionBundle.QUEUE_UNABLE_TO_READ, "", args);
    }
  }

  private File getQFile(String queueId) 
    {
    return new File(queueDir, getQFileName(queueId));
    }

  private String getQFileName(String queueId) 
    {
    return Strings.cat("tx_", queueId);
    }

  /**
   * Leased items are ignored, so a queue with only leases reports empty.
   */
  public boolean isEmpty() 
    {
    return firstItem == null;
    }

private synchronized void processLog() throws IOException 
  {
  long start = 0;
  // This stack shadows the leasedItems counter; the counter is still updated through q_lease_item
  // and q_return_item.
  Stack leasedItems = new Stack();
  String queueId;

  File log = new File(queueDir, "queue.log");  
  FSQueueItem qv;
  
  if (log.exists()) 
    {
    InputStreamReader isr = new InputStreamReader(new FileInputStream(log),
                                                  EncUtil.getLogEncoding());

    BufferedReader reader = new BufferedReader(isr);
    try
      {
    
    String line;
    StringTokenizer st;
    int action;
    
    while ((line = reader.readLine())!= null) 
      {
      st = new StringTokenizer(line);      
      // Lines with fewer than two tokens are skipped; the trailing timestamp token is never read.
      if (st.countTokens() >= 2) 
        {
        action = Integer.parseInt(st.nextToken());
        queueId = st.nextToken();
        qv = new FSQueueItem(this, queueId);

        switch (action) 
          {
          case Q_ADD_ITEM:
            q_add_item(qv);
            break;
          case Q_LEASE_ITEM:
            // Replaying a lease takes the current head, which must be the logged id or the log is
            // treated as corrupt.
            QueueItem qvc = q_lease_item(0);
            if (!qvc.equals(qv))
              throw new IOException(new StringBuffer().append(
                "queue log currupt at: ").append(queueId).toString());
                                
            leasedItems.push(queueId);
            break;

          case Q_DELETE_ITEM:
            q_delete_item(qv);
            leasedItems.removeElement(queueId);
            break;

          case Q_RETURN_ITEM:
            q_return_item(qv);
            leasedItems.removeElement(queueId);
            break;

          case Q_START_TIME:
            // For a start record the second token is the log's start time rather than an item id.
            start = Long.parseLong(queueId);
            break;
            
          default:            
          }
        }
      }
      }
    finally
      {
      reader.close();
      }

    // A log without a start record falls back to the file's modification time.
    if (start == 0)
      start = log.lastModified();
    } 
  else 
    {
    start = System.currentTimeMillis();
    }

  // startLog truncates queue.log, so the replayed state exists only in memory until the writes
  // below.
  startLog(start);  

  // The fresh log is rebuilt so that its own replay gives the same queue: leased items first, then
  // waiting items, then the leases that the rollback below returns.
  for (int i = 0; i < leasedItems.size(); i++)
    writeLog(Q_ADD_ITEM, (String)leasedItems.get(i));
  for (FSQueueItem item = firstItem; item != null; item = item.getNext())
    writeLog(Q_ADD_ITEM, item.getQueueID());
  for (int i = 0; i < leasedItems.size(); i++)
    writeLog(Q_LEASE_ITEM, (String)leasedItems.get(i));
  
  try 
    {
    // Popping returns the newest lease first; with leases A then B, B goes to the head and then A,
    // restoring A, B ahead of the waiting items.
    while (!leasedItems.empty()) 
      {
      rollbackDequeue(new FSQueueItem(this, (String)leasedItems.pop()));
      }
    } 
  catch (QueueException e) 
    {
    throw new IOException(
      new StringBuffer().append("Queue Exception during rollback: ").append(
      e).toString());
    }
  }


private void q_add_item(FSQueueItem item) 
  {  
  if (firstItem == null) 
    {
    firstItem = item;
    } 
  else 
    {
    lastItem.setNext(item);
    }

  lastItem = item;
  inQueue++;
  // Wakes a dequeue blocked in q_lease_item; callers must hold the monitor.
  notify();
  }

/**
 * Only counters change because the item was already unlinked when leased.
 */
private void q_delete_item(FSQueueItem item) 
  {
  inQueue--;
  leasedItems--;
  }

private FSQueueItem q_lease_item(long timeout) 
  {  
  FSQueueItem lease;

  if (firstItem == null) 
    {
    try 
      {
      // Releases the monitor while waiting; an interrupt makes the lease return null.
      wait(timeout);
      } 
    catch (Exception e) 
      {
      return null;
      }
    }
  
  if (firstItem == null) 
    {
    return null;
    }

  lease = firstItem;
  firstItem = firstItem.getNext();
  leasedItems++;
  return lease;
  }

/**
 * Puts the item at the head so it is the next one leased; on an empty list it also becomes the
 * tail.
 */
private void q_return_item(FSQueueItem item) 
  {
  if (firstItem == null)
    lastItem = item;
  item.setNext(firstItem);
  firstItem = item;
  leasedItems--;
  notify();
  }

protected Values readItem(String queueId) throws ValuesHashException 
  {
  return curQueue.get(queueId);
  }

public void rollbackDequeue(QueueItem item) throws QueueException 
  {  
  synchronized (this) 
    {       
    try 
      {
      writeLog(Q_RETURN_ITEM, item.getQueueID());
      q_return_item((FSQueueItem)item);
      } 
    catch (Exception e) 
      {
      Object [] args = { e };
      throw new QueueException(QueueExceptionBundle.class,
                               QueueExceptionBundle.QUEUE_FAILED_TRANS, "", args);
      }
    }
    
 checkpoint();
  }

  private void showQueue() 
    {
    int idx = 0;
    FSQueueItem item = firstItem;
    
    while (item != null) 
      {
      System.out.println(new StringBuffer().append(idx).append(") ").append(item.getQueueID()).toString());
      item = item.getNext();
      idx++;
      }
    }


private void startLog(long queueStart) throws IOException 
  {
  this.queueStart = queueStart;
  
  queueLogFile = new File(queueDir, "queue.log");
  
  queueLog = new OutputStreamWriter(new FileOutputStream(queueLogFile),
                                    EncUtil.getLogEncoding());
  // Each log period gets its own archive/<start millis> directory for committed data and, after
  // rotation, the old log.
  doneDir = new File(queueDir, new StringBuffer().append("archive").append(
      File.separator).append(Long.toString(queueStart)).toString());
      
  if (!doneDir.exists() && !doneDir.mkdirs()) 
    {
    throw new IOException("Unable to create 'archive' directory");
    }  
  
  // The live data hash is opened once and survives checkpoints.
  if (curQueue == null)
    curQueue = FSValuesHash.create(queueDir, "queue.dat");
  
  if (doneQueue != null) 
    {      
    doneQueue.close();
    }

  doneQueue = FSValuesHash.create(doneDir, "queue.dat"); 
  // The first record of every log, letting a replay recover queueStart.
  writeLog(Q_START_TIME, Long.toString(queueStart));
  }

  public String toString()
    {
    return new StringBuffer().append("Q[in=").
                               append(inQueue).
                               append(",lease=").
                               append(leasedItems).append("]").toString();
    }
    
protected void writeItem(Values data, String queueId) throws ValuesHashException 
  {
  curQueue.put(queueId, data);
  }

private void writeLog(int action, String queueId) throws IOException 
  {
  // Each record is "action id millis" ending in CRLF, flushed at once so a crash loses at most the
  // record being written.
  queueLog.write(Strings.cat(Integer.toString(action), " ",
                                                       queueId, 
                                                       " ", 
                                                       Long.toString(System.
                                               currentTimeMillis()), 
                                                       "\r\n"));
  queueLog.flush();
  }
}
