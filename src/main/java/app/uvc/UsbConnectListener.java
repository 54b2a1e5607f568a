/*
 * Receives USB monitor callbacks for one UvcCameraSession and turns them into session state or
 * failure reports. Every callback except onAttach first ignores events when the session is stopped
 * or the device name differs from the session's device. onCancel may post a retry of the
 * permission request. onDeviceOpen opens a UVCCamera, lists every size and frame rate the device
 * advertises, caches that list, selects usable modes and hands off to the session's tryNextMode.
 * Detach, close and error callbacks each end in reportFailure.
 */
package app.uvc;

import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import app.encoder.stats.AppExecutors;
import kotlin.Lazy;
import app.metadata.id3.CodecProbe;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class UsbConnectListener implements USBMonitor.OnDeviceConnectListener {
    public final UvcCameraSession owner;

    public UsbConnectListener( UvcCameraSession owner ) {
        this.owner = owner;
    }

    /**
     * Attaching changes nothing; the session acts only when the device opens.
     */
    @Override public void onAttach( @NonNull UsbDevice device ) {
        Intrinsics.checkNotNullParameter( device, "attached" );
    }

    @Override public void onCancel( @NonNull UsbDevice device ) {
        Intrinsics.checkNotNullParameter( device, "canceled" );
        final UvcCameraSession owner = this.owner;
        // Devices are matched by name, so events for other USB devices are ignored.
        if (owner.stopped || !Intrinsics.areEqual( device.getDeviceName( ), owner.device.getDeviceName( ) )) {
            return;
        }
        final long elapsedRealtime = SystemClock.elapsedRealtime( );
        // A prompt closed within 3 s is asked again while fewer than three requests were made.
        if (elapsedRealtime - owner.permissionRequestedAt < 3000L ) {
            UvcCameraSession owner2 = this.owner;
            if (owner2.permissionRequests < 3 ) {
                DiagnosticLog.INSTANCE.warn( "usb-camera: permission prompt closed straight away; asking again" );
                Lazy lazyValue = UvcCameraSession.lazyCache;
                Handler mainHandler = AppExecutors.mainHandler( );
                // Step 3 takes UsbAccessTask's default branch and calls requestAccess 1500 ms
                // later. For example, a prompt closed 800 ms after the request, with one request
                // made, is asked again.
                mainHandler.postDelayed( new UsbAccessTask( owner2, 3 ), 1500L );
                return;
            }
        }
        // Reached when the prompt stayed open for 3 s or more, or when the three requests are used
        // up.
        this.owner.reportFailure( "USB camera permission was not granted. Open Companion, select USB and tap Allow." );
    }

    @Override public void onDetach( @NonNull UsbDevice device ) {
        Intrinsics.checkNotNullParameter( device, "detached" );
        if (!Intrinsics.areEqual( device.getDeviceName( ), this.owner.device.getDeviceName( ) ) || this.owner.stopped) {
            return;
        }
        this.owner.reportFailure( "USB camera disconnected. Check its cable and power, then reconnect and select it." );
    }

    @Override public void onDeviceClose( @NonNull UsbDevice device, @NonNull USBMonitor.UsbControlBlock ctrlBlock ) {
        Intrinsics.checkNotNullParameter( device, "closed" );
        Intrinsics.checkNotNullParameter( ctrlBlock, "block" );
        if (this.owner.stopped || !Intrinsics.areEqual( device.getDeviceName( ), this.owner.device.getDeviceName( ) )) {
            return;
        }
        this.owner.reportFailure( "USB camera connection closed. Reconnect and select it again." );
    }

    @Override public void onDeviceOpen( @NonNull UsbDevice device, @NonNull USBMonitor.UsbControlBlock ctrlBlock, boolean createNew ) {
        Intrinsics.checkNotNullParameter( device, "opened" );
        Intrinsics.checkNotNullParameter( ctrlBlock, "block" );
        if (this.owner.stopped || !Intrinsics.areEqual( device.getDeviceName( ), this.owner.device.getDeviceName( ) )) {
            return;
        }
        UvcCameraSession owner2 = this.owner;
        Lazy lazyValue = UvcCameraSession.lazyCache;
        UsbDevice target = owner2.device;
        // A camera is already open for this session, so a repeated open callback creates no second
        // camera.
        if (owner2.camera != null) {
            return;
        }
        // The device opened, so the pending permission timeout must not fire.
        AppExecutors.mainHandler( ).removeCallbacks( owner2.permissionTimeoutTask );
        try {
            UVCCamera camera = new UVCCamera( null );
            // The camera is stored before open, so the session holds it even when open returns a
            // nonzero status and reportFailure runs.
            owner2.camera = camera;
            int status = camera.open( ctrlBlock );
            if (status != 0) {
                owner2.reportFailure( "USB camera refused access (" + status + "). Close other camera apps and reconnect it." );
                return;
            }
            List<Size> sizes = camera.getSupportedSizeList( );
            Intrinsics.checkNotNullExpressionValue( sizes, "getSupportedSizeList(...)" );
            List<CaptureMode> all = new ArrayList<>( );
            // For each size, its fpsList and its primary fps are merged and deduplicated, giving
            // one mode per distinct rate. For example, fpsList [30, 15] with fps 30 gives [30, 15,
            // 30], then [30, 15], so two modes result.
            for (Size size : sizes) {
                Collection fpsList = size.fpsList;
                Intrinsics.checkNotNullExpressionValue( fpsList, "fpsList" );
                Integer primary = size.fps;
                List<Integer> rates = new ArrayList<>( fpsList.size( ) + 1 );
                rates.addAll( fpsList );
                rates.add( primary );
                List<Integer> distinctRates = CollectionsKt.distinct( rates );
                // The estimated count only sets the list's starting capacity.
                List<CaptureMode> sizeModes = new ArrayList<>( CollectionsKt.collectionSizeOrDefault( distinctRates, 10 ) );
                for (Integer rate : distinctRates) {
                    int width = size.width;
                    int height = size.height;
                    Intrinsics.checkNotNull( rate );
                    sizeModes.add( new CaptureMode( width, height, rate, size.type ) );
                }
                all.addAll( sizeModes );
            }
            // Removes modes equal in all four fields across sizes and keeps the first occurrence
            // of each.
            List<CaptureMode> advertised = CollectionsKt.distinct( all );
            // The full advertised list, before any selection, is cached under the device's key.
            UvcCameraSession.cameraRegistry.put( AppExecutors.deviceKey( target ), advertised );
            // All modes are joined with ", " and no limit, and each is formatted by CodecProbe(3).
            DiagnosticLog.INSTANCE.info( "usb-camera: " + target.getVendorId( ) + ":" + target.getProductId( ) + " advertised " + CollectionsKt.joinToString( advertised, ", ", "", "", -1, "...", new CodecProbe( 3 ) ) );
            owner2.modes = AppExecutors.selectModes( advertised, owner2.previewWidth, owner2.previewHeight, owner2.previewFps );
            if (owner2.modes.isEmpty( )) {
                // An empty selection means nothing the session can use, which ends the session
                // with a failure.
                owner2.reportFailure( "This USB capture device offers no decodable MJPEG or YUYV mode." );
            } else {
                // Resets modeIndex to -1 and sets exposure priority on the open camera before the
                // first tryNextMode call, which is passed null.
                owner2.modeIndex = -1;
                owner2.applyExposurePriority( camera );
                owner2.tryNextMode( null );
            }
        } catch (RuntimeException e) {
            owner2.reportFailure( "USB capture failed: " + e.getMessage( ) );
        } catch (LinkageError e2) {
            owner2.reportFailure( "USB camera driver failed: " + e2.getMessage( ) );
        }
    }

    @Override public void onError( @NonNull UsbDevice device, @NonNull USBMonitor.USBException exc ) {
        Intrinsics.checkNotNullParameter( device, "failed" );
        Intrinsics.checkNotNullParameter( exc, "error" );
        if (this.owner.stopped || !Intrinsics.areEqual( device.getDeviceName( ), this.owner.device.getDeviceName( ) )) {
            return;
        }
        this.owner.reportFailure( "Could not open USB camera: " + exc.getMessage( ) );
    }
}
