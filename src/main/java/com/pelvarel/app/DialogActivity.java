/*
 * Base preference activity that shows one of four alert dialogs when a matching local broadcast
 * arrives, and otherwise adapts preference screens and widgets for the app. The dialog receiver is
 * registered in onStart and unregistered in onStop, so dialogs appear only while the activity is
 * started and not finishing or destroyed. Each dialog kind keeps its last instance in a static
 * weak reference shared by every instance of the class. A new show call dismisses the previous
 * dialog of that kind first. The class also adds a back toolbar to nested preference screens and
 * turns app foreground and background events into play-status notification broadcasts.
 */
package com.pelvarel.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v7.cr;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.utils.StitcherLogger;

import java.lang.ref.WeakReference;

public class DialogActivity
  extends PreferenceActivity
  implements DialogHost
{
  private static final String TAG = DialogActivity.class.getSimpleName();
  /**
   * Each of these four references holds the last dialog of one kind for the whole process, and a
   * show call replaces it, so repeated broadcasts of one action leave a single dialog of that kind
   * referenced. Being weak, they do not keep a closed dialog alive.
   */
  private static WeakReference<Dialog> bufferErrorDialog = null;
  private static WeakReference<Dialog> offlineDialog = null;
  private static WeakReference<Dialog> storageDialog = null;
  private static WeakReference<Dialog> storageFullDialog = null;
  /**
   * The action string selects the dialog and unknown actions are ignored. Dialogs show only
   * between onStart and onStop, since that is when this receiver is registered.
   */
  private final StitcherBroadcastReceiver dialogReceiver = new StitcherBroadcastReceiver("DialogReceiver")
  {
    public void onReceive(String paramAnonymousString, Intent paramAnonymousIntent)
    {
      // Broadcasts arriving after finish or destroy are dropped, because a dialog needs a live
      // activity window to show on.
      if (DialogActivity.this.isFinishedOrDestroyed()) {
        return;
      }
      switch (paramAnonymousString)
      {
      case "BUFFER_ERROR":
        DialogActivity.this.showBufferErrorDialog();
        break;
      case "UNAVAILABLE_OFFLINE":
        DialogActivity.this.showOfflineDialog();
        break;
      case "UNAVAILABLE_STORAGE":
        DialogActivity.this.showStorageDialog();
        break;
      case "UNAVAILABLE_STORAGE_FULL":
        DialogActivity.this.showStorageFullDialog();
        break;
      default:
        break;
      }
    }

    // This filter lists the same four actions that onReceive switches on, so a new dialog action
    // has to be added in both places.
    public void registerLocalReceiver()
    {
      IntentFilter localIntentFilter = new IntentFilter();
      localIntentFilter.addAction("BUFFER_ERROR");
      localIntentFilter.addAction("UNAVAILABLE_OFFLINE");
      localIntentFilter.addAction("UNAVAILABLE_STORAGE");
      localIntentFilter.addAction("UNAVAILABLE_STORAGE_FULL");
      registerLocalReceiver(localIntentFilter);
    }
  };
  private boolean destroyed = false;

  // dismisses the referenced dialog, if any; always returns null so the caller can clear its reference
  private WeakReference<Dialog> dismissDialog(WeakReference<Dialog> paramWeakReference)
  {
    Dialog localDialog = null;
    try
    {
      if (paramWeakReference != null) {
        localDialog = (Dialog)paramWeakReference.get();
      }
      if (localDialog != null) {
        localDialog.dismiss();
      }
    }
    catch (Exception localException)
    {
      // Any exception from dismiss is logged rather than rethrown, and null is still returned so
      // the stale reference is dropped.
      StitcherLogger.e(TAG, localException);
    }
    return null;
  }

  /**
   * The toolbar is inflated without attaching it and then inserted at index 0, so it sits above
   * the group's existing children. The given listener handles the navigation arrow.
   */
  protected void addBackToolbar(ViewGroup paramViewGroup, CharSequence paramCharSequence, View.OnClickListener paramOnClickListener)
  {
    Resources localResources = paramViewGroup.getResources();
    Toolbar localToolbar = (Toolbar)LayoutInflater.from(this).inflate(R.layout.toolbar_back, paramViewGroup, false);
    localToolbar.setBackgroundColor(localResources.getColor(R.color.toolbar_background));
    localToolbar.setTitleTextColor(localResources.getColor(R.color.toolbar_text));
    localToolbar.setSubtitleTextColor(localResources.getColor(R.color.toolbar_text));
    localToolbar.setNavigationIcon(localResources.getDrawable(R.drawable.ic_arrow_back));
    localToolbar.setNavigationOnClickListener(paramOnClickListener);
    localToolbar.setTitle(paramCharSequence);
    paramViewGroup.addView(localToolbar, 0);
  }

  public boolean isFinishedOrDestroyed()
  {
    // Combines the platform finishing flag with this class's isDestroyed, which also answers on
    // API levels lacking the platform method.
    if ((super.isFinishing()) || (isDestroyed())) {
      return true;
    }
    return false;
  }

  protected void showBufferErrorDialog()
  {
    // An earlier buffer-error dialog is dismissed before the new one is built, so repeated
    // BUFFER_ERROR broadcasts never stack copies. The OK button has no listener and only closes
    // the dialog. The other three show methods follow the same steps.
    bufferErrorDialog = dismissDialog(bufferErrorDialog);
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getWindow().getContext(), R.style.AppDialogTheme));
    localBuilder.setIcon(R.drawable.ic_alert_error);
    localBuilder.setTitle(R.string.buffer_error_title);
    localBuilder.setMessage(R.string.buffer_error_message);
    localBuilder.setNeutralButton(R.string.ok, null);
    Dialog localDialog = localBuilder.create();
    localDialog.show();
    bufferErrorDialog = new WeakReference(localDialog);
  }

  protected void showOfflineDialog()
  {
    offlineDialog = dismissDialog(offlineDialog);
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getWindow().getContext(), R.style.AppDialogTheme));
    localBuilder.setIcon(R.drawable.ic_offline);
    localBuilder.setTitle(R.string.offline_title);
    localBuilder.setMessage(R.string.offline_message);
    localBuilder.setNeutralButton(R.string.ok, null);
    Dialog localDialog = localBuilder.create();
    localDialog.show();
    offlineDialog = new WeakReference(localDialog);
  }

  protected void showStorageDialog()
  {
    storageDialog = dismissDialog(storageDialog);
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getWindow().getContext(), R.style.AppDialogTheme));
    localBuilder.setIcon(R.drawable.ic_alert_error);
    localBuilder.setTitle(R.string.storage_unavailable_title);
    localBuilder.setMessage(R.string.storage_unavailable_message);
    localBuilder.setNeutralButton(R.string.ok, null);
    Dialog localDialog = localBuilder.create();
    localDialog.show();
    storageDialog = new WeakReference(localDialog);
  }

  protected void showStorageFullDialog()
  {
    storageFullDialog = dismissDialog(storageFullDialog);
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getWindow().getContext(), R.style.AppDialogTheme));
    localBuilder.setIcon(R.drawable.ic_alert_error);
    localBuilder.setTitle(R.string.storage_full_title);
    // The message is assembled in parts: the base text, an optional second sentence, then a
    // closing period appended here rather than kept in the strings.
    SpannableStringBuilder localSpannableStringBuilder = new SpannableStringBuilder().append(getString(R.string.storage_full_message));
    // The extra sentence is added only when cr.a().J() has more than one element. With zero or one
    // element the message is just the base text plus the period.
    if (cr.a().J().size() > 1) {
      localSpannableStringBuilder.append(getString(R.string.storage_full_choose_other));
    }
    localSpannableStringBuilder.append('.');
    localBuilder.setMessage(localSpannableStringBuilder);
    localBuilder.setNeutralButton(R.string.ok, null);
    Dialog localDialog = localBuilder.create();
    localDialog.show();
    storageFullDialog = new WeakReference(localDialog);
  }

  public boolean isDestroyed()
  {
    // The local flag, set in onDestroy, answers on every API level. The platform isDestroyed
    // exists only from API 17, hence the SDK_INT > 16 guard before calling super.
    if ((this.destroyed) || ((Build.VERSION.SDK_INT > 16) && (super.isDestroyed()))) {
      return true;
    }
    return false;
  }

  protected void onCreate(Bundle paramBundle)
  {
    // StitcherApp.initialize runs before super.onCreate, and an exception from super.onCreate is
    // logged and not rethrown.
    StitcherApp.initialize(getApplication());
    try
    {
      super.onCreate(paramBundle);
      return;
    }
    catch (Exception localException)
    {
      StitcherLogger.e(TAG, localException);
    }
  }

  public View onCreateView(String paramString, Context paramContext, AttributeSet paramAttributeSet)
  {
    View localView = super.onCreateView(paramString, paramContext, paramAttributeSet);
    // tinted widget replacements before Lollipop
    if ((localView == null) && (Build.VERSION.SDK_INT < 21)) {
      switch (paramString)
      {
      case "CheckBox":
        return new AppCompatCheckBox(this, paramAttributeSet);
      case "CheckedTextView":
        return new AppCompatCheckedTextView(this, paramAttributeSet);
      case "EditText":
        return new AppCompatEditText(this, paramAttributeSet);
      case "RadioButton":
        return new AppCompatRadioButton(this, paramAttributeSet);
      case "Spinner":
        return new AppCompatSpinner(this, paramAttributeSet);
      default:
        break;
      }
    }
    return localView;
  }

  public void onDestroy()
  {
    // Setting the flag before super.onDestroy makes isFinishedOrDestroyed true from here on, so
    // late receiver callbacks are ignored.
    this.destroyed = true;
    super.onDestroy();
  }

  public boolean onPreferenceTreeClick(PreferenceScreen paramPreferenceScreen, Preference paramPreference)
  {
    // After the framework opens a nested PreferenceScreen as its own dialog, a back toolbar titled
    // with the preference title is inserted above that dialog's list (16908298 is
    // android.R.id.list), and its arrow dismisses the dialog. Returning false leaves the click
    // unconsumed.
    super.onPreferenceTreeClick(paramPreferenceScreen, paramPreference);
    if ((paramPreference instanceof PreferenceScreen))
    {
      final Dialog localDialog = ((PreferenceScreen)paramPreference).getDialog();
      addBackToolbar(ViewGroup.class.cast(localDialog.findViewById(16908298).getParent()), paramPreference.getTitle(), new View.OnClickListener()
      {
        public void onClick(View paramAnonymousView)
        {
          localDialog.dismiss();
        }
      });
    }
    return false;
  }

  protected void onStart()
  {
    // The finally block runs after super.onStart even if it throws, so StitcherApp is told of the
    // start and the dialog receiver is registered either way.
    try
    {
      super.onStart();
      return;
    }
    finally
    {
      StitcherApp.onActivityStarted(this);
      this.dialogReceiver.registerLocalReceiver();
    }
  }

  protected void onStop()
  {
    // Mirrors onStart: the stop notice and receiver unregistration run after super.onStop even if
    // it throws.
    try
    {
      super.onStop();
      return;
    }
    finally
    {
      StitcherApp.onActivityStopped(this);
      this.dialogReceiver.unregisterLocalReceiver();
    }
  }

  /**
   * Entering the foreground hides the play-status notification by local broadcast and informs
   * LaunchContainer. Entering the background only asks for the notification to be shown. Both log
   * the activity when AppConfig.DEBUG is on.
   */
  public void onAppEnterForeground()
  {
    if (AppConfig.DEBUG) {
      StitcherLogger.d(TAG, "applicationDidEnterForeground(): activity = " + this);
    }
    StitcherApp.sendLocalBroadcast(new Intent("HIDE_PLAY_STATUS_NOTIFICATION"));
    LaunchContainer.onEnterForeground();
  }

  public void onAppEnterBackground()
  {
    if (AppConfig.DEBUG) {
      StitcherLogger.d(TAG, "applicationDidEnterBackground(): activity = " + this);
    }
    StitcherApp.sendLocalBroadcast(new Intent("SHOW_PLAY_STATUS_NOTIFICATION"));
  }
}
