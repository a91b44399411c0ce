/*
 * Shows the caller's options menu again over a transparent action bar. Every item is disabled, the
 * icons of the other visible items are made transparent, and an anchor view is moved under the
 * media route button. setMenuState must run first to record the menu resource and each item's
 * visibility, which onCreateOptionsMenu applies by index. A posted runnable measures the button's
 * position and finishes the activity if the button stays hidden. onPause restores the items and
 * cancels the runnable, and onResume rebuilds the menu.
 */
package com.pelvarel.cast;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.app.OverlayActivity;
import com.pelvarel.app.R;
import com.pelvarel.utils.StitcherLogger;

public class CastOverlayActivity extends OverlayActivity {
    private static final String TAG = CastOverlayActivity.class.getSimpleName();
    
    /**
     * Visibility of each item of the last menu given to setMenuState, by index; null for an empty
     * menu, which leaves visibility as inflated.
     */
    private static boolean[] itemVisibility = null;
    private static int menuResId = 0;
    
    /**
     * The live instance, so that setMenuState can rebuild its menu; cleared in onPause.
     */
    private static CastOverlayActivity current = null;
    
    private View anchorView = null;
    private View overlayView = null;
    private Menu menu = null;
    
    private Runnable updateRunnable = null;
    
    private int maxPolls = 3;
    private int pollCount = 0;
    
    
    private void positionOverlay(int posX) {
        try
        {
        	// Zero means no measured position, so the anchor sits flush with the overlay's right
        	// edge: a right edge of 1080 and an anchor width of 96 give x 984.
        	if (posX == 0)
        	{
        		posX = overlayView.getRight() - anchorView.getWidth();
        	}
        	
        	// Widens the overlay to fit the anchor: posX 1040 and width 96 move its right edge
        	// from 1080 to 1136.
        	if (overlayView.getRight() < posX + anchorView.getWidth())
        	{
        		overlayView.setRight(posX + anchorView.getWidth());
        	}
        	
    		anchorView.setX(posX);
        }
        catch(Exception ex)
        {
            StitcherLogger.e(TAG, ex);
        }
    }
    
    public static void setMenuState(int menuId, Menu menu) {
        try
        {
			CastOverlayActivity.menuResId = menuId;
			
			itemVisibility = (menu.size() > 0) ? new boolean[menu.size()] : null;
			for (int i = 0; i < menu.size(); i++)
			{
				itemVisibility[i] = menu.getItem(i).isVisible();
			}
	
			if (null != current && !current.isFinishedOrDestroyed())
			{
				current.supportInvalidateOptionsMenu();
			}
        }
        catch(Exception ex)
        {
        	StitcherLogger.e(TAG, ex);
        }
    }
    
    @Override
    public String getTrackingName() {
    	return "SEEN_OVERLAY_CAST_BUTTON";
    }
    
    @Override
    protected void onCreate(Bundle bundle) {
        if (AppConfig.DEBUG)
        {
            StitcherLogger.d(TAG, "onCreate(): activity = " + this);
        }

        super.onCreate(bundle);

        setContentView(R.layout.dlg_cast_overlay);
        
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0x00000000));
        getSupportActionBar().setTitle("");
        getSupportActionBar().show();
        
        this.anchorView = findViewById(R.id.cast_anchor_view);
        this.overlayView = findViewById(R.id.cast_overlay_view);
        
        current = this;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try
        {
        	this.menu = menu;
        	getMenuInflater().inflate(menuResId, menu);
        	
        	CastManager.findMenuItem(menu, R.id.media_route_menu_item);

    		for (int i = 0; i < menu.size(); i++)
    		{
    			final MenuItem item = menu.getItem(i);
    			
    			item.setEnabled(false);
    			
    			if (item.getItemId() != R.id.media_route_menu_item)
    			{
    				if (null != itemVisibility)
    				{
    					// Visibility is copied by position, so the inflated menu must list its
    					// items in the order that was recorded.
    					item.setVisible(itemVisibility[i]);
    					if (!itemVisibility[i])
    					{
    						continue;
    					}
    				}
    				
	    			if (null != item.getIcon())
	    			{
	    				// The item still takes its place in the bar but shows nothing; onPause
	    				// sets the alpha back to 255.
	    				item.getIcon().setAlpha(0);
	    			}
    			}
    			else
    			{
    				if (null != this.anchorView)
    				{
	    				// Drops polls from an earlier build of the menu, since each runnable holds
	    				// its own item.
	    				this.anchorView.removeCallbacks(this.updateRunnable);
	    				this.updateRunnable = new Runnable() {
							@Override
							public void run() {
								// pollCount rises only while the button is hidden. A button hidden
								// on all three runs ends the overlay on the third run; a visible
								// one is repositioned on each run.
								if (item.isVisible() || ++pollCount != maxPolls)
								{
									int[] location = new int[2];
									location[0] = 0;
									
									if (null != item.getActionView())
									{
										item.getActionView().getLocationInWindow(location);
									}
									
									int offsetX = 0;
									
									try
									{
										Rect frame = new Rect();
										getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
										offsetX = frame.left;
									}
									catch (Exception ex)
									{
										// Fall back to no offset
									}
									
									if (location[0] != 0)
									{
										// For example, a button at window x 900, a frame left of 0
										// and an anchor width of 96 give posX 948.
										positionOverlay(location[0] - offsetX + anchorView.getWidth() / 2);
									}
								}
								else
								{
									finish();
								}
							}
	    				};
    				
	    				this.anchorView.post(this.updateRunnable);
	    				// Three runs, at once and after one and three seconds, matching maxPolls.
	    				this.anchorView.postDelayed(updateRunnable, 1000);
	    				this.anchorView.postDelayed(updateRunnable, 3000);
    				}
    			}
    		}
        }
        catch(Exception ex)
        {
            StitcherLogger.e(TAG, ex);
        }

        return true;
    }
    
    @Override
    public void onDestroy() {
        if (AppConfig.DEBUG)
        {
            StitcherLogger.d(TAG, "onDestroy()");
        }

		super.onDestroy();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        try
        {
        	if(null != this.menu)
        	{
	    		for (int i = 0; i < menu.size(); i++)
	    		{
	    			MenuItem item = menu.getItem(i);
	    			
	    			if (item.getItemId() != R.id.media_route_menu_item)
	    			{
	    				if (null != item.getIcon())
	    				{
	    					item.getIcon().setAlpha(255);
	    				}
	    			}
	    			
	    			item.setEnabled(true);
	    		}
        	}
    		
    		current = null;
        }
        catch(Exception ex)
        {
        	StitcherLogger.e(TAG, ex);
        }
        finally
        {
        	if (null != this.anchorView)
        	{
        		// In finally so that no poll runs after a pause, even if restoring the menu
        		// throws.
        		anchorView.removeCallbacks(this.updateRunnable);
        	}
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	return true;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        this.pollCount = 0;
        // Uses the right-edge default until a poll measures the button.
        this.positionOverlay(0);
        supportInvalidateOptionsMenu();
        
        current = this;
    }
}
