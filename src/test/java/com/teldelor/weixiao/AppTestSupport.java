package com.teldelor.weixiao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import backend.BackendServer;

import com.hyphenate.chat.EMClient;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests and the host runner: the backend replacement on a loopback port, the main
 * looper run while background requests finish, and the screens that the app starts.
 */
public abstract class AppTestSupport {
    protected static BackendServer server;
    private static int devices;

    @BeforeClass
    public static void startServer() {
        if (server == null) {
            server = BackendServer.start(0);
        }
        System.setProperty("weixiao.server", server.baseUrl());
    }

    /** Each test runs on a device of its own, whose IMEI the app reads as its device account's key. */
    @Before
    public void newDevice() {
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId(String.format("86%013d", ++devices + System.nanoTime() % 100000000L * 1000));
    }

    /**
     * The answers to requests that a test started reach its own screens, not the next test's: the main
     * looper runs a little longer, and the chat client signs out as when the app is gone.
     */
    @After
    public void settleAfterTest() throws InterruptedException {
        EMClient.getInstance().logout(false);
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the requests already sent be answered: the main looper runs for a second. */
    public static void settle() {
        final long until = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    /** Runs the main looper, its clock moving on, until the condition holds (30 s at most). */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met in time");
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps a view as a user does: only one that is shown. */
    public static void tap(View view) {
        if (!view.isShown()) {
            throw new AssertionError("tapped a view that is not shown: " + view);
        }
        view.performClick();
    }

    /** The next started intent for the given screen, skipping others; null when there is none. */
    public static Intent startedIntent(Class<? extends Activity> screen) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Waits until the app starts the given screen, then creates and shows it as the system would. */
    public static <T extends Activity> T follow(final Class<T> screen) {
        return following(screen).get();
    }

    /** Like follow, but keeps the controller to take the screen through its life. */
    public static <T extends Activity> ActivityController<T> following(final Class<T> screen) {
        final Intent[] found = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found[0] = startedIntent(screen);
                return found[0] != null;
            }
        });
        return Robolectric.buildActivity(screen, found[0]).setup();
    }

    /** The screen comes back to the front, as after the screen it started is closed. */
    public static void back(ActivityController<?> c) {
        c.pause().stop().restart().start().resume();
    }

    /** The texts of the visible text views under a view, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
