/*
 * Base for activities opened as overlays, with static helpers that allow one pending overlay
 * request at a time. showOverlay stores the request code in a shared static before starting the
 * activity for a result. consumeOverlayResult clears that code when the matching result arrives,
 * and no other overlay can open until it does.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.cu;
import android.view.View;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.utils.StitcherLogger;

public abstract class OverlayActivity
  extends ActionBarHelper
{
  private static final String TAG = OverlayActivity.class.getSimpleName();
  /**
   * 0 means nothing pending, which is why 0 is refused as a request code.
   */
  private static int pendingRequestCode = 0;

  public static boolean consumeOverlayResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    boolean bool = false;
    if ((pendingRequestCode == paramInt1) && (paramInt1 != 0))
    {
      pendingRequestCode = 0;
      bool = true;
    }
    return bool;
  }

  public static boolean showOverlay(ActionBarHelper paramActionBarHelper, Intent paramIntent, int paramInt)
  {
    boolean bool1 = false;
    // Refused for null arguments, code 0, an already pending overlay or a finishing host. If the
    // launch throws, the pending code is reset so later calls are not blocked.
    if ((paramActionBarHelper != null) && (paramIntent != null) && (paramInt != 0) && (pendingRequestCode == 0) && (!paramActionBarHelper.isFinishedOrDestroyed()))
    {
      try
      {
        // FLAG_ACTIVITY_SINGLE_TOP | FLAG_ACTIVITY_CLEAR_TOP
        paramIntent.addFlags(603979776);
        if (AppConfig.DEBUG) {
          StitcherLogger.d(TAG, "showOverlay(): requestCode = " + paramInt + " : intent = " + paramIntent);
        }
        pendingRequestCode = paramInt;
        paramActionBarHelper.startActivityForResult(paramIntent, paramInt);
        bool1 = true;
      }
      catch (Exception localException)
      {
        StitcherLogger.e(TAG, localException);
        pendingRequestCode = 0;
        return false;
      }
    }
    return bool1;
  }

  public abstract String getTrackingName();

  public void onBackPressed()
  {
    // -1 is RESULT_OK, so back and the dismiss button both report success.
    setResult(-1);
    finish();
  }

  public void onClickDismiss(View paramView)
  {
    onBackPressed();
  }

  protected void onCreate(Bundle paramBundle)
  {
    // 9 is Window.FEATURE_ACTION_BAR_OVERLAY, which has to be requested before super.onCreate.
    requestWindowFeature(9);
    super.onCreate(paramBundle);
    getSupportActionBar().hide();
  }

  protected void onStart()
  {
    super.onStart();
    cu.a().a(getTrackingName(), true);
  }
}
