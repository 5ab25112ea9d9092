package com.jalsano.jalsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsano.stub.StubBackend;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * Shared by the tests: a fresh stub backend and session, a bounded wait on the main looper while
 * Volley's answers arrive, and the screen helpers every test uses.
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

    /** Waits until the list shows the row whose key has that value; returns its position. */
    static int waitForRow(ListView list, String key, String value) {
        int[] pos = {-1};
        assertTrue("no row " + value, TestSupport.idleUntil(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (value.equals(((JSONObject) list.getAdapter().getItem(i)).optString(key))) {
                    pos[0] = i;
                    return true;
                }
            }
            return false;
        }));
        return pos[0];
    }

    /** The next activity the given one starts, waiting for it. */
    static Intent started(Activity from) {
        Intent[] next = {null};
        assertTrue("nothing started", TestSupport.idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null));
        return next[0];
    }

    /** The next started intent for that screen, skipping any other. */
    static Intent startedOf(Activity from, Class<?> screen) {
        Intent[] next = {null};
        assertTrue("did not start " + screen.getSimpleName(), TestSupport.idleUntil(() -> {
            Intent i;
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        }));
        return next[0];
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    /** A private field of an outside view (the library offers no getter). */
    static Object field(Object owner, Class<?> declaring, String name) {
        try {
            Field f = declaring.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String rowText(ListAdapter adapter, ListView list, int pos, int id) {
        return ((TextView) adapter.getView(pos, null, list).findViewById(id)).getText().toString();
    }

    static void setText(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    /** Shows the refresh spinner, pulls, and waits for the screen to hide it after its reload. */
    static void pull(SwipeRefreshLayout swipe) {
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field(swipe, SwipeRefreshLayout.class, "mListener")).onRefresh();
        assertTrue(TestSupport.idleUntil(() -> !swipe.isRefreshing()));
    }
}
