/*
 * Boots the app once under Robolectric. It lists the listener as enabled in secure settings,
 * creates NLService and calls its connect callback, then opens AdministrationActivity and runs the
 * main looper's pending work. It then draws the activity's window into a bitmap, writes it as a
 * PNG under target, and prints the instruction text. main makes this a command-line entry that
 * prints JUnit failure traces and sets the exit code.
 */
package calvovio.app.gears3navigation;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in Robolectric as Android starts it. Notification access is granted,
 * the system creates and connects NLService, and the launcher activity opens. Writes
 * target/start-screen.png and prints the screen's instruction text. Not a test: run it with
 * mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        // Running through JUnitCore lets the Robolectric runner set up its Android sandbox, which
        // a direct call to start would not have.
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code is 0 only when the test passed, so a calling script can detect failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Access is granted before anything is created, as on a device where the user already
        // allowed it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                "enabled_notification_listeners", "calvovio.app.gears3navigation/.NLService");
        Robolectric.buildService(NLService.class).create().get().onListenerConnected();

        AdministrationActivity activity = Robolectric.buildActivity(AdministrationActivity.class).setup().get();
        // Runs posted main-thread work so the drawing shows the state after startup finishes.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes drawing produce real pixels. The bitmap takes the laid-out
        // decor view's size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(((TextView) activity.findViewById(R.id.textView)).getText());
        System.out.println("Screenshot: target/start-screen.png");
    }
}
