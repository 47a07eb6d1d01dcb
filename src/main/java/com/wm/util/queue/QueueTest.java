/*
 * Stress-tests FSQueue with one producer thread and one consumer thread sharing a single queue.
 * The producer enqueues 2500 Values, each holding a byte array whose length is drawn from a
 * Gaussian, and then one last entry carrying "done". The consumer dequeues and commits entries
 * until it reads that entry. With -t, main deletes the "q" directory before each pass, waits on
 * the QueueTest monitor until the consumer sets finished, and prints elapsed time, throughput and
 * the store's hash. With -c, it reopens the existing queue, drains it with cleanQ, and prints the
 * hash before and after.
 */
package com.wm.util.queue;

import com.wm.util.Files;
import com.wm.util.Values;

import java.io.File;
import java.util.Random;

public class QueueTest {
	static final int items = 2500;
	FSQueue fsq;
	Random rand;
	QueueTest me;
	boolean finished;

	public QueueTest(String name) throws Exception {
		fsq = new FSQueue(new File(name), 120000L, 50000);
		rand = new Random();
		me = this;
	}

	public void cleanQ() {

		// Each item is dequeued, read and committed; an exception is printed and the loop goes
		// back to checking isEmpty.
		while (!fsq.isEmpty()) {
			try {
				QueueItem qv = fsq.dequeue();
				qv.getValues();
				qv.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void log(String msg) {
		System.out.println(msg);
	}

	public static void main(String args[]) throws Exception {
		java.io.File qf;

		String qname = "q";
		String usage = "QueueTest [-c | -t]";

		if (args.length < 1) {
			System.out.println(usage);
			System.exit(1);
		}

		if (args[0].equals("-t")) {
			int loop, midpoint, stddev;
			// Missing arguments fall back to 1 loop, midpoint 1000 and stddev of half the
			// midpoint, so midpoint 1000 gives stddev 500.
			loop = args.length >= 2 ? Integer.parseInt(args[1]) : 1;
			midpoint = args.length >= 3 ? Integer.parseInt(args[2]) : 1000;
			stddev = args.length >= 4 ? Integer.parseInt(args[3]) : midpoint / 2;

			QueueTest qt;
			System.out.println("TEST: loop " + loop + " enq/deq " + items + " items. mid=" + midpoint
					+ " stddev=" + stddev + ".");
			for (int i = 0; i < loop; ++i) {
				qf = new File(qname);
				// Deleting the queue directory first makes every pass start from an empty store.
				Files.rmrf(qf);
				qt = new QueueTest(qname);

				long time = System.currentTimeMillis();
				qt.runTest(midpoint, stddev);
				synchronized (qt) {
					// The loop re-checks finished after each wake-up, so a spurious return from
					// wait does not end the wait early.
					while (!qt.finished) {
						try {
							qt.wait();
						} catch (Exception ignoreE) {
						}
					}
				}
				time = System.currentTimeMillis() - time;

				System.out.println("TIME: " + ((double) time / 1000) + "ms "
						+ (items * 1000) / time + "enq/deq/s");
				System.out.println("HASH: " + qt.fsq.getFSValuesHash().toString());
				qt.fsq.close();
			}
		} else if (args[0].equals("-c")) {
			QueueTest qt = new QueueTest(qname);
			System.out.println("BEFORE: " + qt.fsq.getFSValuesHash().toString());
			qt.cleanQ();
			System.out.println("AFTER:  " + qt.fsq.getFSValuesHash().toString());
			qt.fsq.close();
		} else {
			System.out.println(usage);
		}
	}

	public long nextSleep() {
		return 0;
	}

	public void runTest(int midpoint, int stddev) {
		(new consumer(this)).start();
		(new producer(this, midpoint, stddev)).start();
	}

	static class consumer extends Thread {
		private final QueueTest queue;

		consumer(QueueTest queue) {
			this.queue = queue;
		}

		public void run() {
			this.setName("<consume");
			boolean running = true;

			while (running) {
				try {
					QueueItem qv = queue.fsq.dequeue();
					Values v = qv.getValues();
					// Only the final entry has a "done" key; data entries carry only "data".
					if (v.getString("done") != null) {
						running = false;
					}
					qv.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// queue.me is the same object that main waits on, so this notify releases main.
			synchronized (queue.me) {
				queue.me.finished = true;
				queue.me.notify();
			}
		}
	}

	static class producer extends Thread {
		private final QueueTest queue;
		int midpoint;
		int stddev;

		producer(QueueTest queue, int midpoint, int stddev) {
			this.queue = queue;
			this.midpoint = midpoint;
			this.stddev = stddev;
		}

		public void run() {

			this.setName("produce>");

			for (int i = 0; i < items; ++i) {

				Values v = new Values();

				// The cast truncates and abs folds negative draws back, so midpoint 1000, stddev
				// 500 and a draw of -2.5 give |1000-1250| = 250 bytes.
				int len = Math.abs((int) (midpoint + (queue.rand.nextGaussian() * stddev)));
				v.put("data", new byte[len]);

				try {
					queue.fsq.enqueue(v);
				} catch (RuntimeException re) {
					System.out.println(re + " @ " + v);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The end marker is enqueued after the loop, so it is the producer's last entry.
			Values v = new Values();
			v.put("done", "true");
			try {
				queue.fsq.enqueue(v);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
