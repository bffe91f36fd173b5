package lv.welsalix.pasazieruvilciens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import lv.welsalix.pasazieruvilciens.activities.MainActivity;
import lv.welsalix.pasazieruvilciens.app.App;
import lv.welsalix.pasazieruvilciens.backend.BackendStub;
import lv.welsalix.pasazieruvilciens.constants.RLinks;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android does, against a fresh backend stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendStub backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendStub();
        backend.start(0);
        RLinks.setBase(backend.url());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, with real time passing for the network, until the condition holds. */
    protected void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets answers already on their way arrive: the main looper run for half a second of real time. */
    protected void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The launcher's intent from the manifest, as the home screen sends it. */
    protected Intent launcherIntent() {
        App app = app();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> launch(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The activity the given one started last, launched in turn. */
    protected <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        Intent started = shadowOf(from).getNextStartedActivity();
        if (started == null) throw new AssertionError("no activity started");
        return this.<T>launch(started).get();
    }

    /** Taps the station of that name in the timetable tab's station list, scrolling to it. */
    protected void tapStation(MainActivity main, String name) {
        idleFor(1000);
        RecyclerView list = main.findViewById(R.id.fromList);
        for (int i = 0; i < 30; i++, list.scrollBy(0, 200), idleFor(50)) {
            for (int c = 0; c < list.getChildCount(); c++) {
                TextView station = list.getChildAt(c).findViewById(R.id.tvStationName);
                if (station != null && name.equals(text(station))) {
                    list.getChildAt(c).findViewById(R.id.rlStationSubContainer).performClick();
                    idleFor(1000);
                    return;
                }
            }
        }
        throw new AssertionError("no station " + name);
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    /** First run: the splash, the language chooser, the main screen. */
    protected <T extends Activity> T startInLanguage(String lang) throws ClassNotFoundException {
        Activity intro = launch(launcherIntent()).get();
        idleFor(2100);
        int row = lang.equals("lv") ? R.id.rlLangLV : lang.equals("ru") ? R.id.rlLangRu : R.id.rlLangEN;
        intro.findViewById(row).performClick();
        return next(intro);
    }
}
