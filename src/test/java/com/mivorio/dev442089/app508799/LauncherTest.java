/*
 * Exercises the launcher screen under Robolectric, from its list through to a started screen and
 * back. The list must hold one row per entry of the class-name array, with each row's text looked
 * up from a string resource named after the entry. Tapping a row must start the activity named by
 * that entry. That activity, built from the same intent, must offer Up, and choosing Up must
 * finish it.
 */
package com.mivorio.dev442089.app508799;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsTheScreensStartsTheOneTappedWhoseUpReturns() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] screens = activity.getResources().getStringArray(R.array.activity_000_classes);
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(screens.length, list.getAdapter().getCount());
        assertTrue(screens.length > 0);
        // The title resource is found by name at run time, so an entry X must have a string
        // resource named X_activity_title; getIdentifier gives 0 when none exists, and getString
        // then fails the test.
        int title = activity.getResources().getIdentifier(screens[0] + "_activity_title", "string", activity.getPackageName());
        assertEquals(activity.getString(title), list.getAdapter().getItem(0));

        // A null view and id 0 are enough here, because only the position is needed to fire the
        // list's item-click listener as a tap would.
        list.performItemClick(null, 0, 0);

        Intent started = shadowOf(activity).getNextStartedActivity();
        // The started class is the package name, a dot and the array entry, so entries must be
        // simple class names inside the app package.
        assertEquals(activity.getPackageName() + "." + screens[0], started.getComponent().getClassName());

        // the screen, started without its services, shows the Up arrow, which leaves it for the launcher
        shadowOf(activity.getApplication()).declareComponentUnbindable(new ComponentName(activity, AudioService.class));
        // Robolectric answers bindService for an unbindable component with a failed bind, so
        // neither service has to run for the screen to reach setup.
        shadowOf(activity.getApplication()).declareComponentUnbindable(new ComponentName(activity, AudioCacheService.class));
        // The screen is built with the launcher's own intent, so it sees exactly the action and
        // extras the tap produced.
        AppCompatActivity screen = (AppCompatActivity) Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(AppCompatActivity.class), started).setup().get();
        // DISPLAY_HOME_AS_UP is one bit of the options mask, so it is tested with a bitwise AND
        // rather than by comparing the whole value.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // A menu item carrying android.R.id.home is what the framework passes when Up is tapped.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }
}
