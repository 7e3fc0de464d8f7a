package com.garvevik.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garvevik.calendar.CalendarActivity;
import com.garvevik.habitx.R;
import com.garvevik.host.GoogleDevice;
import com.garvevik.host.GoogleStandInServer;
import com.garvevik.intro.IntroActivity;
import com.garvevik.testing.AppHost;
import com.garvevik.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: runs the app as Android does, from the manifest's launcher activity
 * through the real BaseApplication, and follows each screen it opens, writing a screenshot of each
 * into target/screens/ and printing what it showed. Also the first start and the intro's pages.
 * The Google Drive v2 / Calendar v3 stand-in server runs on loopback for the whole run; the
 * setting GOOGLE_ROOT_URL points the app's Drive and Calendar clients at it, and the phone has
 * Play services and a Google account (stubs/host).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final GoogleStandInServer google = new GoogleStandInServer();

    @After
    public void stopGoogle() {
        google.stop();
    }

    private static Activity show(Activity activity, String name) throws Exception {
        System.out.println("[start] " + activity.getClass().getSimpleName() + " -> "
                + AppHost.screenshot(activity, name) + "\n        " + AppHost.texts(activity.getWindow().getDecorView()));
        return activity;
    }

    @Test
    public void firstRunGoesThroughTheIntroToTheCalendar() throws Exception {
        AppHost.app();
        Utils.savePrefs("GOOGLE_ROOT_URL", google.start());
        GoogleDevice.setUp(RuntimeEnvironment.getApplication(), "user@example.com");
        System.out.println("[start] Google Drive/Calendar stand-in at " + google.getRootUrl());
        Activity intro = show(AppHost.launch(), "01-intro-page1");
        assertTrue(intro instanceof IntroActivity);

        intro.findViewById(R.id.intro_skip).performClick(); // next page
        AppHost.idle();
        show(intro, "02-intro-page2");
        intro.findViewById(R.id.intro_skip).performClick(); // finish
        AppHost.idle();
        Activity calendar = show(AppHost.follow(intro), "03-calendar");
        assertTrue(calendar instanceof CalendarActivity);
        assertTrue(Utils.pref.getBoolean("isIntro", false));

        // a later start goes straight to the calendar
        Activity again = show(AppHost.launch(), "04-calendar-second-start");
        assertEquals(CalendarActivity.class, again.getClass());
    }
}
