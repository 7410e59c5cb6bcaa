/*
 * Checks FrontViewActivity, which the served defaults put over the first screen. With a saved
 * profile, it shows the served welcome texts, and Continue closes it to reveal the menu. On a
 * first run, Continue starts the profile screen with caller set to frontview. nextStarted reads
 * Robolectric's record of started activities.
 */
package com.dratavel.edu;

import android.content.Intent;

import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.Persist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The welcome screen that the served defaults ask for, over the first screen at start. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Test
    public void welcomeOverTheMenuShowsTheServedTextsAndContinueRevealsTheMenu() throws Exception {
        AppDriver.startServer();
        Persist.saveSelected("s-armagh-royal", "tags.ser", Arrays.asList("1", "5_Year8"), "test");
        AppDriver.coldStart();
        FrontViewActivity front = AppDriver.launch(FrontViewActivity.class);
        List<String> shown = AppDriver.texts(front.getWindow().getDecorView());
        assertEquals(Arrays.asList("Welcome to", "The Royal School", "Armagh", "Continue"), shown);

        front.findViewById(R.id.button).performClick();
        // Continue closes the welcome screen itself instead of starting the menu anew.
        assertTrue(front.isFinishing());
        // what Continue reveals: the menu, started before the welcome screen
        assertEquals(MenuViewActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void onAFirstRunContinueGoesOnToTheProfile() throws Exception {
        AppDriver.startServer();
        AppDriver.coldStart();
        FrontViewActivity front = AppDriver.launch(FrontViewActivity.class);

        front.findViewById(R.id.button).performClick();
        Intent next = nextStarted();
        assertEquals(ProfileViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("frontview", next.getStringExtra("caller"));
    }

    /** Robolectric hands back the started screens newest first. */
    private static Intent nextStarted() {
        // Each call removes the intent it returns, so a second call gives the one started before
        // it.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
