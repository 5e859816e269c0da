/*
 * Runs the app's launcher activity as a JUnit test and prints what its Java side set up. main runs
 * the start test through JUnitCore and exits with its result; start resolves the package's launch
 * intent, builds and sets up AppActivity, runs two seconds of main-looper time and prints the port
 * list, keyboard height and system UI flags.
 */
package jp.obreto.cutleryapps;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The start (README): launches the app's launcher activity under Robolectric, its host, as the
 * system would, and reports what its Java side set up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    public static void main(String[] args) {
        // JUnitCore lets the class run from a plain java command as well as from a build tool.
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status 0 only when every test passed, 1 otherwise, for use by a shell.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        // If the package declared no launcher activity this would be null, and
        // launch.getComponent() in the print would throw.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("jp.obreto.cutleryapps");
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, launch).setup().get();
        // The same two seconds the AppActivityTest waits, so the delayed navigation hiding is
        // already in the printed flags.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        System.out.println(launch.getComponent().getClassName() + " started: "
                + activity.getTitle() + ", serial ports " + Arrays.toString(CutleryCardSerialManager.getSerial())
                + ", keyboard height " + AppActivity.getKeyboardHeight()
                + ", system UI flags 0x" + Integer.toHexString(activity.getWindow().getDecorView().getSystemUiVisibility()));
    }
}
