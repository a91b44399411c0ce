/*
 * Stores a subscription state, an expiry string and a product through cu.a() and reads them back.
 * It then steps the speed five times and compares the whole run of labels.
 */
package android.support.v7;

import static org.junit.Assert.assertEquals;

import com.pelvarel.utils.SortOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class cuTest {
    @Test
    public void keepsTheBackendsSubscriptionAnswer() throws Exception {
        cu settings = cu.a();
        settings.c(SortOptions.SubscriptionState.ACTIVE.ordinal());
        settings.c("2030-01-02 03:04:05");
        settings.d("howl-mobile");

        assertEquals(SortOptions.SubscriptionState.ACTIVE, settings.u());
        // The expected Date is parsed with the same pattern in the JVM's default time zone.
        Date expected = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2030-01-02 03:04:05");
        assertEquals(expected, settings.v());
        assertEquals("howl-mobile", settings.w());
        // An ordinal outside SubscriptionState, such as 99, is expected to read back as NONE.
        settings.c(99);
        assertEquals(SortOptions.SubscriptionState.NONE, settings.u());
    }

    @Test
    public void speedStepsThroughItsCycle() {
        cu settings = cu.a();
        StringBuilder labels = new StringBuilder(settings.aE());
        // Five steps starting from 1x give 1.25x, 1.5x, 2x and 0.75x, and the fifth step returns
        // to 1x.
        for (int i = 0; i < 5; i++) {
            settings.aD();
            labels.append(' ').append(settings.aE());
        }
        assertEquals("1x 1.25x 1.5x 2x 0.75x 1x", labels.toString());
    }
}
