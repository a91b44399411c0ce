package com.pelvarel.cast;

import android.view.Menu;
import android.view.MenuItem;

public enum CastManager {
	LOCAL,
	REMOTE;

    public static MenuItem findMenuItem(final Menu menu, int menuResourceId) {
        
    	MenuItem item = menu.findItem(menuResourceId);
		return item;
    }
}
