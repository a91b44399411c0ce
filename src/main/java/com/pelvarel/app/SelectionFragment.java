package com.pelvarel.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;

import java.util.List;

/**
 * A list fragment that keeps its list's selected position: saved with the fragment's state, and
 * restored by a SelectionScrollTask once the items are loaded and the list is laid out again.
 */
public abstract class SelectionFragment extends Fragment {
    private static final String STATE_SELECTED_POSITION = "selectedPosition";

    /** The screen the fragment is on, while attached. */
    protected BaseActivity hostActivity = null;
    private int selectedPosition = 0;

    /** The loaded items; null until they are loaded. */
    protected abstract List<?> getSelectionItems();

    protected abstract AbsListView getSelectionList();

    static int getSelectedPosition(SelectionFragment fragment) {
        return fragment.selectedPosition;
    }

    /** The items are (re)loaded: the list goes back to the kept position once laid out. */
    protected void restoreSelection() {
        AbsListView list = getSelectionList();
        if (list != null) {
            list.post(new SelectionScrollTask(this));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.hostActivity = (getActivity() instanceof BaseActivity) ? (BaseActivity) getActivity() : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.selectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AbsListView list = getSelectionList();
        if (list != null) {
            this.selectedPosition = list.getFirstVisiblePosition();
        }
        outState.putInt(STATE_SELECTED_POSITION, this.selectedPosition);
    }

    @Override
    public void onDetach() {
        this.hostActivity = null;
        super.onDetach();
    }
}
