/*
 * Receives network service discovery callbacks and, for each found service whose name begins with
 * a fixed controller prefix, starts address resolution on the shared discovery's NsdManager. Start
 * and stop failures are logged as errors; started, stopped and lost events are ignored.
 */
package app.stream;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import kotlin.text.StringsKt;

import app.uvc.DiagnosticLog;

public final class ControllerDiscoveryListener implements NsdManager.DiscoveryListener {
    public final ControllerDiscovery discovery;

    public ControllerDiscoveryListener(ControllerDiscovery discovery) {
        this.discovery = discovery;
    }

    @Override
    public final void onDiscoveryStarted(String type) {
    }

    @Override
    public final void onDiscoveryStopped(String type) {
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onServiceFound(NsdServiceInfo info) {
        String serviceName = info.getServiceName();
        // The prefix match ignores case; any other service is dropped here.
        if (!StringsKt.startsWith(serviceName, "TalraVio Controller", true)) {
            return;
        }
        // A new resolve listener per found service, each writing its result back into the same
        // discovery object.
        discovery.nsdManager.resolveService(info, new ControllerResolveListener(discovery));
    }

    @Override
    public final void onServiceLost(NsdServiceInfo info) {
    }

    @Override
    public final void onStartDiscoveryFailed(String type, int error) {
        DiagnosticLog.INSTANCE.error("Controller discovery failed: " + error);
    }

    @Override
    public final void onStopDiscoveryFailed(String type, int error) {
        DiagnosticLog.INSTANCE.error("Controller discovery stop failed: " + error);
    }
}
