/*
 * Runs the launcher activity under Robolectric and follows its activity starts to the screen it
 * settles on. launch builds each started activity in turn, polling the main looper and the start
 * queues until no start has appeared for the settle window. texts then walks the settled screen's
 * shown views and collects each non-empty TextView text in depth-first order, and save draws the
 * decor view into a PNG. Host.start runs before any activity is built, and other tests here reuse
 * launch and texts.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the launcher activity as the host does, follows the activities it starts,
 * prints the visible texts of the screen it settles on and saves it as target/start.png.
 * Run with: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void start() throws Exception {
        Host.start();
        // The settle window is 8000 ms of wall-clock time with no new start, so this test runs at
        // least that long after the last activity appears.
        Activity screen = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), SplashActivity.class), 8000);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : texts(screen)) System.out.println("  " + text);
        save(screen, new File("target/start.png"));
    }

    /** Starts the intent's activity and follows each activity it starts until none is started for a while. */
    static Activity launch(Intent intent, long settleMs) throws Exception {
        // setup drives the activity through create, start and resume and makes it visible before
        // the loop looks for what it starts.
        Activity current = Robolectric.buildActivity(classOf(intent), intent).setup().get();
        long quietSince = System.currentTimeMillis();
        // The window restarts at each new start, so a chain of starts keeps the loop running. For
        // example, with settleMs 3000 and one start at 1 s, the loop ends near 4 s.
        while (System.currentTimeMillis() - quietSince < settleMs) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Starts made through the application are checked first, then those made from the
            // current activity, and at most one start is followed per pass.
            if (next == null) next = Shadows.shadowOf(current).getNextStartedActivity();
            // A start with no component, such as an implicit intent, is passed over because
            // classOf needs a class name.
            if (next != null && next.getComponent() != null) {
                current = Robolectric.buildActivity(classOf(next), next).setup().get();
                quietSince = System.currentTimeMillis();
            } else Thread.sleep(50);
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) throws ClassNotFoundException {
        // Class.forName throws ClassNotFoundException when the component's class is not on the
        // test classpath.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Hidden subtrees are skipped whole, because isShown is false when the view or any of its
        // ancestors is not visible.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window that has not been laid out reports a size of 0, so a 1080×1920 frame is used in
        // its place.
        int w = root.getWidth() > 0 ? root.getWidth() : 1080, h = root.getHeight() > 0 ? root.getHeight() : 1920;
        // Measuring and laying out at exactly the bitmap's size makes the tree draw at the same
        // size as the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs returns false when the directory already exists, and that result is ignored; a
        // real failure shows up when the stream opens.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
