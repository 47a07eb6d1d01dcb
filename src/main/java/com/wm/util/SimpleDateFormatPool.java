package com.wm.util;

import java.text.SimpleDateFormat;
import java.util.LinkedList;

/**
 * SimpleDateFormatPool is a pool of SimpleDateFormat instances.
 * It pre-creates a number of SimpleDateFormat instances. By default,
 * it initializes itself with 10 instances but this value can be
 * overriden in the constructor.
 *
 * If you do not return instances to the pool, then this object will just
 * create new instances.
 */
public class SimpleDateFormatPool {
  /**
   * Public and not final, so changing it alters pools later built with the one-argument
   * constructor.
   */
  public static int DEFAULT_INIT_CAPACITY = 10;

  // pooled instances, handed out in first-in-first-out order
  private java.util.List _stack = new LinkedList();
  private String _pattern;
  private int _capacity;

  public SimpleDateFormatPool(String pattern) {
    this(pattern, DEFAULT_INIT_CAPACITY);
  }

  public SimpleDateFormatPool(String pattern, int capacity) {
    _pattern = pattern;

    _capacity = capacity;
    // A zero or negative capacity pre-creates nothing.
    for (int i = 0; i < _capacity; i++) {
      _stack.add(createInstance());
    }
  }

  private SimpleDateFormat createInstance() {
    return new SimpleDateFormat(_pattern);
  }

  /**
   * Retrieves an instance off of the pool.
   * @return SimpleDateFormat instance
   */
  public synchronized SimpleDateFormat getInstance() {
    if (_stack.size() > 0) {
      // Hands out the oldest returned instance. returnInstance never limits the list, so it can
      // grow past capacity.
      return (SimpleDateFormat) _stack.remove(0);
    }
    return createInstance();
  }

  /**
   * Returns a SimpleDateFormat instance to the pool. Watch out for
   * leaks.
   * @param in the instance to return
   */
  public synchronized void returnInstance(SimpleDateFormat in) {
    _stack.add(in);
  }
}
