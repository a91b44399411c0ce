/*
 * Gives bound clients direct calls into the SleepTimerService that created it. cancelTimer stops
 * the countdown but leaves the service running, and a registered callback receives the current
 * state at once.
 */
package com.pelvarel.sleepTimer;

import android.os.Binder;

public class SleepTimerBinder extends Binder {

  @SuppressWarnings("unused")
  private static final String TAG = SleepTimerBinder.class.getSimpleName();
  private SleepTimerService service;

  public SleepTimerBinder(SleepTimerService service) {
    this.service = service;
  }

  public void cancelTimer() {
    this.service.stopTimer(false);
  }

  public void startTimer(int seconds) {
    this.service.startTimer(seconds);
  }

  public void registerCallback(SleepTimerCallback listener) {
    this.service.addListener(listener);
  }

  public void unregisterCallback(SleepTimerCallback listener) {
    this.service.removeListener(listener);
  }
  
  public boolean isTimerRunning() {
	  return this.service.isRunning();
  }

}
