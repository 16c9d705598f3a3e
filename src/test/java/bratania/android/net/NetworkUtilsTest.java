/*
 * Checks that NetworkUtils.buildQuery joins name and value arrays into URL-encoded query bytes.
 */
package bratania.android.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    @Test
    public void buildQueryEncodesPairsAndRefusesMismatchedArrays() {
        // Values are turned into text, so 1 becomes "1". The space in "x y" must be encoded as %20
        // rather than '+'.
        assertEquals("a=1&b=x%20y", new String(NetworkUtils.buildQuery(new String[]{"a", "b"}, new Object[]{1, "x y"})));
        // One name against two values must give an empty array, not a partial query.
        assertEquals(0, NetworkUtils.buildQuery(new String[]{"a"}, new Object[]{1, 2}).length);
        // Null arrays also give an empty array.
        assertEquals(0, NetworkUtils.buildQuery(null, null).length);
    }
}
