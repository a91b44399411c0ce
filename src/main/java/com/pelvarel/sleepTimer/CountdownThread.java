/*
 * Counts down on its own thread, reporting each remaining second to the service as state 0:
 * starting at 3 it reports 3, 2 and 1 a second apart, then sends state 2 with 0 and calls
 * stopTimer(true). cancel() sets a volatile flag and interrupts the sleep, so the loop exits
 * before the next report and skips the final one.
 */
package com.pelvarel.sleepTimer;

public class CountdownThread extends Thread
{
  private static final String TAG = CountdownThread.class.getSimpleName();
  private volatile boolean cancelled;

  private SleepTimerService service;
  private volatile int remainingSeconds;

  public CountdownThread(SleepTimerService service, int seconds)
  {
    super(CountdownThread.class.getSimpleName());
    this.service = service;
    this.remainingSeconds = seconds;
    this.cancelled = false;
  }

  public void cancel()
  {
    this.cancelled = true;
    interrupt();
  }

  public int getRemainingSeconds()
  {
    return this.remainingSeconds;
  }

  public void run()
  {
    super.run();
    this.cancelled = false;
    while (this.remainingSeconds > 0)
    {
      if (this.cancelled) {
        break;
      }

      this.service.onTimerUpdate(0, this.remainingSeconds);
      try
      {
        sleep(1000L);
      } catch (InterruptedException localInterruptedException) {
      }
      this.remainingSeconds -= 1;
    }
    if (this.cancelled) {
      return;
    }

    this.service.onTimerUpdate(2, this.remainingSeconds);
    this.service.stopTimer(true);
  }
}
