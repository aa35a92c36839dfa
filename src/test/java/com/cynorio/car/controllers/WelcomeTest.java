/*
 * Drives the Welcome splash screen through Host and watches the screens it starts. Each test that
 * needs a location sets it through system properties and clears them afterwards; without them the
 * app has no location and takes the fallback city. The last two tests wait out the 10-second timer
 * to show that Home starts at most once, and never after the screen is gone.
 */
package com.cynorio.car.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import cc.eltanix.core.PrefStore;
import com.cynorio.car.R;
import com.cynorio.car.controllers.activities.Home;
import host.Host;
import host.Idle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the splash screen finds the city and opens Home once. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Before
    public void grantLocation() {
        // Coarse location is granted before every test, so the runs without a location exercise a
        // missing location rather than a refused permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static Intent waitForNextScreen() {
        Intent[] next = new Intent[1];
        // The array lets the lambda keep the intent that Host.next returned.
        Idle.until(() -> (next[0] = Host.next()) != null);
        return next[0];
    }

    @Test
    public void locatedCityIsMatchedAndHomeOpensWithIt() {
        System.setProperty("location.latitude", "31.4640");
        System.setProperty("location.longitude", "104.7417");
        System.setProperty("location.city", "绵阳市");
        System.setProperty("location.citycode", "240");
        // Cleared in finally so that later tests, which expect no location, are not given this
        // one.
        try {
            Host.open(Welcome.class, null);
            Intent home = waitForNextScreen();

            assertEquals(Home.class.getName(), home.getComponent().getClassName());
            assertTrue(home.getBooleanExtra("rs", false));
            PrefStore prefs = new PrefStore(RuntimeEnvironment.getApplication());
            // The matched city and the longitude are stored for later screens.
            assertEquals("33009", prefs.getString("city_id"));
            assertEquals("104.7417", prefs.getString("x"));
            Home screen = (Home) Host.follow(home);
            assertTrue(Host.texts(screen).contains("绵阳市"));
        } finally {
            System.clearProperty("location.latitude");
            System.clearProperty("location.longitude");
            System.clearProperty("location.city");
            System.clearProperty("location.citycode");
        }
    }

    @Test
    public void withoutLocationItFallsBackAndOpensHomeOnce() throws Exception {
        Host.open(Welcome.class, null);
        Intent home = waitForNextScreen();

        assertFalse(home.getBooleanExtra("rs", true));
        assertEquals("成都市", new PrefStore(RuntimeEnvironment.getApplication()).getString("city_name"));
        // The 10-second safety timer must not open Home a second time.
        Thread.sleep(10500);
        // Runs whatever the timer queued before checking whether another screen was started.
        Idle.settle();
        assertNull(Host.next());
    }

    /** Leaving the splash screen (Back) before the city is found: its 10-second timer opens no Home later. */
    @Test
    public void leftBeforeTheFallbackItOpensNoHome() throws Exception {
        Host.backend();
        // The screen is destroyed straight after setup, well before its timer's 10 seconds run
        // out.
        Robolectric.buildActivity(Welcome.class).setup().pause().stop().destroy();
        Thread.sleep(10500);
        Idle.settle();
        assertNull(Host.next());
    }
}
