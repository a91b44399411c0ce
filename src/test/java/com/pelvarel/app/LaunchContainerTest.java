package com.pelvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.cu;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchContainerTest {

    /** The manifest's launcher intent starts the main screen: the front page, with the drawer's sections. */
    @Test
    public void launcherShowsMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof StitcherApp);
        // A returning user: the welcome wizard is done, so no welcome screen goes over the main one.
        cu.a().i(true);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        assertEquals(LaunchContainer.class.getName(), launcher.activityInfo.name);

        LaunchContainer screen = Robolectric.buildActivity(LaunchContainer.class, main.setClassName(app, launcher.activityInfo.name)).setup().get();

        ListView drawer = (ListView) screen.findViewById(R.id.drawer_list);
        assertEquals(6, drawer.getCount());
        assertEquals(app.getString(R.string.settingsLabel), drawer.getItemAtPosition(LaunchContainer.SECTION_SETTINGS));
        assertEquals(LaunchContainer.SECTION_FRONT_PAGE, drawer.getCheckedItemPosition());
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.contentFrame) instanceof ItemActionListener);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
