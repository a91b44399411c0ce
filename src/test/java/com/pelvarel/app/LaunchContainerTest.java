/*
 * Starts the main screen and two settings screens with Robolectric, then checks their first state
 * and what they start. Screens are built directly and the main looper is stepped by hand. Started
 * intents and activity results are read and delivered through Robolectric shadows.
 */
package com.pelvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.cu;
import android.view.Gravity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchContainerTest {

    /** The manifest's launcher intent starts the main screen: the front page, with the drawer's sections. */
    @Test
    public void launcherShowsMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof StitcherApp);
        // A returning user: the welcome wizard is done, so no welcome screen goes over the main one.
        cu.a().i(true);
        final List<String> told = new ArrayList<String>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent.getAction());
            }
        }, new IntentFilter("STARTUP_COMPLETED"));
        // The launcher is found through the package manager, so the test checks the manifest's
        // entry and not just the class.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        assertEquals(LaunchContainer.class.getName(), launcher.activityInfo.name);

        LaunchContainer screen = Robolectric.buildActivity(LaunchContainer.class, main.setClassName(app, launcher.activityInfo.name)).setup().get();

        ListView drawer = (ListView) screen.findViewById(R.id.drawer_list);
        // Six drawer sections; the settings label sits at SECTION_SETTINGS.
        assertEquals(6, drawer.getCount());
        assertEquals(app.getString(R.string.settingsLabel), drawer.getItemAtPosition(LaunchContainer.SECTION_SETTINGS));
        assertEquals(LaunchContainer.SECTION_FRONT_PAGE, drawer.getCheckedItemPosition());
        // The front page is expected in the content frame as an ItemActionListener, and no other
        // screen has been started over it.
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.contentFrame) instanceof ItemActionListener);
        assertNull(shadowOf(screen).getNextStartedActivity());

        // The car services hear that the app is up, at once and whenever they ask.
        shadowOf(Looper.getMainLooper()).idle();
        // One STARTUP_COMPLETED after the first idle.
        assertEquals(1, told.size());
        // Each GET_STARTUP_COMPLETED request brings one more STARTUP_COMPLETED.
        StitcherApp.sendLocalBroadcast(new Intent("GET_STARTUP_COMPLETED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, told.size());
    }

    /** Favorites opened from the drawer explain the lists the first time; closing that opens the drawer. */
    @Test
    public void favoritesShowTheListsOverlayOnceAndItsCloseOpensTheDrawer() {
        cu.a().i(true);
        LaunchContainer screen = Robolectric.buildActivity(LaunchContainer.class).setup().get();
        ListView sections = (ListView) screen.findViewById(R.id.drawer_list);
        shadowOf(sections).performItemClick(LaunchContainer.SECTION_FAVORITES);
        // The overlay was started for a result. The main screen acts on that result, which is
        // handed back by hand below.
        Intent overlay = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MyStationsOverlayActivity.class.getName(), overlay.getComponent().getClassName());

        ActivityController<MyStationsOverlayActivity> shown = Robolectric.buildActivity(MyStationsOverlayActivity.class, overlay).setup();
        shown.get().onBackPressed();
        // The overlay's controller is taken down before its result reaches the main screen.
        shown.pause().stop().destroy();
        shadowOf(screen).receiveResult(overlay, Activity.RESULT_OK, null);
        // The drawer slides open; with no frames drawn here, its slide is stepped by hand.
        DrawerLayout drawer = (DrawerLayout) screen.findViewById(R.id.drawer_layout);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.contentFrame) instanceof FavoritesFragment);

        // Leaving Favorites and coming back starts nothing, so the overlay shows only the first
        // time.
        shadowOf(sections).performItemClick(LaunchContainer.SECTION_FRONT_PAGE);
        shadowOf(sections).performItemClick(LaunchContainer.SECTION_FAVORITES);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }

    /** The sharing settings, with no Facebook account linked, offer the link first. */
    @Test
    public void sharingSettingsOfferTheFacebookLink() {
        ShareSettings sharing = Robolectric.buildActivity(ShareSettings.class).setup().get();
        // The first activity these settings start is the Facebook linking overlay.
        Intent started = shadowOf(sharing).getNextStartedActivity();
        assertEquals(FacebookLinkingOverlayActivity.class.getName(), started.getComponent().getClassName());
        // Building the overlay from the started intent checks that it sets up with the extras it
        // was given.
        Robolectric.buildActivity(FacebookLinkingOverlayActivity.class, started).setup();
    }
}
