package com.pelvarel.sleepTimer;

import android.os.Handler;

import com.pelvarel.app.SleepTimerActivity;

/**
 * Callback class to provide update values to given SleepTimerActivity
 */
public class SleepTimerCallback {
	
	@SuppressWarnings("unused")
	private static final String TAG = SleepTimerCallback.class.getSimpleName();
	
	private SleepTimerBinder binder;
	private Handler handler;
	private SleepTimerActivity activity;

	/**
	 * Callback class that provides updates for the SleepTimerActivity class
	 * @param activity activity to receive updates
	 * @param handler handler for the activity from parent class
	 * @param binder sleep timer binder which the activity will bind to
	 */
	public SleepTimerCallback(SleepTimerActivity activity, Handler handler,
			SleepTimerBinder binder) {
		this.binder = binder;
		this.activity = activity;
		this.handler = handler;
	}
	
	/**
	 * Updates activity with the current time remaining for the sleep time
	 * and the status whether sleep timer is currently running
	 * @param state current state of sleep timer
	 * @param currentTime time remaining for the sleep timer
	 */
	public void postUpdate(final int state, final int currentTime) {
		
		// Updates can arrive from the countdown thread, so they are posted to the activity's
		// handler and the display runs on that handler's thread.
		handler.post(new Runnable() {
			@Override public void run() {
				activity.restoreTimerState(state,currentTime);
			}
		});
	}
}
