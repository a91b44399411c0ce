/*
 * Runnable that sets the fragment's list selection to SelectionFragment.getSelectedPosition when
 * it runs.
 */
package com.pelvarel.app;

/**
 * Restores the list selection once the fragment's view is attached and still in use.
 */
class SelectionScrollTask implements Runnable {
    final SelectionFragment fragment;

    SelectionScrollTask(SelectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // A null window token means the view is not attached yet; in that case, or when the
        // fragment is detached, its host is missing or finished or destroyed, or there are no
        // items, the task does nothing.
        if (fragment.getView() == null ||
                fragment.getView().getWindowToken() == null ||
                fragment.isDetached() ||
                fragment.hostActivity == null ||
                fragment.hostActivity.isFinishedOrDestroyed() ||
                fragment.getSelectionItems() == null) {
            return;
        }
        fragment.getSelectionList().setSelection(SelectionFragment.getSelectedPosition(fragment));
    }

}
