package android.support.v7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pelvarel.app.R;

/**
 * Asks whether a list should be kept available offline. The host sets the confirm listener in
 * {@link #a} (again after a re-creation: the field is not restored); cancelling only dismisses.
 */
public class cc extends DialogFragment {
    /** Runs when the user confirms. */
    public DialogInterface.OnClickListener a;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.offline_enable_title)
                .setMessage(R.string.offline_enable_msg)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (a != null) {
                        a.onClick(dialog, which);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
