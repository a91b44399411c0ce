/*
 * Runs the sleep timer as an Android service: startTimer launches one CountdownThread, whose
 * reports reach onTimerUpdate, which passes the state and seconds to every registered
 * SleepTimerCallback. On state 2 it stops playback if needed and broadcasts SLEEP_TIMER_DONE.
 * stopTimer ends the countdown and reports state 1; it stops the service only when its argument is
 * true, which the thread passes on completion and the binder's cancel does not.
 */
package com.pelvarel.sleepTimer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelvarel.app.StitcherApp;
import com.pelvarel.services.PlaybackService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SleepTimerService extends Service {

  private static final String TAG = SleepTimerService.class.getSimpleName();

  private SleepTimerBinder binder;

  private List<SleepTimerCallback> listeners = new ArrayList<>();

  /**
   * Non-null exactly while a countdown is active; isRunning and startTimer both rely on this.
   */
  private CountdownThread timerThread;
  private int startId;
  private int timerState;
  private int remainingSeconds;

  private void rememberStartId(Intent paramIntent, int paramInt) {
    startId = paramInt;
  }

  private void broadcastAction(String paramString)
  {
    StitcherApp.broadcast(new Intent(paramString));
  }

  private void notifyListeners(int paramInt)
  {
    synchronized (listeners) {
      Iterator localIterator = listeners.iterator();
      while (localIterator.hasNext()) {
        ((SleepTimerCallback)localIterator.next()).postUpdate(timerState,paramInt);
      }
    }
  }

  public void startTimer(int seconds)
  {
    // A second start while a countdown runs is ignored, so the running countdown keeps its
    // original duration.
    if (timerThread == null)
    {
      timerThread = new CountdownThread(this, seconds);
      timerThread.start();
    }
  }

  public void onTimerUpdate(int state, int currentTime)
  {
    this.timerState = state;
    switch (this.timerState) {
      default:
        break;
      case 2:
        if (PlaybackService.isPlaying()) {
          broadcastAction("STOP");
        }
        broadcastAction("SLEEP_TIMER_DONE");
        break;
    }
    // For states 0 and 2 this runs on the countdown thread; SleepTimerCallback posts to a Handler
    // before it touches the activity.
    notifyListeners(currentTime);
  }

  public void addListener(SleepTimerCallback listener)
  {
    synchronized (this.listeners)
    {
      this.listeners.add(listener);
    }
    // A new listener gets the current state at once, with 0 seconds when no countdown is active.
    int i = 0;
    if (isRunning()) {
      i = this.timerThread.getRemainingSeconds();
    }
    listener.postUpdate(this.timerState, i);
  }

  public void stopTimer(boolean paramBoolean)
  {
    if (this.timerThread != null) {
      // Seconds are read before cancel so that state 1 reports where the countdown stopped; on
      // completion the thread has already sent state 2 with 0, so listeners see 2 and then 1.
      this.remainingSeconds = this.timerThread.getRemainingSeconds();
      this.timerThread.cancel();
      this.timerThread = null;
      onTimerUpdate(1, this.remainingSeconds);
      if (paramBoolean)
        stopSelf(this.startId);
    }
  }

  public boolean isRunning()
  {
	  if (this.timerThread != null)
		  return true;
	  else
		  return false;
  }

  public void removeListener(SleepTimerCallback listener)
  {
    synchronized (this.listeners) {
      this.listeners.remove(listener);
    }
  }

  public IBinder onBind(Intent paramIntent) {
    return this.binder;
  }

  public void onCreate() {
    super.onCreate();
    StitcherApp.init(getApplication());
    this.binder = new SleepTimerBinder(this);
    this.timerState = 1;
  }

  public void onDestroy()
  {
    super.onDestroy();
    this.binder = null;
  }

  public void onStart(Intent intent, int startId)
  {
    rememberStartId(intent, startId);
  }

  public int onStartCommand(Intent intent, int flags, int startId)
  {
    rememberStartId(intent, startId);
    return 1;
  }
}
