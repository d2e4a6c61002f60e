package com.valmeren.util.threadpool;

/**
 * Work Interface A task, a work. Used by Dispatcher mechanism
 */
public interface Work {
  /**
   * execute
   */
  public void execute();
}
