package com.teldelor.weixiao.rules;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.time.Duration;
import static org.robolectric.Shadows.shadowOf;
@RunWith(RobolectricTestRunner.class)
public class ProbeTmpTest {
    @Test public void t() {
        long a = System.currentTimeMillis();
        long b = com.teldelor.weixiao.utils.DateUtil.getStrToDate("2024-01-01 0:00:00");
        System.out.println("PROBE now=" + a + " " + new java.util.Date(a) + " tz=" + java.util.TimeZone.getDefault().getID());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        System.out.println("PROBE after=" + System.currentTimeMillis() + " diff=" + (System.currentTimeMillis() - a));
        System.out.println("PROBE std=" + com.teldelor.weixiao.utils.DateUtil.getStandardDate(String.valueOf(a / 1000 - 3600)));
    }
}
