package com.valmeren.util.threadpool;

class WorkerThread extends Thread {
  private Dispatcher dispatcher;

  /**
   * Constructor
   * 
   * @param workerGroup group of threads
   * @param name name of this thread
   * @param dispatcher dispatcher
   */
  WorkerThread(ThreadGroup workerGroup, String name, Dispatcher dispatcher) {
    super(workerGroup, name);
    this.setDaemon(true);
    this.dispatcher = dispatcher;
    // Priority 4 sits just below Thread.NORM_PRIORITY (5), so workers yield to normal threads.
    this.setPriority(4);
  }

  public void run() {
    // The loop ends on interrupt or on a null work item; a RuntimeException from a task is printed
    // and the worker carries on.
    while (!interrupted()) {
      Work work = dispatcher.getWork();
      if (work == null)
        break;
      try {
        // run task
        work.execute();
      } catch (RuntimeException rtEx) {
        rtEx.printStackTrace();
      }
    }
  }
}
