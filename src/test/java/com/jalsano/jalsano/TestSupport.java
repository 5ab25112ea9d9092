package com.jalsano.jalsano;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalsano.stub.StubBackend;

import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: a fresh stub backend and session, and a bounded wait on the main looper
 * while Volley's answers arrive.
 */
final class TestSupport {

    private TestSupport() {
    }

    /** Starts the backend once, reloads its seed and clears the session kept in Jalsano's statics. */
    static void freshBackend() {
        StubBackend.start();
        StubBackend.reset();
        Jalsano.isAuthenticate = false;
        Jalsano.agencyID = null;
        Jalsano.agencyName = null;
        Jalsano.userInfos = null;
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    static boolean idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
