/*
 * Advances Robolectric's paused main looper in 20 ms steps while real time passes, either until a
 * condition holds or for a fixed stretch.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * loopj answers on the main looper, which Robolectric keeps paused: run it, moving its clock on
 * as real time passes, until the condition holds (the HTTP call runs on loopj's own threads).
 */
public class Idle {

    /**
     * The condition is checked after each step, so at least one step always runs; it gives up
     * after 10 seconds of wall-clock time.
     */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out waiting");
    }

    /** Runs the main looper for a while, for calls whose end shows no flag. */
    public static void settle() {
        long end = System.currentTimeMillis() + 600;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /**
     * The looper clock and real time both move 20 ms, so background threads get time to post
     * answers before the next run.
     */
    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
