package com.pelvarel.app;

import android.support.v4.app.Fragment;

/**
 * A page shown over a screen's content. While one is on show under its class name as tag, the
 * screen's mini player stays hidden (MiniPlayerActivity.updateMiniPlayer2).
 */
public class PageFragment extends Fragment {
}
