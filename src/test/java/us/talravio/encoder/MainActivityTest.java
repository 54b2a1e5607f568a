/*
 * Launches MainActivity on a fresh Host and requires the management service to be running within
 * ten seconds and a SetupActivity among the host's activities; the host is shut down after each
 * test.
 */
package us.talravio.encoder;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Host host = new Host();

    @After public void stop() {
        host.shutdown();
    }

    @Test public void launchStartsManagementServerAndSetup() throws Exception {
        host.launch(MainActivity.class);
        assertTrue(host.await(() -> ManagementService.running, 10000));
        assertTrue(host.activities.stream().anyMatch(a -> a.get() instanceof SetupActivity));
    }
}
