/*
 * Checks controller discovery inside a created and started ManagementService. A resolved network
 * service is fed straight into ControllerResolveListener. That controller then becomes the current
 * address until a saved controller_url replaces it, so configuration outranks discovery.
 */
package app.stream;

import static org.junit.Assert.assertEquals;

import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kotlin.Triple;
import us.talravio.encoder.ManagementService;

@RunWith(RobolectricTestRunner.class)
public class ControllerDiscoveryTest {
    @Test public void usesTheResolvedControllerUntilOneIsConfigured() throws Exception {
        ManagementService service = Robolectric.buildService(ManagementService.class).create().startCommand(0, 1).get();
        ControllerDiscovery discovery = service.discovery;
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("TalraVio Controller (den)");
        found.setHost(InetAddress.getByName("127.0.0.1"));
        found.setPort(8090);
        new ControllerResolveListener(discovery).onServiceResolved(found);
        assertEquals(new Triple<>("", "http://127.0.0.1:8090", "http://127.0.0.1:8090"), discovery.current());
        assertEquals("", discovery.findSubscriptionId());
        EncoderSettings.saveConfiguration(service, new JSONObject().put("controller_url", "http://127.0.0.1:8091"));
        assertEquals("http://127.0.0.1:8091", discovery.current().getThird());
        service.onDestroy();
    }
}
