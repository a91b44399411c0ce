/*
 * Gate screen that either forwards to InviteContactsActivity and finishes, or shows the
 * invite_check layout, depending on the settings object and the from_invite extra. It finishes
 * with result -1 when a started activity returns, keeps Back from finishing it, and keeps its own
 * destroyed flag so that isDestroyed works on older Android versions.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.cu;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class InviteCheckActivity extends AppCompatActivity {
    private static final String TAG = InviteCheckActivity.class.getSimpleName();

    private boolean destroyed = false;

    public boolean isClosing() {
        return super.isFinishing() || this.isDestroyed();
    }

    @Override
    public boolean isDestroyed() {
        // && binds before ||, so the platform isDestroyed is used only from API 17, where it
        // exists; older versions rely on the flag set in onDestroy.
        return this.destroyed || Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && super.isDestroyed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 finishes only on result -1, so a cancelled return keeps this screen open; any
        // other request code finishes with -1 whatever its result was.
        switch (requestCode) {
            case 0:
                if (resultCode == -1) {
                    setResult(-1);
                    finish();
                }
                break;
            default:
                setResult(-1);
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Initialize the activity.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        cu settings = cu.a();

        Intent intent = this.getIntent();
        boolean fromInvite = intent != null && intent.getBooleanExtra("from_invite", false);

        // Forwards when aA() is positive, the intent does not carry from_invite true, and aC() is
        // false; a missing intent counts as not coming from an invite.
        if (settings.aA() > 0 && !fromInvite && !settings.aC()) {
            // Launch the invite activity.
            Intent inviteIntent = new Intent(this.getApplicationContext(), InviteContactsActivity.class);
            inviteIntent.putExtra("INVITE_ID", settings.aA());
            inviteIntent.putExtra("FROM_REG", true);
            this.startActivity(inviteIntent);

            this.finish();
        } else {
            this.setContentView(R.layout.invite_check);
        }
    }

    @Override
    public void onDestroy() {
        // The flag is set before super.onDestroy, so isDestroyed is already true during teardown.
        this.destroyed = true;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back sends the whole task to the background instead of finishing this activity,
                // and the search key is swallowed.
                moveTaskToBack(true);
                return true;

            case KeyEvent.KEYCODE_SEARCH:
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

}
