/*
 * Reports NsdManager service registration outcomes to DiagnosticLog: success logs the service
 * name, failures log the error code, and a completed unregistration is ignored.
 */
package app.stream;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import app.uvc.DiagnosticLog;

public final class NsdRegistrationListener implements NsdManager.RegistrationListener {
  @Override public void onServiceRegistered(NsdServiceInfo info) {
    // The port in the message is fixed text, not read from info.
    DiagnosticLog.INSTANCE.info("LAN discovery: " + info.getServiceName() + ":8080");
  }

  @Override public void onRegistrationFailed(NsdServiceInfo info, int error) {
    DiagnosticLog.INSTANCE.error("LAN discovery registration failed: " + error);
  }

  @Override public void onServiceUnregistered(NsdServiceInfo info) {
  }

  @Override public void onUnregistrationFailed(NsdServiceInfo info, int error) {
    DiagnosticLog.INSTANCE.error("LAN discovery removal failed: " + error);
  }
}
