/*
 * Turns a resolved controller service into an http base address stored on the shared discovery
 * object and logs it. Resolution failures are logged as warnings and leave any earlier address in
 * place.
 */
package app.stream;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import kotlin.text.StringsKt;

import app.uvc.DiagnosticLog;

import java.net.InetAddress;

public final class ControllerResolveListener implements NsdManager.ResolveListener {
    public final ControllerDiscovery discovery;

    public ControllerResolveListener(ControllerDiscovery discovery) {
        this.discovery = discovery;
    }

    @Override
    public final void onResolveFailed(NsdServiceInfo service, int error) {
        DiagnosticLog.INSTANCE.warn("Controller address resolution failed: " + error);
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onServiceResolved(NsdServiceInfo service) {
        InetAddress host = service.getHost();
        if (host != null) {
            String hostAddress = host.getHostAddress();
            if (hostAddress != null && service.getPort() > 0 && !StringsKt.contains(hostAddress, ':', false)) {
                discovery.savedAddress = "http://" + hostAddress + ":" + service.getPort();
                DiagnosticLog.INSTANCE.info("Controller discovered at " + discovery.savedAddress);
            }
        }
    }
}
