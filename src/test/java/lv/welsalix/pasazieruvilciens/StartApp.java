package lv.welsalix.pasazieruvilciens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import lv.welsalix.pasazieruvilciens.activities.IntroActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not a test): runs the app in Robolectric against the backend
 * stand-in, launching each started activity in turn, and saves a PNG of each screen in
 * target/screens. -Dstart.lang picks the language tapped in the chooser on the first run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        File screens = new File("target/screens");
        screens.mkdirs();
        System.out.println("Backend stand-in: " + backend.url());
        Activity activity = launch(launcherIntent()).get();
        for (int n = 1; activity != null && n <= 10; n++) {
            idleFor(2100);
            settle();
            if (activity instanceof IntroActivity && activity.findViewById(R.id.llLangContainer).getVisibility() == View.VISIBLE) {
                shot(activity, new File(screens, n + "-language.png"));
                String lang = System.getProperty("start.lang", "lv");
                activity.findViewById(lang.equals("ru") ? R.id.rlLangRu : lang.equals("en") ? R.id.rlLangEN : R.id.rlLangLV).performClick();
            } else {
                shot(activity, new File(screens, n + "-" + activity.getClass().getSimpleName() + ".png"));
            }
            // Permission requests (no component) are system dialogs: only activities are launched.
            Intent started = shadowOf(activity).getNextStartedActivity();
            while (started != null && started.getComponent() == null) {
                started = shadowOf(activity).getNextStartedActivity();
            }
            activity = started == null ? null : launch(started).get();
        }
    }

    private void shot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file);
    }
}
