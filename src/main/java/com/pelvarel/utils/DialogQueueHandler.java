/*
 * Serializes showing dialogs on the main thread. Callers post AlertDialog or DialogFragment
 * instances as delayed messages, and handleMessage decides for each one whether to drop it, park
 * it in a static pending queue, or show it over the current BaseActivity. While paused, incoming
 * dialogs are parked with at most one per dialog class, and resume() posts a what-0 message that
 * pulls the oldest parked entry back through the same path. Before a dialog is shown, any
 * still-alive dialog of the same class in the static weak-reference list is dismissed.
 * setDialogActivity must be called before resume() for parked dialogs to come back.
 */
package com.pelvarel.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v7.cr;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.app.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.Vector;

public class DialogQueueHandler extends Handler
{
    // class constants and refs ...
    public interface DialogMarker {}
    private static final String TAG = DialogQueueHandler.class.getSimpleName();
    /**
     * Parked copies of messages that arrived while paused, oldest first; static, so shared by
     * every instance of this handler.
     */
    private static final Vector<Message> pendingMessages = new Vector<Message>();
    /**
     * Weak references to dialogs this handler has shown, so a finished dialog can be
     * garbage-collected and is then pruned on the next show; also static.
     */
    private static final Vector<WeakReference<Object>> shownDialogs = new Vector<WeakReference<Object>>();
    /**
     * Activity whose fragment manager hosts DialogFragments; while it is null, scheduleNext posts
     * nothing.
     */
    private BaseActivity dialogActivity = null;
    /**
     * When true, dialog messages are parked instead of shown, and what-0 messages do nothing.
     */
    private boolean paused = false;

    /**
     * Bound to the main looper so handleMessage, and with it every show and dismiss, runs on the
     * UI thread whichever thread enqueues.
     */
    public DialogQueueHandler() {
        super(Looper.getMainLooper());
    }

    /**
     * Posts a what-0 message whose obj is the activity, which must be non-null to pass
     * handleMessage's first check; handleMessage then swaps in the oldest parked message.
     * handleMessage never posts another what-0 message, so each call releases at most one parked
     * dialog.
     */
    public void scheduleNext() {
        if (dialogActivity == null) {
            return;
        }
        // process any pending dialog message here ..
        sendMessageDelayed(obtainMessage(0, dialogActivity), 69);
    }

    /**
     * Uses what 2, but handleMessage never reads 2 or 3: it only tests for 0 and otherwise
     * dispatches on the runtime type of obj.
     */
    public void enqueueAlertDialog(AlertDialog dialog) {
        if (dialog == null) {
            return;
        }
        Message dialogMessage = obtainMessage(2, dialog);
        sendMessageDelayed(dialogMessage, 69);
    }

    public void enqueueFragment(DialogFragment dialogFragment) {
        if (dialogFragment == null) {
            return;
        }
        Message dialogFragmentMessage = obtainMessage(3, dialogFragment);
        sendMessageDelayed(dialogFragmentMessage, 69);
    }

    /**
     * The bundle rides in the message data and is applied with setArguments just before show;
     * enqueueFragment leaves the data unset, so peekData stays null and the fragment keeps its
     * existing arguments.
     */
    public void enqueueFragmentWithArgs(DialogFragment dialogFragment, Bundle dialogArgs) {
        if (dialogFragment == null) {
            return;
        }
        Message dialogFragmentMessage = obtainMessage(3, dialogFragment);
        dialogFragmentMessage.setData(dialogArgs);
        sendMessageDelayed(dialogFragmentMessage, 69);
    }

    public void setDialogActivity(BaseActivity newActivity) {
        dialogActivity = newActivity;
    }

    /**
     * Clears paused before scheduling, because a what-0 message handled while paused returns at
     * once.
     */
    public void resume() {
        paused = false;
        scheduleNext();
    }

    public void pause() {
        paused = true;
    }

