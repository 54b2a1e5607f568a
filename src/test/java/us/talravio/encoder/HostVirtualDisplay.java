package us.talravio.encoder;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.view.Display;
import android.view.Surface;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The phone's virtual displays as Android makes them, kept from creation until release so the
 * host knows which surface each one composes into (HostMediaCodec). Registered in
 * robolectric.properties.
 */
@Implements(VirtualDisplay.class)
public class HostVirtualDisplay {
    private static final Set<VirtualDisplay> live = ConcurrentHashMap.newKeySet();
    @RealObject VirtualDisplay real;

    @Implementation
    protected void __constructor__(DisplayManagerGlobal global, Display display, IVirtualDisplayCallback token, Surface surface) {
        Shadow.invokeConstructor(VirtualDisplay.class, real, ClassParameter.from(DisplayManagerGlobal.class, global),
                ClassParameter.from(Display.class, display), ClassParameter.from(IVirtualDisplayCallback.class, token),
                ClassParameter.from(Surface.class, surface));
        live.add(real);
    }

    @Implementation
    protected void release() {
        live.remove(real);
        reflector(Original.class, real).release();
    }

    /** Whether a display that is not released composes into the surface. */
    static boolean showsOn(Surface surface) {
        return live.stream().anyMatch(display -> display.getSurface() == surface);
    }

    @ForType(VirtualDisplay.class)
    interface Original {
        @Direct
        void release();
    }
}
