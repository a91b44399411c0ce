/*
 * Drives a mini-player shown either as an Action Bar menu item carrying album art or as an inline
 * view, in response to local playback broadcasts. A receiver active between onResume and onPause
 * records the album art URL and playlist index and calls updateMiniPlayer2 or hidePlayerMenu.
 * updateMiniPlayer2 hides everything while a SettingsFragment or PageFragment is present, and
 * otherwise showMiniPlayer2 picks between menu item and inline view. The menu item's visibility is
 * held in miniPlayerVisible and applied only in onPrepareOptionsMenu after invalidation, and its
 * icon comes from Volley, either at once from loadAlbumArt or later through onResponse.
 */
package com.pelvarel.app;

import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.cr;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.ImageUtils;
import com.pelvarel.utils.StitcherLogger;

/**
 * Base activity for screens that show the mini-player, either as an item in
 * the Action Bar or as an inline view.
 */
public abstract class MiniPlayerActivity extends PlaybackActivity implements ImageListener {
  private static final String            tag            = MiniPlayerActivity.class.getSimpleName();

  /**
   * When set, the next showMiniPlayer2 call launches Section once and clears it, whether the
   * player ended up shown or hidden.
   */
  protected boolean                      pendingShow;

  /** the inflated miniPlayerView if showing the miniplayer inline */
  protected ViewGroup                    miniPlayerView;
  protected MenuItem                     playerMenuItem;
  protected String                       albumArt;
  protected int                          playlistIndex;

  private boolean                        miniPlayerVisible;

  protected final StitcherBroadcastReceiver miniPlayerReceiver = new StitcherBroadcastReceiver("MiniPlayerReceiver") {

                                             @Override
                                             public void onReceive(String action, Intent intent) {
                                               // Both values are overwritten on every action,
                                               // including PLAYBACK_STOPPED; a missing albumArt
                                               // extra becomes null, which keeps updateMiniPlayer2
                                               // from showing the player until a later broadcast
                                               // supplies one.
                                               albumArt = intent.getStringExtra("albumArt");
                                               playlistIndex = intent.getIntExtra("playlistIndex", 0);
                                               
                                               switch (action) {
                                                 case "NOW_PLAYING_INFO":
                                                 case "PLAYBACK_LOADING":
                                                   updateMiniPlayer2();
                                                   break;
                                                 case "PLAYBACK_STOPPED":
                                                   hidePlayerMenu();
                                                   break;
                                                 default:
                                                   break;
                                               }
                                             }

                                             /*
                                              * (non-Javadoc)
                                              * 
                                              * @see
                                              * com.pelvarel.receivers.StitcherBroadcastReceiver
                                              * #registerLocalReceiver()
                                              */
                                             @Override
                                             public void registerLocalReceiver() {
                                               IntentFilter filter = new IntentFilter();
                                               filter.addAction("NOW_PLAYING_INFO");
                                               filter.addAction("PLAYBACK_LOADING");
                                               filter.addAction("PLAYBACK_STOPPED");
                                               registerLocalReceiver(filter);
                                             }
                                            };

  protected void hidePlayerMenu() {
    // The flag only takes effect when the menu is rebuilt: invalidating leads to
    // onPrepareOptionsMenu, which reads it to show or hide playerMenuItem.
    miniPlayerVisible = false;
    supportInvalidateOptionsMenu();
  }

  protected void showPlayerMenu() {
    miniPlayerVisible = true;
    supportInvalidateOptionsMenu();
  }

  protected void initMiniPlayer2() {
    if (AppConfig.DEBUG) {
      StitcherLogger.d(tag, "initMiniPlayer()");
    }
    // The lookup tag is the class name, the same tag used in the add below, so a controls fragment
    // added by an earlier call is found and not added again.
    android.support.v4.app.Fragment f = getSupportFragmentManager().findFragmentByTag(PlayerControlsFragment.class.getName());
    if (f != null) {
      return; // don't make another one
    }
    Bundle args = new Bundle();
    // 1 selects the mini player mode
    args.putInt("playerMode", 1);
    f = PlayerControlsFragment.newInstance(args);
    getSupportFragmentManager().beginTransaction().add(R.id.fragmentBody, f, f.getClass().getName()).commit();
  }

