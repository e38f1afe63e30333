package com.mivorio.dev442089.app508799;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsTheScreensAndStartsTheOneTapped() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] screens = activity.getResources().getStringArray(R.array.activity_000_classes);
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(screens.length, list.getAdapter().getCount());
        assertTrue(screens.length > 0);
        int title = activity.getResources().getIdentifier(screens[0] + "_activity_title", "string", activity.getPackageName());
        assertEquals(activity.getString(title), list.getAdapter().getItem(0));

        list.performItemClick(null, 0, 0);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getPackageName() + "." + screens[0], started.getComponent().getClassName());
    }
}
