/*
 * Runs under Robolectric, which creates and starts the application before the test, and checks
 * that this application is an App and that Fresco's image pipeline can be obtained.
 */
package app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void appStartsWithTheSdkStandIns() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        // App.onCreate initialized the image pipeline the views load their pictures through.
        assertNotNull(Fresco.getImagePipeline());
    }
}
