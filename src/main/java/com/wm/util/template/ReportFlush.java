package com.wm.util.template;

/**
 * The cron target that drops cached templates unused for the given period (seconds).
 */
class ReportFlush implements Runnable {
  long period;

  ReportFlush(int period) {
    this.period = period;
  }

  public void run() {
    Reporter.flushTemplateCache(period * 1000L);
  }
}
