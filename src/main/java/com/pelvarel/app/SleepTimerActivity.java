/*
 * Shows a sleep-timer screen with a radio group of preset durations plus an end-of-episode option,
 * a time readout and a start/stop button. Checking a radio sets selectedSeconds and redraws
 * through updateTimerDisplay, whose integer mode chooses the look. Mode 10 is an idle preset and
 * 11 is idle end-of-episode, both with radios enabled. Mode 12 is a running countdown and 13 is
 * end-of-episode with a stop button, both with radios locked. The button works through a
 * SleepTimerBinder obtained by binding in onResume and released in onStop. saveTimerState runs on
 * back, home, onStop and onReset, and restoreTimerState is the public entry that redraws from a
 * mode and seconds passed in.
 */
package com.pelvarel.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.cu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.sleepTimer.SleepTimerBinder;
import com.pelvarel.sleepTimer.SleepTimerCallback;
import com.pelvarel.sleepTimer.SleepTimerService;
import com.pelvarel.utils.FontLoader;
import com.pelvarel.utils.StitcherLogger;

public class SleepTimerActivity extends BaseActivity {
    private static final String LOG_TAG = SleepTimerActivity.class.getSimpleName();

    /**
     * Seconds of the chosen preset. It is set by checkedListener and restoreTimerState and zeroed
     * by onReset. Zero means no duration is chosen, which the button treats as nothing to start.
     */
    private int selectedSeconds;

    private TextView timeText;
    private Button actionButton;
    private TextView subtitleText;
    private RadioGroup timerGroup;
    private RadioButton endOfEpisodeButton;
    private View divider;

    private Typeface digitTypeface;
    private Typeface labelTypeface;

    /**
     * Set true when the button clears the cu.a().aI() state and false when a timed countdown
     * starts; saveTimerState reads it to pick its branch.
     */
    private Boolean pendingEndOfEpisode = false;

    /**
     * Maps each preset id to seconds, for example hour_and_a_half gives 90 * 60 = 5400, then
     * redraws in mode 10. It also fires when code calls timerGroup.check or clearCheck, so
     * restoreTimerState relies on it to fill selectedSeconds.
     */
    private OnCheckedChangeListener checkedListener = new OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // mode stays 0 for an id that matches no case, such as the -1 sent after clearCheck,
            // and updateTimerDisplay has no case for 0, so nothing is redrawn.
            int mode = 0;
            switch(checkedId) {
                case R.id.fifteen_minutes:
                    selectedSeconds = 15 * 60;
                    mode = 10;
                    cu.a().k(checkedId);
                    break;
                case R.id.thirty_minutes:
                    selectedSeconds = 30 * 60;
                    mode = 10;
                    cu.a().k(checkedId);
                    break;
                case R.id.forty_five_minutes:
                    selectedSeconds = 45 * 60;
                    mode = 10;
                    cu.a().k(checkedId);
                    break;
                case R.id.one_hour:
                    selectedSeconds = 60 * 60;
                    mode = 10;
                    cu.a().k(checkedId);
                    break;
                case R.id.hour_and_a_half:
                    selectedSeconds = 90 * 60;
                    mode = 10;
                    cu.a().k(checkedId);
                    break;
                case R.id.two_hours:
                    selectedSeconds = 120 * 60;
                    mode = 10;
                    cu.a().k(checkedId);
                    break;
                case R.id.end_of_episode:
                    // End-of-episode needs a current episode. Without one a toast is shown and the
                    // selection is cleared, which re-enters this listener with no match. In both
                    // branches selectedSeconds keeps its earlier value.
                    if (PlaybackService.getCurrentEpisode() == null) {
                        Toast.makeText(getApplicationContext(), "There is no episode playing", Toast.LENGTH_LONG).show();
                        timerGroup.clearCheck();
                    } else {
                        mode = 11;
                        cu.a().k(checkedId);
                    }
                    break;
            }

