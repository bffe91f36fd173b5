/*
 * Drives the app through Robolectric in two scenarios. In the first, the language row on the
 * contacts tab starts the intro screen again, and its chooser stores English and opens a main
 * screen with English tab labels. In the second, a short pause followed by a resume leaves a cache
 * file in place, while a longer pause deletes it and sets the app's wasInBackground flag.
 */
package lv.welsalix.pasazieruvilciens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import lv.welsalix.pasazieruvilciens.activities.IntroActivity;
import lv.welsalix.pasazieruvilciens.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The contacts tab changing the language, and the cache cleaned in the background. */
public class AppLifecycleTest extends AppTestBase {

    @Test
    public void contactsRowChangesTheLanguage() throws Exception {
        MainActivity main = startInLanguage("lv");
        main.findViewById(R.id.tabKontakti).performClick();
        idleFor(500);
        main.findViewById(R.id.rlChangeLanguage).performClick();

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), started.getComponent().getClassName());
        Activity intro = launch(started).get();
        // 2100 ms of looper time lets the intro's timed step pass, so the chooser can be checked
        // and tapped.
        idleFor(2100);
        assertEquals(View.VISIBLE, intro.findViewById(R.id.llLangContainer).getVisibility());
        intro.findViewById(R.id.rlLangEN).performClick();

        assertEquals("en", app().getSettings().getLanguage());
        MainActivity english = next(intro);
        // The tab's first child is its label, and it reads the English word once the new language
        // is applied.
        assertEquals("Contacts", ((TextView) ((android.view.ViewGroup) english.findViewById(R.id.tabKontakti)).getChildAt(0)).getText().toString());
    }

    @Test
    public void cacheIsCleanedTwoSecondsAfterGoingToTheBackground() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        File cached = new File(app().getCacheDir(), "page.html");

        cached.createNewFile();
        main.pause();
        // These are real sleeps with the main looper not run, so the cleaning runs on wall-clock
        // time. 1 s paused plus 1.5 s resumed totals 2.5 s, but the resume must cancel the pending
        // clean.
        Thread.sleep(1000);
        main.resume();
        Thread.sleep(1500);
        assertTrue(cached.exists());
        assertFalse(app().wasInBackground);

        main.pause();
        // 2.5 s without a resume goes past the two seconds the test's name sets, so the file is
        // gone and the flag is set.
        Thread.sleep(2500);
        assertFalse(cached.exists());
        assertTrue(app().wasInBackground);
    }
}
