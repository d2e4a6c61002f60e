package com.valmeren.util.spy;

/**
 * Thread whose run reports any uncaught Throwable through Spy.dump instead of letting it reach the
 * default handler; ThreadDeath is swallowed silently.
 */
public class DebugThread extends Thread
{
  public final static boolean exitOnError = false;

  public DebugThread()
  {
    super();
  }

  public DebugThread(Runnable target)
  {
    super(target);
  }

  public DebugThread(ThreadGroup group, Runnable target)
  {
    super(group, target);
  }

  public DebugThread(String name)
  {
    super(name);
  }

  public DebugThread(ThreadGroup group, String name)
  {
    super(group, name);
  }

  public DebugThread(Runnable target, String name)
  {
    super(target, name);
  }

  public DebugThread(ThreadGroup group, Runnable target, String name)
  {
    super(group, target, name);
  }

  /**
   * Runs the thread and dumps any uncaught exception to the Spy system.
   */
  public void run()
  {
    try
    {
      // Thread.run only calls the Runnable target, so a subclass overriding run bypasses this
      // reporting.
      super.run();
    }
    catch (ThreadDeath td)
    {
      // the thread was stopped; nothing to report
    }
    catch (Throwable t)
    {
      Spy.dump(t); // dumped the exception as it occured in this thread
    }
  }
}
