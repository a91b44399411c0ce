package com.pelvarel.app;

import android.os.Bundle;

/**
 * Hosts FeedbackFragment, opened from the settings' feedback row; the fragment finishes this
 * screen once the message is handed to PostService.
 */
public class FeedbackActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pref_title_feedback);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, FeedbackFragment.newInstance(new Bundle())).commit();
        }
    }
}
