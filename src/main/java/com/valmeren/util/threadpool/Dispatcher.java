package com.valmeren.util.threadpool;

import com.valmeren.util.Queue;

/**
 * A thread pool whose own thread periodically retires surplus idle workers; workers are started on
 * demand up to maxConcurrentWorkers.
 */
public class Dispatcher extends Thread {
  private static volatile int dispatcherInstanceCounter = 0;

  private ThreadGroup workerGroup = null;
  private Queue workQueue;
  private long monitorPeriod;
  private volatile int minConcurrentWorkers;
  private volatile int maxConcurrentWorkers;

  private volatile int numIdleWorkers;
  private volatile int currentNumWorkers;
  private volatile int workerId = 0;

  /**
   * Constructor
   * 
   * @param name Name of this dispatcher
   * @param minConcurrentWorkers minimum number of workers
   * @param maxConcurrentWorkers maximum number of works
   * @param maxPendingWorks maximum number of pending work
   * @param monitorPeriod monitor period in ms
   */
  public Dispatcher(String name, int minConcurrentWorkers, int maxConcurrentWorkers,
      int maxPendingWorks, long monitorPeriod) {
    this.setDaemon(true);
    this.setName(name);
    this.workerGroup = new ThreadGroup(name + "/WorkerGroup");
    this.workQueue = new Queue(maxPendingWorks);
    this.monitorPeriod = monitorPeriod;

    // The maximum must be set before the minimum, because setMinConcurrentWorkers ignores any
    // value above the current maximum, which is still 0 here.
    setMaxConcurrentWorkers(maxConcurrentWorkers);
    setMinConcurrentWorkers(minConcurrentWorkers);

    // The monitor thread starts inside the constructor, so every field must already be assigned by
    // this point.
    this.start();
  }

  public int getMaxConcurrentWorkers() {
    return maxConcurrentWorkers;
  }

  public int getMinConcurrentWorkers() {
    return minConcurrentWorkers;
  }

  public synchronized void setMaxConcurrentWorkers(int maxConcurrentWorkers) {
    // A maximum below the current minimum is silently ignored.
    if (maxConcurrentWorkers >= this.minConcurrentWorkers) {
      this.maxConcurrentWorkers = maxConcurrentWorkers;
    }
  }

  public synchronized void setMinConcurrentWorkers(int minConcurrentWorkers) {
    // Values of 0 or less, or above the maximum, are ignored and leave the minimum unchanged.
    if (minConcurrentWorkers <= 0 || minConcurrentWorkers > this.maxConcurrentWorkers) {
      return;
    }
    this.minConcurrentWorkers = minConcurrentWorkers;
    // Raising the minimum starts workers at once, for example going from 2 to 5 starts 3.
    while (this.currentNumWorkers < this.minConcurrentWorkers) {
      addWorker();
    }
  }

  /**
   * Constructor
   * 
   * @param minConcurrentWorkers minimum number of workers
   * @param maxConcurrentWorkers maximum number of works
   * @param maxPendingWorks maximum number of pending work
   * @param monitorPeriod monitor period in ms
   */
  public Dispatcher(int minConcurrentWorkers, int maxConcurrentWorkers, int maxPendingWorks,
      long monitorPeriod) {
    this("Dispatcher-" + dispatcherInstanceCounter++, minConcurrentWorkers, maxConcurrentWorkers,
        maxPendingWorks, monitorPeriod);
  }

  /**
   * Add a task to work threads of this dispatcher
   * 
   * @param work
   */
  public void addWork(Work work) {
    synchronized (this) {
      // A new worker is started only when none is idle; addWorker still enforces the maximum, so
      // beyond it the work just waits in the queue.
      if (this.numIdleWorkers == 0) {
        addWorker();
      }
    }
    // This call happens outside the lock, so it can block on a full queue without stalling other
    // dispatcher calls.
    workQueue.put(work);
  }

  private synchronized void addWorker() {
    if (this.currentNumWorkers < this.maxConcurrentWorkers) {
      this.currentNumWorkers++;
      WorkerThread worker = null;
      worker = new WorkerThread(workerGroup, this.getName() + "/Worker-" + this.workerId++, this);
      worker.start();
    }
  }

  /**
   * get task
   * 
   * @return the next task, or null if the worker should stop
   */
  Work getWork() {
    Work work = null;
    synchronized (this) {
      this.numIdleWorkers++;
    }
    // The worker is counted as idle while blocked here; a null item is the stop signal.
    work = (Work) workQueue.get();
    synchronized (this) {
      this.numIdleWorkers--;
    }
    return work;
  }

  public void run() {
    try {
      while (true) {
        Thread.sleep(monitorPeriod);
        releaseIdleWorkers();
      }
    } catch (InterruptedException ie) {
      // Restores the interrupt flag so the thread ends with its interrupted status set.
      Thread.currentThread().interrupt();
      return;
    }
  }

  private void releaseIdleWorkers() {
    int numWorkersToRelease = 0;
    synchronized (this) {
      // Only idle workers above the minimum are released, for example 7 idle with a minimum of 3
      // releases 4.
      if (this.numIdleWorkers > this.minConcurrentWorkers) {
        numWorkersToRelease = this.numIdleWorkers - this.minConcurrentWorkers;
      }
    }
    for (int i = 0; i < numWorkersToRelease; i++) {
      synchronized (this) {
        // The count drops now, before the worker actually takes its null and exits.
        this.currentNumWorkers--;
      }
      // To stop a worker thread, we simply put a null task. The worker
      // which is currently waiting on queue.get() will pick this up and stop.
      workQueue.put(null);
    }
  }

  public int getQueueSize() {
    return workQueue.size();
  }

  public int getCurrentNumWorkers() {
    return currentNumWorkers;
  }

  public int getNumIdleWorkers() {
    return numIdleWorkers;
  }

  /**
   * Interrupt worker thread and itself
   */
  public void interrupt() {
    this.workerGroup.interrupt();
    super.interrupt();
  }

  /**
   * Destroy the worker group
   */
  public void destroy() {
    this.workerGroup.destroy();
  }

}
