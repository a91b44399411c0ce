package android.support.v7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pelvarel.app.R;

/**
 * Asks whether a list should stop being kept offline, which deletes its saved episodes. The host
 * sets {@link #a} (turn offline off) and {@link #b} (keep it); the fields are not restored after a
 * re-creation, so the host sets them again.
 */
public class cg extends DialogFragment {
    /** Turns offline off. */
    public DialogInterface.OnClickListener a;
    /** Keeps the list offline. */
    public DialogInterface.OnClickListener b;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_offline_saves_title)
                .setMessage(R.string.delete_offline_saves_msg)
                .setPositiveButton(R.string.offline_turn_off, (dialog, which) -> {
                    if (a != null) {
                        a.onClick(dialog, which);
                    }
                })
                .setNegativeButton(R.string.offline_keep, (dialog, which) -> {
                    if (b != null) {
                        b.onClick(dialog, which);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Backing out keeps the list offline, as the keep button does.
        super.onCancel(dialog);
        if (b != null) {
            b.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        }
    }
}