  protected void updateMiniPlayer2() {
    if (AppConfig.DEBUG) {
      StitcherLogger.d(tag, "updateMiniPlayer()");
    }
    // The two lookups use different fragment managers: the framework one for SettingsFragment and
    // the support one for PageFragment.
    Fragment f = getFragmentManager().findFragmentByTag(SettingsFragment.class.getName());
    android.support.v4.app.Fragment page = getSupportFragmentManager().findFragmentByTag(PageFragment.class.getName());
    if ((f != null) || (page != null)) {
      // not shown on the Settings page or a PageFragment
      hideMiniPlayer2();
      return;
    }
    
    // With no album art nothing changes here, so a player already showing stays as it is.
    if (albumArt != null) {
      showMiniPlayer2();
    }
  }

  /**
   * making the mini-player visible.
   */
  protected void showMiniPlayer2() {
    if (AppConfig.DEBUG) {
      StitcherLogger.d(tag, "showMiniPlayer()");
    }

    if ((PlaybackService.getCurrentEpisode() == null) || cr.a().ab()) {
      hideMiniPlayer2();
    } else {
      loadAlbumArt();
      // Only one form is made visible: when cr.a().l() is not 4 and cr.a().ae() holds, the menu
      // item is shown with a default icon and the inline view hidden; otherwise the inline view is
      // shown and the menu item hidden.
      if ((cr.a().l() != 4) && cr.a().ae()) {
        showPlayerMenu();
        setAlbumIcon(BitmapFactory.decodeResource(getResources(), R.drawable.default_category_icon));
        if (miniPlayerView != null) {
          miniPlayerView.setVisibility(View.GONE);
        }
      } else {
        hidePlayerMenu();
        if (miniPlayerView != null) {
          miniPlayerView.setVisibility(View.VISIBLE);
        }
      }
    }

    if (pendingShow) {
      pendingShow = false;
      Section.launch(this);
    }
  }

  public void hideMiniPlayer2() {
    if (AppConfig.DEBUG) {
      StitcherLogger.d(tag, "hideMiniPlayer()");
    }
    if (miniPlayerView != null) {
      miniPlayerView.setVisibility(View.GONE);
    }
    hidePlayerMenu();
  }

  protected void loadAlbumArt() {
    // playerMenuItem is set only once onCreateOptionsMenu has run, so art requested before the
    // menu exists is skipped here and requested again from onPrepareOptionsMenu when the item
    // becomes visible.
    if ((playerMenuItem == null) || (imageLoader == null) || TextUtils.isEmpty(albumArt)) {
      return;
    }
    
    // Volley's container holds a bitmap only on a cache hit; otherwise the image arrives later
    // through onResponse, with this activity as the listener.
    Bitmap albumThumb = imageLoader.get(albumArt, this).getBitmap();
    if (albumThumb != null) {
      setAlbumIcon(albumThumb);
    }
  }

  protected void setAlbumIcon(Bitmap albumThumb) {
    if (playerMenuItem != null) {
      playerMenuItem.setIcon(new BitmapDrawable(getResources(), ImageUtils.toMenuIcon(albumThumb)));
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Cached for later icon and visibility updates; it is null if the inflated menu lacks this
    // item, which each user of it checks.
    playerMenuItem = menu.findItem(R.id.menu_item_player);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onErrorResponse(VolleyError error) {
  }

  @Override
  protected void onPause() {
    try {
      // finally unregisters the receiver even if super.onPause throws, keeping it paired with the
      // registration in onResume.
      super.onPause();
    } finally {
      miniPlayerReceiver.unregisterLocalReceiver();
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (miniPlayerVisible) {
      if (playerMenuItem != null) {
        playerMenuItem.setVisible(true);
      }
      loadAlbumArt();
    } else {
      if (playerMenuItem != null) {
        playerMenuItem.setVisible(false);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onResponse(ImageContainer container, boolean isImmediate) {
    // The URL check drops responses for art requested earlier that no longer matches the current
    // albumArt; Volley may also call this immediately with a null bitmap, which is skipped.
    if (TextUtils.equals(container.getRequestUrl(), albumArt) && (container.getBitmap() != null)) {
      setAlbumIcon(container.getBitmap());
    }
  }

  @Override
  protected void onResume() {
    try {
      // The receiver is active only between onResume and onPause, so broadcasts sent while paused
      // are not seen here.
      super.onResume();
    } finally {
      miniPlayerReceiver.registerLocalReceiver();
    }
  }
}