    /**
     * Also sets paused, so later dialog messages are parked rather than shown against no activity;
     * parked messages stay in the static queue for whichever activity resumes next.
     */
    public void release() {
        paused = true;
        dialogActivity = null;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            if (msg != null && msg.obj != null) {
                Message deliveryMessage = msg;

                // process message from queue ...
                if (deliveryMessage.what == 0) {
                    // Empty queue or still paused: the trigger message is simply discarded.
                    if (paused || pendingMessages.isEmpty()) {
                        return;
                    }
                    else {
                        // From here on the parked copy replaces the trigger, so the checks below
                        // see the original dialog and its data.
                        deliveryMessage = pendingMessages.get(0);
                        pendingMessages.removeElementAt(0);
                    }
                }
                // don't show during mandatory lock screen show time ...
                if (cr.a().ab()) {
                    if (AppConfig.DEBUG) {
                        StitcherLogger.d(TAG, "handleMessage(): lockout screen visible, ignoring delayed dialog message");
                    }
                    return;
                }
                // if activity is suspended - then we need to queue up the new dialog for
                // the next resume() call ...
                else if (paused) {
                    if (AppConfig.DEBUG) {
                        StitcherLogger.d(TAG, "handleMessage(): activity suspended, leaving message in queue for activity = " + dialogActivity);
                    }
                    // duplicate check here, not in scheduler
                    for (Message message : pendingMessages) {
                        // avoid dup message types in on-deck queue!
                        if (deliveryMessage.obj.getClass().equals(message.obj.getClass())) {
                            // Only the first parked dialog of a class is kept: with an AlertDialog
                            // already parked, a second AlertDialog arriving while paused returns
                            // here and is not queued.
                            if (AppConfig.DEBUG) {
                                StitcherLogger.d(TAG, "handleMessage(): message already enqueued = " + deliveryMessage);
                            }
                            return;
                        }
                    }
                    // we must copy the existing message out, or the obtainMessage() contents will
                    // be recycled as soon as the event loop returns from us completing
                    // (getting called back from self)
                    Message newMessage = obtainMessage();
                    newMessage.copyFrom(deliveryMessage);
                    // Appended at the end, so parked dialogs come back in arrival order, one per
                    // scheduleNext.
                    pendingMessages.add(newMessage);
                }
                // if the activity is already shutdown/finishing ...
                else if (dialogActivity == null || dialogActivity.isFinishedOrDestroyed()) {
                    // Reached only when not paused, so a dialog aimed at a finishing or missing
                    // activity is discarded rather than kept for later.
                    if (AppConfig.DEBUG) {
                        StitcherLogger.d(TAG, "handleMessage(): dialogActivity.isFinishingOrDestroyed() = " + dialogActivity);
                    }
                    return;
                }
                // if we still have an active foreground activity to display the dialog and
                // everything is running smoothly ...
                else {
                    // scrub the current dialog list for any dismissed dialogs ...
                    if (!shownDialogs.isEmpty()) {
                        // Walks from the end so remove(nt) never shifts an index still to be
                        // visited.
                        for (int nt = shownDialogs.size() - 1; nt >= 0; nt--) {
                            try {
                                Object showndialog = shownDialogs.get(nt).get();
                                if (showndialog == null) {
                                    // Referent already collected, so the entry is pruned.
                                    shownDialogs.remove(nt);
                                }
                                // if this dialog already shown on top of the activity ...
                                else if (showndialog.getClass().equals(deliveryMessage.obj.getClass())) {
                                    // Same class as the incoming dialog: the older one is removed
                                    // and dismissed before the new one is shown, so showing a
                                    // second AlertDialog closes the first.
                                    shownDialogs.remove(nt);
                                    if (showndialog instanceof DialogFragment) {
                                        (DialogFragment.class.cast(showndialog)).dismiss();
                                    }
                                    else if (showndialog instanceof AlertDialog) {
                                        (AlertDialog.class.cast(showndialog)).dismiss();
                                    }
                                    else if (showndialog instanceof Dialog) {
                                        (Dialog.class.cast(showndialog)).dismiss();
                                    }
                                }
                            }
                            catch (Exception exCheckDlg) {
                                // A failure on one entry is logged and the scrub moves on to the
                                // next index.
                                StitcherLogger.e(TAG, exCheckDlg);
                            }
                        }
                    }
                    // if this is a DialogFragment-based dialog, we need to show it from the FragmentManager
                    if (deliveryMessage.obj instanceof DialogFragment) {
                        if (AppConfig.DEBUG) {
                            StitcherLogger.d(TAG, "handleMessage(): DialogFragment message = " + deliveryMessage + " : activity = " + dialogActivity);
                        }
                        // Recorded before show so a later dialog of this class can find and
                        // dismiss it.
                        shownDialogs.add(new WeakReference<Object>(deliveryMessage.obj));
                        DialogFragment dialogFragment = DialogFragment.class.cast(deliveryMessage.obj);
                        if (deliveryMessage.peekData() != null) {
                            dialogFragment.setArguments(deliveryMessage.peekData());
                        }
                        // The class name serves as the fragment tag.
                        dialogFragment.show(dialogActivity.getSupportFragmentManager(), deliveryMessage.obj.getClass().getName());
                    }
                    // otherwise if this is an older dialog type, we need to show it directly
                    // from the given activity ...
                    else if (deliveryMessage.obj instanceof AlertDialog) {
                        if (AppConfig.DEBUG) {
                            StitcherLogger.d(TAG, "handleMessage(): AlertDialog message = " + deliveryMessage + " : activity = " + dialogActivity);
                        }
                        shownDialogs.add(new WeakReference<Object>(deliveryMessage.obj));
                        (AlertDialog.class.cast(deliveryMessage.obj)).show();
                    }
                    else if (deliveryMessage.obj instanceof Dialog) {
                        if (AppConfig.DEBUG) {
                            StitcherLogger.d(TAG, "handleMessage(): Dialog message = " + deliveryMessage + " : activity = " + dialogActivity);
                        }
                        shownDialogs.add(new WeakReference<Object>(deliveryMessage.obj));
                        (Dialog.class.cast(deliveryMessage.obj)).show();
                    }
                }
            }
            else if (AppConfig.DEBUG) {
                // Null message or obj: nothing to show.
                StitcherLogger.d(TAG, "handleMessage(): dialog instance missing, ignoring delayed dialog message");
            }
        }
        catch (Exception exProcessDlgQue) {
            // Any failure while showing is logged and swallowed so the exception does not leave
            // handleMessage.
            StitcherLogger.e(TAG, exProcessDlgQue);
        }
    }
}
