package com.pelvarel.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A placeholder fragment that uses the default wizard fragment view.
 */
public class PlaceholderFragment extends WizardFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses WizardFragment's view unchanged; no layout or adapter of its own is set up here.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

}
