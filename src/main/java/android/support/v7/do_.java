package android.support.v7;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A Handler whose a(...) calls schedule a message code or runnable, replacing one of the same
 * code (or the same runnable) that is still pending, so a re-armed timer fires once.
 */
public class do_ extends Handler {
    public do_(Looper looper) {
        super(looper);
    }

    /** Sends the message code now. */
    public void a(int what) {
        removeMessages(what);
        sendEmptyMessage(what);
    }

    /** Sends the message code after delayMs. */
    public void a(int what, long delayMs) {
        removeMessages(what);
        sendEmptyMessageDelayed(what, delayMs);
    }

    public void a(Message msg) {
        removeMessages(msg.what);
        sendMessage(msg);
    }

    public void a(Message msg, long delayMs) {
        removeMessages(msg.what);
        sendMessageDelayed(msg, delayMs);
    }

    public void a(Runnable task, long delayMs) {
        removeCallbacks(task);
        postDelayed(task, delayMs);
    }

    /** Drops the pending messages with these codes. */
    public void a(int[] whats) {
        for (int what : whats) {
            removeMessages(what);
        }
    }
}