            updateTimerDisplay(mode, selectedSeconds);
        }
    };

    /**
     * Created while the activity object is built, so it posts to that thread; it is handed to
     * timerCallback.
     */
    private final Handler handler = new Handler();
    private SleepTimerBinder timerService = null;

    /**
     * Registered with the binder in onServiceConnected and unregistered in onStop.
     */
    private final SleepTimerCallback timerCallback = new SleepTimerCallback(this, handler, timerService);

    /**
     * Until onServiceConnected runs, timerService is null: the button click returns early and
     * stopTimer and the second step of startTimer do nothing.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            timerService = (SleepTimerBinder) serviceBinder;
            timerService.registerCallback(timerCallback);
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            timerService = null;
        }
    };

    /**
     * Pads to at least two digits: 5 becomes "05", and 123 stays "123".
     */
    private String formatTwoDigits(int i) {
        return String.format("%02d", i);
    }

    private void stopTimer() {
        if (timerService != null) {
            timerService.cancelTimer();
        }
    }

    /**
     * Sends an intent with SLEEPTIMER_ACTION set to 1 through StitcherApp.launchService. If the
     * binder is present, it also starts the countdown on it with selectedSeconds.
     */
    private void startTimer() {
        Intent intent = new Intent(StitcherApp.getAppContext(), SleepTimerService.class);
        intent.putExtra("SLEEPTIMER_ACTION", 1);

        StitcherApp.launchService(intent);

        if (timerService != null) {
            timerService.startTimer(selectedSeconds);
        }
    }

    /**
     * Splits seconds into hours, minutes and seconds, then applies the look for mode. Any other
     * mode, including 0, leaves the screen unchanged.
     */
    private void updateTimerDisplay(int mode, int seconds) {
        String hoursString = Integer.toString(seconds / 3600);
        int minutes = (seconds % 3600) / 60;
        int seconds2 = seconds % 60;

        switch (mode) {
            case 10:
                actionButton.setText(R.string.start_timer);
                actionButton.setBackground(getResources().getDrawable(R.drawable.button_green_selector));
                subtitleText.setText(R.string.set_a_delay);
                timeText.setTypeface(digitTypeface);
                timeText.setTextColor(getResources().getColor(R.color.opBlack));

                // Worked example: 5400 gives hours 1, minutes 30 and seconds 0, shown as 1:30:00.
                // 2700 shows as 45:00, and 45 shows as 45. Hours are not padded.
                if (seconds > 3599) {
                    timeText.setText(hoursString + ":" + formatTwoDigits(minutes) + ":" + formatTwoDigits(seconds2));
                } else if (seconds > 59) {
                    timeText.setText(formatTwoDigits(minutes) + ":" + formatTwoDigits(seconds2));
                } else {
                    timeText.setText(formatTwoDigits(seconds2));
                }

                for (int i = 0; i < timerGroup.getChildCount(); i++) {
                    if (timerGroup.getChildAt(i) instanceof RadioButton) {
                        RadioButton rb = RadioButton.class.cast(timerGroup.getChildAt(i));
                        rb.setTypeface(digitTypeface);
                        rb.setEnabled(true);
                        rb.setTextColor(getResources().getColor(R.color.greenish));
                    }
                }

                break;
            case 11:
                actionButton.setText(R.string.start_timer);
                actionButton.setBackground(getResources().getDrawable(R.drawable.button_green_selector));
                subtitleText.setText(R.string.set_a_delay);

                timeText.setTypeface(labelTypeface);
                timeText.setTextColor(getResources().getColor(R.color.opBlack));
                timeText.setText("End of Episode");
                // If end_of_episode is not already checked, this check re-enters checkedListener.
                // That listener calls this method again with mode 11 when an episode is playing.
                timerGroup.check(R.id.end_of_episode);

                for (int i = 0; i < timerGroup.getChildCount(); i++) {
                    if (timerGroup.getChildAt(i) instanceof RadioButton) {
                        RadioButton rb = RadioButton.class.cast(timerGroup.getChildAt(i));

                        rb.setTypeface(digitTypeface);
                        rb.setEnabled(true);
                        rb.setTextColor(getResources().getColor(R.color.greenish));
                    }
                }
                break;
            // Running countdown: red light-font text and a stop button; the subtitle is left as it
            // was.
            case 12:
                actionButton.setText(R.string.stop_timer);
                actionButton.setBackground(getResources().getDrawable(R.drawable.button_red_selector));
                timeText.setTypeface(FontLoader.getTypeface(R.string.font_open_sans_light));
                timeText.setTextColor(getResources().getColor(R.color.red));

                if (seconds > 3599) {
                    timeText.setText(hoursString + ":" + formatTwoDigits(minutes) + ":" + formatTwoDigits(seconds2));
                } else if (seconds > 59) {
                    timeText.setText(formatTwoDigits(minutes) + ":" + formatTwoDigits(seconds2));
                } else {
                    timeText.setText(formatTwoDigits(seconds2));
                }

                for (int i = 0; i < timerGroup.getChildCount(); i++) {
                    if (timerGroup.getChildAt(i) instanceof RadioButton) {
                        RadioButton rb = RadioButton.class.cast(timerGroup.getChildAt(i));
                        rb.setTypeface(digitTypeface);
                        rb.setEnabled(false);
                        rb.setTextColor(getResources().getColor(R.color.op30Black));
                    }
                }

                break;
            // Shows end-of-episode with the stop button in red and the timer_error subtitle, with
            // every radio greyed and disabled.
            case 13:
                timerGroup.check(R.id.end_of_episode);
                actionButton.setText(R.string.stop_timer);
                actionButton.setBackground(getResources().getDrawable(R.drawable.button_red_selector));
                subtitleText.setText(R.string.timer_error);
                timeText.setTypeface(labelTypeface);
                timeText.setTextColor(getResources().getColor(R.color.red));
                timeText.setText("End of Episode");

                for (int i = 0; i < timerGroup.getChildCount(); i++) {
                    if (timerGroup.getChildAt(i) instanceof RadioButton) {
                        RadioButton rb = RadioButton.class.cast(timerGroup.getChildAt(i));
                        rb.setTypeface(digitTypeface);
                        rb.setEnabled(false);
                        rb.setTextColor(getResources().getColor(R.color.op30Black));
                    }
                }
                break;
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed. The binder arrives later through
     * serviceConnection, not on return.
     */
    private void bindTimerService() {
        bindService(new Intent(StitcherApp.getAppContext(), SleepTimerService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Picks what to pass to cu.a().l from the binder state, pendingEndOfEpisode and cu.a().aI().
     * The first branch passes selectedSeconds when bound, not running, nothing pending and aI
     * false. Every other case passes 0, and the last also passes the end_of_episode id to
     * cu.a().k.
     */
    public void saveTimerState() {
        if (timerService != null && !timerService.isTimerRunning() && !pendingEndOfEpisode && !cu.a().aI()) {
            cu.a().l(selectedSeconds);
        } else if (timerService != null && timerService.isTimerRunning() || !pendingEndOfEpisode) {
            cu.a().l(0);
        } else {
            cu.a().l(0);
            cu.a().k(R.id.end_of_episode);
        }
    }

    /**
     * mode 1 redraws the idle selection, 0 shows the countdown as mode 12, and 2 zeroes the stored
     * value and closes the screen. When cu.a().aI() is true, mode is replaced by 13 after drawing,
     * so none of the later branches match.
     */
    public void restoreTimerState(int mode, int seconds) {
        if (cu.a().aI()) {
            mode = 13;
            updateTimerDisplay(mode, seconds);
        }

        if (mode == 1 && !cu.a().aI()) {
            // With no seconds given, a nonzero cu.a().aH() becomes the duration. Otherwise the
            // radio id from cu.a().aG() is re-checked, and -1 means none is re-checked.
            if (seconds == 0) {
                if (cu.a().aH() != 0) {
                    selectedSeconds = cu.a().aH();
                    seconds = selectedSeconds;
                    mode = 10;
                } else {
                    int id = cu.a().aG();

                    mode = 10;

                    if (id != -1) {
                        // The saved id is re-checked unless it is end_of_episode with no playable
                        // episode. In that case fifteen_minutes is checked instead, giving 900
                        // seconds through the listener.
                        if (PlaybackService.getCurrentEpisode() != null && !PlaybackService.getCurrentEpisode().hasError() || id != R.id.end_of_episode) {
                            timerGroup.check(id);
                            if (id == R.id.end_of_episode) {
                                mode = 11;
                            }
                        } else {
                            timerGroup.check(R.id.fifteen_minutes);
                        }
                    }
                    // Checking a button updates selectedSeconds through the listener
                    seconds = selectedSeconds;
                }
            } else {
                // A nonzero seconds value from the caller becomes the selected duration directly.
                selectedSeconds = seconds;
                mode = 10;
            }

            updateTimerDisplay(mode, seconds);
        }

        // Draws the running look and keeps selectedSeconds equal to the value shown.
        if (mode == 0) {
            updateTimerDisplay(12, seconds);
            selectedSeconds = seconds;
        }

        // Zeroes both the stored value and selectedSeconds before closing.
        if (mode == 2) {
            cu.a().l(0);
            selectedSeconds = 0;
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // saveTimerState runs before finish. If it throws, the exception is logged and finish is
        // skipped, so the screen stays open.
        try {
            saveTimerState();
            finish();
        } catch (Exception e) {
            StitcherLogger.e(LOG_TAG, e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);

        // The slide-up entry plays only on first creation and only when cu.a().j() is true;
        // onPause plays the matching slide-down exit.
        if (savedInstanceState == null && cu.a().j()) {
            overridePendingTransition(R.anim.slide_up_bottom_half, R.anim.stay);
        }

        this.digitTypeface = FontLoader.getTypeface(R.string.font_open_sans_light);
        this.labelTypeface = FontLoader.getTypeface(R.string.font_open_sans);

        setContentView(R.layout.sleep_timer_layout);

        setTitle(R.string.sleep_timer_activity_title);
        setupActionBar();

        actionButton = (Button) findViewById(R.id.action_button);
        actionButton.setTypeface(labelTypeface);
        timeText = (TextView) findViewById(R.id.time_text);
        subtitleText = (TextView) findViewById(R.id.subtitle_text);
        endOfEpisodeButton = (RadioButton) findViewById(R.id.end_of_episode);
        divider = (View) findViewById(R.id.end_of_episode_divider);

        timerGroup = (RadioGroup) findViewById(R.id.timerGroup);
        // The selection is cleared before the listener is attached, so this clear causes no
        // redraw.
        timerGroup.clearCheck();
        timerGroup.setOnCheckedChangeListener(checkedListener);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored until the service binder has arrived.
                if (timerService == null) {
                    return;
                }

                if (selectedSeconds == 0 && timerGroup.getCheckedRadioButtonId() != R.id.end_of_episode && !cu.a().aI()) {
                    if (timerService.isTimerRunning()) {
                        stopTimer();
                    } else {
                        Toast.makeText(getApplicationContext(), "Please select an amount of time", Toast.LENGTH_LONG).show();
                    }
                }

                int mode;

                // Priority order: a running timer is stopped (mode 10). Otherwise a set
                // cu.a().aI() is cleared and end-of-episode is shown idle (11). Otherwise a
                // checked end_of_episode sets aI (13). Otherwise a nonzero duration starts the
                // countdown (12). Failing all of these, mode 0 leaves the display unchanged.
                if (timerService.isTimerRunning()) {
                    stopTimer();
                    mode = 10;
                } else if (cu.a().aI()) {
                    cu.a().m(false);
                    pendingEndOfEpisode = true;
                    mode = 11;
                } else if (timerGroup.getCheckedRadioButtonId() == R.id.end_of_episode) {
                    cu.a().m(true);
                    mode = 13;
                } else if (selectedSeconds != 0){
                    startTimer();
                    pendingEndOfEpisode = false;
                    mode = 12;
                } else {
                    mode = 0;
                }

                updateTimerDisplay(mode, selectedSeconds);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                try {
                    saveTimerState();
                    finish();
                } catch (Exception e) {
                    StitcherLogger.e(LOG_TAG, e);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The exit animation runs only when the activity is really finishing, mirroring the entry
        // set in onCreate.
        if (isFinishing() && cu.a().j()) {
            overridePendingTransition(R.anim.slide_still, R.anim.slide_down_bottom_half);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Episode playingEpisode = PlaybackService.getCurrentEpisode();

        // With nothing playable current, the end-of-episode option and its divider are hidden;
        // nothing here shows them again.
        if (playingEpisode == null || playingEpisode.hasError()) {
            endOfEpisodeButton.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

        // Binds on every resume while unbound, because onStop unbinds and nulls timerService.
        if (timerService == null) {
            bindTimerService();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        try {
            // A NullPointerException from saveTimerState is dropped so the rest of teardown still
            // runs.
            saveTimerState();
        } catch (NullPointerException e) {
            // ignored
        }

        if (timerService != null) {
            // An idle service is stopped; a running one is only unbound.
            if (!timerService.isTimerRunning()) {
                stopService(new Intent(this, SleepTimerService.class));
            }

            timerService.unregisterCallback(timerCallback);
            try {
                unbindService(serviceConnection);
            } catch (Exception e) {
                StitcherLogger.e(LOG_TAG, e);
            }
            // Cleared here because onServiceDisconnected is not called for a deliberate unbind.
            timerService = null;
        }
    }

    @Override
    public void onReset() {
        super.onReset();
        saveTimerState();
        selectedSeconds = 0;
    }
}
