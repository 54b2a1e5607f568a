/*
 * Each instance carries a session and a step number, and run branches on that step. Step 2 builds
 * a USBMonitor that reports to a UsbConnectListener for the session, registers it, stores it on
 * the session and then asks for access. Steps 1 and 2 do nothing once the session is stopped. The
 * default branch asks for access without checking that.
 */
package app.uvc;

import app.encoder.stats.AppExecutors;
import kotlin.Lazy;

import com.serenegiant.usb.USBMonitor;

/**
 * A posted step of a USB camera session: release (0), permission timeout (1), monitor
 * registration (2) or another access request (any other step).
 */
public final class UsbAccessTask implements Runnable {
    public final int step;
    public final UvcCameraSession owner;

    public UsbAccessTask( UvcCameraSession owner, int step ) {
        this.step = step;
        this.owner = owner;
    }

    @Override public void run( ) {
        switch (step) {
            case 1:
                final UvcCameraSession owner = this.owner;
                // Fails only if no camera was opened by the time this step runs.
                // UsbConnectListener.onDeviceOpen removes the session's permissionTimeoutTask once
                // the device opens.
                if (!owner.stopped && owner.camera == null) {
                    owner.reportFailure( "USB camera access timed out. Open TalraVio on the Android device and accept its USB permission prompt." );
                }
                break;
            case 2:
                final UvcCameraSession owner2 = this.owner;
                if (!owner2.stopped) {
                    try {
                        final UsbConnectListener listener = new UsbConnectListener( owner2 );
                        final Lazy lazyValue = UvcCameraSession.lazyCache;
                        // Monitor callbacks are given the main-thread handler.
                        USBMonitor usbMonitor = new USBMonitor( owner2.context, listener, AppExecutors.mainHandler( ) );
                        usbMonitor.register( );
                        // The session's monitor is set only after register returns, so a throwing
                        // register leaves the field unchanged.
                        owner2.monitor = usbMonitor;
                        owner2.requestAccess( );
                    } catch (RuntimeException e) {
                        owner2.reportFailure( "Could not request USB camera access: " + e.getMessage( ) );
                    } catch (LinkageError e2) {
                        owner2.reportFailure( "USB camera driver could not load: " + e2.getMessage( ) );
                    }
                }
                break;
            case 0:
                this.owner.release( );
                break;
            default:
                final UvcCameraSession owner3 = this.owner;
                Lazy lazyValue2 = UvcCameraSession.lazyCache;
                // UsbConnectListener.onCancel posts step 3, which lands here to ask for permission
                // again.
                owner3.requestAccess( );
                break;
        }
    }
}
