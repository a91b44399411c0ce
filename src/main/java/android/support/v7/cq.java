package android.support.v7;

import android.support.v4.app.Fragment;

/**
 * Base of the fragments that show episodes (EpisodeBaseFragment): a support-library Fragment.
 */
public abstract class cq extends Fragment {
}
