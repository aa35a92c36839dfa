/*
 * A Robolectric shadow that gives SoLoader.init an empty body, so the call returns at once
 * wherever a test's configuration lists this shadow.
 */
package host;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Fresco's initialise calls SoLoader.init, which needs a native library folder that the host JVM
 * does not have; Fresco's Java paths need none of it.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {

    @Implementation
    public static void init(Context context, int flags) {
    }
}
