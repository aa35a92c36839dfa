/*
 * A single smoke test that fixes location defaults, grants coarse location, opens Welcome, waits
 * for the screen it forwards to, then prints what that screen shows.
 */
package host;

import android.app.Activity;
import android.content.Intent;

import com.cynorio.car.controllers.Welcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start as its host runs it: the backend stand-in, the location stand-in set to a city
 * of the stand-in's data, then the launcher activity, followed to the screen it opens. Prints the
 * texts that screen shows and the path of its screenshot.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // A value given with -D on the command line wins; otherwise these defaults are set, and
        // the location client reads them each time it reports.
        System.setProperty("location.latitude", System.getProperty("location.latitude", "30.6571"));
        System.setProperty("location.longitude", System.getProperty("location.longitude", "104.0817"));
        System.setProperty("location.city", System.getProperty("location.city", "成都市"));
        System.setProperty("location.citycode", System.getProperty("location.citycode", "75"));
        // Granted before the launcher opens, so its location permission check passes without a
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_COARSE_LOCATION);

        Host.open(Welcome.class, null);
        Intent next = null;
        // Up to 100 settles of about 600 ms each, roughly a minute; if nothing was started, next
        // stays null and follow fails.
        for (int i = 0; i < 100 && next == null; i++) {
            Idle.settle();
            next = Host.next();
        }
        Activity screen = Host.follow(next);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        System.out.println("Texts: " + Host.texts(screen));
        System.out.println("Screenshot: " + Host.screenshot(screen, "start"));
    }
}
