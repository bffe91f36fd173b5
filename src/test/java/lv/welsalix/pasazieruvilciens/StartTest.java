/*
 * Tests the intro screen at launch. On a first start it waits, shows the language chooser, refuses
 * back with a toast, and once a language is tapped it stores it, finishes and starts MainActivity.
 * With a language already stored, it starts MainActivity after the wait with no chooser. If back
 * is pressed during the wait and the activity is destroyed, nothing is started afterwards.
 */
package lv.welsalix.pasazieruvilciens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import lv.welsalix.pasazieruvilciens.activities.IntroActivity;
import lv.welsalix.pasazieruvilciens.activities.MainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The first start through the language chooser, and a later start without it. */
public class StartTest extends AppTestBase {

    @Test
    public void firstStartAsksLanguageBlocksBackThenOpensMain() throws Exception {
        // The install's client id already exists before any screen opens and is 22 characters
        // long.
        assertEquals(22, app().getSettings().getClientAppId().length());
        IntroActivity intro = (IntroActivity) launch(launcherIntent()).get();
        idleFor(2100);
        assertEquals(View.VISIBLE, intro.findViewById(R.id.llLangContainer).getVisibility());

        intro.onBackPressed();
        assertFalse(intro.isFinishing());
        assertEquals("Please choose your LANGUAGE", ShadowToast.getTextOfLatestToast());

        intro.findViewById(R.id.rlLangRu).performClick();
        assertEquals("ru", app().getSettings().getLanguage());
        assertTrue(intro.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterStartSkipsChooser() throws Exception {
        app().getSettings().setLanguage("lv");
        Activity intro = launch(launcherIntent()).get();
        // Nothing starts at once; MainActivity follows only after 2100 ms of looper time.
        assertNull(shadowOf(intro).getNextStartedActivity());
        idleFor(2100);
        assertTrue(intro.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backDuringTheSplashOpensNothingLater() throws Exception {
        app().getSettings().setLanguage("lv");
        ActivityController<Activity> intro = launch(launcherIntent());
        intro.get().onBackPressed();
        // Destroying the intro after back checks that its delayed start is dropped rather than run
        // later.
        intro.pause().stop().destroy();
        idleFor(2100);
        assertNull(shadowOf(intro.get()).getNextStartedActivity());
    }
}
