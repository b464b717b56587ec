/*
 * Robolectric tests that drive the app's start from the launcher to either the main screen or the
 * retry screen, against the backend replacement that the shared support starts. Each test builds
 * GuideActivity, waits for its guide layer, taps the experience button and then uses follow to
 * create whichever screen the app started. The support gives every test a fresh device ID, so the
 * account request comes from a new device unless a test clears the ID or has the server answer the
 * next account request with a scripted reply. The account cached through CacheUtil carries over
 * between two launches within one test.
 */
package com.teldelor.weixiao;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.teldelor.weixiao.application.WeiXiaoApplication;
import com.teldelor.weixiao.ui.BadActivity;
import com.teldelor.weixiao.ui.GuideActivity;
import com.teldelor.weixiao.ui.MainActivity;
import com.teldelor.weixiao.utils.CacheUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start chain: application, launcher, device account, guide, main screen or the retry screen. */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest extends AppTestSupport {

    /**
     * Builds the launcher and runs the main looper until the guide layer shows. Only a device
     * without a cached account shows it; with a cached account the layer stays gone, as checked
     * below, and this wait would time out after 30 seconds.
     */
    private static GuideActivity launchGuide() {
        final GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return guide.findViewById(R.id.rl_guid).getVisibility() == View.VISIBLE;
            }
        });
        return guide;
    }

    @Test
    public void newInstallGetsItsAccountAndReachesTheMainScreen() {
        // The application object is created for the test before its body runs, so the flag can be
        // checked before any screen is built.
        Context app = RuntimeEnvironment.getApplication();
        // The activation is reported once: its flag is written at the first start.
        assertTrue(CacheUtil.getBoolean(app, "first_activate", false));

        GuideActivity guide = launchGuide();
        tap(guide.findViewById(R.id.btn_experience));
        // follow blocks until the launcher has queued the main screen's intent; only then is the
        // guide expected to be finishing.
        follow(MainActivity.class);
        assertTrue(guide.isFinishing());
        // The token comes from the backend's account answer. The cached user info is stored as
        // text under this key, so it must contain the same token.
        String token = WeiXiaoApplication.getInstance().getAccountInfo().token;
        assertFalse(token.isEmpty());
        assertTrue(CacheUtil.getString(app, "huowuweixiaoLoadUserInfo").contains(token));

        // The next start has the cached account: no guide, straight on to the main screen.
        GuideActivity again = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // On the second launch the guide layer stays gone, yet follow still finds a MainActivity
        // start, because the launcher moves on by itself.
        assertEquals(View.GONE, again.findViewById(R.id.rl_guid).getVisibility());
        follow(MainActivity.class);
        assertEquals(token, WeiXiaoApplication.getInstance().getAccountInfo().token);
    }

    @Test
    public void refusedAccountReachesBadActivityWhoseRetrySucceeds() {
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // With no device ID the account request is refused, so the app opens BadActivity and
        // leaves the guide unfinished underneath.
        shadowOf(phone).setDeviceId(null);
        GuideActivity guide = launchGuide();
        tap(guide.findViewById(R.id.btn_experience));
        BadActivity bad = follow(BadActivity.class);
        assertFalse(guide.isFinishing());

        // A 15-digit IMEI is set before the retry, so the second account request is for a valid
        // device and succeeds.
        shadowOf(phone).setDeviceId("860000000009999");
        tap(bad.findViewById(R.id.tv_reset));
        assertNotNull(follow(MainActivity.class));
        assertTrue(bad.isFinishing());
        assertFalse(WeiXiaoApplication.getInstance().getAccountInfo().token.isEmpty());
    }

    @Test
    public void failedAccountRequestReachesBadActivity() {
        // answerNext scripts only the next reply on that path; a 500 with an empty body must reach
        // the retry screen just as a refusal does.
        server.answerNext("/auth/account", 500, "");
        tap(launchGuide().findViewById(R.id.btn_experience));
        assertNotNull(follow(BadActivity.class));
    }

    @Test
    public void refusedAccountIsAskedForAgainAtTheNextLaunch() {
        // A 200 reply with a non-zero code counts as a refusal. Because answerNext covers one
        // request only, the second launch gets a real account, which shows that the refusal was
        // not cached.
        server.answerNext("/auth/account", 200, "{\"code\":10001,\"msg\":\"x\",\"data\":null}");
        tap(launchGuide().findViewById(R.id.btn_experience));
        follow(BadActivity.class);
        tap(launchGuide().findViewById(R.id.btn_experience));
        assertNotNull(follow(MainActivity.class));
    }

    @Test
    public void refusedRetryStaysOnBadActivity() {
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId(null);
        tap(launchGuide().findViewById(R.id.btn_experience));
        final BadActivity bad = follow(BadActivity.class);
        tap(bad.findViewById(R.id.tv_reset));
        // The wait ends when the dialog shown for the retry closes, which marks the retry's reply
        // as handled; checking for a main screen earlier would pass trivially.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertFalse(bad.isFinishing());
        // startedIntent drains the queue of started intents and returns null when none of them is
        // for MainActivity.
        assertNull(startedIntent(MainActivity.class));
    }

    @Test
    public void launcherLeftBeforeItsDelayStartsNothing() {
        tap(launchGuide().findViewById(R.id.btn_experience));
        follow(MainActivity.class);
        // A second launcher is taken to destroyed at once; the looper then moves its clock on 2
        // seconds, past the launcher's delay, and no new MainActivity start may appear. The first
        // one was already taken off the queue by follow.
        Robolectric.buildActivity(GuideActivity.class).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(startedIntent(MainActivity.class));
    }
}
